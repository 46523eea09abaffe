/*
 * Abstract backend that lists folders and opens, creates, renames and deletes entries, each
 * addressed by a folder path plus an entry name. It is Closeable so that the browser can release
 * every source it stacked.
 */
package app.filesystem;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import archive.AccessException;
import archive.FsAccessException;

public abstract class FileSource implements Closeable
{
	private boolean closed = false;
	
	protected FileSource()
	{
	}
	
	/**
	 * Returns this by default; subclasses may hand back another source.
	 */
	public FileSource unwrap()
	{
		return this;
	}
	
	public abstract FileListing listFolder(FilePath path);
	public abstract FilePath resolvePath(FilePath path);
	
	/**
	 * Opens a read-only {@link InputStream} for the specified entry
	 */
	public abstract InputStream openStream(FilePath path, DottedName name, long lastModified) throws FsAccessException, AccessException, IOException;
	
	public abstract OutputStream openOutput(FilePath path, DottedName name, ArchiveType type, long productSize, long lastModifiedTime) throws IOException;
	public abstract boolean rename(FilePath path, String name, String newValue);
	public abstract boolean singleOperation(FilePath path);
	/**
	 * Tells whether the folder can be written.
	 */
	public abstract boolean canWrite(FilePath path);
	public abstract boolean createFolder(FilePath path, String name);
	public abstract boolean delete(FilePath path, String name);
}
