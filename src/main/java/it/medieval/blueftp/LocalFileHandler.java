/*
 * Creates the FileHandler for the local file system. It roots a FileManager at the initial path,
 * builds a FileListAdapter over it with sort settings loaded under the given prefs key, and ties
 * both to the view list.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.os.Environment;

import it.medieval.blueftp.files.FileListAdapter;
import it.medieval.blueftp.files.IViewFile;
import it.medieval.library.file.FileManager;
import it.medieval.library.file.Pathname;
import it.medieval.library.file.local.LocalFileSystem;

//
// ************  LocalFileHandler helper
//

public final class LocalFileHandler
{
	//
	// create a localefile handler
	//
	
	public static final FileHandler getHandler(Context context, IViewFile list, String prefs)
	{
		FileListAdapter	adapter;
		FileManager		temp_manager;
		
		temp_manager =
			new FileManager(
				LocalFileSystem.getInstance(),
				new Pathname(initialPath())
		);
		
		adapter = new FileListAdapter(context, temp_manager, list);
		
		// The saved sort order is applied before the handler is built, so the first listing is
		// already sorted.
		adapter.setSortParameters(SortParameters.loadSort(context, prefs));
		
		return new FileHandler(context, list, adapter, temp_manager);
	}
	
	//
	// get default/initial pathname for file manager (external or internal)
	//
	
	private static final String initialPath()
	{
		// External storage is used when mounted, even read-only; otherwise the list starts at
		// Environment.getRootDirectory().
		String current_state = Environment.getExternalStorageState();
		
		return
			("mounted".equals(current_state) || "mounted_ro".equals(current_state)) ?
				Environment.getExternalStorageDirectory().getAbsolutePath()
			:
				Environment.getRootDirectory().getAbsolutePath();
	}
}
