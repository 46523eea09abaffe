/*
 * Orders file items alphabetically by filename extension, ignoring case, so items with equal
 * extensions compare as equal.
 */
package it.medieval.blueftp.files.sorting;

import it.medieval.library.file.FileItem;

import java.util.Comparator;

final class CompareExt implements Comparator<FileItem>
	{
	@Override
	public final int compare (final FileItem i1, final FileItem i2)
		{
		return (i1.getFilename().getExtension().compareToIgnoreCase(i2.getFilename().getExtension()));
		}
	}
