/*
 * Orders file items by an integer key built from their kind and media type, with items that are
 * neither file nor path last.
 */
package it.medieval.blueftp.files.sorting;

import it.medieval.blueftp.MediaManager;
import it.medieval.library.file.FileItem;

import java.util.Comparator;

final class CompareType implements Comparator<FileItem>
	{
	@Override
	public final int compare (final FileItem i1, final FileItem i2)
		{
		return (intType(i1) - intType(i2));
		}
	
	private static final int intType (final FileItem i)
		{
		// Paths key from 0x20010000 plus their type ordinal shifted 16 bits, and files from
		// 0x40010000 plus their type value; for example a path with ordinal 1 keys to 0x20020000,
		// below any file whose type value is non-negative.
		return (i.isFile() ? MediaManager.FileType.getValue(MediaManager.getFileType(i.getOriginal())) + 0x40010000 :
				i.isPath() ? (MediaManager.getPathType(i.getOriginal()).ordinal() << 16) + 0x20010000 :
				Integer.MAX_VALUE);
		}
	}
