package it.medieval.library.file.bluetooth;

import it.medieval.library.bt_api.IRfcommClientSocket;
import it.medieval.library.bt_api.obex_clients.FTP_Client;
import it.medieval.library.file.FileFormat;
import it.medieval.library.file.FileListing;
import it.medieval.library.file.FileSystem;
import it.medieval.library.file.Filename;
import it.medieval.library.file.Pathname;
import it.medieval.library.io.ByteArrayOutputStreamEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/************************************************************************************************
 * This class implements the File System using the OBEX FTP protocol
 * 
 * 
 ************************************************************************************************/
public final class FTP_BluetoothFileSystem extends FileSystem
{
	/**
	 * The listing type ends in a NUL byte, and getBytes() uses the platform charset.
	 */
	private final static byte[] FTP_TYPE = "x-obex/folder-listing\0".getBytes();
	
	
	
	/** Connection with OBEX FTP client */
	private final FTP_Client ftp;
	
	/** Keep in mind current position */
	private Pathname path;
	
	/** Used to get listing in XML format */
	private ByteArrayOutputStreamEx xml;

	
	
	/**********************************************************************************************
	 * Create an instance of this class attached to the given OBEX FTP client
	 */
	public FTP_BluetoothFileSystem(FTP_Client ftp) { this.ftp = ftp; path = new Pathname(); xml = new ByteArrayOutputStreamEx(4096); }
	
	
	
	/**********************************************************************************************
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
		FileListing ret = null;

		try
		{
			moveToFolder(pathname);
			// The shared buffer is reused, so listings must not run at the same time on one
			// instance.
			xml.reset();

			// A false result from get gives a null listing instead of an exception.
			if (ftp.getOBEX().get(xml, null, -1, FTP_TYPE))
			{
				BluetoothFileListing.fixBugs(xml);
				// The listing is tagged with the folder actually reached, copied so that later
				// moves do not change it.
				ret = BluetoothFileListing.parse(this, new Pathname(this.path), xml.getInputStream());
			}
		}
		catch (Throwable tw)
		{
			throw new Exception("Can't get folder-listing of remote device.\n\nReason:\n" + tw.getMessage());
		}

		return ret;
	}
	
	
	/**********************************************************************************************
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
		// Pass the problem to the underclining obex
		moveToFolder(pathname);
		// The remote folder is a shared state, so the stream belongs to whichever folder was
		// entered last.
		return ftp.openInputStream(filename.toString(), -1);
	}
	
	
	/**********************************************************************************************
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
		// Pass the problem to the underclining obex
		moveToFolder(pathname);
		// The long length is cast to int, so sizes above the int range wrap.
		return ftp.openInputStream(filename.toString(), (int)(length));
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
		// Pass the problem to the underclining obex
		moveToFolder(pathname);
		return ftp.openOutputStream(filename.toString(), format, -1, -1);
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
		// Pass the problem to the underclining obex
		moveToFolder(pathname);
		// The long length is cast to int, so sizes above the int range wrap.
		return ftp.openOutputStream(filename.toString(), format, (int)(length), -1);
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
		// Pass the problem to the underclining obex
		moveToFolder(pathname);
		return ftp.openOutputStream(filename.toString(), format, (int)(length), modifiedDate);
	}
	
	
	
	/**********************************************************************************************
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
		moveToFolder(pathname);
		// After the folder is created, the tracked path moves into it. This assumes the client
		// enters the new folder, since the next move starts from there.
		ftp.createFolder(itemname);
		
		path.addLevel(itemname);
		
		return true;
	}
	
	
	/**********************************************************************************************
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
		return false;
	}	
	
	
	/**********************************************************************************************
	 * Delete the given file
	 * 
	 * @param pathname - Pathname of directory where to find the file
	 * @param filename - Name of the file to delete.
	 * 
     * @return true on success
     * 
     * @throws Exception if a low level error occur
	 */
	@Override public final boolean delete(Pathname pathname, String filename) throws Exception
	{
		moveToFolder(pathname);
		return ftp.delete(filename);
	}
	
	
	/**********************************************************************************************
	 * Check if the given item support only single operations (delete/create/rename)
	 * 
     * @param filename - Item to check
     * 
     * @return true if item supports a single operation call
	 */
	@Override public final boolean singleOperation(Pathname filename)
	{
		return true;
	}
	
	
	/**********************************************************************************************
	 * Check if this file system object is writable
	 * 
     * @param filename - Item to check
     * 
	 * @return true if file system is writable
	 */
	@Override public final boolean canWrite(Pathname filename) { return true; }
	
	
	/**********************************************************************************************
	 * Call this method when you're done using this file system. After this call any use of this
	 * object will be undefined.
	 */
	@Override public final void close() throws IOException
	{
		// The connection is fetched before disconnecting so that it can still be closed after the
		// disconnect.
		IRfcommClientSocket ch = ftp.getConn();
		
		try
		{
			// Failures are ignored so that the socket is still closed.
			ftp.disconnect();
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
	
	
	
	/**********************************************************************************************
	 * Move to the specified folder
	 * 
	 * @param destination - Target folder
	 */
	private final void moveToFolder(Pathname destination) throws Exception
	{
		// This is the same object as the field, so every change here updates the tracked position
		// as it happens.
		final Pathname current = this.path;
		
		// Something to do ?
		if (current != null && destination != null && !current.equals(destination))
		{
			// Get the current levels
			final String[] c_lev = current.getLevels();
			final String[] d_lev = destination.getLevels();
			int			match = 0, i = 0, back_moves = 0, forw_moves = 0;
			
			// Find number of matching levels
			for (; i < c_lev.length && i < d_lev.length; i++)
			{
				// Comparing stops at the first differing level, so only a common prefix counts.
				if (!c_lev[i].equals(d_lev[i])) break;
				else match++;
			}

			// Calculate the number of moves to back
			back_moves = c_lev.length - match;
			// Example: from a/b/c to a/x the move is two levels up, then one down.
			forw_moves = d_lev.length - match;

			try
			{
				// Should we start from the root directory ?
				if (d_lev.length + 1 < back_moves + forw_moves)
				{
					ftp.rootFolder();
					// A null argument resets the tracked path to the root.
					current.setPathname(null);

					// Move to the destination file
					for (i = 0; i < d_lev.length; i++)
					{
						ftp.enterFolder(d_lev[i]);
						// The tracked path is updated after each step, so after a failure it still
						// matches the last folder reached.
						current.addLevel(d_lev[i]);
					}
				}
				else
				{
					// Move up to the last matching level
					for (i = 0; i < back_moves; i++)
					{
						ftp.backFolder();
						current.upLevel();
					}

					// Move forward to the destination
					for (i = 0; i < forw_moves; i++)
					{
						// match starts at the first differing level and moves one forward on each
						// step.
						ftp.enterFolder(d_lev[match]);
						current.addLevel(d_lev[match++]);
					}
				}
			}
			catch (Throwable tw)
			{
				String cur = current.toString();
				String dst = destination.toString();
				
				throw new Exception("Can't change from \""+cur+"\" folder to \""+dst+"\" folder.\n\n"+"Reason:\n"+tw.getMessage());
			}
		}
	}
}
