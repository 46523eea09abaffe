package bluetooth.obex2;

import java.io.InputStream;
import java.io.OutputStream;

import app.bluetooth2.BtConnection;
import app.filesystem.ArchiveType;
import it.medieval.library.bt_api.obex.OBEX_Utils;
import obex.ObexSession;
import obex.Target;

/**
 * An OBEX client session over a connected Bluetooth socket; subclasses supply the connect target.
 */
public abstract class ObexConnection {
    
    /**
     * The socket and the session are set together in connect and cleared together in disconnect;
     * both null means disconnected.
     */
    private BtConnection socket;
    private ObexSession session;
    
    /**
     * This returns the Bluetooth socket; the OBEX session comes from getClient.
     */
    public final synchronized BtConnection getSession() {
        return socket;
    }
    
    public final synchronized ObexSession getClient() {
        return session;
    }
    
    public final synchronized boolean isConnected() {
        // The session's own state is checked too, so a dropped session reads as disconnected even
        // while the fields are still set.
        return socket != null && session != null && session.isConnected();
    }
    
    /**
     * Target header sent with CONNECT, or null for the default (Object Push) service.
     */
    protected abstract byte[] getTarget();
    
    /**
     * The socket must already be connected; the fields are set only once CONNECT succeeds.
     */
    public final void connect(final BtConnection socket) throws Exception {
        if (isConnected()) throw new Exception("Connection already established.");
        final ObexSession temp;
        try {
            temp = new ObexSession(socket.getInputStream(), socket.getOutputStream());
            // If this fails nothing is stored, so the client stays disconnected. The socket is not
            // closed here; the caller still owns it.
            temp.connect(getTarget());
        } catch (final Throwable t) {
            // Any Throwable, errors included, becomes an Exception that keeps only the message.
            throw new Exception("Can't establish OBEX connection.\n\nReason:\n" + t.getMessage());
        }
        synchronized (this) {
            this.socket = socket;
            this.session = temp;
        }
    }
    
    /**
     * Leaves the client disconnected even when the DISCONNECT exchange fails; the socket stays open.
     */
    public final void disconnect() throws Exception {
        if (!isConnected()) throw new Exception("Connection already closed.");
        try {
            // The fields are cleared in finally, so the client always ends disconnected; the
            // socket is left for the caller to close.
            getClient().disconnect();
        } catch (final Exception t) {
            throw new Exception("Can't close OBEX connection.\n\nReason:\n" + t.getMessage());
        } finally {
            synchronized (this) {
                this.session = null;
                this.socket = null;
            }
        }
    }
    
    /**
     * Starts a GET and streams it; an object with no body gives an empty stream.
     */
    protected final InputStream openInput(final String name, final int size, final byte[] type, final Target who) throws Exception {
        try {
            final ObexSession obex = getClient();
            // This returns the first block of the GET; the rest is fetched by the stream.
            final byte[] data = obex.getData(name, size, type, who);
            // An empty array stands in for a missing block because ObexInputStream reads
            // data.length.
            return new ObexInputStream(obex, data != null ? data : new byte[0]);
        } catch (final Exception t) {
            throw new Exception("Can't open an OBEX input stream for file \"" + name + "\".\n\nReason:\n" + t.getMessage());
        }
    }
    
    /**
     * Starts a PUT with Length, Name, Time (and Type for vCards) and streams its body.
     */
    protected final OutputStream openOutput(final String name, final ArchiveType fmt, final int size, final long datetime) throws Exception {
        try {
            // Only vCard content gets an explicit type; other formats send none.
            final byte[] type = (fmt == ArchiveType.VCARD) ? "text/x-vcard".getBytes() : null;
            // The result is the body size of one PUT packet; zero or less leaves no room for data,
            // so the PUT is refused.
            final int payload = getClient().putData(name, size, OBEX_Utils.convertBytes(datetime), type, null);
            if (payload <= 0) throw new Exception("No payload stock available on the OBEX output stream.");
            // The payload fixes the block size of the stream's buffer.
            return new ObexOutputStream(getClient(), payload);
        } catch (final Exception t) {
            throw new Exception("Can't open an OBEX output stream for file \"" + name + "\".\n\nReason:\n" + t.getMessage());
        }
    }
    
    public final void goToRootFolder() throws Exception {
        try {
            // An empty name without the backup flag moves to the root folder.
            getClient().setPath("", false, true);
        } catch (final Exception t) {
            throw new Exception("Can't go to root folder.\n\nReason:\n" + t.getMessage());
        }
    }
    
    public final void goToParentFolder() throws Exception {
        try {
            // A null name with the backup flag set moves up one level.
            getClient().setPath(null, true, true);
        } catch (final Exception t) {
            throw new Exception("Can't go to parent folder.\n\nReason:\n" + t.getMessage());
        }
    }
    
    public final void enterFolder(final String dir) throws Exception {
        // A null folder sends no request.
        if (dir == null) return;
        try {
            getClient().setPath(dir, false, true);
        } catch (final Exception t) {
            throw new Exception("Can't enter into \"" + dir + "\" folder.\n\nReason:\n" + t.getMessage());
        }
    }
    
}
