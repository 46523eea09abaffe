/*
 * Listens for a broadcast whose "extra_file" extra holds a file path, and adds that file to the
 * browser's list when it exists and lies in the directory the browser currently shows on the local
 * file system. The row is added through the browser's adapter, the list is refreshed, and the row
 * is selected unless the list is scrolling. register and unregister wrap the Context calls and
 * discard any Throwable, so repeated or unmatched calls fail silently. The stopper is checked on
 * entry and again right before the adapter is changed.
 */
package it.medieval.blueftp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import it.medieval.library.file.FilePath;
import it.medieval.library.file.local.LocalFile;
import it.medieval.library.file.local.LocalFileSystem;

import java.io.File;

public final class BroadcastReceive extends BroadcastReceiver {
	
	//***********************************************
	// Fields
	//***********************************************
	
    private final IntentFilter intentFilter = new IntentFilter("it.medieval.bluetooth.broadcast.item");
    
	/**
	 * Supplies the current location, the list adapter and the list view that onReceive reads and
	 * updates.
	 */
	private final Browser    controller;
	private final Stopper    stopper;
		
    //***********************************************
	// Constructor
	//***********************************************
		
	public BroadcastReceive(final Browser controller, final Stopper stopper) {
		this.controller = controller;
		this.stopper    = stopper;
	}
	
    //***********************************************
	// Public Methods
	//***********************************************
    
    public final void register(final Context context) {
    	try {
    		context.registerReceiver(this, intentFilter);
    	} catch (final Throwable ex) {
    		// do nothing
    	}
    }
    
    public final void unregister(final Context context) {
    	try {
    		context.unregisterReceiver(this);
    	} catch (final Throwable ex) {
    		// do nothing
    	}
    }
    
    //***********************************************
	// BroadcastReceiver Methods
	//***********************************************
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		// Any Throwable from parsing the path or updating the list is discarded, leaving the list
		// as it was.
		if ((intent != null) && (!stopper.isStopped())) try {
			final String file = intent.getStringExtra("extra_file");
			if ((file != null) && (file.length() > 0)) {
				final File    info   = new File(file);
				final String  name   = info.getName();
				final String  path   = info.getParent();
				final FilePath direc = new FilePath(path);
				if (info.exists() && (controller.location.getFileSystem() == LocalFileSystem.getInstance()) && direc.equals(controller.location.getPath())) {
					final LocalFile item = new LocalFile(LocalFileSystem.getInstance(), null, direc, name, info);
					if (!stopper.isStopped()) {
						final int index = controller.adapter.addItem(item);
						// An index of -1 from addItem skips both the refresh and the selection.
						if (index != -1) {
							controller.adapter.notifyDataSetChanged();
							if (!controller.list.isScrolling()) controller.list.setPreciseSelection(index);
						}
					}
				}
			}
		} catch (final Throwable ex) {
			// do nothing
		}
	}
}
