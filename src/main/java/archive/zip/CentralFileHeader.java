/*
 * Parses one central-directory entry from a stream and writes it back out. load reads the 46-byte
 * fixed part and checks the signature. It then reads the name, extra field and comment in their
 * on-disk order, and lets the extra field override the name, comment and compression method. write
 * emits the same layout, taking name and comment lengths from their encoded bytes and the extra
 * field from the AES data alone.
 */
package archive.zip;

import java.io.IOException;
import java.io.InputStream;
import archive.PathNormalizer;

/**
 * The central-header keeps the data about file entry inside Zip file, as well
 * as information where we can find the file data. This object should be
 * contained inside {@link CentralDirectory} object.
 */
final class CentralFileHeader {
	protected short versionMadeBy;

	protected short versionNeeded;

	/**
	 * Never null: the constructor makes an empty flag and load replaces it with the one read from
	 * the record.
	 */
	protected GeneralPurposeFlag generalPurposeFlag;

	protected short compressionMethod;

	protected short lastModFileTime;

	protected short lastModFileDate;

	protected int crc32;

	protected int compressedSize;

	protected int uncompressedSize;

	protected short diskNumberStart;

	protected short internalFileAttributes;

	protected int externalFileAttributes;

	protected int localHeaderOffset;

	protected String fileName;

	protected String fileComment;

	/**
	 * Set by load only when the method field is 99 and the extra field held an AES block; write
	 * emits its extra block only when it is valid.
	 */
	protected AesExtraData aesData;

	/**
	 * Constructs an empty object.
	 */
	public CentralFileHeader() {
		this.generalPurposeFlag = new GeneralPurposeFlag();
	}

	/**
	 * True only when AES data was attached and reports itself valid; a method value of 99 left
	 * without an AES block does not count.
	 */
	public final boolean isAesEncrypted() {
		if ((aesData != null) && (aesData.isValid() == true)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static final CentralFileHeader load(InputStream in) throws IOException {
		byte[] buffer = new byte[46];

		if (in.read(buffer) != buffer.length) { throw new IOException(
				"FileHeader->load) Not enough bytes available to load a FileHeader record."); }

		ByteArrayReader reader = new ByteArrayReader(buffer);
		// Rejects the record when its first four bytes, read little-endian, are not the fixed
		// header signature; write emits the same value.
		if (reader.readInt() != 33639248) { throw new IOException(
				"FileHeader->load) Wrong signature for this FileHeader record."); }

		CentralFileHeader fh = new CentralFileHeader();
		// Only the low byte of each of the two version fields is kept.
		fh.versionMadeBy = (short) (reader.readUnsignedShort() & 0xff);
		fh.versionNeeded = (short) (reader.readUnsignedShort() & 0xff);
		fh.generalPurposeFlag = new GeneralPurposeFlag((short) reader.readUnsignedShort());
		fh.compressionMethod = (short) reader.readUnsignedShort();
		fh.lastModFileTime = (short) reader.readUnsignedShort();
		fh.lastModFileDate = (short) reader.readUnsignedShort();
		fh.crc32 = reader.readInt();
		fh.compressedSize = reader.readInt();
		fh.uncompressedSize = reader.readInt();
		int fileNameSize = reader.readUnsignedShort();
		int extraLen = reader.readUnsignedShort();
		int commentLen = reader.readUnsignedShort();
		fh.diskNumberStart = (short) reader.readUnsignedShort();
		fh.internalFileAttributes = (short) reader.readUnsignedShort();
		fh.externalFileAttributes = reader.readInt();
		fh.localHeaderOffset = reader.readInt();

		// shared by the file name and the comment; the extra field keeps its own buffer
		byte[] textBuffer = new byte[Math.max(fileNameSize, commentLen)];

		if (fileNameSize > 0) {
			if (in.read(textBuffer, 0, fileNameSize) != fileNameSize) { throw new IOException(
					"FileHeader->load) Not enough bytes available for file name."); }

			fh.fileName = StringUtil.decode(fh.generalPurposeFlag.isUtf8(), textBuffer, 0, fileNameSize);
		}

		// The extra field is read now to stay in step with the stream, but parsed only after the
		// comment is decoded, because the parser checks a Unicode comment block against that
		// comment.
		if (extraLen > 0) {
			buffer = new byte[extraLen];
			if (in.read(buffer) != extraLen) { throw new IOException(
					"FileHeader->load) Not enough bytes available for extra field data."); }
		}

		if (commentLen > 0) {
			if (in.read(textBuffer, 0, commentLen) != commentLen) { throw new IOException(
					"FileHeader->load) Not enough bytes available for file comment."); }

			fh.fileComment = StringUtil.decode(fh.generalPurposeFlag.isUtf8(), textBuffer, 0, commentLen);
		}

		if (extraLen > 0) {
			ExtraFieldParser extra = ExtraFieldParser.parse(buffer,
					extraLen,
					fh.fileName,
					fh.fileComment);

			if (extra != null) {
				if (extra.unicodeName != null) {
					fh.fileName = extra.unicodeName;
				}
				if (extra.unicodeComment != null) {
					fh.fileComment = extra.unicodeComment;
				}

				// For method 99 the real method stored in the AES block replaces it, so callers
				// see the method actually used; without an AES block the 99 stays.
				if (fh.compressionMethod == 99) {
					if (extra.aesData != null) {
						fh.aesData = extra.aesData;
						fh.compressionMethod = (short) extra.aesData.compressionMethod;
					}
				}
			}
		}

		fh.fileName = PathNormalizer.normalize(fh.fileName);
		return fh;
	}

	/**
	 * Fields go out in the order load reads them; filename and comment are encoded once up front
	 * so the length fields match the bytes written after the fixed part.
	 */
	public final void write(LittleEndianWriter elw) throws IOException {
		byte[] comment = StringUtil.encode(this.generalPurposeFlag.isUtf8(), this.fileComment);
		byte[] filename = StringUtil.encode(this.generalPurposeFlag.isUtf8(), this.fileName);

		elw.writeInt(33639248);
		elw.writeShort(this.versionMadeBy);
		elw.writeShort(this.versionNeeded);
		elw.writeShort(this.generalPurposeFlag.toShort());
		elw.writeShort(this.compressionMethod);
		elw.writeShort(this.lastModFileTime);
		elw.writeShort(this.lastModFileDate);
		elw.writeInt(this.crc32);
		elw.writeInt(this.compressedSize);
		elw.writeInt(this.uncompressedSize);
		elw.writeShort(DosDateTime.safeLength(filename));
		// sizeOf gives 11 (4 header bytes plus 7 data bytes) for valid AES data and 0 otherwise,
		// the same condition under which ExtraFieldParser.write emits the block.
		elw.writeShort((short) ExtraFieldParser.sizeOf(aesData));
		elw.writeShort(DosDateTime.safeLength(comment));
		elw.writeShort(this.diskNumberStart);
		elw.writeShort(this.internalFileAttributes);
		elw.writeInt(this.externalFileAttributes);
		elw.writeInt(this.localHeaderOffset);
		if (filename != null) {
			elw.writeBytes(filename);
		}
		ExtraFieldParser.write(elw, this.aesData);
		if (comment != null) {
			elw.writeBytes(comment);
		}
	}
}
