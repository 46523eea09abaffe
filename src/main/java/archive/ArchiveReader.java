package archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an archive file: ZIP, TAR or GZip.
 */
public interface ArchiveReader {
	/**
	 * Must run before the other methods; ZipReader has no directory until then.
	 */
	void openArchive() throws IOException;
	/** Rows directly inside dir ("" or null for the root, else a path ending in "/"). */
	ArchiveListing listDirectory(String dir);
	String getPath();
	String getComment();
	int getEntryCount();
	ArchiveEntryInfo getEntry(int index);
	/**
	 * name is the full entry name; password may be null for unencrypted entries.
	 */
	InputStream openEntryStream(String name, String password) throws IOException;
	boolean isEncrypted();
	/** True when the password opens the archive's encrypted entries. */
	boolean canExtract(String password);
}
