/*
 * Presents one archive entry as a read-only file item, named by the entry's string form. Size and
 * modified time come from the entry's info record. Both read as 0 when that record, or for the
 * time its date, is missing. File and folder status are taken from the entry itself.
 */
package archive.io;

import app.filesystem.FileItem;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;

import archive.ArchiveEntry;
import archive.ArchiveEntryInfo;

public final class ArchiveFileEntry extends FileItem {
	
	/**
	 * May be null. The getters below then fall back to 0.
	 */
	private final ArchiveEntryInfo entryInfo;
	private final ArchiveEntry entry;
	
	public ArchiveFileEntry(ArchiveEntry entry, FileSource source, FileListing parent, FilePath path) {
		super(source, parent, path, entry.toString());
		this.entryInfo = entry.getInfo();
		this.entry = entry;
	}

	@Override
	public final long getLastModified() {
		// Milliseconds from the entry's date, or 0 when the info or its date is null.
		return entryInfo != null ? (entryInfo.modifiedDate != null ? entryInfo.modifiedDate.getTime() : 0L) : 0L;
	}

	@Override
	public final long getSize() {
		return entryInfo != null ? entryInfo.size : 0L;
	}

	@Override
	public final boolean isFile() {
		return entry.isFile();
	}

	@Override
	public final boolean isDirectory() {
		return entry.isDirectory();
	}

	@Override
	public final boolean isReadable() {
		// Reported readable regardless of the archive's encryption state.
		return true;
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
	public final boolean isWritable() {
		return false;
	}
	
	@Override
	public final boolean isHidden() {
		return false;
	}
	
	public final ArchiveEntryInfo getEntryInfo() {
		return entryInfo;
	}
}
