package it.medieval.library.bt_api.obex;

import it.medieval.library.common.Utily;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class which represent an outbound packet to client.
 */
public final class OBEX_PacketOut extends ByteArrayOutputStream implements IPacketOutput {
  // extra buffer length beyond maximum packet length
  private static final int EXTRA_LENGTH = 64;
  /**
   * The usable packet limit; the buffer holds EXTRA_LENGTH more so writes that pass the limit do
   * not force a regrow.
   */
  private final int len;
  private DataOutputStream out;
  /**
   * Constructor.
   * @param max_packet_length Maximum length, in bytes, of client packet.
   */
  public OBEX_PacketOut( int max_packet_length ) {
    // initialize stream with extra length
    super( max_packet_length+EXTRA_LENGTH );
    len = max_packet_length;
  }
  /* (non-Javadoc)
   * @see it.medieval.library.bt_api.obex.IPacketOutput#total()
   */
  public final int total() {
    return len;
  }
  /* (non-Javadoc)
   * @see it.medieval.library.bt_api.obex.IPacketOutput#available()
   */
  public final int available() {
    // Can go negative when headers are written past the limit; nothing here stops that.
    return ( total()-size() );
  }
  /* (non-Javadoc)
   * @see it.medieval.library.bt_api.obex.IPacketOutput#availableHeaderData()
   */
  public final int availableHeaderData() {
    // Room for a value once the 3-byte ID and length prefix is reserved.
    return ( available()-OBEX_Constants.OBEX_HEADER_PREFIXED );
  }
  /**
   * Sets packet opcode ( overwrites first packet byte ).
   * @param opcode Response opcode. Should be one of:
   * <br>RES_CONTINUE 144 ( 0x90 )
   * <br>RES_SUCCESS 160 ( 0xA0 )
   * <br>RES_CREATED 161 ( 0xA1 )
   * <br>RES_ACCEPTED 162 ( 0xA2 )
   * <br>RES_NON_AUTHORITATIVE_INFORMATION 163 ( 0xA3 )
   * <br>RES_NO_CONTENT 164 ( 0xA4 )
   * <br>RES_RESET_CONTENT 165 ( 0xA5 )
   * <br>RES_PARTIAL_CONTENT 166 ( 0xA6 )
   * <br>RES_MULTIPLE_CHOICES 176 ( 0xB0 )
   * <br>RES_MOVED_PERMANENTLY 177 ( 0xB1 )
   * <br>RES_MOVED_TEMPORARILY 178 ( 0xB2 )
   * <br>RES_SEE_OTHER 179 ( 0xB3 )
   * <br>RES_NOT_MODIFIED 180 ( 0xB4 )
   * <br>RES_USE_PROXY 181 ( 0xB5 )
   * <br>RES_BAD_REQUEST 192 ( 0xC0 )
   * <br>RES_UNAUTHORIZED 193 ( 0xC1 )
   * <br>RES_PAYMENT_REQUIRED 194 ( 0xC2 )
   * <br>RES_FORBIDDEN 195 ( 0xC3 )
   * <br>RES_NOT_FOUND 196 ( 0xC4 )
   * <br>RES_METHOD_NOT_ALLOWED 197 ( 0xC5 )
   * <br>RES_NOT_ACCEPTABLE 198 ( 0xC6 )
   * <br>RES_PROXY_AUTHENTICATION_REQUIRED 199 ( 0xC7 )
   * <br>RES_REQUEST_TIMEOUT 200 ( 0xC8 )
   * <br>RES_CONFLICT 201 ( 0xC9 )
   * <br>RES_GONE 202 ( 0xCA )
   * <br>RES_LENGTH_REQUIRED 203 ( 0xCB )
   * <br>RES_PRECONDITION_FAILED 204 ( 0xCC )
   * <br>RES_REQUESTED_ENTITY_TOO_LARGE 205 ( 0xCD )
   * <br>RES_REQUESTED_URL_TOO_LARGE 206 ( 0xCE )
   * <br>RES_UNSUPPORTED_MEDIA_FILE 207 ( 0xCF )
   * <br>RES_INTERNAL_SERVER_ERROR 208 ( 0xD0 )
   * <br>RES_NOT_IMPLEMENTED 209 ( 0xD1 )
   * <br>RES_BAD_GATEWAY 210 ( 0xD2 )
   * <br>RES_SERVICE_UNAVAILABLE 211 ( 0xD3 )
   * <br>RES_GATEWAY_TIMEOUT 212 ( 0xD4 )
   * <br>RES_HTTP_VERSION_NOT_SUPPORTED 213 ( 0xD5 )
   * <br>RES_DATABASE_FULL 224 ( 0xE0 )
   * <br>RES_DATABASE_LOCKED 225 ( 0xE1 )
   */
  public final void setOpcode( int opcode ) {
    // Only valid after initPacket, which puts the opcode at index 0; processRequest calls this
    // last so handlers cannot override the code.
    buf[ 0 ] = (byte)opcode;
  }
  /**
   * Resets packet and writes opcode and a placeholder for packet length.
   * @param opcode Packet opcode.
   * @exception Exception Can be thrown by streams.
   */
  public final void initPacket( int opcode ) throws Exception {
    reset();
    out = new DataOutputStream( this );
    // first byte declares parameter type
    out.writeByte( opcode );
    // Length placeholder, filled by storePacketLength once the size is known.
    out.writeShort( 0 );
  }
  /**
   * Writes CONNECT specific parameters.
   * @param max_packet_length Maximum packet length accepted.
   * @exception Exception Can be thrown by streams.
   */
  public final void setConnectParms( int max_packet_length ) throws Exception {
    // 1 byte declares OBEX protocol version
    out.writeByte( OBEX_Constants.OBEX_VERSION );
    // 1 byte declares user packet flags ( none supported in parser )
    out.writeByte( 0 );
    // 2 bytes declare maximum inbound packet length
    out.writeShort( max_packet_length );
  }
  /**
   * Writes SETPATH specific parameters.
   * @param backup_level <b>true</b> to move one level up.
   * @param create_folder <b>true</b> to create folder.
   * @exception Exception Can be thrown by streams.
   */
  public final void setSetpathParms( boolean backup_level, boolean create_folder ) throws Exception {
    // 1 byte declares setpath input mode
    out.writeByte( ( backup_level?0x01:0 )|( create_folder?0:0x02 ) );
    // 1 byte declares user packet flags ( none supported in parser )
    out.writeByte( 0 );
  }
  /**
   * Writes user-defined parameters.
   * @param parameters Raw parameters, could be <b>null</b>.
   * @exception Exception Can be thrown by streams.
   */
  public final void setCustomParams( byte parameters[] ) throws Exception {
    // parameters could be null
    if( parameters != null ) out.write( parameters );
  }
  /* (non-Javadoc)
   * @see it.medieval.library.bt_api.obex.IPacketOutput#addHeader(int)
   */
  public final void addHeader( int id ) throws Exception {
    // first header byte is an ID
    out.writeByte( id );
    // behavior depends on type
    switch( OBEX_HeaderIn.getType( id ) ) {
      // add 0
      case OBEX_Constants.HT_BYTE :
        out.writeByte( 0 );
        break;
      // add 0
      case OBEX_Constants.HT_INT :
        out.writeInt( 0 );
        break;
      default :
        // 2 bytes with 0 length
        out.writeShort( OBEX_Constants.OBEX_HEADER_PREFIXED );
    }
  }
  /* (non-Javadoc)
   * @see it.medieval.library.bt_api.obex.IPacketOutput#addHeader(int, java.lang.String)
   */
  public final void addHeader( int id, String value ) throws Exception {
    int l;
    // calculate string value len ( i don't use "getBytes()" )
    l = ( value != null )?( ( ( value.length()+1 )<<1 ) ):0;
    // insert data into stream
    out.writeByte( id );
    out.writeShort( OBEX_Constants.OBEX_HEADER_PREFIXED+l );
    if( l > 0 ) {
      out.writeChars( value );
      out.writeShort( 0 );
    }
  }
  /* (non-Javadoc)
   * @see it.medieval.library.bt_api.obex.IPacketOutput#addHeader(int, byte[])
   */
  public final void addHeader( int id, byte value[] ) throws Exception {
    int l;
    // calculate data value len
    l = ( value != null )?value.length:0;
    // insert data into stream
    out.writeByte( id );
    out.writeShort( OBEX_Constants.OBEX_HEADER_PREFIXED+l );
    if( l > 0 ) out.write( value );
  }
  /* (non-Javadoc)
   * @see it.medieval.library.bt_api.obex.IPacketOutput#addHeader(int, byte)
   */
  public final void addHeader( int id, byte value ) throws Exception {
    // 1-byte value
    out.writeByte( id );
    out.writeByte( value );
  }
  /* (non-Javadoc)
   * @see it.medieval.library.bt_api.obex.IPacketOutput#addHeader(int, int)
   */
  public final void addHeader( int id, int value ) throws Exception {
    // 4-byte value
    out.writeByte( id );
    out.writeInt( value );
  }
  /* (non-Javadoc)
   * @see it.medieval.library.bt_api.obex.IPacketOutput#addHeader(int, java.io.InputStream)
   */
  public final int addHeader( int id, InputStream stream ) throws Exception {
    // The whole free room is offered, so the value takes available() - 3 bytes.
    return addHeader( id, stream, available() );
  }
  /* (non-Javadoc)
   * @see it.medieval.library.bt_api.obex.IPacketOutput#addHeader(int, java.io.InputStream, int)
   */
  public final int addHeader( int id, InputStream stream, int max_header_length ) throws Exception {
    int r = 0;
    // read data from stream
    if( stream != null ) {
      // Checked only for a non-null stream; a null stream returns 0 and writes nothing.
      if( max_header_length < OBEX_Constants.OBEX_HEADER_PREFIXED ) {
        throw new Exception( Utily.printf( "Invalid maximum header length (%1 bytes) given.", max_header_length ) );
      }
      // leave room for header ID and length
      max_header_length -= OBEX_Constants.OBEX_HEADER_PREFIXED;
      // header could go to client
      if( max_header_length > 0 ) {
        // flush stream
        flush();
        // i would read directly in internal buffer, using less cycles per packet sent
        if( ( r = stream.read( buf, count+OBEX_Constants.OBEX_HEADER_PREFIXED, max_header_length ) ) > 0 ) {
          // insert data into stream
          out.writeByte( id );
          // Length includes the prefix, e.g. 100 bytes read gives 103.
          out.writeShort( OBEX_Constants.OBEX_HEADER_PREFIXED+r );
          // updates count because i did't use stream directly
          count += r;
        }
      }
    }
    // Returns 0 when the stream is null, full or at its end, so a caller can tell no body was
    // added.
    return r;
  }
  /**
   * Stores packet length into packet, and writes and flushes the whole packet to the given stream.
   * @param output Client packet, as a raw binary stream.
   * @exception Exception Can be thrown by streams.
   */
  public final void writePacket( OutputStream output ) throws Exception {
    // write direct from stream
    if( output != null && count > 0 ) {
      flush();
      // Length must be stored after all headers are written and flushed, since it is the final
      // count.
      storePacketLength();
      output.write( buf, 0, count );
      output.flush();
    }
  }
  /**
   * Stores server packet length within packet header.
   */
  private final void storePacketLength() {
    // Big-endian, e.g. count 600 gives 0x02 then 0x58; counts over 65535 are truncated to 16 bits.
    buf[ 1 ] = (byte)( count>>>8 );
    buf[ 2 ] = (byte)count;
  }
}
