package app.ads.request;

import app.filesystem.ArchiveType;
import app.filesystem.FileItem;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;

/**
 * Carries ad request options in a file item: size holds the timeout, last-modified holds the
 * interval, and the non-personalized flag drives the hidden and directory answers.
 */
public final class AdRequestSettings extends FileItem {

    private final boolean nonPersonalized;
    private final long timeoutMillis;
    private final long intervalMillis;

    public AdRequestSettings(boolean nonPersonalized, FileSource source, FileListing listing, FilePath parent, String name, long timeoutMillis, long intervalMillis) {
        // Uses ArchiveType.DEFAULT when no archive type is given.
        this(nonPersonalized, source, listing, parent, name, ArchiveType.DEFAULT, timeoutMillis, intervalMillis);
    }

    public AdRequestSettings(boolean nonPersonalized, FileSource source, FileListing listing, FilePath parent, String name, ArchiveType archiveType, long timeoutMillis, long intervalMillis) {
        super(source, listing, parent, name, archiveType);

        this.nonPersonalized = nonPersonalized;
        this.timeoutMillis = timeoutMillis;
        this.intervalMillis = intervalMillis;
    }


    // File
    @Override
    public final long getSize() { return timeoutMillis; }

    /**
     * Returns the request interval in milliseconds, not a timestamp.
     */
    @Override
    public final long getLastModified() { return intervalMillis; }


    // Type info
    @Override
    public final boolean isReadable() { return true; }

    @Override
    public final boolean isWritable() { return false; }

    /**
     * Hidden and directory are always opposite: a non-personalized item reports hidden and not a
     * directory.
     */
    @Override
    public final boolean isHidden() { return nonPersonalized; }

    @Override
    public final boolean isSelectable() { return false; }

    @Override
    public final boolean isDirectory() { return !nonPersonalized; }

    @Override
    public final boolean isRoot() { return true; }

    @Override
    public final boolean isArchive() { return true; }

}
