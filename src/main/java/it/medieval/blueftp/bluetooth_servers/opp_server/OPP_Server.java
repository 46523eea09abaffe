/*
 * Serves the receiving side of an OBEX Object Push session on top of GOEP_Server: it accepts only
 * PUT and writes each pushed object into a new file under the configured destination folder. The
 * first PUT packets fill a FileOpRecord from their headers, and the first Body or End of Body
 * header creates the file and marks PUT as the running operation. Later packets only append body
 * data. A final-bit PUT, ABORT, DISCONNECT or GET ends the transfer through stopRunning, which
 * reports the file to the listener and closes the stream.
 */
package it.medieval.blueftp.bluetooth_servers.opp_server;

import it.medieval.blueftp.bluetooth_servers.FileOpRecord;
import it.medieval.blueftp.bluetooth_servers.IFileTransfer;
import it.medieval.library.bt_api.obex.IPacketInput;
import it.medieval.library.bt_api.obex.IPacketOutput;
import it.medieval.library.bt_api.obex.OBEX_HeaderIn;
import it.medieval.library.bt_api.obex.OBEX_Utils;
import it.medieval.library.bt_api.obex_servers.GOEP_Server;
import it.medieval.library.common.DateFileOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class OPP_Server extends GOEP_Server
{
	/**
	 * May be null (the two-argument constructor passes null), and then finished files are not
	 * reported.
	 */
	private IFileTransfer    listener;
	/**
	 * Non-null from the first PUT packet until stopRunning; isRunning reports exactly this.
	 */
	private FileOpRecord     cur_record;
	
	/**
	 * Static, so the name search and file creation in createFile run one at a time across every
	 * OPP_Server in the process, and two concurrent pushes of the same name cannot pick the same
	 * file.
	 */
	private static final Object mutex = new Object();
	
	public OPP_Server(InputStream input, OutputStream output)
	{
		this(input, output, null);
	}
	
	public OPP_Server(InputStream input, OutputStream output, IFileTransfer listener)
	{
		super(input, output);
		this.listener = listener;
	}
	
	public final boolean isRunning()
	{
		return (cur_record != null);
	}
	
	public final void stopRunning()
	{
		// A PUT that carried headers but never a body created no file and never set PUT running,
		// so nothing is reported for it.
		if ((listener != null) && isRunning() && isRunningOperation(Type.PUT))
			listener.onFileReceived(cur_record.path, cur_record.name,
									cur_record.type, cur_record.time,
									cur_record.size, cur_record.original_size);
		
		try
		{
			closeFile();
		}
		catch (Throwable ex_ign)
		{
		}
		finally
		{
			// Runs even when closing throws, so the next PUT always starts with a fresh record.
			cur_record = null;
			setRunningOperation(Type.NONE);
		}
	}
	
	/*
	 * We don't check the target.
	 */
	@Override
	protected final byte[] getTarget()
	{
		return null;
	}
	
	/*
	 * Disconnect automatically stops Receive process...
	 */
	@Override
	protected final int onDisconnect(IPacketInput in, IPacketOutput out)
	{
		stopRunning();
		return super.onDisconnect(in, out);
	}
	
	/*
	 * Absolutely not allowed!
	 */
	@Override
	protected final int onGet(IPacketInput in, IPacketOutput out, boolean finalBitSet)
	{
		stopRunning();
		return 209; // Not Implemented
	}
	
	/*
	 * Receive files.
	 */
	@Override
	protected final int onPut(IPacketInput in, IPacketOutput out, boolean finalBitSet)
	{
		int result;
		
		if (!isConnected())
		{
			result = 192; // Bad Request
		}
		else
		{
			try
			{
				// Continuation packets of a started transfer: any header other than the body data
				// is ignored here.
				if (isRunningOperation(Type.PUT))
				{
					if (!isRunning())
					{
						result = 208; // Internal Server Error
					}
					else
					{
						// At most one body header per packet is written, and End of Body is looked
						// up only when no Body header is present.
						OBEX_HeaderIn h = findHeader(in, 72); // Body
						
						if (h == null)
							h = findHeader(in, 73); // End of Body
						
						if (h != null)
						{
							h.writeValue(cur_record.out);
							cur_record.size += h.getLength();
						}
						
						result = (finalBitSet ? 160 : 144); // OK / Continue
					}
				}
				else
				{
					// A record left by an earlier non-final PUT that held only headers is reused,
					// so headers spread over several packets add up into one record.
					if (cur_record == null)
						cur_record = new FileOpRecord(Type.PUT);
					
					while (in.hasMoreHeaders())
					{
						final OBEX_HeaderIn h = in.nextHeader();
						
						if (h == null)
							continue;
						
						switch (h.getID())
						{
							case 1: // Name
							{
								cur_record.name = h.getValueAsString();
								break;
							}
							case 195: // Length
							{
								cur_record.original_size = h.getValueAsInt();
								break;
							}
							case 68: // Time
							{
								cur_record.time = h.getValueAsData();
								break;
							}
							case 66: // Type
							{
								cur_record.type = h.getValueAsData();
								break;
							}
							case 72: // Body
							case 73: // End of Body
							{
								// Name must arrive before the first body header, because
								// createFile throws without it and the catch below answers
								// Internal Server Error.
								createFile();
								
								h.writeValue(cur_record.out);
								cur_record.size += h.getLength();
								
								// From now on later packets take the continuation branch above
								// instead of parsing headers.
								setRunningOperation(Type.PUT);
								break;
							}
						}
					}
					
					result = (finalBitSet ? 160 : 144); // OK / Continue
				}
			}
			catch (Throwable ex)
			{
				// Any failure, including a missing name or a name resolving outside the
				// destination folder, maps to this code; a final packet still ends the transfer
				// below.
				result = 208; // Internal Server Error
			}
			
			// The final packet completes the object, so stopRunning reports it and closes the
			// file, even after an error.
			if (finalBitSet)
				stopRunning();
		}
		
		return result;
	}
	
	/*
	 * Not allowed.
	 */
	@Override
	protected final int onSetpath(IPacketInput in, IPacketOutput out, boolean backupLevel, boolean createFolder)
	{
		return 209; // Not Implemented
	}
	
	/*
	 * Abort stops the current receive.
	 */
	@Override
	protected final int onAbort(IPacketInput in, IPacketOutput out)
	{
		int result = 160; // OK
		
		if (!isConnected())
		{
			result = 192; // Bad Request
		}
		else
			stopRunning();
		
		return result;
	}
	
	private final void createFile() throws Exception
	{
		synchronized (mutex)
		{
			int     index = -1;
			String  name;
			
			if (cur_record.name == null)
				throw new Exception("No name defined.");
			
			cur_record.path = OPP_Configuration.getDestinationPath();
			
			// Picks the first free name: for "a.txt" it tries "a.txt", then "(1) a.txt", "(2)
			// a.txt" and so on, until no such file exists.
			do
			{
				++index;
				
				if (index <= 0)
					name = cur_record.name;
				else
					name = "(" + Integer.toString(index) + ") " + cur_record.name;
				
				cur_record.file = new File(cur_record.path, name);
				
				// Every candidate is checked, so a received name such as "../x" that resolves
				// outside the destination folder aborts with "Invalid name.".
				if (!isInsideFolder(new File(cur_record.path, "."), cur_record.file))
					throw new Exception("Invalid name.");
				
			} while (cur_record.file.exists());
			
			// The stored name replaces the received one, so the listener sees the name actually
			// used on disk.
			cur_record.name = name;
			cur_record.file.createNewFile();
			
			// The Time header value gives the timestamp that DateFileOutputStream is given for the
			// new file.
			final long datetime = OBEX_Utils.parse(cur_record.time);
			
			cur_record.out  = new DateFileOutputStream(cur_record.file, datetime);
			cur_record.size = 0L;
		}
	}
	
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		// Canonical paths resolve ".." and links. The folder is passed as path/"." so that it
		// resolves to the folder itself.
		String base = folder.getCanonicalPath();
		
		// The trailing separator keeps a sibling such as "/sdcard2/f" from matching the base
		// "/sdcard".
		if (!base.endsWith(File.separator))
			base += File.separator;
		
		return file.getCanonicalPath().startsWith(base);
	}
	
	private final void closeFile() throws Exception
	{
		if ((cur_record != null) && (cur_record.out != null))
		{
			cur_record.out.flush();
			cur_record.out.close();
			// Nulling the stream makes a repeated call do nothing, which stopRunning depends on
			// because it runs from several handlers.
			cur_record.out = null;
		}
	}
}
