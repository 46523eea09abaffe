package bluetooth.obex2;

import java.io.InputStream;
import java.io.OutputStream;

import app.filesystem.ArchiveType;
import lombok.SneakyThrows;
import util.HexUtils;

/**
 * OBEX File Transfer client: streams, make folder and delete in the remote current folder.
 */
public final class BluetoothFileClient extends ObexConnection implements ObexFileOperations {
    
    /**
     * Target sent on connect to pick the folder-browsing service on the peer.
     */
    private static final byte[] FTP_TARGET = HexUtils.hexToBytes("F9EC7BC4953C11D2984E525400DC9E09");
    
    @SneakyThrows
    public final InputStream openInputStream(final String name, final int size) {
        return openInput(name, size, null, null);
    }
    
    @SneakyThrows
    public final OutputStream openOutputStream(final String name, final ArchiveType fmt, final int size, final long datetime) {
        return openOutput(name, fmt, size, datetime);
    }
    
    /**
     * SETPATH with creation allowed: the remote side is then inside the new folder.
     */
    @SneakyThrows
    public final void createFolder(final String dir) {
        // A null folder sends no request at all.
        if (dir == null) return;
        try {
            // This differs from enterFolder only in the last argument.
            getClient().setPath(dir, false, false);
        } catch (final Exception t) {
            // Only the message of the cause is kept; its stack trace is dropped.
            throw new Exception("Can't create \"" + dir + "\" folder.\n\nReason:\n" + t.getMessage());
        }
    }
    
    /**
     * A final PUT with no body and no length asks the server to delete the named item.
     */
    @SneakyThrows
    public final boolean deleteItem(final String name) {
        try {
            // The session's boolean result is returned as the outcome of the delete.
            return getClient().put(null, name, -1, null, null, null);
        } catch (final Exception t) {
            throw new Exception("Can't delete \"" + name + "\" item.\n\nReason:\n" + t.getMessage());
        }
    }
    
    @Override
    protected final byte[] getTarget() {
        return FTP_TARGET;
    }
    
}
