/*
 * Streams the body of one gzip member. Input bytes are deflated as raw deflate data straight onto
 * the shared output stream, and a running checksum of the uncompressed input is kept. finish then
 * appends the eight-byte footer after the compressed data. GZipWriter writes the header before
 * this encoder is used.
 */
package app.gzip;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import archive.Checksum;
import archive.EntryWriter;

final class GZipEncoder implements EntryWriter {

	private final Checksum    crc = new Checksum();
	private final Deflater           deflater;
	private final DeflaterOutputStream deflaterStream;
	private final OutputStream       out;

	//	====================================================================================================================
	//	operations
	//	====================================================================================================================

	public GZipEncoder(OutputStream out, int level) {
		this.out            = out;
		// nowrap is true so no zlib wrapper is emitted; the gzip header and footer are written
		// separately around the raw data.
		this.deflater       = new Deflater(level, true);
		this.deflaterStream = new DeflaterOutputStream(out, deflater);
		}

	@Override
	public final void finish() throws IOException {
		deflaterStream.flush();
		deflaterStream.finish();
		final int crcValue = (int) crc.getValue();
		// Total uncompressed input as an int for the four-byte size field. A checksum of
		// 0x12345678 would be written as bytes 78 56 34 12.
		final int length = deflater.getTotalIn();
		// GZip footer: CRC32 and uncompressed size, little endian
		final byte[] footer = {(byte) crcValue, (byte) (crcValue >>> 8), (byte) (crcValue >>> 16), (byte) (crcValue >>> 24),
				(byte) length, (byte) (length >>> 8), (byte) (length >>> 16), (byte) (length >>> 24)};
		out.write(footer);
		deflater.end();
		}

	@Override
	public final void write(byte[] input, int offset, int length) throws IOException {
		deflaterStream.write(input, offset, length);
		crc.updateRange(input, offset, length);
		}

}
