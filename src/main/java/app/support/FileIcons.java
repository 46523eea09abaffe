package app.support;

import archive.ArchiveSource;

/**
 * Plain value holder tying a named entry to its archive source and its byte range within it.
 */
public final class FileIcons
{
	public final ArchiveSource source;
	public final String name, path;
	public final int offset, length;
	
	public FileIcons(ArchiveSource source, String name, String path, int offset, int length)
	{
		this.source = source;
		this.name   = name;
		this.path   = path;
		this.offset = offset;
		this.length = length;
	}
}
