/*
 * Streams the body of one OBEX GET. The constructor seeds the inherited buffer with the data the
 * GET already returned. nextData then pulls each later block from the session's getChunk until it
 * returns null. close aborts the transfer and ends the operation.
 */
package bluetooth.obex2;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import it.medieval.library.io.ACachedInputStream;
import obex.ObexSession;

final class ObexInputStream extends ACachedInputStream {
    
    private final ObexSession obex;
    private final AtomicBoolean closed;
    /**
     * Length reported by the session; a negative value means unknown, and available() then
     * returns -1.
     */
    private final int total;
    
    ObexInputStream(final ObexSession obex, final byte[] data) {
        this.closed = new AtomicBoolean();
        this.obex = obex;
        // Read once here; available counts down from it, e.g. total 1000 with getCurrent() 300
        // gives 700.
        this.total = obex.getBodyLength();
        this.buf = data;
        this.buf_len = data.length;
    }
    
    /**
     * Runs once; an early close aborts the transfer.
     */
    @Override
    public final void close() throws IOException {
        // getAndSet makes a second close a no-op, even when it comes from another thread.
        if (!closed.getAndSet(true)) {
            obex.requestAbort();
            synchronized (this) {
                super.close();
                this.buf = null;
            }
            try {
                obex.endOperation();
            } catch (final Exception t) {
                throw new IOException("Can't close this OBEX input stream.\nReason:\n\n" + t.getMessage());
            }
        }
    }
    
    @Override
    public final int available() {
        return (total < 0 || eos() ? -1 : (total - getCurrent()));
    }
    
    @Override
    protected final boolean nextData() throws IOException {
        if (eos()) return false;
        try {
            // Reset before the fetch so the new block is read from its start.
            buf_pos = 0;
            if ((buf = obex.getChunk()) == null) {
                // A null block marks the end of the stream.
                finished = true;
                buf_len = -1;
                return false;
            }
            buf_len = buf.length;
            return true;
        } catch (final Exception t) {
            throw new IOException("Can't consume additional bytes from Bluetooth layer.\nReason:\n\n" + t.getMessage());
        }
    }
    
}
