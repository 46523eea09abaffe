/*
 * Immutable holder pairing an archive.io ArchiveType with a name, path, offset and length.
 */
package app.support;

import archive.io.ArchiveType;

public final class FileIcons
{
	public final ArchiveType source;
	public final String name, path;
	public final int offset, length;
	
	public FileIcons(ArchiveType source, String name, String path, int offset, int length)
	{
		this.source = source;
		this.name   = name;
		this.path   = path;
		this.offset = offset;
		this.length = length;
	}
}
