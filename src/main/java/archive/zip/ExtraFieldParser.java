package archive.zip;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import archive.Checksum;

/**
 * Simple data structure that identifies all of the different Extra Fields
 * which can be found in the Extra Field byte array.
 */
final class ExtraFieldParser {
	/**
	 * Identifies a data block (0x7075).
	 * 
	 * Header ID 2 bytes
	 * The Header ID field indicates the type of data in the File Data
	 * field. Any ID values specified in APPENDIX C or mentioned in 
	 * this section are reserved for definition by PKWARE. We strongly
	 * urge that any vendor-defined extra-data records conform to
	 * this format. Vendors should selectthe range of Header ID values
	 * used to be as unique as possible.
	 * 
	 * Data Size 2 bytes
	 * This field is the size of the Unicode Path Extra Field Data not
	 * including the Header ID and the size of this field itself.(Size of
	 * Path Extra Data field not including the Header ID and 5 bytes for
	 * the following fields=  2 bytes(Size) + 1 byte(Version) + 
	 * 2 bytes(Data Size))
	 * 
	 * Version 1 byte
	 * Version of the Unicode Path Extra Field
	 * 
	 * Path String Data variable size
	 * This field contains the UTF-8 encoded path string data.
	 * <p>
	 * The CheckSum field allows to verify if this is a valid data block
	 * or not, and the version (value:1) is checked before the data is used.
	 */
	private static final int UNICODE_NAME = 0x7075; // "up"
	private static final int UNICODE_COMMENT = 0x6375; // "cu"

	/**
	 * AES Extra Data Field (0x9901)
	 * The data is currently stored as follows:
	 * Bytes   Content
	 * 2       Integrity Verification data size (currently 7)
	 * 2       Vendor version:
	 * 0x0001 - AE-1
	 * 0x0002 - AE-2
	 * 2       Vendor ID (Not used)
	 * 2       AES Encryption Stength
	 * 0x01=128, 0x02=192, 0x03=256)
	 * 2       Actual Compression Method
	 */
	private static final int AES_ENCRYPTION = 0x9901;

	/**
	 * Contains Unicode Path data extra field. This field will be null if
	 * it was not found in parsed data.
	 */
	public final String unicodeName;

	public final String unicodeComment;


	/**
	 * Contains AES Encryption data extra field. This field will be null if
	 * it was not found in parsed data.
	 */
	public final AesExtraData aesData;

	/**
	 * Constructs parsed Extra Field object, which contains all (currently)
	 * supported Extra Field data records.
	 * 
	 * @param unicodePath
	 *            the Unicode Path data extra field
	 * @param aesEncryption
	 *            the AES Encryption extra field
	 */
	private ExtraFieldParser(String unicodePath, String commentPath, AesExtraData aesEncryption) {
		this.unicodeName = unicodePath;
		this.unicodeComment = commentPath;
		this.aesData = aesEncryption;
	}

	public static final int sizeOf(AesExtraData aesData) {
		int dataSize = 0;
		if (aesData != null) {
			if (aesData.isValid() == true) {
				// 4 bytes are the header ID and size fields, 7 are the AES record, so a valid
				// record adds 11 bytes and an invalid one adds none.
				dataSize = 4 + 7; // header + data.
			}
		}
		return dataSize;
	}

	public static final ExtraFieldParser parse(byte[] extraField, int length, String filename, String comment)
			throws UnsupportedEncodingException {
		ByteArrayReader reader = new ByteArrayReader(extraField);

		int decLength = length;
		int blockId = 0;
		int dataLength = 0;
		String unicodePath = null, unicodeComment = null;
		AesExtraData aesEncryption = null;

		// Blocks are read as ID, size, then data. When less than 2 bytes remain, the field reads
		// as 0, so a trailing fragment ends the loop.
		while (decLength > 0) {
			if (decLength >= 2) {
				blockId = reader.readUnsignedShort();
			} else {
				blockId = 0;
			}

			// decLength is reduced even when a field was not read, so a short tail still drives it
			// to zero or below and the loop ends.
			decLength -= 2;
			if (decLength >= 2) {
				dataLength = reader.readUnsignedShort();
			} else {
				dataLength = 0;
			}

			decLength -= 2;
			// A block with zero data length consumes only its 4 header bytes.
			if (dataLength > 0) {
				// The declared size is subtracted before parsing, so a size larger than what
				// remains also ends the loop after this block.
				decLength -= dataLength;

				switch (blockId) {
				case UNICODE_NAME: {
					unicodePath = parseUnicodeName(reader, dataLength, filename);
					break;
				}
				case UNICODE_COMMENT: {
					unicodeComment = parseUnicodeName(reader, dataLength, comment);
					break;
				}
				case AES_ENCRYPTION: {
					aesEncryption = parseAesData(reader, dataLength);
					break;
				}
				default: {
					// Unknown block IDs are skipped by their declared size, keeping the reader
					// aligned with the next block.
					reader.skip(dataLength);
					break;
				}
				}
			}
		}

		return new ExtraFieldParser(unicodePath,
				unicodeComment,
				aesEncryption);
	}

	/**
	 * Reads the AES extra data record, or skips the block and returns
	 * <code>null</code> when it is shorter than the record.
	 */
	private static final AesExtraData parseAesData(ByteArrayReader reader, int dataLen) {
		int recordSize = 7;
		AesExtraData record = null;
		// Blocks shorter than 7 bytes are skipped whole; longer ones have their extra tail skipped
		// so the next block stays aligned.
		if (dataLen >= recordSize) {
			record = AesExtraData.read(reader);
			if (dataLen > recordSize) {
				reader.skip(dataLen - recordSize);
			}
		} else {
			reader.skip(dataLen);
		}
		return record;
	}

	/**
	 * Reads a Unicode name block. The UTF-8 text is only accepted when its
	 * checksum matches the encoded <code>filename</code>; backslashes are
	 * replaced by slashes where the original name had them.
	 */
	private static final String parseUnicodeName(ByteArrayReader reader, int dataLen, String filename)
			throws UnsupportedEncodingException {
		String unicodePath = null;
		int controlSum, controlByte = -1;

		// The first data byte is the version; anything other than 1, or under 4 bytes left, skips
		// the rest of the block.
		controlByte = reader.readUnsignedByte();
		dataLen--;
		if ((controlByte == 1) && (dataLen >= 4)) {
			controlSum = reader.readInt();
			dataLen -= 4;

			byte[] newPath = reader.readBytes(dataLen);
			if (newPath != null) {
				Checksum checksum = new Checksum();
				if (filename != null)
					checksum.update(StringUtil.encode((StringUtil.isCp437(filename) == false), filename));
				long sum = checksum.getValue();

				// The stored sum is widened as unsigned so it compares correctly with the long
				// checksum value.
				if (sum == (controlSum & 0x0FFFFFFFFL)) {
					unicodePath = new String(newPath, "UTF-8");
					if (filename != null) {
						int nameLen = filename.length(), idx = -1;
						StringBuffer unicode = new StringBuffer(unicodePath);
						// A backslash becomes a slash only where the original name has a slash at
						// the same index.
						while ((idx = unicodePath.indexOf('\\', idx + 1)) >= 0) {
							if ((idx < nameLen) && (filename.charAt(idx) == '/')) {
								unicode.setCharAt(idx, '/');
							}
						}
						unicodePath = unicode.toString();
					}
				}
			}
		} else {
			reader.skip(dataLen);
		}
		return unicodePath;
	}

	/**
	 * Writes the AES extra field when it holds data.
	 * 
	 * @param elw
	 * @param aesData
	 * @throws IOException
	 */
	public static final void write(LittleEndianWriter elw, AesExtraData aesData) throws IOException {
		if (aesData != null) {
			if (aesData.isValid() == true) {
				// The size written is always 7, matching the fixed record length that sizeOf
				// counts.
				elw.writeShort((short) AES_ENCRYPTION);
				elw.writeShort((short) 7);
				aesData.write(elw);
			}
		}
	}
}
