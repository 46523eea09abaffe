package it.medieval.library.bt_api.obex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class that contains all the APIs for an OBEX client session.
 */
public final class OBEX_ClientSession {
    // Minimum size for a "request" packet (sending).
    private static final int REQ_MIN_PACKET_LEN = 0xFF;
    // Maximum size for a "request" packet (sending).
    private static final int REQ_MAX_PACKET_LEN = 0x2000;
    // Maximum size for a "response" packet (receiving).
    private static final int RES_MAX_PACKET_LEN = 0x4000;

    // Error message.
    private static final String CLOSED = "OBEX session closed.";
    // Error message.
    private static final String ON_CONNECT = "OBEX session already established.";
    // Error message.
    private static final String ON_DISCONNECT = "OBEX session already closed.";
    // Error message.
    private static final String GET_STARTED = "GET/PUT operation already started.";
    // Error message.
    private static final String PARM_CONNECT = "Can't parse CONNECT specific parameters.\n\nReason:\n";
    // Error message.
    private static final String SEARCH_CONNECT = "Can't search for connectionID header in \"response\" packet.\n\nReason:\n";
    // Error message.
    private static final String NEGATIVE = "Negative \"response\" code from server: ";
    // Error message.
    private static final String READ_BODY = "Can't read body header from \"response\" packet.\n\nReason:\n";
    // Error message.
    private static final String READ_TINFO = "Can't read transfer informations from \"response\" packet.\n\nReason:\n";
    // Error message.
    private static final String INIT_REQUEST = "Can't initialize \"request\" packet.\n\nReason:\n";
    // Error message.
    private static final String INIT_RESPONSE = "Can't parse \"response\" packet.\n\nReason:\n";
    // Error message.
    private static final String SEND_PACKET = "Can't send \"request\" packet to server.\n\nReason:\n";
    // Error message.
    private static final String RECV_PACKET = "Can't receive \"response\" packet from server.\n\nReason:\n";
    // Error message.
    private static final String WRITE_BODY = "Can't write body header to \"request\" packet.\n\nReason:\n";

    // Input data stream associated with this object.
    private InputStream input;
    // Output data stream associated with this object.
    private OutputStream output;

    // Current status of the connection.
    private boolean connected;
    // Current status of the "multiple" GET/PUT operation.
    private boolean are_running;
    // When set to <b>true</b> the running GET/PUT operation is aborted.
    private boolean abort_flag;
    // Used for the SETPATH operation.
    private boolean backup_flag;
    // Used for the SETPATH operation.
    private boolean create_flag;

    // Current connection ID.
    private int cid;
    // Value of the requested packet length.
    private int req_len;
    // Receiving packet buffer.
    private OBEX_PacketIn res;
    // Sending packet buffer.
    private OBEX_PacketOut req;

    // Total transfer length.
    private int tr_len;
    // Current amount of data transfered.
    private int tr_cur;
    // Name of the file.
    private String tr_name;
    // Time-related value of the file.
    private byte[] tr_time;
    // MIME type of the file.
    private byte[] tr_type;
    // Optional textual description of the file.
    private String tr_desc;

    /**
     * Initialize the <b>OBEX_ClientSession</b> object.
     * 
     * @param input
     *            data stream (receiving <i>responses</i>).
     * @param output
     *            data stream (sending <i>requests</i>).
     */
    public OBEX_ClientSession( final InputStream input, final OutputStream output ) {
        this.input = input;
        this.output = output;
        this.cid = -1;
        this.req_len = REQ_MIN_PACKET_LEN;
        this.res = new OBEX_PacketIn( RES_MAX_PACKET_LEN );
        // Until connect() negotiates a size, outgoing packets are built at the minimum length, so
        // early requests must fit in 0xFF bytes.
        this.req = new OBEX_PacketOut( REQ_MIN_PACKET_LEN );
    }

    /**
     * Return the current status of the connection (established or not).
     */
    public final synchronized boolean isConnected() {
        return this.connected;
    }

    /**
     * Set the transfer informations to <b>null</b>.
     */
    public final synchronized void initTransferInfo() {
        this.tr_len = -1;
        this.tr_cur = 0;
        this.tr_name = null;
        this.tr_time = null;
        this.tr_type = null;
        this.tr_desc = null;
    }

    /**
     * Return the current amount of data transfered.
     */
    public final synchronized int getTransferCurrent() {
        return this.tr_cur;
    }

    /**
     * Return the total length of the object to be transfered.
     */
    public final synchronized int getTransferLength() {
        return this.tr_len;
    }

    /**
     * Return the name of the object to be transfered.
     */
    public final synchronized String getTransferName() {
        return this.tr_name;
    }

    /**
     * Return a time-related value (creation, last modifies, etc.) of the object to be transfered.
     */
    public final synchronized byte[] getTransferTime() {
        return this.tr_time;
    }

    /**
     * Return the MIME type of the object to be transfered.
     */
    public final synchronized byte[] getTransferType() {
        return this.tr_type;
    }

    /**
     * Return the description of the object to be transfered.
     */
    public final synchronized String getTransferDescription() {
        return this.tr_desc;
    }

    /**
     * Abort any running "multiple" GET/PUT operation.
     */
    public final void doAbort() {
        setAbortFlag( true );
    }

    /**
     * Send an OBEX <b>connect</b> packet to the other party, to establish the default OBEX connection from this client to the remote server. Target can be
     * used to communicate to a specific service.
     * <p>
     * Can throw errors with the following messages:
     * <ul>
     * <li><font face="Courier New">"OBEX session already established."</font>
     * <li><font face="Courier New">"Can't initialize "request" packet.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't send "request" packet to server.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't receive "response" packet from server.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't parse "response" packet.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Negative "response" code from server: <i>n</i>."</font>
     * <li><font face="Courier New">"Can't parse CONNECT specific parameters.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't search for connectionID header in "response" packet.\n\nReason:\n..."</font>
     * </ul>
     * 
     * @param target
     *            target (or <b>null</b>).
     */
    public final void connect( final byte target[] ) throws Exception {
        if ( isConnected() ) throw new Exception( ON_CONNECT );
        initRequest( 128, true ); // CONNECT
        if ( target != null ) req.addHeader( 70, target ); // target header
        sendPacket();
        recvPacket();
        initResponse();
        checkSuccess();
        try {
            // The server's advertised maximum packet length is clamped to the range 0xFF to
            // 0x2000. For example, 0x10000 becomes 0x2000 and 100 becomes 0xFF.
            req_len = res.getConnectParms();
            if ( req_len < REQ_MIN_PACKET_LEN ) req_len = REQ_MIN_PACKET_LEN;
            if ( req_len > REQ_MAX_PACKET_LEN ) req_len = REQ_MAX_PACKET_LEN;
        } catch ( Exception ex ) {
            throw new Exception( PARM_CONNECT + ex.getMessage() );
        }
        // The send buffer is rebuilt at the negotiated length. Every later request, including
        // continuation packets, is limited by this size.
        req = new OBEX_PacketOut( req_len );
        try {
            OBEX_HeaderIn h;
            // Only the first connection ID header is kept. If none is present, cid stays -1 and
            // later requests carry no connection ID header.
            while ( res.hasMoreHeaders() ) {
                h = res.nextHeader();
                if ( h.getID() == 203 ) { // connection ID header
                    this.cid = h.getValueAsInt();
                    break;
                }
            }
        } catch ( Exception ex ) {
            throw new Exception( SEARCH_CONNECT + ex.getMessage() );
        }
        // The session is marked connected only after every step above has succeeded. A failure
        // anywhere leaves it disconnected and allows connect() to be retried.
        setConnected( true );
    }

    /**
     * Send an OBEX <b>disconnect</b> packet to the other party, to terminate this current OBEX connection.
     * <p>
     * Can throw errors with the following messages:
     * <ul>
     * <li><font face="Courier New">"OBEX session already closed."</font>
     * <li><font face="Courier New">"Can't initialize "request" packet.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't send "request" packet to server.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't receive "response" packet from server.\n\nReason:\n..."</font>
     * </ul>
     */
    public final void disconnect() throws Exception {
        if ( !isConnected() ) throw new Exception( ON_DISCONNECT );
        initRequest( 129, true ); // DISCONNECT
        sendPacket();
        recvPacket();
        // Nothing here checks the server's response code. Once a response packet has been
        // received, the session is considered closed.
        setConnected( false );
        // Resetting cid and the packet length makes the next connect() start from the same state
        // as a new object: no connection ID header and a 0xFF-byte buffer.
        this.cid = -1;
        this.req_len = REQ_MIN_PACKET_LEN;
        this.req = new OBEX_PacketOut( req_len );
    }

    /**
     * Return the status of a "multiple" GET/PUT operation.
     */
    public final synchronized boolean isRunning() {
        return this.are_running;
    }

    /**
     * Stop a "multiple" GET/PUT operation; if the operation hasn't been stopped yet, send the <b>abort</b> packet to the other party, to terminate the
     * previous "multiple" GET/PUT operation.
     */
    public final void stopRunning() throws Exception {
        try {
            if ( isRunning() ) abort();
        } finally {
            setAbortFlag( false );
            setRunning( false );
        }
    }

    /**
     * Send an OBEX <b>get</b> packet to the other party, to get an object. A "multiple" GET operation begins with this method; further responses to be
     * retrieved must use the @see {@link OBEX_ClientSession#getNext()} method.
     * <p>
     * The <b>file_name</b> value must be a UTF-8 string or <b>null</b> if there is no name.
     * <p>
     * The <b>file_mime</b> value is the MIME type or <b>null</b> if there is no MIME type.
     * <p>
     * Can throw errors with the following messages:
     * <ul>
     * <li><font face="Courier New">"OBEX session closed."</font>
     * <li><font face="Courier New">"GET/PUT operation already started."</font>
     * <li><font face="Courier New">"Can't initialize "request" packet.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't send "request" packet to server.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't receive "response" packet from server.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't parse "response" packet.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Negative "response" code from server: <i>n</i>."</font>
     * <li><font face="Courier New">"Can't read body header from "response" packet.\n\nReason:\n..."</font>
     * </ul>
     * 
     * @param file_name
     *            name of the file object.
     * @param file_body
     *            length of the file body, if known; <b>-1</b> otherwise.
     * @param file_mime
     *            MIME type of the object.
     * @return First part of the object to be retrieved.
     */
    public final byte[] getStart( String file_name, int file_body, byte[] file_mime ) throws Exception {
        if ( !isConnected() ) throw new Exception( CLOSED );
        if ( isRunning() ) throw new Exception( GET_STARTED );
        // Running is set before the try block. Every failure path below goes through
        // stopRunning(), which clears it again.
        setRunning( true );
        try {
            byte data[] = null;
            int data_size = 0;
            initTransferInfo();
            initRequest( 131, true ); // GET (final)
            if ( file_name != null ) req.addHeader( 1, file_name ); // name header
            if ( file_mime != null ) req.addHeader( 66, file_mime ); // type header
            sendPacket();
            recvPacket();
            initResponse();
            checkSuccessAndContinue();
            // readTransferInfo() consumes every header, so the headers must be rewound before the
            // body can be found.
            readTransferInfo( file_name, file_body );
            res.rewindHeaders();
            data = readBodyData();
            data_size = ( ( data != null ) ? data.length : 0 );
            if ( data_size > 0 ) addTransferData( data_size );
            if ( res.getOpcode() == 144 ) { // CONTINUE
                // Continuation requests are built without the connection ID and name headers,
                // because first_request is false. The same packet is then resent by getNext().
                initRequest( 131, false );
                // Empty CONTINUE responses are skipped, so the caller gets either the first
                // non-null chunk or null once the operation has ended or been aborted.
                while ( ( data == null ) && isRunning() )
                    data = getNext();
            } else {
                setRunning( false );
            }
            return data;
        } catch ( Exception ex ) {
            try {
                stopRunning();
            } catch ( Exception sex ) {}
            throw ex;
        }
    }

    /**
     * Continue a "multiple" GET operation. Send an OBEX <b>get</b> packet to the other party, to get the next part of an object. Return a valid object
     * response, or <b>null</b> if the operation has ended or has been aborted.
     * <p>
     * Can throw errors with the following messages:
     * <ul>
     * <li><font face="Courier New">"OBEX session closed."</font>
     * <li><font face="Courier New">"Can't initialize "request" packet.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't send "request" packet to server.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't receive "response" packet from server.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't parse "response" packet.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Negative "response" code from server: <i>n</i>."</font>
     * <li><font face="Courier New">"Can't read body header from "response" packet.\n\nReason:\n..."</font>
     * </ul>
     * 
     * @return Next part of the object to be retrieved.
     */
    public final byte[] getNext() throws Exception {
        byte data[] = null;
        int data_size = 0;
        // This returns null rather than throwing when no operation is running. A caller can
        // therefore keep calling it after the final chunk has arrived.
        if ( !isRunning() ) return null;
        if ( !isConnected() ) throw new Exception( CLOSED );
        try {
            // The request packet built in getStart() is sent again unchanged on each iteration.
            // Only the response decides whether the loop continues.
            while ( !getAbortFlag() ) {
                sendPacket();
                recvPacket();
                initResponse();
                checkSuccessAndContinue();
                data = readBodyData();
                data_size = ( ( data != null ) ? data.length : 0 );
                if ( data_size > 0 ) addTransferData( data_size );
                // Any non-CONTINUE success ends the operation. The last chunk may be null if the
                // final response carries no body header.
                if ( res.getOpcode() != 144 ) { // not CONTINUE
                    setRunning( false );
                    return data;
                }
                // A CONTINUE response without a body header sends the next request at once instead
                // of returning null, since null means the operation has ended.
                if ( data != null ) return data;
            }
            // This point is reached only when the abort flag was set. Running is still true, so
            // stopRunning() sends an ABORT packet to the server before the flags are cleared.
            stopRunning();
            return null;
        } catch ( Exception ex ) {
            try {
                stopRunning();
            } catch ( Exception sex ) {}
            throw ex;
        }
    }

    /**
     * Send an OBEX <b>get</b> packet to the other party, to get an object. The method writes all the body data received from the other party into the
     * given output stream.
     * <p>
     * The <b>file_name</b> value must be a UTF-8 string or <b>null</b> if there is no name.
     * <p>
     * The <b>file_mime</b> value is the MIME type or <b>null</b> if there is no MIME type.
     * <p>
     * Can throw errors with the following messages:
     * <ul>
     * <li><font face="Courier New">"OBEX session closed."</font>
     * <li><font face="Courier New">"Can't initialize "request" packet.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't send "request" packet to server.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't receive "response" packet from server.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't parse "response" packet.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Negative "response" code from server: <i>n</i>."</font>
     * <li><font face="Courier New">"Can't read body header from "response" packet.\n\nReason:\n..."</font>
     * </ul>
     * 
     * @param file_body
     *            output data stream (to receive the object body).
     * @param file_name
     *            name of the file object.
     * @param file_size
     *            length of the file body, if known; <b>-1</b> otherwise.
     * @param file_mime
     *            MIME type of the object.
     * @return <b>true</b> if the object has been tranfered.
     */
    public final boolean get( final OutputStream file_body, String file_name, int file_size, byte[] file_mime ) throws Exception {
        if ( !isConnected() ) throw new Exception( CLOSED );
        // Unlike getStart(), this method neither checks nor sets the running state. It also clears
        // the abort flag in finally, which cancels any doAbort() request made during the transfer.
        initTransferInfo();
        try {
            int data_size = 0;
            boolean current_packet = true, to_continue = false;
            initRequest( 131, true ); // GET (final)
            if ( file_name != null ) req.addHeader( 1, file_name ); // name header
            if ( file_mime != null ) req.addHeader( 66, file_mime ); // type header
            do {
                sendPacket();
                recvPacket();
                initResponse();
                checkSuccessAndContinue();
                // The CONTINUE state is captured before the body is read, because it drives both
                // the request rebuild and the abort check below.
                to_continue = ( res.getOpcode() == 144 ? true : false ); // CONTINUE
                // Transfer info is taken only from the first response. Later responses contribute
                // body data only.
                if ( current_packet ) {
                    readTransferInfo( file_name, file_size );
                    res.rewindHeaders();
                }
                data_size = readBodyData( file_body );
                if ( data_size > 0 ) addTransferData( data_size );
                // The request is rebuilt once, after the first response, without the connection
                // ID, name and type headers. Every later round resends that same continuation
                // packet.
                if ( current_packet && to_continue ) {
                    current_packet = false;
                    initRequest( 131, false );
                }
                // An abort is sent only while the server still expects more packets. A flag set
                // during the final exchange is ignored and the method returns true.
                if ( to_continue && getAbortFlag() ) {
                    abort();
                    return false;
                }
            } while ( to_continue );
        } finally {
            // The flag is cleared in finally, so a doAbort() request never leaks into the next
            // operation.
            setAbortFlag( false );
        }
        return true;
    }

    /**
     * Start a "multiple" PUT operation. Send an OBEX <b>put</b> packet to the other party, to send an object. Must use the @see
     * {@link OBEX_ClientSession#putNext(byte[],int,int)} to continue the "multiple" PUT operation and the @see {@link OBEX_ClientSession#putEnd()} to
     * finish the operation.
     * <p>
     * The <b>file_name</b> value must be a UTF-8 string or <b>null</b> if there is no name.
     * <p>
     * The <b>file_mime</b> value is the MIME type or <b>null</b> if there is no MIME type.
     * <p>
     * Can throw errors with the following messages:
     * <ul>
     * <li><font face="Courier New">"OBEX session closed."</font>
     * <li><font face="Courier New">"GET/PUT operation already started."</font>
     * <li><font face="Courier New">"Can't initialize "request" packet.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't send "request" packet to server.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't receive "response" packet from server.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't parse "response" packet.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Negative "response" code from server: <i>n</i>."</font>
     * </ul>
     * 
     * @param file_name
     *            name of the file object.
     * @param file_size
     *            length of the file body, if known; <b>-1</b> otherwise.
     * @param file_time
     *            time-related information.
     * @param file_mime
     *            MIME type of the object.
     * @param file_desc
     *            optional textual description (for the user).
     * @return Available space for sending data to the other party, or <b>-1</b> if the other party didn't ask to continue the operation.
     */
    public final int putStart( String file_name, int file_size, byte[] file_time, byte[] file_mime, String file_desc ) throws Exception {
        if ( !isConnected() ) throw new Exception( CLOSED );
        if ( isRunning() ) throw new Exception( GET_STARTED );
        setRunning( true );
        // Transfer info comes from the caller's arguments, not from the server. A file_size of -1
        // is kept as the reported length.
        fillTransferInfo( file_name, file_size, file_time, file_mime, file_desc );
        try {
            int put_avail = 0;
            initRequest( 2, true ); // PUT
            if ( file_size >= 0 ) req.addHeader( 195, file_size ); // length header
            if ( file_name != null ) req.addHeader( 1, file_name ); // name header
            if ( file_time != null ) req.addHeader( 68, file_time ); // time header
            if ( file_mime != null ) req.addHeader( 66, file_mime ); // type header
            if ( file_desc != null ) req.addHeader( 5, file_desc ); // description header
            // The first PUT packet carries an empty body header. Data goes only into continuation
            // packets sent by putNext().
            req.addHeader( 72 ); // empty body header
            sendPacket();
            recvPacket();
            initResponse();
            checkSuccessAndContinue();
            // A success response on the first packet ends the operation at once. The caller sees
            // -1 and putNext()/putEnd() then return false.
            if ( res.getOpcode() != 144 ) { // not CONTINUE
                put_avail = -1;
                setRunning( false );
            } else {
                initRequest( 2, false );
                // This is the room left for body data in the fresh continuation packet. The caller
                // can use it to size chunks for putNext().
                put_avail = req.availableHeaderData();
            }
            return put_avail;
        } catch ( Exception ex ) {
            try {
                stopRunning();
            } catch ( Exception sex ) {}
            throw ex;
        }
    }

    /**
     * Continue a "multiple" PUT operation. Send an OBEX <b>put</b> packet to the other party, to send the next part of an object. Automatically checks the
     * response code of the other party and returns to the caller.
     * @param put_buffer
     *            object to be transmitted.
     * @param put_off
     *            offset in the buffer.
     * @param put_len
     *            length.
     * @return Return <b>false</b> if the other party has stopped the operation.
     */
    public final boolean putNext( final byte put_buffer[], final int put_off, final int put_len ) throws Exception {
        if ( !isRunning() ) return false;
        if ( !isConnected() ) throw new Exception( CLOSED );
        // A null buffer or non-positive length gives an empty stream. The loop is then skipped,
        // the request is rebuilt, and the method returns true without sending anything.
        final InputStream put_stream = ( ( put_buffer == null || put_len <= 0 ) ? new ByteArrayInputStream( new byte[ 0 ], 0, 0 ) : new ByteArrayInputStream(
                put_buffer, put_off, put_len ) );
        try {
            int data_size = 0;
            boolean to_continue = false;
            while ( put_stream.available() > 0 ) {
                if ( getAbortFlag() ) {
                    stopRunning();
                    return false;
                }
                // Passing false means this packet is never marked final here, even when the stream
                // runs dry. Finishing is left to putEnd().
                data_size = writeBodyata( false, put_stream );
                // Zero means the packet had no room for body data. The chunk is left partly
                // unsent, and the method still returns true.
                if ( data_size <= 0 ) return true;
                sendPacket();
                // Progress is counted once the packet has been written, before the server's reply
                // is known.
                addTransferData( data_size );
                recvPacket();
                initResponse();
                checkSuccessAndContinue();
                to_continue = ( res.getOpcode() == 144 ? true : false ); // CONTINUE
                if ( !to_continue ) {
                    setRunning( false );
                    return false;
                }
                // The next pass fills a new packet, not the one just sent.
                initRequest( 2, false ); // PUT
            }
            // A fresh continuation packet is prepared for the next putNext() or putEnd() call.
            // Each packet sent above was filled by a single writeBodyata() call.
            initRequest( 2, false ); // PUT
            return true;
        } catch ( Exception ex ) {
            try {
                stopRunning();
            } catch ( Exception sex ) {}
            throw ex;
        }
    }

    /**
     * Finish a "multiple" PUT operation. Send an OBEX <b>put</b> packet to the other party, to send the last chunk of data (eventually empty).
     * <p>
     * Can throw errors with the following messages:
     * <ul>
     * <li><font face="Courier New">"OBEX session closed."</font>
     * <li><font face="Courier New">"Can't send "request" packet to server.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't receive "response" packet from server.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't parse "response" packet.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Negative "response" code from server: <i>n</i>."</font>
     * </ul>
     * 
     * @return Return <b>false</b> if the other party has not completed the operation or if no operation is running.
     */
    public final boolean putEnd() throws Exception {
        if ( !isRunning() ) return false;
        if ( !isConnected() ) throw new Exception( CLOSED );
        final InputStream put_stream = new ByteArrayInputStream( new byte[ 0 ], 0, 0 );
        try {
            // Because the stream is empty and filled is true, the packet becomes a final PUT
            // carrying the end-of-body header.
            writeBodyata( true, put_stream );
            sendPacket();
            recvPacket();
            initResponse();
            checkSuccessAndContinue();
            // A CONTINUE reply to the final packet returns false. Running is still true at that
            // point, so the finally block sends an ABORT.
            if ( res.getOpcode() == 144 ) return false; // CONTINUE
            setRunning( false );
            return true;
        } catch ( Exception ex ) {
            throw ex;
        } finally {
            try {
                // The finally block always ends the operation, whether the reply was success,
                // CONTINUE, or an exception.
                stopRunning();
            } catch ( Exception sex ) {}
        }
    }

    /**
     * Send an OBEX <b>put</b> packet to the other party, to send an object. The method uses the given input stream as the data holder for all the data to
     * be sent to the other party.
     * <p>
     * The <b>file_name</b> value must be a UTF-8 string or <b>null</b> if there is no name.
     * <p>
     * The <b>file_mime</b> value is the MIME type or <b>null</b> if there is no MIME type.
     * <p>
     * Can throw errors with the following messages:
     * <ul>
     * <li><font face="Courier New">"OBEX session closed."</font>
     * <li><font face="Courier New">"Can't send "request" packet to server.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't receive "response" packet from server.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't parse "response" packet.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Negative "response" code from server: <i>n</i>."</font>
     * </ul>
     * 
     * @param file_body
     *            input data stream (to send the object body).
     * @param file_name
     *            name of the file object.
     * @param file_size
     *            length of the file body, if known; <b>-1</b> otherwise.
     * @param file_time
     *            time-related information.
     * @param file_mime
     *            MIME type of the object.
     * @param file_desc
     *            optional textual description (for the user).
     * @return <b>true</b> if the object has been tranfered.
     */
    public final boolean put( final InputStream file_body, String file_name, int file_size, byte[] file_time, byte[] file_mime, String file_desc )
            throws Exception {
        if ( !isConnected() ) throw new Exception( CLOSED );
        fillTransferInfo( file_name, file_size, file_time, file_mime, file_desc );
        // PUT, or final PUT when there is no body
        final int opc = ( file_body != null ? 2 : 130 );
        try {
            boolean to_continue = false;
            int data_size = 0;
            initRequest( opc, true );
            if ( file_size >= 0 ) req.addHeader( 195, file_size ); // length header
            if ( file_name != null ) req.addHeader( 1, file_name ); // name header
            if ( file_time != null ) req.addHeader( 68, file_time ); // time header
            if ( file_mime != null ) req.addHeader( 66, file_mime ); // type header
            if ( file_desc != null ) req.addHeader( 5, file_desc ); // description header
            // The first packet already holds the metadata headers, so less room is left for body
            // data than in later packets.
            data_size = writeBodyata( file_body );
            boolean first = true;
            do {
                sendPacket();
                if ( data_size > 0 ) addTransferData( data_size );
                recvPacket();
                initResponse();
                checkSuccessAndContinue();
                // The loop stops once a packet carried no body data. That packet was the final PUT
                // with the end-of-body header, so any CONTINUE reply to it is ignored, unless it was
                // the first packet, which the metadata headers alone may have filled.
                to_continue = ( res.getOpcode() == 144 && ( data_size > 0 || ( first && file_body != null ) ) ); // CONTINUE
                first = false;
                if ( to_continue ) {
                    if ( getAbortFlag() ) {
                        abort();
                        return false;
                    }
                    // Continuation packets omit the connection ID and metadata headers, which
                    // leaves the whole packet for body data.
                    initRequest( 2, false );
                    data_size = writeBodyata( file_body );
                }
            } while ( to_continue );
        } finally {
            // The abort flag is cleared in finally, so a doAbort() request made during this
            // transfer does not affect the next one.
            setAbortFlag( false );
        }
        return true;
    }

    /**
     * Send an OBEX <b>setpath</b> packet to the other party, to change the current session status.
     * <ul>
     * <li>If the <b>backup_level</b> flag is set to <b>true</b>, move one level up in the current session directory.
     * <li>If the <b>file_name</b> value is not empty, append it to the current session directory.
     * <li>If the <b>create_folder</b> flag is set to <b>true</b>, create a new folder with the given name inside the current session directory.
     * </ul>
     * Can throw errors with the following messages:
     * <ul>
     * <li><font face="Courier New">"OBEX session closed."</font>
     * <li><font face="Courier New">"Can't initialize "request" packet.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't send "request" packet to server.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't receive "response" packet from server.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Can't parse "response" packet.\n\nReason:\n..."</font>
     * <li><font face="Courier New">"Negative "response" code from server: <i>n</i>."</font>
     * </ul>
     * 
     * @param file_name
     *            name of the file object.
     * @param backup_level
     *            <b>true</b> moves to the parent folder.
     * @param create_folder
     *            <b>true</b> creates a new folder.
     */
    public final void setpath( String file_name, boolean backup_level, boolean create_folder ) throws Exception {
        if ( !isConnected() ) throw new Exception( CLOSED );
        // The flags are stored in fields because initRequest() reads them when it builds the
        // SETPATH parameters.
        this.backup_flag = backup_level;
        this.create_flag = create_folder;
        initRequest( 133, true ); // SETPATH
        if ( file_name != null ) {
            // An empty name is sent as an empty name header.
            if ( file_name.equalsIgnoreCase( "" ) ) file_name = null;
            req.addHeader( 1, file_name ); // name header
        }
        sendPacket();
        recvPacket();
        initResponse();
        checkSuccess();
    }

    /**
     * Send an OBEX <b>abort</b> packet to the other party and check its response.
     */
    protected final void abort() throws Exception {
        if ( !isConnected() ) throw new Exception( CLOSED );
        // The ABORT request carries the connection ID header, and any response other than SUCCESS
        // is reported as an error.
        initRequest( 255, true ); // ABORT
        sendPacket();
        recvPacket();
        initResponse();
        checkSuccess();
    }

    /**
     * Initialize a "request" packet.
     */
    protected final void initRequest( final int opc, final boolean first_request ) throws Exception {
        try {
            req.initPacket( opc );
            if ( opc == 128 ) { // CONNECT
                // The advertised receive limit matches the size of the response buffer allocated
                // in the constructor (0x4000).
                req.setConnectParms( RES_MAX_PACKET_LEN );
            }
            if ( opc == 133 ) { // SETPATH
                req.setSetpathParms( backup_flag, create_flag );
            }
            if ( first_request ) {
                // The connection ID header is added only to the first packet of an operation, and
                // only after connect() has stored an ID.
                if ( cid != -1 ) req.addHeader( 203, cid ); // connection ID header
            }
        } catch ( Exception ex ) {
            throw new Exception( INIT_REQUEST + ex.getMessage() );
        }
    }

    /**
     * Initialize a "response" packet.
     */
    protected final void initResponse() throws Exception {
        try {
            res.parsePacket();
        } catch ( Exception ex ) {
            throw new Exception( INIT_RESPONSE + ex.getMessage() );
        }
    }

    /**
     * Send a "request" packet to the other party.
     */
    protected final void sendPacket() throws Exception {
        try {
            req.writePacket( output );
        } catch ( Exception ex ) {
            throw new Exception( SEND_PACKET + ex.getMessage() );
        }
    }

    /**
     * Receive a "response" packet from the other party.
     */
    protected final void recvPacket() throws Exception {
        try {
            res.readPacket( input );
        } catch ( Exception ex ) {
            throw new Exception( RECV_PACKET + ex.getMessage() );
        }
    }

    /**
     * Write (a part) of the body of the received "response" object in the given data stream.
     */
    protected final int readBodyData( final OutputStream body ) throws Exception {
        int body_size = 0;
        try {
            OBEX_HeaderIn h;
            // Only the first body or end-of-body header is handled. The method returns 0 if the
            // response has none.
            while ( res.hasMoreHeaders() ) {
                h = res.nextHeader();
                if ( h.getID() == 72 || h.getID() == 73 ) { // body / end of body
                    h.writeValue( body );
                    body_size = h.getLength();
                    break;
                }
            }
            return body_size;
        } catch ( Exception ex ) {
            throw new Exception( READ_BODY + ex.getMessage() );
        }
    }

    /**
     * Return (a part) of the body of the received "response" object.
     */
    protected final byte[] readBodyData() throws Exception {
        byte body[] = null;
        try {
            OBEX_HeaderIn h;
            // This returns null when the response has no body or end-of-body header. Callers treat
            // null as "no data in this packet".
            while ( res.hasMoreHeaders() ) {
                h = res.nextHeader();
                if ( h.getID() == 72 || h.getID() == 73 ) { // body / end of body
                    body = h.getValueAsData();
                    break;
                }
            }
            return body;
        } catch ( Exception ex ) {
            throw new Exception( READ_BODY + ex.getMessage() );
        }
    }

    /**
     * Write (a part) of the body of the object to be sent in the "request" packet; when the stream has no more data, the packet is marked as final and
     * the end-of-body header is appended. Return the number of bytes written.
     */
    protected final int writeBodyata( final InputStream body ) throws Exception {
        return writeBodyata( true, body );
    }

    /**
     * Write (a part) of the body of the object to be sent in the "request" packet. If <b>filled</b> is set to <b>true</b> and the stream has no more
     * data, the packet is marked as final and the end-of-body header is appended. Return the number of bytes written.
     */
    protected final int writeBodyata( final boolean filled, final InputStream body ) throws Exception {
        int data_size = 0;
        try {
            // A null stream or a packet with no header room writes nothing and returns 0. In that
            // case the final marking is skipped as well.
            if ( body != null && req.availableHeaderData() > 0 ) {
                data_size = req.addHeader( 72, body ); // body header
                // An exhausted stream turns the current packet into a final PUT with an
                // end-of-body header, so the caller's loop ends on a 0 return.
                if ( filled && data_size <= 0 ) {
                    req.setOpcode( 130 ); // final PUT
                    req.addHeader( 73 ); // end of body header
                }
            }
            return data_size;
        } catch ( Exception ex ) {
            throw new Exception( WRITE_BODY + ex.getMessage() );
        }
    }

    /**
     * Set the information for the object to be sent.
     */
    protected final synchronized void fillTransferInfo( String file_name, int file_size, byte[] file_time, byte[] file_mime, String file_desc ) {
        // tr_cur is reset here, so progress always counts from zero for a new upload.
        this.tr_len = file_size;
        this.tr_cur = 0;
        this.tr_name = file_name;
        this.tr_time = file_time;
        this.tr_type = file_mime;
        this.tr_desc = file_desc;
    }

    /**
     * Read the headers in the "response" packet and set the information for the object being received.
     */
    protected final synchronized void readTransferInfo( String file_name, int file_size ) throws Exception {
        try {
            OBEX_HeaderIn h;
            while ( res.hasMoreHeaders() ) {
                h = res.nextHeader();
                switch ( h.getID() ) {
                case 195: // length
                    this.tr_len = h.getValueAsInt();
                    break;
                case 1: // name
                    this.tr_name = h.getValueAsString();
                    break;
                case 68: // time
                    this.tr_time = h.getValueAsData();
                    break;
                case 66: // type
                    this.tr_type = h.getValueAsData();
                    break;
                case 5: // description
                    this.tr_desc = h.getValueAsString();
                    break;
                }
            }
            // A missing or non-positive length header falls back to the caller's file_size, which
            // may be -1. The reported name likewise falls back to the requested name.
            if ( tr_len <= 0 ) tr_len = file_size;
            if ( tr_name == null ) tr_name = file_name;
        } catch ( Exception ex ) {
            throw new Exception( READ_TINFO + ex.getMessage() );
        }
    }

    /**
     * Check that the response code received from the other party is SUCCESS.
     */
    protected final void checkSuccess() throws Exception {
        // 160 is the only accepted code here, matching SUCCESS as used throughout this class.
        if ( res.getOpcode() != 160 ) throw new Exception( NEGATIVE + OBEX_Constants.errorCode( res.getOpcode() ) );
    }

    /**
     * Check the response code received from the other party; SUCCESS <i>or</i> CONTINUE values are allowed.
     */
    protected final void checkSuccessAndContinue() throws Exception {
        // 144 is CONTINUE and 160 is SUCCESS. Callers then branch on which of the two was
        // received.
        if ( res.getOpcode() != 160 && res.getOpcode() != 144 ) {
            throw new Exception( NEGATIVE + OBEX_Constants.errorCode( res.getOpcode() ) );
        }
    }

    /**
     * Add (to the current amount of item transfered) the given number of bytes.
     */
    private synchronized void addTransferData( final int data_size ) {
        // This is synchronized so getTransferCurrent() can be polled from another thread while a
        // transfer runs.
        this.tr_cur += data_size;
    }

    /**
     * Set the internal status to <b>connected</b>.
     */
    private synchronized void setConnected( final boolean connect ) {
        this.connected = connect;
    }

    /**
     * Get the value of the <b>abort_flag</b> variable.
     */
    private synchronized boolean getAbortFlag() {
        return this.abort_flag;
    }

    /**
     * Set the internal status to <b>abort</b>.
     */
    private synchronized void setAbortFlag( final boolean abort ) {
        this.abort_flag = abort;
    }

    /**
     * Set the internal status to <b>running</b>.
     */
    private synchronized void setRunning( final boolean run ) {
        this.are_running = run;
    }
}
