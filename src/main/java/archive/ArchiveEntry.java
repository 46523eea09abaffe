package archive;

/**
 * One row of an archive folder listing: a file entry, or a folder (which has no info). Its
 * toString() is the row name.
 */
public abstract class ArchiveEntry {
	/**
	 * Null for folder rows, so check isFile before using the info.
	 */
	public abstract ArchiveEntryInfo getInfo();
	public abstract boolean isFile();
	public abstract boolean isDirectory();
}
