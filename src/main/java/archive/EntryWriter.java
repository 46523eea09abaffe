package archive;

import java.io.IOException;

/**
 * Receives the data of one archive entry; finish() ends the entry.
 */
public interface EntryWriter {
	void write(byte[] buffer, int offset, int length) throws IOException;
	/**
	 * All entries share one output, so finish one entry before the next putEntry.
	 */
	void finish() throws IOException;
}
