/*
 * Passes every written byte through the shared cipher before handing it to the wrapped stream, in
 * the order the bytes are written; flush and close only delegate.
 */
package archive.zip;

import java.io.IOException;
import java.io.OutputStream;

/**
 * @see DecryptInputStream
 */
public final class EncryptOutputStream extends OutputStream {
	private final ZipCryptoCipher cipher;
	private final OutputStream stream;

	public EncryptOutputStream(final OutputStream out, final ZipCryptoCipher cipher) {
		this.stream = out;
		this.cipher = cipher;
	}

	@Override
	public final void close() throws IOException {
		this.stream.close();
	}

	@Override
	public final void flush() throws IOException {
		this.stream.flush();
	}

	/**
	 * The int is narrowed to a byte for the cipher, and the result is masked with 0xFF so the
	 * wrapped stream gets its unsigned value.
	 */
	@Override
	public final void write(final int b) throws IOException {
		byte enc_byte = this.cipher.encryptByte((byte) b);
		this.stream.write(enc_byte & 0xFF);
	}

	@Override
	public final void write(final byte[] b) throws IOException {
		this.cipher.encrypt(b);
		this.stream.write(b);
	}

	/**
	 * Only the len bytes starting at offset go through the cipher, the same range that is then
	 * written.
	 */
	@Override
	public final void write(final byte[] b, final int offset, final int len) throws IOException {
		this.cipher.encryptRange(b, offset, len);
		this.stream.write(b, offset, len);
	}
}
