/*
 * Builds the comparator for a sort record: the record's field picks one of five comparators, and a
 * descending record gets it wrapped in reversed order.
 */
package it.medieval.blueftp.files.sorting;

import it.medieval.blueftp.SortParameters;
import it.medieval.library.file.FileItem;

import java.util.Collections;
import java.util.Comparator;

public final class Factory
	{
	public static final Comparator<FileItem> create (final SortParameters.SortRecord sr)
		{
		Comparator<FileItem> ret = null;
		
		// A null record, or a field with no matching case, yields null rather than a comparator.
		if (sr != null)
			{
			switch (sr.field)
				{
				case Type:	ret = new CompareType(); break;
				case Name:	ret = new CompareName(); break;
				case Size:	ret = new CompareSize(); break;
				case Date:	ret = new CompareDate(); break;
				case Ext:	ret = new CompareExt(); break;
				default:
					{
					ret = null;
					break;
					}
				}
			
			if (ret != null && ! sr.asc)
				{
				ret = Collections.reverseOrder(ret);
				}
			}
		
		return (ret);
		}
	}
