package archive.zip;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream and performs all read operations through {@link ZipCryptoCipher}
 * decrypt methods.
 */
public final class DecryptInputStream extends InputStream {
	/**
	 * The cipher used for step-based decryption. Must support
	 * {@link ZipCryptoCipher#decryptByte(int)} and {@link ZipCryptoCipher#decryptRange(byte[], int, int)}.
	 */
	private final ZipCryptoCipher cipher;

	/** The underlying input stream to decrypt. */
	private final InputStream stream;

	/**
	 * Constructs a new {@code DecryptInputStream}.
	 * 
	 * @param in
	 *            the input stream to decrypt
	 * @param cipher
	 *            the cipher instance for decryption
	 */
	public DecryptInputStream(final InputStream in, final ZipCryptoCipher cipher) {
		this.stream = in;
		this.cipher = cipher;
	}

	/**
	 * Returns the number of bytes that can be read from this stream.
	 *
	 * @return number of available bytes
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	public final int available() throws IOException {
		return stream.available();
	}

	/**
	 * Closes the underlying stream and releases any system resources.
	 *
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	public final void close() throws IOException {
		stream.close();
	}

	/**
	 * Marks the current position in the stream.
	 *
	 * @param read_limit
	 *            max bytes that can be read before mark becomes invalid
	 */
	@Override
	public final void mark(final int read_limit) {
		stream.mark(read_limit);
	}

	/**
	 * Returns true if this stream supports mark/reset.
	 *
	 * @return true if mark/reset is supported
	 */
	@Override
	public final boolean markSupported() {
		return stream.markSupported();
	}

	/**
	 * Reads a single decrypted byte from the stream.
	 *
	 * @return decrypted byte, or -1 if end of stream is reached
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	public final int read() throws IOException {
		// A single byte is decrypted only when one was read; end of stream passes through as -1
		// without touching the cipher.
		final int value = stream.read();

		if (value == -1) { return -1; }
		return cipher.decryptByte(value);
	}

	/**
	 * Reads bytes from the stream into the given array and decrypts them.
	 *
	 * @param buffer
	 *            the array to store bytes
	 * @return number of bytes read
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	public final int read(final byte[] buffer) throws IOException {
		// Only the bytes actually read are decrypted, so the cipher state advances by exactly the
		// stream position.
		final int nr_of_bytes = stream.read(buffer);
		cipher.decryptRange(buffer, 0, nr_of_bytes);
		return nr_of_bytes;
	}

	/**
	 * Reads up to {@code len} bytes into the buffer starting at {@code offset}
	 * and decrypts them.
	 *
	 * @param buffer
	 *            the destination byte array
	 * @param offset
	 *            start offset in the decrypted array
	 * @param len
	 *            maximum number of bytes to read
	 * @return number of bytes read
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	public final int read(final byte[] buffer, final int offset, final int len)
			throws IOException {
		final int nr_of_bytes = stream.read(buffer, offset, len);
		// At end of stream the count is -1 and is passed to decryptRange as is, so that method
		// must treat a negative length as nothing to do.
		cipher.decryptRange(buffer, offset, nr_of_bytes);
		return nr_of_bytes;
	}

	/**
	 * Resets the stream to the last position marked.
	 *
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	public final void reset() throws IOException {
		// The cipher state is not rewound with the stream, so re-reading after reset yields bytes
		// decrypted with a later cipher state.
		stream.reset();
	}

	/**
	 * Skips the given number of bytes in the stream.
	 *
	 * @param n
	 *            number of bytes to skip
	 * @return actual number of bytes skipped
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	public final long skip(final long n) throws IOException {
		// Skipped bytes bypass the cipher, so its state no longer matches the stream position
		// after a skip.
		return stream.skip(n);
	}
}
