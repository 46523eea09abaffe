/*
 * Orders file items by last-modified time, oldest first, with any negative time clamped to zero so
 * unknown dates sort earliest.
 */
package it.medieval.blueftp.files.sorting;

import it.medieval.library.file.FileItem;

import java.util.Comparator;

final class CompareDate implements Comparator<FileItem>
	{
	@Override
	public final int compare (final FileItem i1, final FileItem i2)
		{
		long d1 = i1.getLastModified(), d2 = i2.getLastModified();
		if (d1 < 0) d1 = 0;
		if (d2 < 0) d2 = 0;
		return (d1 > d2) ? 1 : (d1 == d2) ? 0 : -1;
		}
	}
