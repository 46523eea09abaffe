package it.medieval.library.bt_api.obex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;

/**
 * Class which represent an inbound OBEX header ( from client to server ).
 */
public final class OBEX_HeaderIn extends ByteArrayInputStream {
  /**
   * The header does not copy the packet bytes; it reads the shared packet buffer, so it is only
   * valid until the next packet is read into that buffer.
   */
  private int hid, len;
  /**
   * Constructor.
   * @param header_id Header ID, as received from client.
   * @param packet_buffer Inbound client packet, as raw bytes.
   * @param value_offset Header value offset within client packet.
   * @param value_len Header value length, in byte.
   */
  public OBEX_HeaderIn( int header_id, byte packet_buffer[], int value_offset, int value_len ) {
    // setup byte array stream
    super( packet_buffer, value_offset, value_len );
    // store local fields
    hid = header_id;
    len = value_len;
  }
  /**
   * Returns numerical ID for incoming header, as defined in "OBEX specification". Please refer to OBEX_Constants
   * class for public constants related to headers ( public static final fields begins with "HID_" tag ).
   * @return Numerical ID for this header.
   */
  public final int getID() {
    return hid;
  }
  /**
   * Gets length, in bye, of header value.
   * @return Header value length, in bytes.
   */
  public final int getLength() {
    return len;
  }
  /**
   * Gets header type ( string, data, int, byte ).
   * @return Header type.
   */
  public final int getType() {
    return getType( hid );
  }
  /**
   * Gets header type ( string, data, int, byte ) from header ID.
   * @param header_id Header id.
   * @return Header type.
   */
  public static final int getType( int header_id ) {
    return ( header_id & OBEX_Constants.HT_MASK );
  }
  /**
   * Gets header value as string.
   * @return String containing header value, <b>null</b> if header value is empty.
   * @exception Exception Can be thrown by streams.
   */
  public final String getValueAsString() throws Exception {
    char c;
    int i;
    StringBuffer sb;
    DataInputStream in;
    // skip exception, read direct
    if( len > 0 ) {
      // Rewinds to the value start so repeated calls return the same string.
      reset();
      in = new DataInputStream( this );
      sb = new StringBuffer();
      // read 2-byte chars, skipping null terminators
      for( i = ( len >> 1 ); i > 0; i-- ) {
        if( ( c = in.readChar() ) != 0 ) sb.append( c );
      }
      return sb.toString();
    }
    return null;
  }
  /**
   * Gets header value as a byte array ( which represent "data" type ).
   * @return Byte array containing binary header value, <b>null</b> if header is empty.
   * @exception Exception Can be thrown by streams.
   */
  public final byte[] getValueAsData() throws Exception {
    byte b[] = null;

    // A zero-length header returns null rather than an empty array.
    if( len > 0 ) {
      b = new byte[ len ];
      reset();
      read( b );
    }
    return b;
  }
  /**
   * Gets header value as unsigned byte.
   * @return Integer containing header value.
   * @exception Exception Can be thrown by streams.
   */
  public final int getValueAsByte() throws Exception {
    // Reads one byte regardless of len; an empty value makes readUnsignedByte throw EOFException.
    reset();
    return new DataInputStream( this ).readUnsignedByte();
  }
  /**
   * Gets header value as integer.
   * @return Integer containing header value.
   * @exception Exception Can be thrown by streams.
   */
  public final int getValueAsInt() throws Exception {
    // Needs 4 value bytes; fewer makes readInt throw EOFException.
    reset();
    return new DataInputStream( this ).readInt();
  }
  /**
   * Writes an OBEX client header's value to another stream, directly from the packet buffer.
   * @param output Stream where header's value will be written.
   * @exception Exception Can be thrown by streams.
   */
  public final void writeValue( OutputStream output ) throws Exception {
    // write direct from packet buffer, starting at value offset
    if( output != null && len > 0 ) {
      // mark still holds the value offset given to the constructor, so this copies exactly this
      // header's bytes.
      output.write( buf, mark, len );
      output.flush();
    }
  }
}
