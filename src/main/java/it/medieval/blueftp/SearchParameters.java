package it.medieval.blueftp;

import it.medieval.library.file.FileItem;

/**
 * What a search of the old file line looks for; SearchOperation asks it about each item it visits.
 */
public interface SearchParameters
{
	/**
	 * True when item is to be reported as a result.
	 */
	boolean match(FileItem item);
}
