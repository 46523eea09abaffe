/*
 * Presents a parsed tar header as an archive entry description: mode, owner ids and owner names
 * are copied into public fields, and the name, modification date and sizes go to the base class.
 */
package app.tar;

import java.util.Date;
import archive.ArchiveEntryInfo;

public final class PlainArchiveInfo extends ArchiveEntryInfo {
    public final long mode;
    public final long userId;
    public final long groupId;
    public final String userName;
    public final String groupName;

    protected PlainArchiveInfo(TarHeader header) {
        // modTime is already in milliseconds. The padded size and the virtual (real) size are
        // narrowed to int for the base class.
        super(header.name, null, new Date(header.modTime), 0, (int) header.paddedSize, (int) header.realSize);
        this.mode = header.mode;
        this.userId = header.userId;
        this.groupId = header.groupId;
        this.userName = header.userName;
        this.groupName = header.groupName;
    }
}
