/*
 * Holds the name, comment, date, CRC and sizes of one archive entry, fixed at construction; the
 * sizes are int.
 */
package archive;

import java.util.Date;

/**
 * What an archive tells about one of its entries.
 */
public class ArchiveEntryInfo {
	public final String name;
	public final String comment;
	public final Date modifiedDate;
	public final int crc;
	public final int compressedSize;
	public final int size;

	public ArchiveEntryInfo(String name, String comment, Date modifiedDate, int crc, int compressedSize, int size) {
		this.name = name;
		this.comment = comment;
		this.modifiedDate = modifiedDate;
		this.crc = crc;
		this.compressedSize = compressedSize;
		this.size = size;
	}
}
