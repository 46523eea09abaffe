/*
 * Builds a FileHandler for a connected remote Bluetooth device: the GOEP client is wrapped in an
 * FTP file system when it is an FTP_Client and otherwise in an OPP one, a FileManager starting at
 * an empty Pathname feeds a FileListAdapter, and the adapter's sort order is loaded from storage
 * under list_sort_id.
 */
package it.medieval.blueftp;

import android.content.Context;

import it.medieval.blueftp.files.FileListAdapter;
import it.medieval.blueftp.files.IViewFile;
import it.medieval.library.bt_api.obex_clients.FTP_Client;
import it.medieval.library.bt_api.obex_clients.GOEP_Client;
import it.medieval.library.bt_api.obex_clients.OPP_Client;
import it.medieval.library.file.FileManager;
import it.medieval.library.file.Pathname;
import it.medieval.library.file.bluetooth.FTP_BluetoothFileSystem;
import it.medieval.library.file.bluetooth.OPP_BluetoothFileSystem;

public final class BluetoothFileHandler
{
	public static final FileHandler getHandler(Context context, IViewFile list, GOEP_Client goep, String list_sort_id)
	{
		final FileManager temp_manager;
		final FileHandler fh;
		final FileListAdapter adapter;
		
		// A client that is neither FTP_Client nor OPP_Client fails here with a ClassCastException.
		temp_manager = new FileManager((goep instanceof FTP_Client ? new FTP_BluetoothFileSystem((FTP_Client) goep) : new OPP_BluetoothFileSystem((OPP_Client) goep)), new Pathname());
		adapter = new FileListAdapter(context, temp_manager, list);
		adapter.setSortParameters(SortParameters.loadSort(context, list_sort_id));
		fh = new FileHandler(context, list, adapter, temp_manager);
		
		return fh;
	}
}
