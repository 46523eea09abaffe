package it.medieval.library.file.bluetooth;

import it.medieval.library.bt_api.IRfcommClientSocket;
import it.medieval.library.bt_api.obex_clients.OPP_Client;
import it.medieval.library.file.FileFormat;
import it.medieval.library.file.FileListing;
import it.medieval.library.file.FileSystem;
import it.medieval.library.file.Filename;
import it.medieval.library.file.Pathname;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/***********************************************************************************************
 * This class implements the File System using the OBEX OPP protocol
 * 
 * 
 ***********************************************************************************************/
public final class OPP_BluetoothFileSystem extends FileSystem
{
	/** Channel used for storage */
	private final OPP_Client opp;
	
	
	
	/**********************************************************************************************
	 * Create an instance of this class attached to the given OBEX OPP client
	 */
	public OPP_BluetoothFileSystem(OPP_Client opp) { this.opp = opp; }
	
	
	
	/***********************************************************************************************
     * Get listing from this file system
     * 
     * @param pathname - Pathname to retrieve data
     * 
     * @return File listing
     * 
     * @throws Exception if a low level error occur
	 */
	@Override public final FileListing getListing(Pathname pathname) throws Exception
	{
		// Not implemented for OBEX PUSH
		return null;
	}
	
	
	/***********************************************************************************************
	 * Create an input stream for the file name specified
	 * 
     * @param pathname - Pathname of file to open
     * @param filename - Filename to open
     * 
     * @return the InputStream of file
     * 
     * @throws Exception if a low level error occur
	 */
	@Override public final InputStream openInputStream(Pathname pathname,
		Filename filename) throws Exception
	{
		// Not supported
		return null;
	}
	
	
	/***********************************************************************************************
	 * Create an input stream for the file name specified
	 * 
     * @param pathname - Pathname of file to open
     * @param filename - Filename to open
     * @param length - length of the data to read from stream
     * 
     * @return the InputStream of file
     * 
     * @throws Exception if a low level error occur
	 */
	@Override public final InputStream openInputStream(Pathname pathname,
		Filename filename, long length) throws Exception
	{
		// Reading is not supported; a null stream is returned.
		return null;
	}
	
	
	/***********************************************************************************************
	 * Create an stream to write to the specified file, with unspecified length.
	 *
	 * @param pathname - Pathname of directory where to create the file
	 * @param filename - Filename to create
	 * @param format - File format
	 * 
	 * @return an OutputStream usable to write to the file
	 * 
	 * @throws Exception if a low level error occur
	 */
	@Override public final OutputStream openOutputStream(Pathname pathname, Filename filename,
		FileFormat format) throws Exception
	{
		// The pathname is ignored, since OPP has no folders to choose from.
		return opp.openOutputStream(filename.toString(), format, -1, -1);
	}
	
	
	/***********************************************************************************************
	 * Create an stream to write to the specified file
	 *
	 * @param pathname - Pathname of directory where to create the file
	 * @param filename - Filename to create
	 * @param format - File format
	 * @param length - Length of this file in bytes
	 * 
	 * @return an OutputStream usable to write to the file
	 * 
	 * @throws Exception if a low level error occur
	 */
	@Override public final OutputStream openOutputStream(Pathname pathname, Filename filename,
		FileFormat format, long length) throws Exception
	{
		// The long length is cast to int, so sizes above the int range wrap.
		return opp.openOutputStream(filename.toString(), format, (int)(length), -1);
	}
	
	
	/***********************************************************************************************
	 * Create an stream to write to the specified file
	 *
	 * @param pathname - Pathname of directory where to create the file
	 * @param filename - Filename to create
	 * @param format - File format
	 * @param length - Length of this file in bytes
	 * @param modifiedDate - Date and time of file creation
	 * 
	 * @return an OutputStream usable to write to the file
	 * 
	 * @throws Exception if a low level error occur
	 */
	@Override public final OutputStream openOutputStream(Pathname pathname, Filename filename,
		FileFormat format, long length, long modifiedDate) throws Exception
	{
		// The long length is cast to int, so sizes above the int range wrap.
		return opp.openOutputStream(filename.toString(), format, (int)(length), modifiedDate);
	}
	
	
	
	/***********************************************************************************************
	 * Create a new pathname
	 * 
	 * @param pathname - Pathname of parent directory
	 * @param itemname - Name of the subpath to create
	 * 
     * @return true on success
     * 
     * @throws Exception if a low level error occur
	 */
	@Override public final boolean createPath(Pathname pathname, String itemname) throws Exception
	{
		// Not supported
		return true;
	}
	
	
	/***********************************************************************************************
	 * Rename an existing file or a pathname
	 * 
	 * @param pathname - Pathname of directory where to find the file
	 * @param oldName - Original name of the resource
	 * @param newName - Possible new name given to the resource
	 * 
     * @return true on success
     * 
     * @throws Exception if a low level error occur
	 */
	@Override public final boolean rename(Pathname pathname, String oldName, String newName) throws Exception
	{
		// Renaming is always reported as failed.
		return false;
	}	
	
	
	/***********************************************************************************************
	 * Delete the given file
	 * 
	 * @param pathname - Pathname of directory where to find the file
	 * @param itemname - Name of the file to delete.
	 * 
     * @return true on success
     * 
     * @throws Exception if a low level error occur
	 */
	@Override public final boolean delete(Pathname pathname, String itemname) throws Exception
	{
		// Not supported
		return true;
	}
	
	
	/***********************************************************************************************
	 * Check if the given item support only single operations (delete/create/rename)
	 * 
     * @param filename - Item to check
     * 
     * @return true if item supports a single operation call
	 */
	@Override public final boolean singleOperation(Pathname filename)
	{
		// Always true, whatever item is passed.
		return true;
	}
	
	
	/***********************************************************************************************
	 * Check if this file system object is writable
	 * 
     * @param filename - Item to check
     * 
	 * @return true if file system is writable
	 */
	@Override public final boolean canWrite(Pathname filename) { return true; }
	
	
	/***********************************************************************************************
	 * Call this method when you're done using this file system. After this call any use of this
	 * object will be undefined.
	 */
	@Override public final void close() throws IOException
	{
		// The connection is fetched before disconnecting so that it can still be closed
		// afterwards.
		IRfcommClientSocket ch = opp.getConn();
		
		try
		{
			// Failures are ignored so that the socket is still closed.
			opp.disconnect();
		}
		catch (Throwable tw)
		{
		}
		
		try
		{
			ch.close();
		}
		catch (Throwable tw)
		{
		}
	}
}
