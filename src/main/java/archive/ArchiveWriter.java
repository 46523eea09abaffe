package archive;

import java.io.IOException;

/**
 * Writes a new archive file entry by entry; a name ending in "/" is a folder.
 */
public interface ArchiveWriter {
	/**
	 * The order is open, then putEntry and finish on its writer for each entry, then finish.
	 */
	void open() throws IOException;
	/**
	 * @param password ZIP password (null or empty for none); the other formats ignore it
	 * @param attributes compression method in the low 16 bits; for ZIP, the encryption in the high
	 *                   16 bits (0 ZipCrypto, 1/2/3 AES-128/192/256)
	 * @param level deflate level
	 */
	EntryWriter putEntry(String name, String password, long size, long mtime, int attributes, int level) throws IOException;
	void finish() throws IOException;
}
