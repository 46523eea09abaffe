/*
 * Serves a GZip, Tar or Zip archive as a file source, using one reader that is picked by type and
 * opened in the constructor. listFolder lists a folder by its path prefix. openEntry opens an
 * entry by joining the folder path and entry name and passing the current password. The archive
 * info getters also go through the same reader. The encryption status is fetched on first request
 * and cached, and a password can be set at any time before an entry is opened. Static tables map
 * MIME types and file extensions to an ArchiveType for choosing the constructor's type argument.
 */
package archive.io;

import app.filesystem.DottedName;
import app.filesystem.FileItem;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;

import app.gzip.GZipReader;
import app.tar.TarReader;
import archive.zip.ZipReader;

import archive.AccessException;
import archive.ArchiveEntry;
import archive.ArchiveEntryInfo;
import archive.ArchiveListing;
import archive.ArchiveReader;
import archive.FsAccessException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Presents an archive as a read-only file source. Every write, create, delete, rename and canWrite
 * call returns false or null.
 */
public final class ArchiveFile extends FileSource {
	/**
	 * Each string in these tables appears under only one type, so lookup results do not depend on
	 * HashMap iteration order.
	 */
	private static final HashMap<ArchiveType, String[]> mimeTypes;
	private static final HashMap<ArchiveType, String[]> extensionsByType;
	/**
	 * Opened once in the constructor and then used by every read method.
	 */
	private final ArchiveReader archive;
	/**
	 * Atomic so setPassword and the open methods can run on different threads without locking. It
	 * holds null until a password is set.
	 */
	private final AtomicReference<String> password;
	/**
	 * Stays null until isEncrypted first asks the reader, and then holds that answer.
	 */
	private Boolean encrypted;
	
	public ArchiveFile(FileItem source, ArchiveType type) throws FsAccessException, IOException {
		// Resolves the item first, so the file below is built from its resolved folder and name.
		source = source.resolve();
		// The resulting file's length is passed to the chosen reader.
		File file = new File(source.copyPath().toString(), source.getDottedName().toString());
		ArchiveReader zipArchive;
		
		switch (type) {
		
			default:
				zipArchive = null;
				break;
				
			case GZip:
				zipArchive = new GZipReader(file, file.length());
				break;
				
			case Tar:
				zipArchive = new TarReader(file, file.length());
				break;
				
			case Zip:
				zipArchive = new ZipReader(file, file.length());
				break;
		}
		
		// The archive is opened before the reader is stored. If opening throws, the constructor
		// fails and no ArchiveFile is created.
		zipArchive.openArchive();
		archive = zipArchive;
		password = new AtomicReference<String>();
	}

	@Override
	public final FileListing listFolder(FilePath path) {
		// A null path lists the archive root.
		if (path == null) path = new FilePath();
		String prefix = path.asString();
		// Adds a trailing slash so the reader matches by folder prefix. For example, path docs
		// gives docs/, while the root keeps its empty prefix.
		if (prefix != null && prefix.length() > 0) {
			prefix += "/";
		}
		ArchiveListing entries = archive.listDirectory(prefix);
		ArchiveFolder files = new ArchiveFolder(this, path);
		for (ArchiveEntry item : entries.getEntries()) {
			// Null entries returned by the reader are skipped.
			if (item == null) continue;
			
			// Each child gets the listing's own path, not a path that includes its own name.
			files.add(new ArchiveFileEntry(item, this, files, files.getPath()));
		}
		return files;
	}
	
	public final boolean isReadable() {
		// Readable unless the archive is encrypted and no password is set. For example, an
		// encrypted archive with a null password gives false.
		return !isEncrypted() || isEncrypted() && getPassword() != null;
	}

	@Override
	public final FilePath resolvePath(FilePath path) {
		// Archive paths need no resolving, so the path is returned unchanged.
		return path;
	}

	@Override
	public final InputStream openStream(FilePath path, DottedName name, long flags)
			throws FsAccessException, AccessException, IOException {
		// The flags are ignored. Reading goes through openEntry with the current password.
		return openEntry(path, name);
	}
	
	@Override
	public final OutputStream openOutput(FilePath path, DottedName name,
			app.filesystem.ArchiveType type, long offset, long flags) {
		return null;
	}
	
	@Override
	public final boolean singleOperation(FilePath path) {
		return false;
	}

	@Override
	public final boolean rename(FilePath path, String name, String newName) {
		return false;
	}

	@Override
	public final boolean createFolder(FilePath path, String name) {
		return false;
	}
	
	@Override
	public final boolean delete(FilePath path, String name) {
		return false;
	}
	
	@Override
	public final boolean canWrite(FilePath path) {
		return false;
	}
	
	@Override
	public final void close() {
		
	}
	
	public final String getArchiveName() {
		return archive.getPath();
	}
	
	public final String getArchiveComment() {
		return archive.getComment();
	}
	
	public final int getEntryCount() {
		return archive.getEntryCount();
	}
	
	public final ArchiveEntryInfo getEntry(int i) {
		return archive.getEntry(i);
	}
	
	public final String getPassword() {
		return password.get();
	}
	
	public final InputStream openEntry(FilePath path, DottedName name) throws FsAccessException, AccessException, IOException {
		// Builds the full entry name. Path docs and name a.txt give docs/a.txt, while an empty or
		// null path gives just a.txt.
		String prefix = path.asString();
		if (prefix != null && prefix.length() > 0) {
			prefix += "/";
			prefix += name.toString();
		}
		else prefix = name.toString();
		// Passes a null password when none has been set.
		return archive.openEntryStream(prefix, getPassword());
	}
	
	public final InputStream openEntryByName(String name) throws FsAccessException, AccessException, IOException {
		return archive.openEntryStream(name, getPassword());
	}
	
	/**
	 * Synchronized so concurrent first calls store a single cached answer.
	 */
	public final synchronized boolean isEncrypted() {
		if (encrypted == null)
			encrypted = archive.isEncrypted();

		return encrypted;
	}
	
	public final void setPassword(String password) {
		this.password.set(password);
	}
	
	public final boolean canExtract(String name) {
		return archive.canExtract(name);
	}
	
	public static final ArchiveType fromMimeType(String mime) {
		// Case-insensitive linear scan. For example, APPLICATION/ZIP gives Zip, and null or
		// unknown input gives null.
		if (mime == null) return null;
		
		for (Map.Entry<ArchiveType, String[]> entry : mimeTypes.entrySet()) {
			for (String string : entry.getValue()) {
				if (mime.equalsIgnoreCase(string)) return entry.getKey();
			}
		}
		return null;
	}
	
	public static final ArchiveType fromExtension(String extension) {
		// Matches without a dot: TGZ gives GZip, but .gz matches nothing and gives null.
		if (extension == null) return null;
		
		for (Map.Entry<ArchiveType, String[]> entry : extensionsByType.entrySet()) {
			for (String string : entry.getValue()) {
				if (extension.equalsIgnoreCase(string)) return entry.getKey();
			}
		}
		return null;
	}
	
	static {
		//MIME types recognised for each archive type.
		mimeTypes = new HashMap<ArchiveType, String[]>();
		mimeTypes.put(ArchiveType.Tar, new String[] {
			"application/tar",
			"application/x-tar",
			"application/x-gtar",
			"multipart/x-tar",
			"application/vnd.eri.thm",
		});
		mimeTypes.put(ArchiveType.Zip, new String[] {
			"application/zip",
			"application/x-zip",
			"application/x-zip-compressed",
			"multipart/x-zip",
			"application/java-archive",
			"application/x-jar",
			"application/x-java-jar",
			"application/vnd.nok-s40theme",
			"application/vnd.uiq.thm",
		});
		mimeTypes.put(ArchiveType.GZip, new String[] {
			"application/gzip",
			"application/x-gzip",
			"application/x-gunzip",
			"application/gzipped",
			"application/gzip-compressed",
			"application/x-gzip-compressed",
			"gzip/document",
			"application/z",
			"application/x-z",
			"application/x-compressed",
			"application/x-compress"
		});
		
		//File extensions recognised for each archive type.
		extensionsByType = new HashMap<ArchiveType, String[]>();
		extensionsByType.put(ArchiveType.Tar, new String[] {
				"tar", "thm"
		});
		extensionsByType.put(ArchiveType.Zip, new String[] {
			"zip",
			"acd", "jar", "nth", "utz", "apk",
		});
		extensionsByType.put(ArchiveType.GZip, new String[] {
			"gzip",
			"gz",
			"z", "tgz", "taz",
		});
	}
}
