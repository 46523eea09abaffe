package obex.server;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import obex.Header;
import obex.ObexHeaderFinder;
import obex.PacketReader;
import obex.PacketWriter;
import obex.RequestPacket;
import obex.ResponsePacket;

/**
 * OBEX server session with the GOEP connect rules: reads one request, hands it to the matching
 * handler and writes the response. The FTP session overrides the onXxx handlers, the OPP session
 * the handleXxx ones, which the onXxx defaults call.
 */
public abstract class ObexServer
{
    public enum AccessState { NONE, GET, PUT }

    // request size the server accepts; response size clamped to the client's CONNECT value
    private static final int REQ_MAX_PACKET_LEN = 16384, RES_MIN_PACKET_LEN = 255, RES_MAX_PACKET_LEN = 16384;
    // last connection id taken, shared by all sessions
    private static int globalCid = -1;

    private final InputStream input;
    private final OutputStream output;
    private final ResponsePacket request;
    private RequestPacket response;
    private int opcode;
    private boolean connected, authorized, ended;
    private AccessState state = AccessState.NONE;

    public ObexServer(final InputStream input, final OutputStream output)
    {
        this.input = input;
        this.output = output;
        // The reader accepts requests up to REQ_MAX_PACKET_LEN bytes, the size advertised in
        // CONNECT.
        this.request = new ResponsePacket(REQ_MAX_PACKET_LEN);
        // responses before any CONNECT use the minimum size
        this.response = new RequestPacket(RES_MIN_PACKET_LEN);
    }

    // - state ---------------------------------------------------------------------------------------------------------------------------------------------

    public final synchronized boolean isConnected()
    {
        return connected;
    }

    public final synchronized boolean isAuthorized()
    {
        return authorized;
    }

    protected final synchronized boolean isState(final AccessState value)
    {
        return state == value;
    }

    protected final synchronized void setState(final AccessState value)
    {
        state = value;
    }

    /**
     * Same as isState, under the name the subclasses use.
     */
    protected final boolean hasAccess(final AccessState value)
    {
        return isState(value);
    }

    protected final void setAccess(final AccessState value)
    {
        setState(value);
    }

    // - request loop --------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Reads the next request packet; throws when the stream ends or the packet is malformed.
     */
    public final void readCommand() throws Exception
    {
        // Order matters: the whole packet is read first, then its fixed header, which gives the
        // opcode.
        request.readPacket(input);
        request.readPacketHeader();
        opcode = request.getCode();
    }

    /**
     * Answers the request read last; returns false once the client has disconnected or the answer
     * could not be sent.
     */
    public final boolean handleCommand()
    {
        try
        {
            // Any failure while answering ends the session, and the following continueSession
            // returns false.
            answer();
        }
        catch (final Exception e)
        {
            ended = true;
        }
        return continueSession();
    }

    public final void processRequest() throws Exception
    {
        readCommand();
        // Unlike handleCommand, exceptions reach the caller and the session is not marked ended.
        answer();
    }

    public final boolean continueSession()
    {
        return !ended;
    }

    private final void answer() throws Exception
    {
        int code;
        // 0x80 is OBEX CONNECT, the only request whose answer resizes the response packet.
        if (opcode == 0x80)
        {
            // the client's limit, clamped, sizes the responses from now on
            final int mtu = request.readConnectParams();
            // Examples: a client value of 100 gives 255, 4096 stays 4096, and 65535 gives 16384.
            // This CONNECT answer already uses the new size.
            response = new RequestPacket(Math.min(Math.max(mtu, RES_MIN_PACKET_LEN), RES_MAX_PACKET_LEN));
            // Opcode 0 is a placeholder; setOpcode writes the real response code once the handler
            // returns.
            response.begin(0);
            response.writeConnectParams(REQ_MAX_PACKET_LEN);
            code = connect(request, response);
        }
        else
        {
            // SETPATH flags: bit 0 = up one level, bit 1 = don't create
            final int flags = (opcode == 0x85) ? request.readSetPathParams() : 0;
            response.begin(0);
            switch (opcode)
            {
                case 0x02:
                case 0x82:
                    // 0x82 is 0x02 with the final bit set; GET works the same way.
                    code = onPut(request, response, opcode == 0x82);
                    break;
                case 0x03:
                case 0x83:
                    code = onGet(request, response, opcode == 0x83);
                    break;
                case 0x81:
                    code = onDisconnect(request, response);
                    // Set even when the disconnect is refused, so the loop stops after this
                    // answer.
                    ended = true;
                    break;
                case 0x85:
                    // Bit 1 means "don't create", so create is its negation. Example: flags 3
                    // means up one level with no creation.
                    code = onSetPath(request, response, (flags & 1) != 0, (flags & 2) == 0);
                    break;
                case 0xFF:
                    code = onAbort(request, response);
                    break;
                default:
                    // For an unknown opcode, the final bit comes from the top bit.
                    code = handleUnsupported(request, response, false, (opcode & 0x80) != 0);
            }
        }
        // The response code fills the first byte, in place of a request opcode.
        response.setOpcode(code);
        response.send(output);
    }

    // - CONNECT (GOEP target check) -----------------------------------------------------------------------------------------------------------------------

    private final int connect(final PacketReader in, final PacketWriter out)
    {
        // A second CONNECT on the same session gets Bad Request.
        if (isConnected())
            return 0xC0; // bad request
        final byte[] target;
        try
        {
            // 0x46 is the OBEX Target header.
            final Header header = ObexHeaderFinder.find(in, 0x46);
            target = (header != null) ? header.getBytes() : null;
        }
        catch (final Exception e)
        {
            return 0xD0; // internal server error
        }
        // both or neither side must name a target, and they must match: else service unavailable
        if (((target != null) ^ (getTargetUuid() != null)) || ((target != null) && !Arrays.equals(target, getTargetUuid())))
            return 0xD3;
        synchronized (this)
        {
            // Must be set before handleConnect, whose default reads isAuthorized.
            authorized = acceptConnection(target);
        }
        final int code = handleConnect(in, out);
        // 0xA0 is Success; any other code leaves the session unconnected.
        if (code == 0xA0)
        {
            // a targeted connection gets a connection id and the Who header
            if (target != null)
                try
                {
                    // 0xCB (Connection Id) and 0x4A (Who) are appended after any headers the
                    // handler wrote.
                    out.writeInt(0xCB, takeConnectionId());
                    out.writeBytes(0x4A, target);
                }
                catch (final Exception e)
                {
                    return 0xD0;
                }
            synchronized (this)
            {
                connected = true;
            }
        }
        return code;
    }

    /**
     * The first id is 0. After Integer.MAX_VALUE the ids run through the negative ints, and only
     * -1 is skipped.
     */
    private static synchronized int takeConnectionId()
    {
        // -1 means "no id", so it is skipped after wrap-around
        if (++globalCid == -1)
            globalCid = 0;
        return globalCid;
    }

    // - handlers ------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Target UUID a client must send in CONNECT; null for a service reached without target.
     */
    protected byte[] getTargetUuid()
    {
        return null;
    }

    /**
     * By default the user is asked; an override can decide without a prompt.
     */
    protected boolean acceptConnection(final byte[] target)
    {
        return askUserAuthorization(target);
    }

    protected boolean askUserAuthorization(final byte[] target)
    {
        // The default accepts every connection.
        return true;
    }

    protected int handleConnect(final PacketReader request, final PacketWriter reply)
    {
        // Relies on authorized having been set by connect just before.
        return isAuthorized() ? 0xA0 : 0xC3; // forbidden
    }

    protected int onDisconnect(final PacketReader request, final PacketWriter reply)
    {
        return handleDisconnect(request, reply);
    }

    protected int handleDisconnect(final PacketReader request, final PacketWriter reply)
    {
        synchronized (this)
        {
            // A DISCONNECT without a connection gets Bad Request.
            if (!connected)
                return 0xC0;
            connected = false;
        }
        return 0xA0;
    }

    protected int onAbort(final PacketReader request, final PacketWriter reply)
    {
        return handleAbort(request, reply, true);
    }

    protected int handleAbort(final PacketReader request, final PacketWriter reply, final boolean finalBit)
    {
        // Any GET or PUT in progress is dropped.
        setState(AccessState.NONE);
        return 0xA0;
    }

    protected int onPut(final PacketReader request, final PacketWriter reply, final boolean finalBit)
    {
        return handlePut(request, reply, finalBit);
    }

    protected int handlePut(final PacketReader request, final PacketWriter reply, final boolean finalBit)
    {
        return handleUnsupported(request, reply, false, finalBit);
    }

    /**
     * Without an override, a GET answers with the directory listing in one packet when there is one.
     */
    protected int onGet(final PacketReader request, final PacketWriter reply, final boolean finalBit)
    {
        final byte[] listing = getDirectoryListing();
        // A non-final GET, or a server without a listing, is not answered with a body.
        if (listing == null || !finalBit)
            return handleUnsupported(request, reply, true, finalBit);
        try
        {
            // 0x49 is End-of-Body: the whole listing goes in this single response.
            reply.writeBytes(0x49, listing);
            return 0xA0;
        }
        catch (final Exception e)
        {
            return 0xD0;
        }
    }

    protected byte[] getDirectoryListing()
    {
        return null;
    }

    protected int onSetPath(final PacketReader request, final PacketWriter reply, final boolean up, final boolean create)
    {
        // SETPATH is unsupported by default and is treated as final.
        return handleUnsupported(request, reply, false, true);
    }

    /**
     * Answers requests nobody handles; get tells a GET from the others.
     */
    protected int handleUnsupported(final PacketReader request, final PacketWriter reply, final boolean get, final boolean finalBit)
    {
        return 0xD1; // not implemented
    }
}
