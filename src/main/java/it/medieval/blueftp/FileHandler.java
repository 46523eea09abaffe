/*
 * Binds a file list view to its adapter and reads the current selection from that adapter,
 * resolved against the file manager's filesystem and path. The constructor also gets the
 * Thumbnailer for the adapter and creates an empty stack for saved Parcelable list states.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.os.Parcelable;

import it.medieval.blueftp.files.FileListAdapter;
import it.medieval.blueftp.files.IViewFile;
import it.medieval.blueftp.thumbs.Thumbnailer;
import it.medieval.library.file.FileListing;
import it.medieval.library.file.FileManager;

import java.util.Stack;

public final class FileHandler {

    protected final Context         context;
    protected final IViewFile       list;
    protected final Thumbnailer     thumb;
    protected final FileListAdapter adapter;
    protected final FileManager     manager;
    protected final Stack<Parcelable>   list_state;

    // Class constructor
    public FileHandler(Context context, IViewFile list, FileListAdapter adapter, FileManager manager) {
        this.context = context;
        this.list = list;
        this.thumb = Thumbnailer.getInstance(adapter);
        this.adapter = adapter;
        this.manager = manager;

        // Init locals
        this.list_state = new Stack<Parcelable>();

        // Init controls
        this.list.setAdapter(this.adapter);
    }
    
    // Get the selected items of the adapter
    public final FileListing getSelectedItems() {
        // The filesystem and path are read from the manager at call time, so the listing reflects
        // the manager's location when this method is called.
        return this.adapter.getSelectedItems(this.manager.getFilesystem(), this.manager.getPathname());
    }
}
