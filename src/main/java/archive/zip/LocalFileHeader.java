/*
 * Reads and writes the local header that comes before an entry's data. load takes the 30-byte
 * fixed part, checks its signature, then reads the name and extra field. It needs the matching
 * central header, whose comment feeds the Unicode comment check and receives any Unicode comment
 * found. write recomputes both length fields from the current name and AES data before emitting
 * the same layout.
 */
package archive.zip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local-header is usually placed before each file entry inside Zip file. It
 * contains most general informations about current file entry.
 */
final class LocalFileHeader {
	// header.fix 30 bytes
	protected short versionNeeded;

	protected GeneralPurposeFlag generalPurposeFlag;

	protected short compressionMethod;

	protected short lastModFileTime;

	protected short lastModFileDate;

	protected int crc32;

	protected int compressedSize;

	protected int uncompressedSize;

	// data
	protected String fileName;

	/**
	 * Hold the lengths as read by load; write overwrites both with the sizes it actually emits.
	 */
	protected int fileNameLength;

	protected int extraFieldLength;

	protected AesExtraData aesData;

	/**
	 * Constructs an empty object.
	 */
	public LocalFileHeader() {
		this.generalPurposeFlag = new GeneralPurposeFlag();
	}

	/**
	 * cfh is only dereferenced when the extra field is non-empty, but in that case it must not be
	 * null.
	 */
	public static final LocalFileHeader load(InputStream in, CentralFileHeader cfh) throws IOException {
		byte[] buffer = new byte[30];
		if (in.read(buffer) != buffer.length) { throw new IOException(
				"LocalFileHeader->load) Not enough bytes available to load a LocalFileHeader record."); }
		ByteArrayReader reader = new ByteArrayReader(buffer);
		if (reader.readInt() != 67324752) { throw new IOException(
				"LocalFileHeader->load) Wrong signature for this LocalFileHeader record."); }

		LocalFileHeader fh = new LocalFileHeader();
		fh.versionNeeded = (short) (reader.readUnsignedShort() & 0xff);
		fh.generalPurposeFlag = new GeneralPurposeFlag((short) reader.readUnsignedShort());
		fh.compressionMethod = (short) reader.readUnsignedShort();
		fh.lastModFileTime = (short) reader.readUnsignedShort();
		fh.lastModFileDate = (short) reader.readUnsignedShort();
		fh.crc32 = reader.readInt();
		fh.compressedSize = reader.readInt();
		fh.uncompressedSize = reader.readInt();
		fh.fileNameLength = reader.readUnsignedShort();
		fh.extraFieldLength = reader.readUnsignedShort();
		// A zero-length name leaves fileName null, and the extra-field parser then receives null
		// as the name.
		if (fh.fileNameLength > 0) {
			buffer = new byte[fh.fileNameLength];
			if (in.read(buffer) != buffer.length) { throw new IOException(
					"LocalFileHeader->load) Not enough bytes available for file name."); }
			fh.fileName = StringUtil.decode(fh.generalPurposeFlag.isUtf8(), buffer);
		}
		if (fh.extraFieldLength > 0) {
			buffer = new byte[fh.extraFieldLength];
			if (in.read(buffer) != buffer.length) { throw new IOException(
					"LocalFileHeader->load) Not enough bytes available for extra field data."); }

			ExtraFieldParser ex = ExtraFieldParser.parse(buffer,
					fh.extraFieldLength,
					fh.fileName,
					cfh.fileComment);
			if (ex != null) {
				if (ex.unicodeName != null) {
					fh.fileName = ex.unicodeName;
				}
				// This changes the central header: a verified Unicode comment block replaces its
				// comment.
				if (ex.unicodeComment != null) {
					cfh.fileComment = ex.unicodeComment;
				}

				// As in the central header, method 99 with an AES block is replaced by the real
				// method stored in that block.
				if (fh.compressionMethod == 99) {
					if (ex.aesData != null) {
						fh.aesData = ex.aesData;
						fh.compressionMethod = (short) ex.aesData.compressionMethod;
					}
				}
			}
		}
		return fh;
	}

	public final void write(OutputStream out) throws IOException {
		byte[] filename = StringUtil.encode(this.generalPurposeFlag.isUtf8(), this.fileName);
		this.fileNameLength = DosDateTime.safeLength(filename);
		this.extraFieldLength = ExtraFieldParser.sizeOf(aesData);
		LittleEndianWriter elw = new LittleEndianWriter(out);
		elw.writeInt(67324752);
		elw.writeShort(this.versionNeeded);
		elw.writeShort(this.generalPurposeFlag.toShort());
		elw.writeShort(this.compressionMethod);
		elw.writeShort(this.lastModFileTime);
		elw.writeShort(this.lastModFileDate);
		elw.writeInt(this.crc32);
		elw.writeInt(this.compressedSize);
		elw.writeInt(this.uncompressedSize);
		elw.writeShort((short) this.fileNameLength);
		elw.writeShort((short) this.extraFieldLength);
		if (filename != null) {
			elw.writeBytes(filename);
		}
		// Only the AES block is written; Unicode name blocks seen by load are not kept.
		ExtraFieldParser.write(elw, this.aesData);
	}
}
