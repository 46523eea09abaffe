/*
 * Collects rows in insertion order; getEntries returns the live vector itself.
 */
package archive;

import java.util.Vector;

/**
 * The rows of one archive folder.
 */
public class ArchiveListing {
	private final Vector<ArchiveEntry> entries = new Vector<ArchiveEntry>();

	public final void add(ArchiveEntry entry) {
		entries.add(entry);
	}

	public final Vector<ArchiveEntry> getEntries() {
		return entries;
	}
}
