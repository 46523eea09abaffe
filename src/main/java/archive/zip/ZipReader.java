/*
 * Reads a ZIP through its end record and central directory, which openArchive must load before any
 * other call. listDirectory and canExtract walk those central headers. openEntryStream opens the
 * entry's part, moves to its local header and stacks layers onto the stream: a limit at the
 * compressed size, then AES or ZipCrypto decryption, then raw inflation. Only AES streams come
 * back wrapped in EntryStream, so ExtraFields can reach the stored and computed authentication
 * codes.
 */
package archive.zip;

import archive.AccessException;
import archive.ArchiveEntryInfo;
import archive.ArchiveListing;
import archive.ArchiveReader;
import archive.FsAccessException;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;

/**
 * Reads a ZIP archive (also split in .z01, .z02 … parts): stored and deflated entries, plain,
 * ZipCrypto or WinZip AES encrypted.
 */
public final class ZipReader implements ArchiveReader {
	private final File file;
	/**
	 * Total size given by the caller, used to find the end of central directory record.
	 */
	private final long length;
	private SplitFileSource source;
	private CentralDirectory directory;
	private String comment;

	/** An entry's data stream, carrying its AesExtraData (see archive.ExtraFields). */
	public static final class EntryStream extends FilterInputStream {
		public final Object extra;

		EntryStream(InputStream in, Object extra) {
			super(in);
			this.extra = extra;
		}
	}

	public ZipReader(File file, long size) {
		this.file = file;
		this.length = size;
	}

	@Override
	public final void openArchive() throws IOException {
		source = new SplitFileSource(file);
		final EndOfCentralDirectory end = EndOfCentralDirectory.load(source, length);
		if (end == null)
			throw new FsAccessException("ZipReader->openArchive) End of central directory not found: this is not a ZIP archive.");
		// Parts are loaded only once the end record has told how many disks the archive spans.
		source.loadParts(end.diskNumber + 1);
		// Offset and count are stored as signed short/int fields, so they are masked to read them
		// as unsigned.
		directory = CentralDirectory.load(source, end.diskWithCentralDirectory, end.centralDirectoryOffset & 0xFFFFFFFFL, end.totalEntries & 0xFFFF);
		comment = end.comment;
	}

	@Override
	public final ArchiveListing listDirectory(String dir) {
		if (dir == null) dir = "";
		final ArchiveListing listing = new ArchiveListing();
		final HashSet<String> folders = new HashSet<String>();
		for (CentralFileHeader h : directory.fileHeaders) {
			// Example for dir "a/": "a/b.txt" gives file row "b.txt", "a/c/d" and "a/c/e" give one
			// folder row "c", and "a/" itself is skipped because its rest is empty.
			if (h.fileName == null || !h.fileName.startsWith(dir)) continue;
			final String rest = h.fileName.substring(dir.length());
			final int slash = rest.indexOf('/');
			if (slash == -1) {
				if (rest.length() > 0) listing.add(new ZipEntryKey(rest, h));
			} else if (folders.add(rest.substring(0, slash))) {
				listing.add(new ZipEntryKey(rest.substring(0, slash), null));
			}
		}
		return listing;
	}

	@Override
	public final String getPath() {
		return file.toString();
	}

	@Override
	public final String getComment() {
		return comment;
	}

	@Override
	public final int getEntryCount() {
		return directory.size();
	}

	@Override
	public final ArchiveEntryInfo getEntry(int index) {
		final CentralFileHeader h = directory.getFileHeader(index);
		return h != null ? new ZipEntryInfo(h) : null;
	}

	@Override
	public final boolean isEncrypted() {
		return directory.hasEncryptedEntries();
	}

	@Override
	public final boolean canExtract(String password) {
		// Only the first encrypted entry is tried, since opening it checks the password before any
		// data is read.
		for (CentralFileHeader h : directory.fileHeaders) {
			if (h.generalPurposeFlag.isEncrypted()) {
				try {
					openEntryStream(h.fileName, password).close();
					return true;
				} catch (IOException e) {
					// Any failure, including a wrong password, counts as not extractable; an
					// archive with no encrypted entry is always extractable.
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public final InputStream openEntryStream(String name, String password) throws IOException {
		final CentralFileHeader h = directory.fileHeaderMap.get(name);
		if (h == null)
			throw new FsAccessException("ZipReader->openEntryStream) Given item name not found in the archive!");
		InputStream in = source.openStream(h.diskNumberStart & 0xFFFF);
		AesExtraData aes = null;
		try {
			final long offset = h.localHeaderOffset & 0xFFFFFFFFL;
			// The disk stream starts at its own beginning, so skipping the local header offset
			// reaches the entry's header.
			if (offset > 0 && in.skip(offset) < offset)
				throw new IOException("ZipReader->openEntryStream) Can't move to the start of the entry.");
			LocalFileHeader.load(in, h);
			in = new LimitedInputStream(in, h.compressedSize);
			if (h.generalPurposeFlag.isEncrypted()) {
				if (password == null)
					throw new AccessException("ZipReader->openEntryStream) A password is needed for this entry.");
				if (h.isAesEncrypted()) {
					// The data length excludes salt, verifier and authentication code: for 256-bit
					// keys the overhead is 4*3+4+2+10 = 28, so a compressedSize of 1028 leaves
					// 1000 bytes.
					aes = new AesExtraData(h.aesData.version, h.aesData.keyStrength, h.aesData.compressionMethod);
					in = aes.decrypt(in, (h.compressedSize & 0xFFFFFFFFL) - aes.overhead(), password);
				} else {
					final ZipCryptoCipher cipher = new ZipCryptoCipher(password.getBytes("UTF-8"), AesExtraData.readFully(in, 12));
					// The last of the 12 header bytes must match a check byte: the second byte of
					// the DOS time when a data descriptor is used, else the top CRC byte (CRC
					// 0xA1B2C3D4 gives 0xA1).
					final int check = h.generalPurposeFlag.hasDataDescriptor() ? (h.lastModFileTime >>> 8) : (h.crc32 >>> 24);
					if ((cipher.getBuffer()[11] & 0xFF) != (check & 0xFF))
						throw new AccessException("Wrong password!");
					in = new DecryptInputStream(in, cipher);
				}
			}
			// Inflater(true) reads raw deflate data, with no zlib header or trailer.
			if (h.compressionMethod == ZipEntry.DEFLATED)
				in = new InflaterInputStream(in, new Inflater(true));
			else if (h.compressionMethod != ZipEntry.STORED)
				throw new FsAccessException("ZipReader->openEntryStream) Unsupported compression method " + h.compressionMethod + ".");
		} catch (IOException e) {
			// Closes whichever layer was built last so the part file is not left open, then passes
			// the error on.
			in.close();
			throw e;
		}
		return aes != null ? new EntryStream(in, aes) : in;
	}
}
