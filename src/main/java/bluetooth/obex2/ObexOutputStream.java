/*
 * Sits on a PUT already started by openOutput. write fills the buffer, flush hands it to putChunk,
 * and close ends the PUT with endPut and then endOperation. An explicit flush sends a shorter
 * block holding whatever is buffered.
 */
package bluetooth.obex2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import obex.ObexSession;

/**
 * Buffers writes into blocks of exactly payload bytes (one PUT packet each) and sends each one as
 * soon as it fills; close sends the rest and the final PUT.
 */
final class ObexOutputStream extends OutputStream {
    
    private final ObexSession obex;
    private final AtomicBoolean closed;
    private final byte[] buf;
    private final int payload;
    private int pos;
    
    ObexOutputStream(final ObexSession obex, final int payload) {
        this.closed = new AtomicBoolean();
        this.obex = obex;
        this.payload = payload;
        this.buf = new byte[payload];
    }
    
    @Override
    public final void close() throws IOException {
        if (!closed.getAndSet(true)) {
            try {
                flush();
                obex.endPut();
            } catch (final Exception t) {
                throw new IOException("Can't close this OBEX output stream.\nReason:\n\n" + t.getMessage());
            } finally {
                try {
                    // Runs even when flush or endPut failed; its own failure is dropped so that
                    // the first error is the one reported.
                    obex.endOperation();
                } catch (final Throwable ignored) {
                }
            }
        }
    }
    
    @Override
    public final void flush() throws IOException {
        if (pos > 0) {
            try {
                if (!obex.putChunk(buf, 0, pos)) {
                    throw new Exception("PUT operation aborted by user or cancelled by server.");
                }
            } catch (final Exception t) {
                throw new IOException("Can't flush this OBEX output stream.\nReason:\n\n" + t.getMessage());
            } finally {
                // Cleared even on failure, so a block that failed to send is dropped, not retried.
                pos = 0;
            }
        }
    }
    
    @Override
    public final void write(final int oneByte) throws IOException {
        write(new byte[] { (byte) oneByte }, 0, 1);
    }
    
    @Override
    public final void write(final byte[] buffer, int offset, int len) throws IOException {
        while (len > 0) {
            // Example with payload 100, pos 30 and 250 bytes: 70 fill the block and flush, the
            // next 100 flush again, and the last 80 stay buffered at pos 80.
            final int amount = Math.min(len, payload - pos);
            System.arraycopy(buffer, offset, buf, pos, amount);
            pos += amount;
            len -= amount;
            offset += amount;
            if (pos >= payload) flush();
        }
    }
    
}
