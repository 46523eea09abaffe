package bluetooth.obex2;

import java.io.OutputStream;

import app.filesystem.ArchiveType;
import app.filesystem.FilePath;
import lombok.SneakyThrows;

/**
 * OBEX Object Push client: connects with no target and pushes named objects.
 */
public final class PlainObexConnection extends ObexConnection {
    
    /**
     * Object Push has no folders, so the path is not sent.
     */
    @SneakyThrows
    public final OutputStream openOutputStreamWithPath(final String name, final FilePath path, final ArchiveType fmt, final int size, final long datetime) {
        // The format still matters: a vCard gets its type header in openOutput.
        return openOutput(name, fmt, size, datetime);
    }
    
    @Override
    protected final byte[] getTarget() {
        return null;
    }
    
}
