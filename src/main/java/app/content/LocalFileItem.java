/*
 * Wraps one java.io.File and answers every size, time and permission query by asking that file on
 * each call, so results follow the disk rather than the moment of listing. When the inherited path
 * or name changes through setPathSegment or rename, the File is rebuilt, but only after the base
 * class has accepted the change.
 */
package app.content;

import app.filesystem.ArchiveType;
import app.filesystem.FileItem;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;

import java.io.File;

/**
 * A file or folder of the phone's storage.
 */
public class LocalFileItem extends FileItem
{
	/**
	 * Kept in step with the inherited path and name; the getters below read it directly.
	 */
	protected File file;
	
	public LocalFileItem(FileSource source, FileListing parent, FilePath path, String name, File file, ArchiveType type)
	{
		super(source, parent, path, name, type);
		this.file = file;
	}
	
	public LocalFileItem(FileSource source, FileListing parent, FilePath path, String name, File file)
	{
		super(source, parent, path, name);
		this.file = file;
	}
	
	@Override
	public final boolean setPathSegment(String value, int idx)
	{
		// A refused change leaves both the base state and this File untouched.
		if (!super.setPathSegment(value, idx))
		{
			return false;
		}
		
		// Built from the path and name as they stand after the base class has applied the new
		// segment.
		file = new File(path.toString(), name);
		return true;
	}
	
	@Override
	public final boolean rename(String newName)
	{
		if (!super.rename(newName))
		{
			return false;
		}
		
		// The item stays in the same parent folder; only its last name part changes.
		file = new File(file.getParent(), newName);
		return true;
	}
	
	@Override public final long getLastModified() { return file.lastModified(); }
	@Override public final long getSize() { return file.length(); }
	@Override public final boolean isDeletable() { return file.canWrite(); }
	@Override public final boolean isExecutable() { return false; }
	@Override public final boolean isFile() { return file.isFile(); }
	@Override public final boolean isHidden() { return file.isHidden(); }
	@Override public final boolean isDirectory() { return file.isDirectory(); }
	@Override public final boolean isReadable() { return file.canRead(); }
	@Override public final boolean isWritable() { return file.canWrite(); }
}
