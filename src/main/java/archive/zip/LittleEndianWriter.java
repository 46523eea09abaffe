package archive.zip;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Helper class that simplifies writing Little Endian data to OutputStream.
 */
final class LittleEndianWriter {
	/**
	 * The output stream to write to.
	 */
	private final OutputStream out;

	/**
	 * Constructs an object which writes to the <code>out</code> OutputStream.
	 * 
	 * @param out
	 *            output stream
	 */
	public LittleEndianWriter(OutputStream out) {
		this.out = out;
	}

	/**
	 * Writes one 8-bit unsigned byte to the output stream. The byte is
	 * formatted as plain byte.
	 * 
	 * @param data
	 *            8-bit byte
	 * @throws IOException
	 */
	public final void writeByte(byte data) throws IOException {
		// OutputStream.write keeps only the low 8 bits, so negative bytes are written unchanged.
		this.out.write(data);
	}

	/**
	 * Writes the array of bytes unmodified to the stream.
	 * 
	 * @param data
	 *            array of bytes to be written to the output stream
	 * @throws IOException
	 */
	public final void writeBytes(byte[] data) throws IOException {
		this.out.write(data);
	}

	/**
	 * Writes a 32-bit unsigned word to the output stream.
	 * 
	 * @param data
	 *            32-bit unsigned word
	 * @throws IOException
	 */
	public final void writeInt(int data) throws IOException {
		// The lowest byte comes first; unsigned shifts keep the sign bit from spreading into the
		// higher bytes.
		this.out.write(data & 0xff);
		this.out.write((data >>> 8) & 0xff);
		this.out.write((data >>> 16) & 0xff);
		this.out.write((data >>> 24) & 0xff);
	}

	/**
	 * Writes a 16-bit unsigned word to the output stream.
	 * 
	 * @param data
	 *            16-bit unsigned word
	 * @throws IOException
	 */
	public final void writeShort(short data) throws IOException {
		// A short is sign-extended to int here, but the masks keep only its two bytes, so values
		// above 0x7FFF are written correctly.
		this.out.write(data & 0xff);
		this.out.write((data >>> 8) & 0xff);
	}
}
