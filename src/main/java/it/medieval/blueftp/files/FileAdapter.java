package it.medieval.blueftp.files;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import app.filesystem.FileBrowser;
import app.filesystem.FileItem;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;
import app.media.ThumbnailListener;
import app.media.ThumbnailManager;

import it.medieval.blueftp.Settings2;
import it.medieval.blueftp.SortConfig;

import sorting.FileComparators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Adapter used by the component responsible for showing the directory list.
 */
public final class FileAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener, ThumbnailListener {

    private final ThumbnailManager thumbLoader;
    /**
     * Maps each item to its last known check state; false entries are kept, so counts must test
     * the value rather than the size.
     */
    private final Hashtable<FileItem, Boolean> checkedItems;
    /**
     * The list the views read from; it only changes in swapItems, so getView never sees a
     * half-built list.
     */
    private final AtomicReference<ArrayList<FileItem>> visibleItems;
    /**
     * Built by rebuild() and addItem() off to the side, then published to the views by the next
     * notify call.
     */
    private final AtomicReference<ArrayList<FileItem>> pendingItems;
    private final AtomicReference<FileListing> currentListing;
    private final ArrayList<DataSetObserver> observers;
    private final AtomicReference<SortConfig> sortOrder;
    /**
     * Last first-visible position handed to the thumbnail loader; -1 means none yet, so the next
     * getView always sets a priority.
     */
    private final AtomicInteger lastFirstVisible;
    private final AtomicBoolean selectable;
    /**
     * Set by rebuild() when the listing object changed, telling swapItems to drop check states and
     * the scroll priority.
     */
    private final AtomicBoolean dirty;
    private final ThumbHandler handler;
    private final ViewFile listView;
    private final FileBrowser browser;
    private final String currentPath;
    private final Context context;

    /**
     * Instantiates a FileAdapter.
     * 
     * @param context the context.
     * @param browser the interface used to access the file system.
     * @param listView the list view using this adapter.
     * @param currentPath the current path, or null.
     */
    public FileAdapter(Context context, FileBrowser browser, ViewFile listView, String currentPath) {
        // The manager reports back through this adapter's ThumbnailListener callbacks, possibly
        // off the UI thread.
        this.thumbLoader = ThumbnailManager.obtain(this);
        this.checkedItems = new Hashtable<>();
        this.visibleItems = new AtomicReference<>(new ArrayList<FileItem>());
        this.pendingItems = new AtomicReference<>(new ArrayList<FileItem>());
        this.observers = new ArrayList<>();
        this.handler = new ThumbHandler();
        this.sortOrder = new AtomicReference<>();
        this.currentListing = new AtomicReference<>();
        this.lastFirstVisible = new AtomicInteger(-1);
        this.selectable = new AtomicBoolean(true);
        this.dirty = new AtomicBoolean(false);
        this.context = context;
        this.browser = browser;
        this.listView = listView;
        this.currentPath = currentPath;
    }

    /**
     * Changes the current visible items for the adapter, setting them to the new data.
     */
    private final void swapItems() {
        // Swap items
        this.visibleItems.set(new ArrayList<FileItem>(this.pendingItems.get()));
        // Check states and the priority only survive a swap when the same listing was rebuilt,
        // e.g. after a re-sort.
        if(this.dirty.getAndSet(false)) {
            this.checkedItems.clear();
            this.lastFirstVisible.set(-1);
        }
    }

    /**
     * Posts the loaded thumbnail to the UI thread.
     */
    @Override
    public final void onImageLoaded(FileItem item, Drawable icon) {
        // Loader callbacks may come from a worker thread, so view updates go through the handler
        // instead of touching views here.
        if(item != null && icon != null) {
            this.handler.sendMessage(Message.obtain(this.handler, ThumbHandler.MSG_THUMBNAIL, new Object[] { item, icon }));
        }
    }

    @Override
    public final void onStatusChanged(FileItem item, boolean busy) {
        if(item != null) {
            // The busy flag is boxed so it fits the same Object pair as the thumbnail message.
            this.handler.sendMessage(Message.obtain(this.handler, ThumbHandler.MSG_BUSY, new Object[] { item, new Boolean(busy) }));
        }
    }

    @Override
    public final void onPathLoaded(FileItem item, String path) {}

    /**
     * Adds a new item to the pending items list.
     * 
     * @param item the new item to be added.
     * @return the index of the newly added item in the pending list, or -1 if there is no pending list.
     */
    public final int addItem(FileItem item) {
        // Appends to the list not yet shown; it becomes visible only after notifyDataSetChanged or
        // notifyDataSetInvalidated.
        ArrayList<FileItem> items = this.pendingItems.get();
        if(items == null) {
            return -1;
        }
        items.add(item);
        return (items.size() - 1);
    }

    /**
     * Scans the list of the items and returns the index of the one having the specified name.
     * 
     * @param name the name of the item. If null, -1 is returned.
     * @return the index of the item, or -1 if the item is not found.
     */
    public final int indexOfName(String name) {
        // Searches the shown list, not the pending one, so an item just added by addItem is not
        // found until the next swap.
        ArrayList<FileItem> items = this.visibleItems.get();
        if(name != null) {
            for(int i = 0; i < items.size(); i++) {
                if(name.equals(items.get(i).getName())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the number of items in the adapter.
     */
    @Override
    public final int getCount() {
        return this.visibleItems.get().size();
    }

    /**
     * Returns the item at position pos.
     */
    @Override
    public final Object getItem(int pos) {
        // Out-of-range positions give null instead of throwing; getView then skips binding.
        return (pos >= 0 && pos < getCount()) ? this.visibleItems.get().get(pos) : null;
    }

    /**
     * Returns the id of the item at position pos.
     */
    @Override
    public final long getItemId(int pos) {
        // Ids are bare positions, which is why hasStableIds returns false.
        return pos;
    }

    /**
     * Returns the type of view for an item.
     */
    @Override
    public final int getItemViewType(int pos) {
        return 0;
    }

    /**
     * Returns the Android view object configured at position pos.
     */
    @Override
    public final View getView(int pos, View convertView, ViewGroup parent) {
        FileItemView view;
        FileItem item;

        // Obtain target view, reuse or create
        if(convertView == null || this.listView.isItemView(convertView) == false) {
            // A recycled view from another layout (list vs grid) cannot be reused, so a fresh one
            // is made.
            view = this.listView.createItemView(this.context, this);
        } else {
            view = (FileItemView) convertView;
        }

        // Setup
        item = (FileItem) getItem(pos);
        view.setSelectable(isSelectable());
        if(item != null) {
            // A null check state (never toggled) is passed through; the view treats it as
            // unchecked.
            view.bind(item, this.checkedItems.get(item));
        }
        if(this.listView.isLoaderEnabled()) {
            // pos is reused here for the first visible row; the item position is no longer needed.
            pos = this.listView.getFirstVisiblePosition();
            // The loader priority is only updated when scrolling moved the first row, avoiding a
            // call for every bound view.
            if(pos != this.lastFirstVisible.get()) {
                this.lastFirstVisible.set(pos);
                this.thumbLoader.setQueuePosition(pos);
            }
        }

        // Return
        return (View) view;
    }

    /**
     * Returns the count of view types.
     */
    @Override
    public final int getViewTypeCount() {
        return 1;
    }

    /**
     * Returns true if the items are selectable.
     */
    public final boolean isSelectable() {
        return this.selectable.get();
    }

    /**
     * Item ids are positions, so they are not stable.
     */
    @Override
    public final boolean hasStableIds() {
        return false;
    }

    /**
     * Returns all currently visible items in the list view.
     */
    public final ArrayList<FileItem> getItems() {
        return new ArrayList<FileItem>(this.visibleItems.get());
    }

    /**
     * Returns true if the adapter is empty.
     */
    @Override
    public final boolean isEmpty() {
        return this.visibleItems.get().isEmpty();
    }

    /**
     * Returns true if the items are enabled.
     */
    @Override
    public final boolean isEnabled(int pos) {
        return true;
    }

    /**
     * Returns all currently pending items in the list view.
     */
    public final ArrayList<FileItem> getPendingItems() {
        return new ArrayList<FileItem>(this.pendingItems.get());
    }

    /**
     * Returns the number of items checked in the list view right now.
     */
    public final int getCheckedCount() {
        // Iterates a clone so a check toggled during the count cannot break the loop.
        Hashtable<FileItem, Boolean> items = (Hashtable<FileItem, Boolean>) this.checkedItems.clone();
        int count = 0;
        for(Boolean check : items.values()) {
            if(check.booleanValue()) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Creates a listing holding all the currently checked items.
     */
    public final FileListing createSelection(FileSource source, FilePath root) {
        FileListing folderFiles;
        // Works on a clone for the same reason as getCheckedCount; entries set to false are left
        // out.
        Hashtable<FileItem, Boolean> items = (Hashtable<FileItem, Boolean>) this.checkedItems.clone();
        folderFiles = new FileListing(source, root);
        for(Map.Entry<FileItem, Boolean> entry : items.entrySet()) {
            if(entry.getValue().booleanValue()) {
                folderFiles.add(entry.getKey());
            }
        }
        return folderFiles;
    }

    /**
     * Returns the current sorting order.
     */
    public final SortConfig getSortOrder() {
        return this.sortOrder.get();
    }

    /**
     * Returns true if the given item is checked.
     */
    public final boolean isChecked(FileItem item) {
        Boolean bool = this.checkedItems.get(item);
        return (bool != null) ? bool.booleanValue() : false;
    }

    /**
     * Called when new GUI data is made available for us to show.
     */
    @Override
    public final void notifyDataSetChanged() {
        // Swap the list
        swapItems();

        // Update the fast scrolling flag
        updateFastScroll();

        // Fire the event up to our listeners
        synchronized(this.observers) {
            for(DataSetObserver observer : this.observers) {
                observer.onChanged();
            }
        }
    }

    /**
     * Called when the current data is no longer available for us to show.
     */
    @Override
    public final void notifyDataSetInvalidated() {
        // Swap the list
        swapItems();

        // Update the fast scrolling flag
        updateFastScroll();

        // Fire the event up to our listeners
        synchronized(this.observers) {
            for(DataSetObserver observer : this.observers) {
                observer.onInvalidated();
            }
        }
    }

    /**
     * Rebuilds the pending items with no forced selection.
     */
    public final void reload() {
        // Passing null means no item is exempt from the non-selectable filter.
        rebuild(null);
    }

    /**
     * "On-check" event handler.
     */
    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        FileItem item;

        // Keep track of the checked item
        item = (FileItem) button.getTag();
        if(item != null) {
            // The checkbox tag is the FileItem set by the item view's setTag; untagged buttons are
            // ignored.
            this.checkedItems.put(item, Boolean.valueOf(checked));
        }
    }

    /**
     * Rebuilds the pending data from the browser's listing.
     * 
     * @param forcedSelection the name of an item to keep even if it would be filtered out, or null.
     */
    public final void rebuild(String forcedSelection) {
        FileListing listing;
        ArrayList<FileItem> items;

        // Get the listing
        listing = this.browser.getListing();
        // With no listing yet, the pending list is left as it was.
        if(listing == null) {
            return;
        }

        // Get the sort order
        SortConfig current = getSortOrder();
        SortConfig.Block[] blocks = (current != null ? current.getBlocks() : null);
        boolean mixed = (current != null ? current.isMixed() : false);

        // Generate the new items list
        if(blocks != null && blocks.length <= 0) {
            // An empty block array is treated like no sort order, so the plain folder/file order
            // is used.
            blocks = null;
        }
        items = new ArrayList<FileItem>(listing.getItems().size());
        if(blocks != null) {
            if(mixed == false) {
                // Unmixed mode sorts folders and files apart and always puts folders first.
                ArrayList<FileItem> folders = new ArrayList<FileItem>(listing.getFolders());
                ArrayList<FileItem> files = new ArrayList<FileItem>(listing.getFiles());
                Comparator<FileItem> sorter;
                // Blocks run last to first and Collections.sort is stable, so blocks[0] becomes
                // the primary key and later blocks break ties.
                for(int i = blocks.length - 1; i >= 0; i -= 1) {
                    sorter = FileComparators.forBlock(blocks[i]);
                    Collections.sort(folders, sorter);
                    Collections.sort(files, sorter);
                }
                items.addAll(folders);
                items.addAll(files);
            } else {
                items .addAll(listing.getItems());
                // Mixed mode sorts folders and files together with the same last-to-first stable
                // pass.
                for(int i = blocks.length - 1; i >= 0; i -= 1) {
                    Comparator<FileItem> sorter = FileComparators.forBlock(blocks[i]);
                    Collections.sort(items, sorter);
                }
            }
        } else {
            if(mixed == false) {
                items.addAll(listing.getFolders());
                items.addAll(listing.getFiles());
            } else {
                items.addAll(listing.getItems());
            }
        }

        // Remove 'non-selectables', keeping the forced selection
        if(this.currentPath != null && this.browser.isInArchive() == false && Settings2.getPathFlag(this.currentPath, true) == false) {
            for(FileItem item : listing.getItems()) {
                // Hidden items are dropped here; the forced name, matched
                // ignoring case, is kept.
                if(item.isHidden() && (forcedSelection == null || forcedSelection.equalsIgnoreCase(item.getName()) == false)) {
                    // remove() drops only the first equal element, one per listing item.
                    items.remove(item);
                }
            }
        }

        // Apply the new data for future swapping
        FileListing oldListing = this.currentListing.getAndSet(listing);
        this.dirty.compareAndSet(false, oldListing != listing);
        // Published last, so the dirty flag is already set when a swap picks these items up.
        this.pendingItems.set(items);
    }

    /**
     * Selects all the items in the listview.
     */
    public final void selectAll() {
        // Loop and insert into the hashmap
        for(FileItem item : this.visibleItems.get()) {
            if(item != null) {
                // Covers all shown items, including those scrolled out of view and not backed by a
                // child view.
                this.checkedItems.put(item, Boolean.TRUE);
            }
        }

        // Check all in the view
        ViewGroup group = this.listView.getCurrentAbsListView();
        // Only views currently on screen are updated directly; others pick up their state on the
        // next bind.
        if(group != null) {
            FileItemView holder;
            View holderView;
            for(int i = 0; i < group.getChildCount(); i += 1) {
                holderView = group.getChildAt(i);
                if(holderView instanceof FileItemView) {
                    holder = (FileItemView) holderView;
                    holder.setCheckState(true);
                }
            }
        }
    }

    /**
     * Inverts the current selection in the list.
     */
    public final void invertSelection() {
        // Loop and invert the status
        for(FileItem item : this.visibleItems.get()) {
            if(item != null) {
                Boolean check = this.checkedItems.get(item);
                if(check != null) {
                    // Items never toggled count as unchecked and become checked.
                    this.checkedItems.put(item, (check.booleanValue() ? Boolean.FALSE : Boolean.TRUE));
                } else {
                    this.checkedItems.put(item, Boolean.TRUE);
                }
            }
        }

        // Invert all in the view
        ViewGroup group = this.listView.getCurrentAbsListView();
        if(group != null) {
            FileItemView holder;
            View holderView;
            for(int i = 0; i < group.getChildCount(); i += 1) {
                holderView = group.getChildAt(i);
                if(holderView instanceof FileItemView) {
                    holder = (FileItemView) holderView;
                    // Toggles what each on-screen view shows; this matches the map only while the
                    // two agree.
                    holder.setCheckState(holder.getCheckState() ? false : true);
                }
            }
        }
    }

    /**
     * Registers a new observer, ignoring null and already registered ones.
     */
    @Override
    public final void registerDataSetObserver(DataSetObserver observer) {
        synchronized(this.observers) {
            // Duplicates are skipped so one observer is never notified twice per change.
            if(observer != null && this.observers.contains(observer) == false) {
                this.observers.add(observer);
            }
        }
    }

    /**
     * Deselects all the items in the listview.
     */
    public final void deselectAll() {
        // Clear and empty the hashmap
        this.checkedItems.clear();

        // Uncheck all in the view
        ViewGroup group = this.listView.getCurrentAbsListView();
        if(group != null) {
            FileItemView holder;
            View holderView;
            for(int i = 0; i < group.getChildCount(); i += 1) {
                holderView = group.getChildAt(i);
                if(holderView instanceof FileItemView) {
                    holder = (FileItemView) holderView;
                    holder.setCheckState(false);
                }
            }
        }
    }

    /**
     * Enables/disables items explicit selection by means of the selection box.
     * 
     * @param enabled true or false.
     */
    public final void setSelectable(boolean enabled) {
        this.selectable.set(enabled);
    }

    /**
     * Sets the new sort order.
     * This only affects the results of the rebuild() method, so be sure to call it
     * or any method that invokes rebuild() for the changes to take action.
     * 
     * @param settings the new sort configuration.
     */
    public final void setSortOrder(SortConfig settings) {
        this.sortOrder.set(settings);
    }

    /**
     * Unregisters an observer from a previous "registerDataSetObserver" call.
     */
    @Override
    public final void unregisterDataSetObserver(DataSetObserver observer) {
        synchronized(this.observers) {
            if(observer != null) {
                this.observers.remove(observer);
            }
        }
    }

    /**
     * Updates the fast scrolling status of the underlying component.
     */
    public final void updateFastScroll() {
        try {
            // Fast scroll is turned on only above 200 items and when the setting allows it.
            boolean fastScroll = (getCount() > 200) && Settings2.isFastScrollEnabled();
            View[] list = this.listView.getViews();
            // Every view is cast to AbsListView; any failure is swallowed by the catch below.
            for(View listView : list) {
                ((AbsListView) listView).setFastScrollEnabled(fastScroll);
            }
        } catch(Throwable tr) {}
    }

    /**
     * Delivers thumbnail and busy updates to the item views on the UI thread.
     */
    private final class ThumbHandler extends Handler {

        /**
         * Message codes for msg.what; msg.obj is always an Object[] of {item, value}.
         */
        public static final int MSG_THUMBNAIL = 0;
        public static final int MSG_BUSY = 1;

        @Override
        public final void handleMessage(Message msg) {
            View view;

            // Get the current list view
            view = FileAdapter.this.listView.getCurrentAbsListView();
            // With no current list view the update is dropped; the view loads its thumbnail again
            // when next bound.
            if(view != null) {
                try {
                    // Get info
                    Object[] pair = (Object[]) msg.obj;
                    // Find the item view and update it
                    view = view.findViewWithTag(pair[0]);
                    if(view instanceof ThumbItemView) {
                        switch(msg.what) {
                            case MSG_THUMBNAIL:
                                ((ThumbItemView) view).setThumbnail((Drawable) pair[1]);
                                break;
                            case MSG_BUSY:
                                ((ThumbItemView) view).setBusy(((Boolean) pair[1]).booleanValue());
                                break;
                        }
                    }
                } catch(Throwable tr) {
                }
            }
        }
    }
}
