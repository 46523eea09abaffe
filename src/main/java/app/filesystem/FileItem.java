/*
 * Base for one entry of a listing. It keeps the source, the listing it came from, the path of its
 * containing folder and its name, while subclasses answer the size, time and permission queries.
 * Equality needs the same source, folder path and exact name, but the cached name hash is
 * case-insensitive.
 */
package app.filesystem;

/**
 * Class {@link FileItem} represents a <b>single</b> element within
 * the file tree structure
 */
public abstract class FileItem
{
	protected final ArchiveType type;
	protected final FileSource source;
	protected final FileListing parent;
	protected final FilePath path;
	
	protected String name;
	private int nameHash;
	
	public static final int hashName(String name)
	{
		return (name != null) ? name.toLowerCase().hashCode() : 0;
	}
	
	protected static final boolean sameItem(FileItem item1, FileItem item2)
	{
		return item1.source.equals(item2.source) && item1.path.equals(item2.path) && item1.name.equals(item2.name);
	}
	
	public abstract long getLastModified();
	public abstract long getSize();
	public abstract boolean isDeletable();
	public abstract boolean isExecutable();
	public abstract boolean isFile();
	public abstract boolean isHidden();
	public abstract boolean isDirectory();
	public abstract boolean isReadable();
	public abstract boolean isWritable();
	
	/**
	 * Null type, path and name become DEFAULT, an empty path and an empty name. The path object is
	 * stored as given, so setPathSegment changes it in place.
	 */
	public FileItem(FileSource _source, FileListing _parent, FilePath _path, String _name, ArchiveType _type)
	{
		source = _source;
		parent = _parent;
		type   = (_type != null) ? _type : ArchiveType.DEFAULT;
		
		path = (_path != null) ? _path : new FilePath();
		name = (_name != null) ? _name : "";
		
		nameHash = hashName(name);
	}
	
	public FileItem(FileSource _source, FileListing _parent, FilePath _path, String _name)
	{
		this(_source, _parent, _path, _name, ArchiveType.DEFAULT);
	}
	
	public final FileSource getSource()
	{
		return source;
	}
	
	/**
	 * Gives the entry's own path: a copy of the folder path with the name appended, so "docs" and
	 * "a.txt" give "docs/a.txt". An empty name leaves just the folder path.
	 */
	public final FilePath childPath()
	{
		final FilePath child = copyPath();
		child.append(name);
		
		return child;
	}
	
	public FileItem resolve()
	{
		return this;
	}
	
	public final FilePath copyPath()
	{
		return new FilePath(path);
	}
	
	public final DottedName getDottedName()
	{
		return new DottedName(name);
	}
	
	public final ArchiveType getType()
	{
		return type;
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		
		if (obj == null)
		{
			return false;
		}
		
		return (obj instanceof FileItem) ? sameItem(this, (FileItem) obj) : false;
	}
	
	public final int getNameHash()
	{
		return nameHash;
	}
	
	public final String getName()
	{
		return name;
	}
	
	public boolean setPathSegment(String value, int idx)
	{
		return path.setSegment(value, idx);
	}
	
	@Override
	public String toString()
	{
		return name;
	}
	
	/**
	 * Updates only the in-memory name and its hash; null is refused with false.
	 */
	public boolean rename(String newName)
	{
		if (newName != null)
		{
			nameHash = hashName(newName);
			name = newName;
			
			return true;
		}
		
		return false;
	}
}
