/*
 * The constructor links two pipe pairs, so the client's output becomes the server session's input
 * and the session's output fills the client's input. It then starts a daemon thread that serves
 * requests until the session throws. close shuts the client's output end, which ends the server's
 * input.
 */
package bluetooth.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.function.BiFunction;

import app.bluetooth2.BtConnection;
import it.medieval.library.bt_api.obex.OBEX_ServerSession;

/**
 * A client socket whose streams are piped to an OBEX server session run on its own thread.
 */
public final class PipedObex implements BtConnection {

    /**
     * Each pipe buffers up to 1 << 16, that is 65536 bytes.
     */
    private final PipedInputStream in = new PipedInputStream(1 << 16);
    private final PipedOutputStream out = new PipedOutputStream();

    public PipedObex(final BiFunction<InputStream, OutputStream, OBEX_ServerSession> server) throws IOException {
        final PipedInputStream serverIn = new PipedInputStream(out, 1 << 16);
        final OBEX_ServerSession session = server.apply(serverIn, new PipedOutputStream(in));
        // Piped streams need their reader and writer on different threads, so the server runs here
        // rather than on the caller's thread.
        final Thread t = new Thread(() -> {
            try {
                while (true) session.processRequest();
            } catch (final Exception closed) {
            }
        });
        // Daemon, so a thread still blocked on its pipe does not keep the test JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @Override public boolean isClosed() { return false; }
    @Override public boolean connect() { return true; }
    @Override public InputStream getInputStream() { return in; }
    @Override public OutputStream getOutputStream() { return out; }
    @Override public boolean shutdown(final int feat) { return false; }
    @Override public String getRemoteAddress() { return "00:11:22:33:44:55"; }
    @Override public int getChannelId() { return 1; }
    @Override public void close() throws IOException { out.close(); }
}
