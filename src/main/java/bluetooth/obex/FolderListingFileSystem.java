/*
 * File source for OBEX servers that answer folder-listing requests. Each operation first moves the
 * remote folder with changeFolder and then issues its request through the Bluetooth client.
 * Listing reads the whole reply into the shared buffer, patches its tail and parses it with
 * FolderListing. Streams, folder creation and deletion are passed on to the client, rename is not
 * supported, and writing is always reported as allowed.
 */
package bluetooth.obex;

import app.filesystem.ArchiveType;
import app.filesystem.DottedName;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import bluetooth.obex2.BluetoothFileClient;
import lombok.SneakyThrows;
import obex.Target;

import java.io.InputStream;
import java.io.OutputStream;

public final class FolderListingFileSystem extends AbstractObexFileSystem {
    
    private final BluetoothFileClient client;
    
    /**
     * OBEX type strings are sent NUL-terminated, so the terminator is part of the byte array.
     */
    private static final byte[] FOLDER_LISTING_TYPE = "x-obex/folder-listing\0".getBytes();
    
    public FolderListingFileSystem(final BluetoothFileClient transport) {
        super(transport);
        this.client = transport;
    }
    

    /**
     * Any failure, including one from changeFolder, is wrapped in one message about the
     * folder-listing request.
     */
    @Override
    @SneakyThrows
    public final FileListing listFolder(final FilePath path) {
        final byte[] type = FOLDER_LISTING_TYPE;
        // An offset of -1 and a null last header are passed as they stand to get.
        final int offset = -1;
        final Target lastHeader = null;
        
        try {
            changeFolder(path);
            // The buffer is shared across calls, so it is emptied before the reply is written into
            // it.
            buffer.reset();
            if (client.getClient().get(buffer, null, offset, type, lastHeader)) {
                FolderListing.fixXmlTail(buffer);
                // A copy of currentPath is passed so that later folder moves do not change the
                // listing's folder.
                return FolderListing.parseListing(this, new FilePath(currentPath), buffer.getInputStream());
            }
        } catch (final Throwable t) {
            throw new Exception("Can't get folder-listing of remote device.\n\nReason:\n" + t.getMessage());
        }
        // Returns null when get reports an aborted transfer.
        return null;
    }

    @Override
    public final InputStream openStream(final FilePath path, final DottedName entry, final long offset) {
        changeFolder(path);
        // The offset is narrowed to int; offsets past the int range wrap around.
        final int nil = (int) offset;
        return client.openInputStream(entry.toString(), nil);
    }
    
    @Override
    public final OutputStream openOutput(final FilePath path, final DottedName entry, final ArchiveType archiveType, final long offset, final long length) {
        changeFolder(path);
        final int nil = (int) offset;
        return client.openOutputStream(entry.toString(), archiveType, nil, length);
    }

    @Override
    public final boolean rename(final FilePath path, final String title, final String newTitle) {
        return false;
    }

    @Override
    public final boolean canWrite(final FilePath path) {
        return true;
    }

    /**
     * Always reports success; the mirror path is extended with the new folder, so the next
     * changeFolder starts from inside it.
     */
    @Override
    public final boolean createFolder(final FilePath path, final String title) {
        changeFolder(path);
        client.createFolder(title);
        currentPath.append(title);
        return true;
    }

    @Override
    public final boolean delete(final FilePath path, final String title) {
        changeFolder(path);
        return client.deleteItem(title);
    }
    
}
