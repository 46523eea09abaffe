/*
 * Holds the gzip header's flag byte and reads or changes single bits of it. GZipReader builds it
 * from the byte found in a file header. GZipWriter starts from zero, sets the name and comment
 * bits, then writes toByte into its header.
 */
package app.gzip;

final class GZipFlags
	{

	//	....................................................................................................................
	//	flags
	//	....................................................................................................................

	// bit 0		text file
	// bit 1		header CRC16
	// bit 2		extra data
	// bit 3		original filename
	// bit 4		comments

	private byte flags;

	//	====================================================================================================================
	//	operations
	//	====================================================================================================================

	public GZipFlags() {
		}

	public GZipFlags(byte flags) {
		this.flags = flags;
		}

	//	....................................................................................................................
	//	access
	//	....................................................................................................................

	private final boolean testBit(int n) {
		return (flags & (1 << n)) != 0;
		}

	private final void setBit(int n, boolean val) {
		// Clears bit n, then sets it again if val is true, leaving other bits alone; setBit(3,
		// true) on 0x10 gives 0x18.
		flags = (byte) ((flags & ~(1 << n)) | (val ? (1 << n) : 0));
		}

	public final boolean isText() {
		return testBit(0);
		}

	public final boolean hasHeaderCrc() {
		return testBit(1);
		}

	public final boolean hasExtra() {
		return testBit(2);
		}

	public final boolean hasName() {
		return testBit(3);
		}

	public final boolean hasComment() {
		return testBit(4);
		}

	public final void setName(boolean val) {
		setBit(3, val);
		}

	public final void setComment(boolean val) {
		setBit(4, val);
		}

	/**
	 * Returns the bits exactly as stored, including any bits above bit 4 that came from a read
	 * header.
	 */
	public final byte toByte() {
		return flags;
		}

	}
