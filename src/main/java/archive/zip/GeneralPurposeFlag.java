package archive.zip;

/**
 * The General Purpose Flag is common to both Local File Header and Central File
 * Header.<br/>
 * This class stores whole flag as one integer value. This helps to distinct
 * various boolean expressions, which are stored in specific fields, and provide
 * an easy way to operate on this flag.
 */
final class GeneralPurposeFlag {
	private int flags;

	/**
	 * Constructs an empty flag as an integer value.
	 */
	public GeneralPurposeFlag() {
	}

	/**
	 * Constructs flag as an integer value.
	 * 
	 * @param flag
	 *            source flag value stored in one integer
	 */
	public GeneralPurposeFlag(short flag) {
		// The mask keeps the raw 16 bits without sign extension, so a flag of 0x8000 is stored as
		// 32768.
		this.flags = flag & 0xffff;
	}

	/**
	 * Returns true when the file content is encrypted.
	 * 
	 * @return boolean
	 */
	public final boolean isEncrypted() {
		int polyBits = (1 << 0);
		return ((this.flags & polyBits) != 0) ? true : false;
	}

	/**
	 * Returns <code>true</code> when the strong encryption bit (bit 6) is
	 * set.
	 * 
	 * @return boolean
	 * @see #isEncrypted()
	 */
	public final boolean hasStrongEncryption() {
		int polyBits = (1 << 6);
		return ((this.flags & polyBits) != 0) ? true : false;
	}

	/**
	 * Returns <code>true</code> when bit 13 is set, which marks masked
	 * header values.
	 * 
	 * @return boolean
	 */
	public final boolean isHeaderMasked() {
		int polyBits = (1 << 13);
		return ((this.flags & polyBits) != 0) ? true : false;
	}

	/**
	 * Returns the compression level indicated by special bits in this flag.
	 * 
	 * @return int
	 * @see #setCompressionLevel(int)
	 */
	public final int getCompressionLevel() {
		// Bits 1 and 2 hold the level; for example flags 0x0006 give level 3.
		int polyBits = (3 << 1);
		int level = (this.flags & polyBits);

		return (level >>> 1);
	}

	/**
	 * Returns the flag raw value, as it can be directly stored inside the Zip
	 * file.
	 * 
	 * @return flag raw value to be stored into Zip
	 */
	public final short toShort() {
		return (short) this.flags;
	}

	/**
	 * Returns <code>true</code> when file data descriptor is present for this
	 * entry. File data descriptor is used to store uncompressed and compressed
	 * file size as well as crc32 checksum. This is used when local header has
	 * data of this file unknown (cause streamed compression has been used).
	 * 
	 * @return boolean
	 * @see #setDataDescriptor(boolean)
	 */
	public final boolean hasDataDescriptor() {
		int polyBits = (1 << 3);
		return ((this.flags & polyBits) != 0) ? true : false;
	}

	/**
	 * Returns <code>true</code> when this file entry file name and comment are
	 * encoded in UTF-8.
	 * 
	 * @return boolean
	 * @see #setUtf8(boolean)
	 */
	public final boolean isUtf8() {
		int polyBits = (1 << 11);
		return ((this.flags & polyBits) != 0) ? true : false;
	}

	/**
	 * Sets the flag bits, which indicate the state when file data are
	 * encrypted.
	 * 
	 * @param enc
	 *            true when flag indicates that file is encrypted
	 * @see #isEncrypted()
	 */
	public final void setEncrypted(boolean enc) {
		int polyBits = (1 << 0);
		this.flags = (this.flags & ~polyBits) | ((enc == true ? 1 : 0) << 0);
	}

	/**
	 * Sets the special bits of flag, which indicate the compression level. This
	 * value is interpreted when the file compression was Deflate.
	 * 
	 * @param level
	 *            the value between 3 and 0 expected
	 * @see #getCompressionLevel()
	 */
	public final void setCompressionLevel(int level) {
		int polyBits = (3 << 1);
		// The level is not masked, so values above 3 would spill into bit 3 and higher bits.
		this.flags = (this.flags & ~polyBits) | (level << 1);
	}

	/**
	 * Sets the value of the flag bit, which indicates the existance of the data
	 * descriptor for this entry.
	 * 
	 * @param dd
	 *            true when flag indicates the presence of the data descriptor
	 * @see #hasDataDescriptor()
	 */
	public final void setDataDescriptor(boolean dd) {
		int polyBits = (1 << 3);
		this.flags = (this.flags & ~polyBits) | ((dd == true ? 1 : 0) << 3);
	}

	/**
	 * Sets the value of flag bit, which indicates whether strings for this
	 * entry are encoded in UTF-8.
	 * 
	 * @param utf8
	 *            true when strings are encoded in UTF-8
	 * @see #isUtf8()
	 */
	public final void setUtf8(boolean utf8) {
		int polyBits = (1 << 11);
		this.flags = (this.flags & ~polyBits) | ((utf8 == true ? 1 : 0) << 11);
	}
}
