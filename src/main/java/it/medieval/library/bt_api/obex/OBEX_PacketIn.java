package it.medieval.library.bt_api.obex;

import it.medieval.library.common.Utily;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Class which parse inbound client packet, which will be passed to requests methods ( OnPut, OnGet, etc. ).
 */
public final class OBEX_PacketIn extends ByteArrayInputStream implements IPacketInput {
  // extra buffer length beyond maximum packet length
  private static final int EXTRA_LENGTH = 64;
  // error messages
  private static final String SIZE_CHECK = "Readen packet length (%1 bytes) different from declared packet length (%2 bytes).";
  /**
   * Reported when the CONNECT version byte is below OBEX_VERSION.
   */
  private static final String WRONG_VER = "Invalid OBEX version parsed - 0x";
  private static final String CONNECT_LEN = "Packet length for CONNECT command (%1 bytes) is too small.";
  private static final String SETPATH_LEN = "Packet length for SETPATH command (%1 bytes) is too small.";
  private static final String CUSTOM_LEN = "Packet length for user-defined command (%1 bytes) is too small.";
  private static final String READEN_LEN = "Readen packet length (%1 bytes) is too small.";
  private static final String HEADER_LEN = "Header value length (%1 bytes) is greater than available data (%2 bytes).";
  private static final String HEADER_WRONG = "Header value length (%1 bytes) is wrong.";
  // class local fields
  private DataInputStream in;
  private int opcode, p_len, r_len;
  /**
   * Position just after the opcode, length and any command parameters; rewindHeaders returns here
   * so headers can be scanned again.
   */
  private int h_pos;
  // buffer used by parser ( based on extra size )
  private final byte temp[];

  /**
   * Constructor.
   * @param max_packet_length Maximum length, in bytes, of client packet.
   */
  public OBEX_PacketIn( int max_packet_length ) {
    // initialize stream with extra length
    super( new byte[ max_packet_length+EXTRA_LENGTH ] );
    // buffer has same length as stream buffer
    temp = new byte[ max_packet_length+EXTRA_LENGTH ];
  }
  /**
   * Gets opcode parsed from inbound packet.
   * @return Opcode from inbound packet. Can be one of:
   * <br>REQ_CONNECT 0x80
   * <br>REQ_PUT 0x02
   * <br>REQ_PUT_FINAL  0x82
   * <br>REQ_GET  0x03
   * <br>REQ_GET_FINAL  0x83
   * <br>REQ_SETPATH  0x85
   * <br>REQ_DISCONNECT 0x81
   * <br>REQ_ABORT 0xFF
   * <br>...or user-defined opcodes
   */
  public final int getOpcode() {
    return opcode;
  }
  /**
   * Gets inbound packet length, ad declared in packet.
   * @return Inbound packet length, as sent by client.
   */
  public final int getLength() {
    return p_len;
  }
  /**
   * Read contents of inbound OBEX client packet.
   * @param input Client inbound packet, as a raw input stream.
   * @exception Exception Can be thrown by streams.
   */
  public final void readPacket( InputStream input ) throws Exception {
    // reset and read all
    if( input != null ) {
      int t_len, c_len, r;
      reset();
      // count is the full buffer size here, so t_len tracks remaining room; it is decremented but
      // never checked.
      t_len = count;
      // we don't know full packet length, so we use max value ad first step
      c_len = Integer.MAX_VALUE;
      r_len = 0;
      // read data from stream
      do {
        // A read returning 0 or -1 (end of stream) stops the loop, leaving r_len short;
        // parsePacket then reports the mismatch.
        if( ( r = input.read( temp ) ) > 0 ) {
          System.arraycopy( temp, 0, buf, r_len, r );
          r_len += r;
          t_len -= r;
          // read expected length, as declared by client
          if( c_len == Integer.MAX_VALUE && r_len >= OBEX_Constants.OBEX_BASE_PACKET_LEN ) {
            // Bytes 1 and 2 hold the big-endian packet length; masking undoes sign extension, e.g.
            // 0x01,0xF4 gives 500.
            c_len = ( buf[ 1 ] << 8 & 0xFF00 ) | ( buf[ 2 ] & 0xFF );
          }
        }
        else break;
      } while( r_len < c_len );
    }
  }
  /**
   * Parses inbound client packet, reading opcode and declared packet length.
   * @exception Exception Can be thrown by streams.
   */
  public final void parsePacket() throws Exception {
    // at least 3 bytes expected
    if( r_len < OBEX_Constants.OBEX_BASE_PACKET_LEN ) {
      // Also catches an empty read from readPacket or a null input, where r_len is left from the
      // previous packet.
      throw new Exception( Utily.printf( READEN_LEN, r_len ) );
    }
    // reset buffer pointer and declare a new data input stream
    reset();
    in = new DataInputStream( this );
    // first byte declares parameter type
    opcode = in.readUnsignedByte();
    // next 2 bytes declare a 16-bit value with inbound packet length
    p_len = in.readUnsignedShort();
    // sanity check
    if( p_len != r_len ) {
      // A packet split across more or fewer bytes than declared is rejected outright rather than
      // trimmed or resumed.
      throw new Exception( Utily.printf( SIZE_CHECK, r_len, p_len ) );
    }
    // store after-common-parameters-pointer
    h_pos = pos;
  }
  /**
   * Extracts CONNECT specific parameters from inbound packet.
   * @return Maximum packet length, as declared by client.
   * @exception Exception Can be thrown by streams.
   */
  public final int getConnectParms() throws Exception {
    int obex_ver, obex_len;
    // need at least 4 bytes
    if( bytes() < OBEX_Constants.OBEX_CONNECT_PARM_LEN ) {
      throw new Exception( Utily.printf( CONNECT_LEN, r_len ) );
    }
    // 1 byte declares OBEX protocol version
    obex_ver = in.readUnsignedByte();
    // 1 byte declares user packet flags ( none supported in parser )
    in.skipBytes( 1 );
    // 2 bytes declare maximum inbound packet length
    obex_len = in.readUnsignedShort();
    // quick sanity-check ( version should be at least 1.0 )
    if( obex_ver < OBEX_Constants.OBEX_VERSION ) {
      throw new Exception( WRONG_VER+Integer.toHexString( obex_ver ) );
    }
    // store after-common-parameters-pointer
    h_pos = pos;
    return obex_len;
  }
  /**
   * Extracts SETPATH specific parameters from inbound packet.
   * @return SETPATH flags, as sent by client.
   * @exception Exception Can be thrown by streams.
   */
  public final int getSetpathParms() throws Exception {
    int o;
    // need at least 2 bytes
    if( bytes() < OBEX_Constants.OBEX_SETPATH_PARM_LEN ) {
      throw new Exception( Utily.printf( SETPATH_LEN, r_len ) );
    }
    // 1 byte declares setpath input mode ( will be returned like integer )
    o = in.readUnsignedByte();
    // 1 byte declares user packet flags ( none supported in parser )
    in.skipBytes( 1 );
    // store after-common-parameters-pointer and return mode
    h_pos = pos;
    return o;
  }
  /**
   * Extracts user-defined parameters from inbound packet.
   * @param size Length of user-defined parameters, as knowed by caller. If incoming data is not sufficent
   * an exception will raised.
   * @return Byte array containing custom parameters. 
   * @exception Exception Can be thrown by streams.
   */
  public final byte[] getCustomParams( int size ) throws Exception {
    byte b[];
    // need at least X bytes
    if( bytes() < size ) {
      throw new Exception( Utily.printf( CUSTOM_LEN, r_len ) );
    }
    // need to create a byte array
    b = new byte[ size ];
    // read data and update stream pointer
    in.read( b );
    h_pos = pos;
    return b;
  }
  /* (non-Javadoc)
   * @see it.medieval.library.bt_api.obex.IPacketInput#rewindHeaders()
   */
  public final void rewindHeaders() {
    // Also discards any header scan in progress; needed before each findHeader pass.
    pos = h_pos;
  }
  /* (non-Javadoc)
   * @see it.medieval.library.bt_api.obex.IPacketInput#hasMoreHeaders()
   */
  public final boolean hasMoreHeaders() {
    // we need at least 2 bytes ( value could conventionally have 0 length )
    return bytes() >= OBEX_Constants.OBEX_HEADER_MIN_LEN;
  }
  /**
   * Reads an header from client.
   * @return Next available header in OBEX packet.
   * @exception Exception Can be thrown by streams or if header length is invalid.
   */
  public final OBEX_HeaderIn nextHeader() throws Exception {
    int hid, vlen, vof;
    // ID always at first place
    hid = in.readUnsignedByte();
    // discover value length, based on header type
    switch( OBEX_HeaderIn.getType( hid ) ) {
      case OBEX_Constants.HT_DATA :
        // The wire length includes the 3-byte prefix, so a declared 3 gives a 0-byte value and a
        // declared 1 or 2 gives a negative one, rejected below.
        vlen = in.readUnsignedShort()-OBEX_Constants.OBEX_HEADER_PREFIXED;
        break;
      case OBEX_Constants.HT_BYTE :
        vlen = 1;
        break;
      case OBEX_Constants.HT_INT :
        vlen = 4;
        break;
      default :
        // String headers share the data encoding; only the value decoding differs.
        vlen = in.readUnsignedShort()-OBEX_Constants.OBEX_HEADER_PREFIXED;
    }
    // check for overflow
    if( vlen > bytes() ) {
      throw new Exception( Utily.printf( HEADER_LEN, vlen, bytes() ) );
    }
    // check inconsistence
    if( vlen < 0 ) {
      throw new Exception( Utily.printf( HEADER_WRONG, vlen ) );
    }
    // store header subposition
    vof = pos;
    // skip eventual data
    in.skipBytes( vlen );
    // create a new header instance
    return new OBEX_HeaderIn( hid, buf, vof, vlen );
  }
  /**
   * Returns number of remaining bytes in the packet.
   * @return See description.
   */
  private final int bytes() {
    // Uses the bytes actually read, not the buffer size, so stale bytes from a larger earlier
    // packet are never parsed.
    return r_len-pos;
  }
}
