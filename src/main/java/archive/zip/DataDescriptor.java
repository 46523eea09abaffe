package archive.zip;

import java.io.IOException;
import java.io.OutputStream;

/**
 * From Zip Specification:<br>
 * Data descriptor:<br>
 * Although not originally assigned a signature, the value 0x08074b50 has
 * commonly been adopted as a signature value for the data descriptor record.
 * Implementers should be aware that ZIP files may be encountered with or
 * without this signature marking data descriptors and should account for either
 * case when reading ZIP files to ensure compatibility.
 */
final class DataDescriptor {
	protected int crc32;

	protected int compressedSize;

	protected int uncompressedSize;

	public final void write(OutputStream out) throws IOException {
		LittleEndianWriter elw = new LittleEndianWriter(out);
		this.writeContent(elw);
	}

	public final void writeContent(LittleEndianWriter elw) throws IOException {
		// The descriptor is always written with its optional signature, making it 16 bytes in
		// total.
		final int signature = 0x8074b50;
		elw.writeInt(signature);
		elw.writeInt(this.crc32);
		elw.writeInt(this.compressedSize);
		elw.writeInt(this.uncompressedSize);
	}
}
