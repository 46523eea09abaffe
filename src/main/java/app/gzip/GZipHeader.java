/*
 * Plain record of one gzip header and footer, filled in by GZipReader.openArchive and read by the
 * entry classes.
 */
package app.gzip;

final class GZipHeader {

	protected String   name;
	protected String   comment;
	protected int      uncompressedSize;
	protected int      crc;
	protected long     modifiedTime;
	protected GZipFlags flags;
	protected long     compressedSize;
	protected byte     extraFlags;
	protected byte     operatingSystem;
	}
