package it.medieval.library.file.bluetooth;

import it.medieval.library.common.Utily;
import it.medieval.library.file.FileListing;
import it.medieval.library.file.FileSystem;
import it.medieval.library.file.Pathname;
import it.medieval.library.io.ByteArrayOutputStreamEx;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

/************************************************************************************************
 * Listing of items found in a Bluetooth remote device pathname
 * 
 * 
 ************************************************************************************************/
public final class BluetoothFileListing extends FileListing
{
	// XML fields
	private static final String TAG_PARENT	= "parent-folder";
	/**
	 * Tag names are matched ignoring case.
	 */
	private static final String TAG_FOLDER	= "folder";
	private static final String TAG_FILE	= "file";
	private static final String TAG_ROOT	= "folder-listing";
	
	
	
	/********************************************************************************************
	 * Build a listing from an OBEX folder-listing XML stream.
	 * 
	 * @param filesystem - File system of this pathname
	 * @param pathname - Pathname
	 * @param input - Stream containing the XML data
	 * 
	 * @return - Listing of this pathname
	 * 
	 * @throws Exception if a low level error occur
	 */
	public static final BluetoothFileListing parse(FileSystem filesystem, Pathname pathname, InputStream input) throws Exception
	{
		// The listing keeps its own copy of the path, while each item is given the caller's
		// instance.
		BluetoothFileListing ret = new BluetoothFileListing(filesystem, new Pathname(pathname));
		XmlPullParser xml = createParser(input);
		
		try
		{
			// Read FOLDER-LISTING entity openning tag
			xml.nextTag();
			// The document has to open with the folder-listing root, otherwise this throws.
			xml.require(XmlPullParser.START_TAG, null, TAG_ROOT);
			
			// Scan all inner tags
			while (xml.nextTag() != XmlPullParser.END_TAG)
			{
				String tag_name = xml.getName();
				
				// Tags other than folder or file, parent-folder included, are only skipped when
				// they are empty; one with content breaks the nextTag below.
				if (tag_name != null) // We have a real tag to parse here
				{
					// Folder item ?
					if (tag_name.equalsIgnoreCase(TAG_FOLDER))
					{
						BluetoothFileItem item = BluetoothFileItem.parse(xml, true, filesystem, ret, pathname);
						ret.addItem(item);
					}
					
					// File item ?
					if (tag_name.equalsIgnoreCase(TAG_FILE))
					{
						BluetoothFileItem item = BluetoothFileItem.parse(xml, false, filesystem, ret, pathname);
						ret.addItem(item);
					}
					
					// Parent tag ?
					if (tag_name.equalsIgnoreCase(TAG_PARENT))
					{
						// ... Do nothing up to now
					}
				}
				
				// Read end of tag
				xml.nextTag();
			}
			
			// Check block closure
			xml.require(XmlPullParser.END_TAG, null, TAG_ROOT);			
			
			// Return the listing
			return ret;
		}
		catch (Exception ex)
		{
			// Every parse failure is rethrown with the parser's current line. A null stream gives
			// a null parser and fails here with a NullPointerException.
			throw new Exception(Utily.printf("Can't parse XML data at line %1.\n\nReason:\n", xml.getLineNumber()) + ex.getMessage());
		}
	}
	
	
	
	/********************************************************************************************
	 * Repair the closing element of the XML stream: the character right before "listing"
	 * in the last tag is forced to '-'.
	 * <b>
	 * NOTE: This modify <i>xml</i> parameter directly.
	 * </b><br><br>
	 * 
	 * @param xml - XML data
	 */
	static final void fixBugs(ByteArrayOutputStreamEx xml)
	{
		// Retrieve the internal buffer
		if (xml != null)
		{
			// The buffer is changed in place, so the fix is seen by any stream read from it later.
			byte[] buf = xml.getInternalBuffer();
			
			if (buf != null)
			{
				// Look for buggy character
				int pos = Math.min(xml.size(), buf.length) - 8;
				
				// Search start of "listing" word
				while (pos > 0 && buf[pos] != 'l' && buf[pos] != 'L') pos--;
				
				// Is the character before it not a dash ?
				if (pos > 0 && (buf[pos] == 'l' || buf[pos] == 'L') && buf[pos-1] != '-')
				{
					// Only the byte just before the match is overwritten, with no check that a
					// full "listing" follows.
					buf[pos-1] = '-'; // Fix it
				}
			}
		}
	}
	
	
	
	/********************************************************************************************
	 * Create an instance of this class
	 * 
	 * @param filesystem - File system of this listing
	 * @param pathname - Pathname of this listing
	 */
	private BluetoothFileListing(FileSystem filesystem, Pathname pathname)
	{
		// The constructor is private so that listings are only made through parse().
		super(filesystem, pathname);
	}
	
	
	/********************************************************************************************
	 * Create an instance of an XML parser
	 * 
	 * @param xml_stream - Data to parse
	 * 
	 * @return - A parser working on this data, or null if no data is given
	 */
	private static final XmlPullParser createParser(InputStream xml_stream) throws Exception
	{	
		XmlPullParser xml = null;
		
		if (xml_stream != null)
		{
			try
			{
				// A null encoding lets the parser detect it from the stream.
				xml = Xml.newPullParser();
				xml.setInput(xml_stream, null);
			}
			catch (Exception ex)
			{
				throw new Exception("Can't create a parser for given XML stream.\n\n"+"Reason:\n"+ex.getMessage());
			}
		}
		
		return xml;
	}
}
