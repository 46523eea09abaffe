/*
 * Represents a file-system entry whose kind, modification time and size are supplied once and
 * never change, on top of the source, listing, parent, name and archive type kept by FileItem.
 * Every permission and visibility query answers with a constant. Only isFile, isDirectory,
 * getLastModified and getSize vary between instances.
 */
package app.ads.request;

import app.filesystem.ArchiveType;
import app.filesystem.FileItem;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;

/**
 * A plain file item with a given time and size: a file, or a folder when isFile is false.
 */
public final class AdRequestSettings extends FileItem {

    private final boolean isFile;
    private final long lastModified;
    private final long size;

    /**
     * Shorter form that fills in ArchiveType.DEFAULT and forwards every other argument unchanged.
     */
    public AdRequestSettings(boolean isFile, FileSource source, FileListing listing, FilePath parent, String name, long lastModified, long size) {
        this(isFile, source, listing, parent, name, ArchiveType.DEFAULT, lastModified, size);
    }

    /**
     * No argument is checked, so lastModified and size are returned exactly as passed, including
     * zero or negative values.
     */
    public AdRequestSettings(boolean isFile, FileSource source, FileListing listing, FilePath parent, String name, ArchiveType archiveType, long lastModified, long size) {
        super(source, listing, parent, name, archiveType);

        this.isFile = isFile;
        this.lastModified = lastModified;
        this.size = size;
    }


    // File
    @Override
    public final long getLastModified() { return lastModified; }

    @Override
    public final long getSize() { return size; }


    // Type info
    @Override
    public final boolean isDeletable() { return true; }

    @Override
    public final boolean isExecutable() { return false; }

    /**
     * File and directory are always opposite.
     */
    @Override
    public final boolean isFile() { return isFile; }

    @Override
    public final boolean isHidden() { return false; }

    @Override
    public final boolean isDirectory() { return !isFile; }

    @Override
    public final boolean isReadable() { return true; }

    @Override
    public final boolean isWritable() { return true; }

}
