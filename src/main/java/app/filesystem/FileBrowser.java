/*
 * Tracks a browser's current source and folder path, with stacks of the pairs it left so that
 * nested archive or virtual file system sources can be entered and exited. pushSource saves the
 * current pair and switches, goBack restores the last saved pair, and reload lists the current
 * path for getListing. One lock guards the source, the path, the stacks and the search depth.
 */
package app.filesystem;

import app.support.ResourceUtils;

import archive.io.ArchiveFile;

import app.virtualfs.VirtualFileSystem;

import it.medieval.blueftp.R;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class FileBrowser implements Closeable
{
	private final Object lock;
	private FileSource source;
	private final Stack<FileSource> sourceStack;
	private FilePath path;
	private final Stack<FilePath> pathStack;
	private int searchDepth;
	private final AtomicBoolean inArchive;
	private final AtomicReference<FileListing> listing;
	
	private final int getSearchDepth()
	{
		synchronized (lock)
		{
			return searchDepth;
		}
	}
	
	/**
	 * Restores the last saved pair and returns false when none is saved. The archive flag is
	 * recomputed only when leaving an archive, and the search depth drops by one for each virtual
	 * file system left, undoing what pushSource added.
	 */
	private final boolean goBack()
	{
		synchronized (lock)
		{
			if (!sourceStack.isEmpty() && !pathStack.isEmpty())
			{
				// Leaving an archive clears the flag unless an outer source is also an archive.
				if (source instanceof ArchiveFile)
				{
					boolean outerArchive = false;
					
					for (FileSource item : sourceStack)
					{
						outerArchive |= item instanceof ArchiveFile;
					}
					
					inArchive.set(outerArchive);
				}
				
				if (source instanceof VirtualFileSystem)
				{
					--searchDepth;
				}
				
				source = sourceStack.pop();
				path   = pathStack.pop();
				
				return true;
			}
			
			return false;
		}
	}
	
	private final FilePath currentPath()
	{
		synchronized (lock)
		{
			return path;
		}
	}
	
	public final FileSource getSource()
	{
		synchronized (lock)
		{
			return source;
		}
	}
	
	/**
	 * The bottom of the stack is where browsing started.
	 */
	public final FileSource getRootSource()
	{
		synchronized (lock)
		{
			return sourceStack.isEmpty() ? source : sourceStack.get(0);
		}
	}
	
	public final FilePath getRootPath()
	{
		synchronized (lock)
		{
			return pathStack.isEmpty() ? path : pathStack.get(0);
		}
	}
	
	public final FileListing getListing()
	{
		return listing.get();
	}
	
	public final FilePath copyPath()
	{
		return new FilePath(currentPath());
	}
	
	public final String getTitle()
	{
		if (getSource() instanceof VirtualFileSystem)
		{
			return String.format(ResourceUtils.getString2(R.string.path_search), getSearchDepth()) + currentPath().toString();
		}
		else if (getSource() instanceof ArchiveFile)
		{
			return ResourceUtils.getString2(R.string.path_archive) + currentPath().toString();
		}
		
		return currentPath().toString();
	}
	
	public final void setPath(String value)
	{
		currentPath().set(value);
		reload();
	}
	
	public final boolean isInArchive()
	{
		return inArchive.get();
	}
	
	public final boolean isAtRoot()
	{
		synchronized (lock)
		{
			return pathStack.isEmpty() && path.isEmpty();
		}
	}
	
	/**
	 * At an empty path this leaves the current source; otherwise it drops one folder. Reload
	 * happens only if one of these moved.
	 */
	public final void goUp()
	{
		if (currentPath().isEmpty() ? goBack() : currentPath().removeLastSegment())
		{
			reload();
		}
	}
	
	/**
	 * Unwinds back to a source already on the stack. Otherwise it goes back one level and pushes
	 * the item with an empty path; with nothing stacked, the current source stays beneath it.
	 * Always returns true and never reloads.
	 */
	public final boolean switchSource(FileSource item)
	{
		synchronized (lock)
		{
			if (source == item)
			{
				return true;
			}
			
			if (sourceStack.contains(item))
			{
				do
				{
					goBack();
				}
				while (source != item);
				
				return true;
			}
			
			goBack();
			pushSource(item, null);
			
			return true;
		}
	}
	
	public final void pushSource(FileSource _source, FilePath _path)
	{
		/* Copy of the given path (empty when null) */
		FilePath getPath = new FilePath(_path);
		
		synchronized (lock)
		{
			if (_source instanceof ArchiveFile)
			{
				inArchive.set(true);
			}
			
			if (_source instanceof VirtualFileSystem)
			{
				++searchDepth;
			}
			
			FilePath oldPath = new FilePath(path);
			
			sourceStack.push(source);
			pathStack.push(oldPath);
			
			source = _source;
			path   = getPath;
		}
	}
	
	/**
	 * Lists the folder outside the lock. A null listing is stored as well, so getListing then
	 * returns null and this returns false.
	 */
	public final boolean reload()
	{
		listing.set(getSource().listFolder(currentPath()));
		return (listing.get() != null);
	}
	
	/**
	 * Empties the stacks under the lock, then closes each saved source and ignores their failures.
	 * The current source is closed last, and its exception does propagate.
	 */
	@Override
	public final void close() throws IOException
	{
		Closeable current;
		ArrayList<FileSource> all;
		
		synchronized (lock)
		{
			current = source;
			all     = new ArrayList<>(sourceStack);
			
			searchDepth = 0;
			
			sourceStack.clear();
			pathStack.clear();
		}
		
		for (Closeable item : all)
		{
			try
			{
				item.close();
			}
			catch (Throwable exc)
			{
			}
		}
		
		current.close();
	}
	
	public final boolean canWrite()
	{
		return getSource().canWrite(currentPath());
	}
	
	/**
	 * Appends the name and reloads. On a null listing or any exception the segment is removed
	 * again and the error rethrown, so the path is left as before. A name that trims to empty
	 * changes nothing.
	 */
	public final void enter(String name) throws Exception
	{
		if (currentPath().append(name))
		{
			try
			{
				if (!reload())
				{
					throw new Exception("Can't enter into \"" + name + "\" folder: maybe it is not readable?");
				}
			}
			catch (Exception exc)
			{
				currentPath().removeLastSegment();
				throw exc;
			}
		}
	}
	
	public FileBrowser(FileSource _source, FilePath _path)
	{
		lock        =  new Object();
		source      =  _source;
		inArchive   =  new AtomicBoolean();
		path        =  FilePath.copyOf(_path);
		sourceStack =  new Stack<>();
		pathStack   =  new Stack<>();
		listing     =  new AtomicReference<>();
	}
}
