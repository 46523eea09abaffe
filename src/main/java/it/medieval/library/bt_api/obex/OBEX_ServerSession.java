package it.medieval.library.bt_api.obex;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * OBEX Server session. Reads requests from an input stream, dispatches them to overridable onXXXX()
 * methods and writes responses to an output stream.
 */
public class OBEX_ServerSession {
  // keep stream references
  private InputStream input;
  private OutputStream output;
  // if this "session" has been connected
  private boolean connected;
  // client connection ID
  private int cid;
  // request packet max size ( parsing constraints )
  protected static final int REQ_MAX_PACKET_LEN = 16384;
  // response packet min and max size ( streaming constraints )
  protected static final int RES_MIN_PACKET_LEN = 255;
  /**
   * Bounds for the negotiated response size; a CONNECT length outside 255..16384 is clamped into
   * this range.
   */
  protected static final int RES_MAX_PACKET_LEN = 16384;
  // effective response packet length ( service constraints )
  private int res_len;
  // global request/response packet object
  private OBEX_PacketIn req;
  private OBEX_PacketOut res;
  // last connection ID taken, shared by all sessions
  private static int global_cid = -1;
  // default error messages
  private static final String RECV_PACKET = "Can't receive \"request\" packet from client.\n\nReason:\n";
  private static final String INIT_REQUEST = "Can't parse \"request\" packet from client.\n\nReason:\n";
  private static final String PARM_CONNECT = "Can't parse CONNECT specific parameters.\n\nReason:\n";
  private static final String SEND_PACKET = "Can't send \"response\" packet to client.\n\nReason:\n";

  /**
   * Constructor.
   * @param input Incoming packet stream ( from client to server ).
   * @param output Outgoing packet stream ( from server to cilent ).
   */
  public OBEX_ServerSession( InputStream input, OutputStream output ) {
    this.input = input;
    this.output = output;
    // no connection ID assigned yet
    cid = -1;
    // initialize parsing buffer
    res_len = OBEX_ServerSession.RES_MIN_PACKET_LEN;
    req = new OBEX_PacketIn( OBEX_ServerSession.REQ_MAX_PACKET_LEN );
    // Responses before any CONNECT use the minimum size; a CONNECT replaces this packet.
    res = new OBEX_PacketOut( OBEX_ServerSession.RES_MIN_PACKET_LEN );
  }
  /**
   * Returns connection status.
   * @return <b>true</b> if "session" is connected.
   */
  public final synchronized boolean isConnected() {
    return connected;
  }
  /**
   * Process next available request. Read it, parse data, and depending of opcode checks for specific connection
   * parameters. Unknown opcodes are passed to "onCustom" method. The response is then sent to client.
   * @exception Exception Can be throwed by streams or by user defined methods.
   */
  public final void processRequest() throws Exception {
    int opcode, flags, tmp_len = 0, response;
    boolean is_connect, is_setpath, backup_level = false, create_folder = false;

    // initiate parsing, after incoming packet has been read
    recvPacket();
    // Reading must come first: parsePacket validates only the bytes readPacket stored.
    initRequest();
    // parse opcode, and decide if it's a "CONNECT" or "SETPATH" packet ( checks for parse parameters occurs later )
    opcode = req.getOpcode();

    // check recognized opcodes
    if( opcode == OBEX_Constants.REQ_CONNECT ) is_connect = true;
    else is_connect = false;
    if( opcode == OBEX_Constants.REQ_SETPATH ) is_setpath = true;
    else is_setpath = false;

    // allocate response packet
    if( is_connect == true ) {
      // need to parse header to allocate request packet
      tmp_len = getRequestPacketLength();
      // clamp client max packet size to supported range
      res_len = tmp_len;
      // The client's limit is clamped to 255..16384, e.g. 100 becomes 255 and 65535 becomes 16384.
      if( res_len < OBEX_ServerSession.RES_MIN_PACKET_LEN ) res_len = OBEX_ServerSession.RES_MIN_PACKET_LEN;
      if( res_len > OBEX_ServerSession.RES_MAX_PACKET_LEN ) res_len = OBEX_ServerSession.RES_MAX_PACKET_LEN;
      // allocate now right packet length
      res = new OBEX_PacketOut( res_len );
    }

    // for "setpath" packets decode extra parameters
    if( is_setpath == true ) {
      // Must run before handlers so header scans start after the 2 SETPATH bytes.
      flags = req.getSetpathParms();
      backup_level = ( ( flags&1 ) == 1 );
      // Bit 1 clear means folder creation is allowed, so the meaning is inverted here.
      create_folder = ( ( flags&2 ) == 0 );
    }
    // initialize a response packet
    initResponse( 0 );
    // special command, which require "specific request, and specific response"
    if( is_connect == true ) res.setConnectParms( OBEX_ServerSession.RES_MAX_PACKET_LEN );
    // notify user before processing
    onBeforeProcess( req, res, opcode );
    // now process user request, which will generate response opcode
    switch( opcode ) {
      case OBEX_Constants.REQ_PUT :
      case OBEX_Constants.REQ_PUT_FINAL :
        response = onPut( req, res, ( opcode == OBEX_Constants.REQ_PUT_FINAL ) );
        break;
      case OBEX_Constants.REQ_GET :
      case OBEX_Constants.REQ_GET_FINAL :
        response = onGet( req, res, ( opcode == OBEX_Constants.REQ_GET_FINAL ) );
        break;
      case OBEX_Constants.REQ_CONNECT :
        // Gets the client's unclamped length, not res_len.
        response = onConnect( req, res, tmp_len );
        break;
      case OBEX_Constants.REQ_DISCONNECT :
        response = onDisconnect( req, res );
        break;
      case OBEX_Constants.REQ_SETPATH :
        response = onSetpath( req, res, backup_level, create_folder );
        break;
      case OBEX_Constants.REQ_ABORT :
        response = onAbort( req, res );
        break;
      default :
        response = onCustom( req, res, opcode );
    }
    // notify user after processing
    onAfterProcess( req, res, opcode );
    // finalize response opcode and send it
    res.setOpcode( response );
    sendPacket();
  }
  /**
   * Called before request has been processed. Could be override.
   * @param request_packet Incoming packet ( as "header collection" ).
   * @param response_packet Outgoing packet, as template, with and initialized command and
   * packet len.
   * @param request_opcode Opcode from client request.
   */
  protected void onBeforeProcess( IPacketInput request_packet, IPacketOutput response_packet, int request_opcode ) {
    // could be overidden
  }
  /**
   * Handler for CONNECT command.
   * @param request_packet Incoming packet with CONNECT command ( as "header collection" ).
   * @param response_packet Outgoing packet, as template, with and initialized command and
   * packet len.
   * @param remote_packet_length CONNECT defined packet length ( could be logically discarded ).
   * @return <b>0x0A0 </b>for successfully user handling of packet ( any errors has to be associated to
   * other error codes like  <b>0x0C0</b>, <b>0x0D0</b>, <b>0x0E0</b>, etc with headers ).
   */
  protected int onConnect( IPacketInput request_packet, IPacketOutput response_packet, int remote_packet_length ) {
    // this one should be overidden, to have the concept of session connected
    return OBEX_Constants.RES_INTERNAL_SERVER_ERROR;
  }
  /**
   * Handler for DISCONNECT command.
   * @param request_packet Incoming packet with DISCONNECT command ( as "header collection" ).
   * @param response_packet Outgoing packet, as template, with and initialized command.
   * @return <b>0x0A0 </b>for successfully user handling of packet ( any errors has to be associated to
   * other error codes like  <b>0x0C0</b>, <b>0x0D0</b>, <b>0x0E0</b>, etc with headers ).
   */
  protected int onDisconnect( IPacketInput request_packet, IPacketOutput response_packet ) {
    // this one should be overidden, to have the concept of session disconnected
    return OBEX_Constants.RES_INTERNAL_SERVER_ERROR;
  }
  /**
   * Handler for incoming GET. Should be overidden.
   * @param request_packet Incoming packet with GET command ( as "header collection" ).
   * @param response_packet Outgoing packet, as template, with and initialized command.
   * @param final_request <b>true</b> if this one has been a "GET_FINAL" request.
   * @return <b>0x090 </b>for successfully user handling of packet ( any errors has to be associated to
   * other error codes like  <b>0x0A0</b>, <b>0x0B0</b>, <b>0x0E0</b>, etc with headers ).
   */
  protected int onGet( IPacketInput request_packet, IPacketOutput response_packet, boolean final_request ) {
    // this one must be overidden by application
    return OBEX_Constants.RES_INTERNAL_SERVER_ERROR;
  }
  /**
   * Handler for incoming PUT. Should be overidden.
   * @param request_packet Incoming packet with PUT command ( as "header collection" ).
   * @param response_packet Outgoing packet, as template, with and initialized command.
   * @param final_request <b>true</b> if this one has been a "PUT_FINAL" request.
   * @return <b>0x090 </b>for successfully user handling of packet ( any errors has to be associated to
   * other error codes like  <b>0x0A0</b>, <b>0x0B0</b>, <b>0x0E0</b>, etc with headers ).
   */
  protected int onPut( IPacketInput request_packet, IPacketOutput response_packet, boolean final_request ) {
    // this one must be overidden by application
    return OBEX_Constants.RES_INTERNAL_SERVER_ERROR;
  }
  /**
   * Handler for SETPATH command.
   * @param request_packet Incoming packet with SETPATH command ( as "header collection" ).
   * @param response_packet Outgoing packet, as template, with and initialized command.
   * @param backup_level <b>true</b> if "move one level up" has been requested.
   * @param create_folder <b>true</b> if "create folder" has been requested.
   * @return <b>0x0A0 </b>for successfully user handling of packet ( any errors has to be associated to
   * other error codes like  <b>0x0C0</b>, <b>0x0D0</b>, <b>0x0E0</b>, etc with headers ).
   */
  protected int onSetpath( IPacketInput request_packet, IPacketOutput response_packet, boolean backup_level, boolean create_folder ) {
    // this one must be overidden by application
    return OBEX_Constants.RES_INTERNAL_SERVER_ERROR;
  }
  /**
   * Called when correspondant command has been parsed.
   * @param request_packet Incoming packet ( as "header collection" ).
   * @param response_packet Outgoing packet, as template, with and initialized command.
   * @return <b>0x0A0 </b>for successfully user handling of packet ( any errors has to be associated to
   * other error codes like  <b>0x0C0</b>, <b>0x0D0</b>, <b>0x0E0</b>, etc with headers ).
   */
  protected int onAbort( IPacketInput request_packet, IPacketOutput response_packet ) {
    // this one must be overidden by application
    return OBEX_Constants.RES_INTERNAL_SERVER_ERROR;
  }
  /**
   * Called when a user-defined ( not implemented command ) has been parsed.
   * @param request_packet Incoming packet ( as "header collection" ).
   * @param response_packet Outgoing packet, as template, with and initialized command.
   * @param request_opcode Opcode from client request.
   * @return <b>0x0A0 </b>for successfully user handling of packet ( any errors has to be associated to
   * other error codes like  <b>0x0C0</b>, <b>0x0D0</b>, <b>0x0E0</b>, etc with headers ).
   */
  protected int onCustom( IPacketInput request_packet, IPacketOutput response_packet, int request_opcode ) {
    // default for unrecognized use  <b>0x0D1</b>
    return OBEX_Constants.RES_NOT_IMPLEMENTED;
  }
  /**
   * Called after response has been created. Could be override.
   * @param request_packet Incoming packet ( as "header collection" ).
   * @param response_packet Outgoing packet ( without any command set ).
   * @param request_opcode Opcode from client request.
   */
  protected void onAfterProcess( IPacketInput request_packet, IPacketOutput response_packet, int request_opcode ) {
    // could be overidden
  }

  //****************************************************************************************************

  /**
   * Sets the flag for session connection.
   * @param state <b>true</b> if session has to be considered "connected".
   */
  protected final synchronized void setConnected( boolean state ) {
    connected = state;
  }
  /**
   * Returns whether a connection ID is assigned.
   * @return <b>true</b> if session has a connection ID.
   */
  protected final synchronized boolean hasConnectionID() {
    return ( cid != -1 );
  }
  /**
   * Returns connection ID, currently assigned to this instance.
   * @return Session connection ID.
   */
  protected final synchronized int getConnectionID() {
    return cid;
  }
  /**
   * Assigns a new ID to session.
   * @param connection_id New session value, which could be taken using "takeConnectionID()"
   * static method.
   */
  protected final synchronized void setConnectionID( int connection_id ) {
    cid = connection_id;
  }
  /**
   * Takes next global connection ID ( -1 is skipped ).
   * @return New connection ID value.
   */
  protected static final synchronized int takeConnectionID() {
    // Skips -1 after wraparound since -1 means "no ID" in hasConnectionID.
    if( ++global_cid == -1 ) global_cid = 0;
    return global_cid;
  }
  /**
   * Gets eventual header data from packet.
   * @param packet Packet initialized and already parsed.
   * @param headerID Header's numeric ID.
   * @return Header instance, with all parsed data, or <b>null</b> if none.
   * @exception Exception Can be throwed by packet parsing.
   */
  protected static final OBEX_HeaderIn findHeader( IPacketInput packet, int headerID ) throws Exception {
    OBEX_HeaderIn h;

    if( packet != null ) {
      // Scans from the first header each call, so lookups don't depend on prior scans but cost a
      // full pass.
      packet.rewindHeaders();
      do {
        // Returns null once fewer than 2 bytes remain, including a trailing byte too short for a
        // header.
        if( !packet.hasMoreHeaders() ) return null;
        h = packet.nextHeader();
        // Only the first header with this ID is returned; later duplicates are not seen.
        if( ( h != null ) && ( h.getID() == headerID ) ) return h;
      } while( true );
    }
    return null;
  }
  /**
   * Helper for "connection". Check "CONNECT" command extra parms.
   * @return Request packet length, as sent at begin of packet, on "CONNECT" command.
   * @exception Exception Can be thrown if parameters are wrong.
   */
  private final int getRequestPacketLength() throws Exception {
    try {
        return req.getConnectParms();
    }
    catch( Exception e ) {
        // Wraps the cause with a context prefix; the original stack trace is not kept.
        throw new Exception( OBEX_ServerSession.PARM_CONNECT+e.getMessage() );
    }
  }
  /**
   * Proxy method for receive a packet, in order to better handling.
   * @exception Exception Can be thrown by internals.
   */
  private final void recvPacket() throws Exception {
    try {
        req.readPacket( input );
    }
    catch( Exception e ) {
        throw new Exception( OBEX_ServerSession.RECV_PACKET+e.getMessage() );
    }
  }
  /**
   * Proxy for initiate a OBEX_PacketIn class, to a better handling.
   * @exception Exception Can be thrown by OBEX_PacketIn class.
   */
  private final void initRequest() throws Exception {
    try {
        req.parsePacket();
    }
    catch( Exception e ) {
        throw new Exception( OBEX_ServerSession.INIT_REQUEST+e.getMessage() );
    }
  }
  /**
   * Proxy for initiate a OBEX_PacketOut class, to a better handling.
   * @param opcode OBEX response code, which will set confirmation or notifies errors.
   * @exception Exception Can be thrown by OBEX_PacketOut class.
   */
  protected final void initResponse( int opcode ) throws Exception {
    try {
        res.initPacket( opcode );
    }
    catch( Exception e ) {
        // Reuses the request-parse message prefix for response setup failures.
        throw new Exception( OBEX_ServerSession.INIT_REQUEST+e.getMessage() );
    }
  }
  /**
   * Proxy for send a packet, in order to better handling.
   * @exception Exception Can be thrown by parsing functions.
   */
  protected final void sendPacket() throws Exception {
    try {
        res.writePacket( output );
    }
    catch( Exception e ) {
        throw new Exception( OBEX_ServerSession.SEND_PACKET+e.getMessage() );
    }
  }
}
