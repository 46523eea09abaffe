package it.medieval.library.file.bluetooth;

import it.medieval.library.bt_api.obex.OBEX_Utils;
import it.medieval.library.file.FileItem;
import it.medieval.library.file.FileListing;
import it.medieval.library.file.FileSystem;
import it.medieval.library.file.Pathname;

import org.xmlpull.v1.XmlPullParser;

/************************************************************************************************
 * This class represents a single objects included in a BluetoothFileListing object
 * 
 * 
 ************************************************************************************************/
public final class BluetoothFileItem extends FileItem
{
	// XML attributes
	private static final String ATTR_NAME = "name";
	/**
	 * Attribute names are matched ignoring case.
	 */
	private static final String ATTR_SIZE = "size";
	private static final String ATTR_BORN = "created";
	private static final String ATTR_MODD = "modified";
	private static final String ATTR_ACCE = "accessed";
	private static final String ATTR_USER = "user-perm";
	
	
	
	/** Alias name for this item */
	private final String alias;
	
	/** Size of this item, if file */
	private final long size;
	
	/** Date and time when the object was created */
	private final long created;
	
	/** Date and time when the object was last modified */
	private final long modified;
	
	/** Date and time when the object was last accessed */
	private final long accessed;
	
	/** True if this item is a folder, else is a file */
	private final boolean is_path;
	
	/** True if this item is readable */
	private final boolean readable;
	
	/** True if this item is writable */
	private final boolean writable;
	
	/** True if this item is deletable */
	private final boolean deletable;
	
	
	
	/********************************************************************************************
	 * Create an instance of this class from the obex XML notation
	 * 
	 * @param xml - Parsed XML file
	 * @param is_path - True if item is a path
	 * @param filesystem - The file system to which this item belong
	 * @param filelisting - File listing to which this item belong
	 * @param pathname - Pathname to which this item belong
	 * 
	 * @return the created item, or null if <i>xml</i> is null
	 * 
	 * @throws Exception if a low level error occur
	 */
	public static final BluetoothFileItem parse(XmlPullParser xml, boolean is_path,
		FileSystem filesystem, FileListing filelisting, Pathname pathname) throws Exception
	{
		if (xml != null) // XmlPullParser
		{
			// Get an instance of the item
			String		alias = null;
			String		name = null;
			// A size of -1 means no size attribute; a missing date stays 0.
			long		size = -1, modified = 0, created = 0, accessed = 0;
			String		perm = null;
			
			// Read obex data
			for (int i = 0, n = xml.getAttributeCount(); i < n; )
			{
				// Each branch advances i by itself, so every attribute is read once and unknown
				// ones are skipped.
				final String attrName = xml.getAttributeName(i); // Name
				
				// A size that is not a number makes parseLong throw, which stops parsing the whole
				// listing.
				if (attrName.equalsIgnoreCase(ATTR_NAME))		name		= xml.getAttributeValue(i++); else
				if (attrName.equalsIgnoreCase(ATTR_SIZE))		size		= Long.parseLong(xml.getAttributeValue(i++)); else
				if (attrName.equalsIgnoreCase(ATTR_BORN))		created		= OBEX_Utils.parse(xml.getAttributeValue(i++)); else
				if (attrName.equalsIgnoreCase(ATTR_MODD))		modified	= OBEX_Utils.parse(xml.getAttributeValue(i++)); else
				if (attrName.equalsIgnoreCase(ATTR_ACCE))		accessed	= OBEX_Utils.parse(xml.getAttributeValue(i++)); else
				if (attrName.equalsIgnoreCase(ATTR_USER))		perm		= xml.getAttributeValue(i++); else
				{
					i++;
				}
			}
			
			// Read alias (if present)
			if (!xml.isEmptyElementTag())
			{
				// A non-empty element must hold text right after its start tag, otherwise require
				// throws. The parser is left on that text, and the caller consumes the end tag.
				xml.next();
				xml.require(XmlPullParser.TEXT, null, null);
				
				alias = xml.getText();
			}
		
			// Return the new object
			return new BluetoothFileItem(filesystem, filelisting, pathname, name, is_path, alias, size,
				created, modified, accessed, perm);
		}
		
		// The parser is not advanced when null is returned.
		return null;
	}
	
	
	
	/********************************************************************************************
	 * @return true if this resource is a file
	 */
	@Override public final boolean isFile() { return !is_path; }
	
	
	/********************************************************************************************
	 * @return true if this resource is a pathname
	 */
	@Override public final boolean isPath() { return is_path; }
	
	
	/********************************************************************************************
	 * @return the size of this resource, if a file
	 */
	@Override public final long getSize() { return size; }
	
	
	/********************************************************************************************
	 * @return the date of the last modify of this resource
	 */
	@Override public final long getLastModified() { return modified; }
	
	
	/********************************************************************************************
	 * @return true if this resource is readable
	 */
	@Override public final boolean isReadable() { return readable; }
	
	
	/********************************************************************************************
	 * @return true if this resource is writable
	 */
	@Override public final boolean isWritable() { return writable; }
	
	
	/********************************************************************************************
	 * @return true if this resource is deletable
	 */
	@Override public final boolean isDeletable() { return deletable; }

	
	/********************************************************************************************
	 * Check if this resource is hidden
	 * 
	 * @return true if resource is hidden
	 */
	@Override public final boolean isHidden() { return false; }

	
	/********************************************************************************************
	 * Check if this resource is executable
	 * 
	 * @return true if resource is executable
	 */
	@Override public final boolean isExecutable() { return false; }

	
	
	/********************************************************************************************
	 * Create an instance of this class from the basic fields
	 * 
	 * @param filesystem - The file system to which this item belong
	 * @param filelisting - File listing to which this item belong
	 * @param pathname - Pathname to which this item belong
	 * @param itemname - Name of this item
	 * @param is_path - True if this item is a pathname
	 * @param alias - Alias name of this item
	 * @param size - Size of this resource
	 * @param created - Creation date
	 * @param modified - Modification date
	 * @param accessed - Last access date
	 * @param permission - Represents this item permisssion
	 */
	private BluetoothFileItem(FileSystem filesystem, FileListing filelisting, Pathname pathname,
		String itemname, boolean is_path, String alias, long size, long created, long modified,
		long accessed, String permission)
	{
		// itemname comes from the name attribute and can be null when the element has none.
		super(filesystem, filelisting, pathname, itemname);
		
		// Init fields
		this.is_path = is_path;
		this.alias = alias;
		this.size = size;
		this.created = created;
		this.modified = modified;
		this.accessed = accessed;
		
		// Create an instance of the permisssion
		if (permission != null)
		{
			// Any permission string given is read letter by letter without regard to case, so ""
			// gives no rights and "RW" cannot delete.
			readable = permission.indexOf('R') != -1 || permission.indexOf('r') != -1;
			writable = permission.indexOf('W') != -1 || permission.indexOf('w') != -1;
			deletable = permission.indexOf('D') != -1 || permission.indexOf('d') != -1;
		}
		else
		{
			// When the permission attribute is missing, every right is granted.
			readable = writable = deletable = true;
		}
	}
}
