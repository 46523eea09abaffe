/*
 * Orders file items by their item name, ignoring case, giving the alphabetical order used when
 * sorting by name.
 */
package it.medieval.blueftp.files.sorting;

import it.medieval.library.file.FileItem;

import java.util.Comparator;

final class CompareName implements Comparator<FileItem>
	{
	@Override
	public final int compare (final FileItem i1, final FileItem i2)
		{
		return (i1.getItemname().compareToIgnoreCase(i2.getItemname()));
		}
	}
