/*
 * Abstract base for a browsable store: subclasses list directories, open input and output streams,
 * and delete, rename or create entries. This class itself only keeps a closed flag and the
 * getOriginal hook.
 */
package it.medieval.library.file;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileSystem implements Closeable {
	/**
	 * Read and written under the instance lock; only subclasses can change it, through setClosed.
	 */
	private boolean closed = false;
	
	/**
	 * Returns this unless a subclass overrides it, as FileItem allows for items.
	 */
	public FileSystem getOriginal() {
		return this;
	}
	
	public final synchronized boolean isClosed() {
		return closed;
	}
	
	protected FileSystem() {
	}
	
	protected final synchronized void setClosed(final boolean closed) {
		this.closed = closed;
	}
	
	public abstract boolean singleOperation(Pathname directory);
	
	public abstract boolean canWrite(Pathname directory);
	
	public abstract FileListing getListing(Pathname directory) throws Exception;
	
	public abstract InputStream openInputStream(Pathname source_path, Filename source_name, long start_pos) throws Exception;

	public abstract InputStream openInputStream(Pathname source_path, Filename source_name) throws Exception;
	
	public abstract OutputStream openOutputStream(
			Pathname target_path, Filename target_name, FileFormat format
			) throws Exception;
	
	public abstract OutputStream openOutputStream(
			Pathname target_path, Filename target_name, FileFormat format, long datetime
			) throws Exception;
	
	/**
	 * The output overloads add a datetime argument and then a file size argument for the same
	 * target.
	 */
	public abstract OutputStream openOutputStream(
			Pathname target_path, Filename target_name, FileFormat format, long datetime, long fsize
			) throws Exception;
	
	public abstract boolean delete(Pathname target_path, String target_name) throws Exception;

	public abstract boolean rename(Pathname source_path, String source_name, String target_name) throws Exception;
	
	public abstract boolean createPath(Pathname target_path, String target_name) throws Exception;
	
}
