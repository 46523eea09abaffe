/*
 * Writes a ZIP one entry at a time through a byte-counting stream, whose count supplies each
 * entry's local header offset and the central directory's offset and size. The order is open, then
 * putEntry for each entry, then finish, which writes the central directory collected during
 * putEntry and the end record, then closes the file. Each putEntry writes the local header at once
 * and returns an EntryWriter; ZipCrypto and AES entries get extra layers between that writer and
 * the file.
 */
package archive.zip;

import archive.ArchiveWriter;
import archive.EntryWriter;
import archive.PathNormalizer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;

/**
 * Writes a ZIP archive: folders stored, files deflated with a data descriptor, optionally
 * encrypted with ZipCrypto or WinZip AES (AE-2).
 */
public final class ZipWriter implements ArchiveWriter {
	private final File file;
	private final CentralDirectory directory = new CentralDirectory();
	private Counter out;

	public ZipWriter(File file) {
		this.file = file;
	}

	@Override
	public final void open() throws IOException {
		out = new Counter(new BufferedOutputStream(new FileOutputStream(file, false), 65536));
	}

	@Override
	public final EntryWriter putEntry(String name, final String password, long size, long mtime, int attributes, int level) throws IOException {
		name = PathNormalizer.normalize(name);
		final boolean folder = name.endsWith("/");
		// Folders are never encrypted, and an empty password counts as none.
		final boolean encrypted = !folder && password != null && password.length() > 0;
		// The high 16 bits choose the cipher; 0 means ZipCrypto, so AES is only used for 1 to 3.
		final int aesKey = encrypted ? attributes >>> 16 : 0;
		final Date date = new Date(mtime);
		final CentralFileHeader h = new CentralFileHeader();
		h.fileName = name;
		h.versionMadeBy = 20;
		h.versionNeeded = (aesKey != 0) ? 51 : ZipVersions.versionNeeded(folder ? ZipEntry.STORED : ZipEntry.DEFLATED);
		// The UTF-8 flag is set only when the name cannot be written in code page 437.
		h.generalPurposeFlag.setUtf8(!StringUtil.isCp437(name));
		h.generalPurposeFlag.setEncrypted(encrypted);
		// Files get a data descriptor because their CRC and sizes are known only after the data is
		// written.
		h.generalPurposeFlag.setDataDescriptor(!folder);
		// AES entries record method 99; the real method, deflate, is kept in the AES extra data.
		h.compressionMethod = (short) (folder ? ZipEntry.STORED : (aesKey != 0) ? 99 : ZipEntry.DEFLATED);
		h.lastModFileDate = DosDateTime.toDosDate(date);
		h.lastModFileTime = DosDateTime.toDosTime(date);
		// 0x10 is the MS-DOS directory attribute.
		h.externalFileAttributes = folder ? 0x10 : 0;
		if (aesKey != 0) h.aesData = new AesExtraData(2, aesKey, ZipEntry.DEFLATED);
		// Taken before the local header is written, so it points at that header's first byte.
		h.localHeaderOffset = (int) out.count;
		directory.fileHeaders.add(h);

		final LocalFileHeader local = new LocalFileHeader();
		local.versionNeeded = h.versionNeeded;
		// The local header shares the same flag object as the central header, not a copy.
		local.generalPurposeFlag = h.generalPurposeFlag;
		local.compressionMethod = h.compressionMethod;
		local.lastModFileDate = h.lastModFileDate;
		local.lastModFileTime = h.lastModFileTime;
		local.fileName = h.fileName;
		local.aesData = h.aesData;
		local.write(out);

		if (folder) {
			// Folder entries have no data, so anything written is dropped.
			return new EntryWriter() {
				@Override
				public void write(byte[] buffer, int offset, int length) {
				}

				@Override
				public void finish() {
				}
			};
		}
		if (aesKey != 0) {
			// The deflated data is kept in memory and encrypted as one block before the data
			// descriptor goes out.
			final OutputStream sink = new OutputStream() {
				private boolean sealed;

				@Override
				public void write(int b) throws IOException {
					out.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					// Only the first block write is encrypted, as one whole block with salt,
					// verifier and authentication code; later block writes, and any single-byte
					// write, go out unchanged.
					if (sealed) {
						out.write(b, off, len);
					} else {
						sealed = true;
						h.aesData.encrypt(out, password, b, off, len);
					}
				}
			};
			// The deflated data collects in memory so it can reach the sink in one block.
			return new DeflatingEntryWriter(new MemoryStream(), sink, h.aesData.overhead(), level, h);
		}
		if (encrypted) {
			// The 12-byte header is seeded from the DOS time, which matches the check byte
			// ZipReader tests for entries with a data descriptor.
			final ZipCryptoCipher cipher = new ZipCryptoCipher(password.getBytes("UTF-8"), h.lastModFileTime);
			out.write(cipher.getBuffer());
			// The 12 header bytes are counted as extra bytes of the entry.
			return new DeflatingEntryWriter(new EncryptOutputStream(out, cipher), out, 12, level, h);
		}
		return new DeflatingEntryWriter(out, out, 0, level, h);
	}

	@Override
	public final void finish() throws IOException {
		// The count before the directory is written is its offset; the bytes counted while writing
		// it are its size.
		final long start = out.count;
		directory.write(out);
		final EndOfCentralDirectory end = new EndOfCentralDirectory();
		// The entry counts are stored as a short.
		end.entriesOnDisk = end.totalEntries = (short) directory.size();
		end.centralDirectorySize = (int) (out.count - start);
		end.centralDirectoryOffset = (int) start;
		end.write(out);
		// Closing flushes the 64 KiB buffer to the file.
		out.close();
	}

	/**
	 * Counts every byte passed on; both write forms add to count, and the inherited write(byte[])
	 * goes through the counted write(byte[], int, int).
	 */
	private static final class Counter extends FilterOutputStream {
		long count;

		Counter(OutputStream out) {
			super(out);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			count++;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			count += len;
		}
	}
}
