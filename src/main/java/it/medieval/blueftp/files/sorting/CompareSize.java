/*
 * Orders file items by size, smallest first; a negative size is clamped to zero, so it ties with
 * empty files.
 */
package it.medieval.blueftp.files.sorting;

import it.medieval.library.file.FileItem;

import java.util.Comparator;

final class CompareSize implements Comparator<FileItem>
	{
	@Override
	public final int compare (final FileItem i1, final FileItem i2)
		{
		long s1 = i1.getSize(), s2 = i2.getSize();
		if (s1 < 0) s1 = 0;
		if (s2 < 0) s2 = 0;
		return (s1 > s2) ? 1 : (s1 == s2) ? 0 : -1;
		}
	}
