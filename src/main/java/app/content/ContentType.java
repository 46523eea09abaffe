package app.content;

import app.filesystem.ArchiveType;
import app.filesystem.DottedName;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;
import it.medieval.library.common.DateFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The phone's own storage as a FileSource (one instance). Paths are taken as they are: "/" is the
 * real root.
 */
public final class ContentType extends FileSource
{
	/**
	 * The single instance, created on first use by getInstance.
	 */
	private static ContentType instance;
	
	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public static final synchronized ContentType getInstance()
	{
		if (instance == null)
		{
			instance = new ContentType();
		}
		
		return instance;
	}
	
	private ContentType()
	{
	}
	
	@Override
	public final FileListing listFolder(FilePath path)
	{
		// One copy of the path serves the listing and its items, so the caller may change its own.
		final FilePath folder = new FilePath(path);
		// listFiles gives null when the path is not a folder or cannot be read.
		final File[] files = new File(folder.toString()).listFiles();
		
		// Not a readable folder: null rather than an empty listing.
		if (files == null)
		{
			return null;
		}
		
		final FileListing listing = new FileListing(this, folder);
		
		for (File f : files)
		{
			// Null entries of the array are skipped rather than listed.
			if (f != null)
			{
				listing.add(new LocalFileItem(this, listing, folder, f.getName(), f));
			}
		}
		
		return listing;
	}
	
	@Override
	public final FilePath resolvePath(FilePath path)
	{
		// Local paths need no mapping, so the path is returned unchanged.
		return path;
	}
	
	@Override
	public final InputStream openStream(FilePath path, DottedName name, long size) throws IOException
	{
		return new FileInputStream(new File(path.toString(), name.toString()));
	}
	
	/**
	 * The file gets the given modification time when the stream is closed.
	 */
	@Override
	public final OutputStream openOutput(FilePath path, DottedName name, ArchiveType type, long size, long lastModified) throws IOException
	{
		return new DateFileOutputStream(new File(path.toString(), name.toString()), lastModified);
	}
	
	/** Renames oldName to newName inside path. */
	@Override
	public final boolean rename(FilePath path, String oldName, String newName)
	{
		return new File(path.toString(), oldName).renameTo(new File(path.toString(), newName));
	}
	
	/** Copies within local storage need no staging through a temporary file. */
	@Override
	public final boolean singleOperation(FilePath path)
	{
		return false;
	}
	
	/** Tells whether the folder can be written. */
	@Override
	public final boolean canWrite(FilePath path)
	{
		try
		{
			// A null path checks the root "/"; any Throwable, such as a SecurityException, counts
			// as not writable.
			return new File((path == null) ? "/" : path.toString()).canWrite();
		}
		catch (Throwable e)
		{
			return false;
		}
	}
	
	/** Makes the folder name inside path; an existing folder counts as made. */
	@Override
	public final boolean createFolder(FilePath path, String name)
	{
		final File f = new File(path.toString(), name);
		// mkdir makes only the last level, so the parent folder must already exist.
		return (f.exists() && f.isDirectory()) ? true : f.mkdir();
	}
	
	/** Deletes the file or empty folder name inside path; a missing one counts as deleted. */
	@Override
	public final boolean delete(FilePath path, String name)
	{
		final File f = new File(path.toString(), name);
		return !f.exists() ? true : f.delete();
	}
	
	/**
	 * Nothing is held open, so there is nothing to release.
	 */
	@Override
	public final void close()
	{
	}
}
