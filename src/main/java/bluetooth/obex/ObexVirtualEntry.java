/*
 * Entry that exists only in the app's own view of a device, such as the storage, phonebook and
 * vCard items built by PhonebookFileSystem and VcardListing, and that carries no metadata from the
 * device. Size and modification time are reported as -1, meaning unknown, and the entry is
 * readable but neither writable nor deletable.
 */
package bluetooth.obex;

import app.filesystem.FileItem;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;

final class ObexVirtualEntry extends FileItem implements ObexEntry {

    private final boolean folder;
    
    public ObexVirtualEntry(final FileSource fs, final FileListing list, final FilePath parent,
                            final String name, final boolean folder) {
        super(fs, list, parent, name);
        this.folder = folder;
    }

    /**
     * -1 marks the time as unknown; getSize uses the same value.
     */
    @Override
    public final long getLastModified() {
        return -1;
    }

    @Override
    public final long getSize() {
        return -1;
    }

    @Override
    public final boolean isDeletable() {
        return false;
    }

    @Override
    public final boolean isExecutable() {
        return false;
    }

    @Override
    public final boolean isFile() {
        return !folder;
    }

    @Override
    public final boolean isHidden() {
        return false;
    }

    @Override
    public final boolean isDirectory() {
        return folder;
    }

    @Override
    public final boolean isReadable() {
        return true;
    }

    @Override
    public final boolean isWritable() {
        return false;
    }
    
}
