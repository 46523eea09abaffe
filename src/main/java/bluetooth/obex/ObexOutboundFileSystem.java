/*
 * Write-only file source over a plain OBEX connection. Only openOutput reaches the device: it asks
 * the connection for an output stream that carries the target folder path together with the file
 * name. Listing, path resolution and reading return null, rename returns false, and folder
 * creation and deletion report success without sending anything.
 */
package bluetooth.obex;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

import app.filesystem.ArchiveType;
import app.filesystem.DottedName;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;
import bluetooth.obex2.PlainObexConnection;

public final class ObexOutboundFileSystem extends FileSource {
    
    private final PlainObexConnection transport;
    
    public ObexOutboundFileSystem(final PlainObexConnection transport) {
        this.transport = transport;
    }

    @Override
    public final FileListing listFolder(final FilePath currentFolder) {
        return null;
    }

    @Override
    public final FilePath resolvePath(final FilePath filePath) {
        return null;
    }

    @Override
    public final InputStream openStream(final FilePath fileName, final DottedName nothing, final long offset) {
        return null;
    }
    
    /**
     * No folder change is made here; the path travels with the stream request. The offset is
     * narrowed to int and wraps past the int range.
     */
    @Override
    public final OutputStream openOutput(final FilePath path, final DottedName entry, final ArchiveType archiveType, final long offset, final long length) {
        final int nil = (int) offset;
        return transport.openOutputStreamWithPath(entry.toString(), path, archiveType, nil, length);
    }

    @Override
    public final boolean rename(final FilePath path, final String title, final String newTitle) {
        return false;
    }

    @Override
    public final boolean singleOperation(final FilePath path) {
        return true;
    }
    
    /**
     * The session is taken before disconnecting so it can be closed afterwards; failures of either
     * step are ignored.
     */
    @Override
    public final void close() {
        final Closeable session = transport.getSession();
        try {
            transport.disconnect();
        } catch (final Throwable ignored) {
        }
        try {
            session.close();
        } catch (final Throwable ignored) {
        }
    }

    @Override
    public final boolean canWrite(final FilePath path) {
        return true;
    }

    /**
     * Returns true without contacting the device; delete below does the same.
     */
    @Override
    public final boolean createFolder(final FilePath path, final String title) {
        return true;
    }

    @Override
    public final boolean delete(final FilePath path, final String title) {
        return true;
    }
    
}
