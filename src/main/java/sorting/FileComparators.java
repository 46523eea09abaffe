package sorting;

import app.filesystem.FileItem;

import it.medieval.blueftp.FileIcons;
import it.medieval.blueftp.SortConfig;

import java.util.Collections;
import java.util.Comparator;

/**
 * The comparators of files/sorting on app.filesystem.FileItem.
 */
public final class FileComparators
	{
	private static final Comparator<FileItem> TYPE = (i1, i2) -> intType(i1) - intType(i2);
	private static final Comparator<FileItem> NAME = (i1, i2) -> i1.getName().compareToIgnoreCase(i2.getName());
	// Negative sizes and dates are clamped to zero, as in the old comparators.
	private static final Comparator<FileItem> SIZE = (i1, i2) -> Long.compare(Math.max(i1.getSize(), 0), Math.max(i2.getSize(), 0));
	private static final Comparator<FileItem> DATE = (i1, i2) -> Long.compare(Math.max(i1.getLastModified(), 0), Math.max(i2.getLastModified(), 0));
	private static final Comparator<FileItem> EXT = (i1, i2) -> i1.getDottedName().getExtension().compareToIgnoreCase(i2.getDottedName().getExtension());
	
	/**
	 * Files sort after folders, folders by storage location, anything else last.
	 */
	private static final int intType (final FileItem i)
		{
		// A folder at location ordinal 2 gives (2 << 16) + 0x20010000 = 0x20030000. A file adds
		// its code to 0x40010000, above every folder while codes are non-negative and ordinals
		// stay below 0x2000.
		return (i.isFile() ? FileIcons.FileType.codeOf(FileIcons.typeOf(i)) + 0x40010000 :
				i.isDirectory() ? (FileIcons.locationOf(i).ordinal() << 16) + 0x20010000 :
				Integer.MAX_VALUE);
		}
	
	/**
	 * A disabled block sorts in descending order; a null block gives null.
	 */
	public static final Comparator<FileItem> forBlock (final SortConfig.Block block)
		{
		Comparator<FileItem> ret = null;
		
		if (block != null)
			{
			// A key outside these five leaves ret null, so null is returned as for a null block.
			switch (block.key)
				{
				case Type:	ret = TYPE; break;
				case Name:	ret = NAME; break;
				case Size:	ret = SIZE; break;
				case Date:	ret = DATE; break;
				case Ext:	ret = EXT; break;
				}
			
			// Reversal wraps the shared constant; the constants themselves are never changed.
			if (ret != null && ! block.enabled) ret = Collections.reverseOrder(ret);
			}
		
		return (ret);
		}
	}
