package archive.zip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * The record that closes a Zip file: it holds the central directory's disk, entry counts, size and
 * offset, plus the archive comment.
 */
final class EndOfCentralDirectory {
	/**
	 * The "end of central directory" signature. Contains the bytes
	 * "PK\5\6".
	 */
	private static final int SIGNATURE = 0x6054B50;
	/**
	 * The maximum length of the end of central directory record.
	 * This length includes the signature and comment but not trailer
	 * starting from the position of the signature.
	 */
	private static final int MAX_LENGTH = 0xFFFF + 22;

	/*
	   end of central dir signature      4 bytes  (0x06054b50)
	   number of this disk               2 bytes
	   number of the disk with the
	   start of the central directory    2 bytes
	   total number of entries in the
	   central directory on this disk    2 bytes
	   total number of entries in
	   the central directory             2 bytes
	   size of the central directory     4 bytes
	   offset of start of central
	   directory with respect to
	   the starting disk number          4 bytes
	   .ZIP file comment length          2 bytes
	   .ZIP file comment                 (variable size)
	 */

	protected short diskNumber;

	protected short diskWithCentralDirectory;

	protected short entriesOnDisk;

	protected short totalEntries;

	protected int centralDirectorySize;

	protected int centralDirectoryOffset;

	protected String comment;

	public static final EndOfCentralDirectory load(SplitFileSource mfc, long fileEnd) throws IOException {
		InputStream in = mfc.openStream();
		// Reading is capped at the largest possible record, and small files are read whole.
		int toRead = (fileEnd >= (EndOfCentralDirectory.MAX_LENGTH + 0L)) ? EndOfCentralDirectory.MAX_LENGTH
				: (int) fileEnd;
		try {
			byte[] buffer = new byte[toRead];
			// Masking turns toRead into an unsigned long, so only the final toRead bytes of the
			// file are read into the buffer.
			long skipLength = fileEnd - (toRead & 0x0FFFFFFFFL);
			if ((skipLength > 0L) && (in.skip(skipLength) < skipLength)) {
				throw new IOException(
						"EndOfCentralDirectory->load) Not able to skip data from stream.");
			}
			int readed = in.read(buffer);
			// A single read must fill the buffer; a short read is reported as an error rather than
			// retried.
			if ((readed != toRead) || (readed < 22)) {
				throw new IOException(
						"EndOfCentralDirectory->load) Not able to read enough data from file.");
			}
			int sigIdx = -1;
			// The search runs backwards from the last spot that leaves room for a 22-byte record,
			// so the signature nearest the end wins.
			for (int idx = readed - 22; idx >= 0; idx--) {
				if (((buffer[idx + 0] == 0x50) && (buffer[idx + 1] == 0x4B))
						&& ((buffer[idx + 2] == 0x05) && (buffer[idx + 3] == 0x06))) {

					sigIdx = idx;
					break;
				}
			}

			// Without a signature, null is returned rather than an exception.
			if (sigIdx != -1) {
				// Parsing starts just past the 4-byte signature.
				return parse(buffer, sigIdx + 4);
			} else
				return null;
		} finally {
			in.close();
		}
	}

	private static final EndOfCentralDirectory parse(byte[] recordData, int start) throws UnsupportedEncodingException {
		EndOfCentralDirectory record = new EndOfCentralDirectory();
		int idx = start;
		record.diskNumber = (short) ((recordData[idx] & 0xff) | ((recordData[(idx + 1)] & 0xff) << 8));
		idx += 2;
		record.diskWithCentralDirectory = (short) ((recordData[(idx + 0)] & 0xff) | ((recordData[(idx + 1)] & 0xff) << 8));
		idx += 2;
		record.entriesOnDisk = (short) ((recordData[(idx + 0)] & 0xff) | ((recordData[(idx + 1)] & 0xff) << 8));
		idx += 2;
		record.totalEntries = (short) ((recordData[(idx + 0)] & 0xff) | ((recordData[(idx + 1)] & 0xff) << 8));
		idx += 2;
		record.centralDirectorySize = (recordData[(idx + 0)] & 0xff) | ((recordData[(idx + 1)] & 0xff) << 8)
				| ((recordData[(idx + 2)] & 0xff) << 16) | ((recordData[(idx + 3)] & 0xff) << 24);
		idx += 4;
		record.centralDirectoryOffset = (recordData[(idx + 0)] & 0xff) | ((recordData[(idx + 1)] & 0xff) << 8)
				| ((recordData[(idx + 2)] & 0xff) << 16) | ((recordData[(idx + 3)] & 0xff) << 24);
		idx += 4;
		int commentLength = (recordData[(idx + 0)] & 0xff) | ((recordData[(idx + 1)] & 0xff) << 8);
		idx += 2;
		if (commentLength > 0) {
			int maxBytes = recordData.length - idx;
			// A comment length that runs past the buffer is cut to the bytes actually present.
			int bytesToRead = (commentLength > maxBytes) ? maxBytes : commentLength;
			record.comment = StringUtil.decode(false, recordData, idx, bytesToRead);
		}
		return record;
	}

	public final void write(OutputStream out) throws IOException {
		byte[] comment = StringUtil.encode(false, this.comment);
		LittleEndianWriter elw = new LittleEndianWriter(out);
		elw.writeInt(EndOfCentralDirectory.SIGNATURE);
		elw.writeShort(this.diskNumber);
		elw.writeShort(this.diskWithCentralDirectory);
		elw.writeShort(this.entriesOnDisk);
		elw.writeShort(this.totalEntries);
		elw.writeInt(this.centralDirectorySize);
		elw.writeInt(this.centralDirectoryOffset);
		// The length is taken from the encoded bytes, not from the string, so it matches the bytes
		// written after it.
		elw.writeShort(DosDateTime.safeLength(comment));
		if (comment != null) {
			elw.writeBytes(comment);
		}
	}
}
