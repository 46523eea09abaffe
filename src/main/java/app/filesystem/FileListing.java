/*
 * Collects a folder's entries from one source. It keeps every item in order and also sorts each
 * one into folders or files by isDirectory at the time it is added.
 */
package app.filesystem;

import java.util.Vector;

public class FileListing
{
	protected final FileSource source;
	protected final FilePath path;
	
	protected final Vector<FileItem> items   = new Vector<>();
	protected final Vector<FileItem> folders = new Vector<>();
	protected final Vector<FileItem> files   = new Vector<>();
	
	public FileListing(FileSource _source, FilePath _path)
	{
		source = _source;
		path   = FilePath.copyOf(_path);
	}
	
	/**
	 * Null items are skipped. An item added twice appears twice, and remove drops only one copy
	 * from each vector.
	 */
	public void add(FileItem item)
	{
		if (item != null)
		{
			items.add(item);
			
			if (item.isDirectory())
			{
				folders.add(item);
			}
			else
			{
				files.add(item);
			}
		}
	}
	
	public void remove(FileItem item)
	{
		if (item != null)
		{
			items.remove(item);
			folders.remove(item);
			files.remove(item);
		}
	}
	
	public final FileSource getSource()
	{
		return source;
	}
	
	public boolean isEmpty()
	{
		return items.isEmpty();
	}
	
	public Vector<FileItem> getFolders()
	{
		return folders;
	}
	
	public Vector<FileItem> getFiles()
	{
		return files;
	}
	
	public Vector<FileItem> getItems()
	{
		return items;
	}
}
