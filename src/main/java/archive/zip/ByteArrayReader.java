package archive.zip;

/**
 * Zip file reading hel class. Reads Zip file data block from the ByteArray.
 * All numbers in data block are Little Endian. <br>
 * Please not that reader position is incremented before each read. It will
 * point to the last read byte(s).
 */
final class ByteArrayReader {
	/**
	 * The buffer being read from.
	 */
	private byte[] buffer;

	/**
	 * An offset in the current buffer.
	 */
	private int position;

	/**
	 * Creates an object which operates on the <code>buffer</code> byte array.
	 * The array is treated as the whole data, as read operations do not have
	 * any length supplied as a limit for them.
	 * 
	 * @param buffer
	 *            byte array from which data will be read
	 */
	public ByteArrayReader(byte[] buffer) {
		this.buffer = buffer;
		// Starting at -1 lets every read pre-increment, so the position always points at the last
		// byte read.
		this.position = -1;
	}

	/**
	 * Reads the <code>count</code> number of bytes from the current position.
	 * The current position should be incremented by the number of bytes read.
	 * 
	 * @param count
	 *            number of bytes to read
	 * @return byte array read from the buffer or <code>null</code> when the
	 *         operation filed
	 */
	public final byte[] readBytes(int count) {
		this.position++;
		// Example: with a 10-byte buffer and the position at 5 after the increment, maxbytes is 5,
		// so asking for 8 returns 5 bytes.
		int maxbytes = this.buffer.length - this.position;
		int c = (count > maxbytes) ? maxbytes : count;

		// A count of zero or less, or no bytes left, returns null and leaves the position as it was.
		if (c <= 0) {
			this.position--;
			return null;
		} else {
			byte[] out = new byte[c];
			System.arraycopy(this.buffer, this.position, out, 0, c);
			// The position ends on the last copied byte, in keeping with the pre-increment rule.
			this.position += (c - 1);
			return out;
		}
	}

	/**
	 * Returns one byte from this buffer (8-bits) as an unsigned value.
	 * 
	 * @return unsigned byte
	 */
	public final int readUnsignedByte() {
		return (this.buffer[++this.position] & 0xff);
	}

	/**
	 * Returns a four byte (32-bits) data from this byte array.
	 * 
	 * @return int
	 */
	public final int readInt() {
		// Bytes are assembled lowest first; a top byte at or above 0x80 gives a negative int.
		int result = (this.buffer[++this.position] & 0xff);
		result |= ((this.buffer[++this.position] & 0xff) << 8);
		result |= ((this.buffer[++this.position] & 0xff) << 16);
		result |= ((this.buffer[++this.position] & 0xff) << 24);

		return result;
	}

	/**
	 * Returns a two byte (16-bits) data from this buffer as an unsigned value.
	 * 
	 * @return int
	 */
	public final int readUnsignedShort() {
		int result = (this.buffer[++this.position] & 0xff);
		result |= ((this.buffer[++this.position] & 0xff) << 8);

		return result;
	}

	/**
	 * Skips the requested number of bytes.
	 * 
	 * @param offset
	 *            number of bytes from the current position
	 */
	public final void skip(int offset) {
		// No bounds check; skipping past the end only fails on the next read.
		this.position += offset;
	}
}
