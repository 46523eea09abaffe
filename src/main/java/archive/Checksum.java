package archive;

import java.util.zip.CRC32;

/**
 * CRC-32, with the raw one-byte table step that ZipCrypto's key schedule uses.
 */
public final class Checksum extends CRC32 {
	/**
	 * Reflected CRC-32 table for polynomial 0xEDB88320, built once at class load.
	 */
	private static final int[] TABLE = new int[256];

	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++)
				c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
			TABLE[n] = c;
		}
	}

	/** One table step, without the pre and post inversion of the full CRC. */
	public static final int crcUpdate(int crc, byte b) {
		// b is sign-extended, but the & 0xFF keeps only its low byte, so negative bytes index
		// correctly.
		return TABLE[(crc ^ b) & 0xFF] ^ (crc >>> 8);
	}

	public final void updateRange(byte[] b, int off, int len) {
		update(b, off, len);
	}

	public final void updateBytes(byte[] b) {
		update(b, 0, b.length);
	}

	public final void updateByte(byte b) {
		update(b);
	}
}
