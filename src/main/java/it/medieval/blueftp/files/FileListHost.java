package it.medieval.blueftp.files;

import android.content.Context;
import android.os.Parcelable;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

/**
 * Host of the file list that the adapter uses to create item views, reach the on-screen views and
 * read the scroll position.
 */
public interface FileListHost {

    /**
     * Switches the adapter.
     * 
     * @param adapter the desired adapter.
     */
    public void setAdapter(ListAdapter adapter);

    /**
     * Gets the number of columns in the current grid.
     * 
     * @return the count of columns.
     */
    public int getColumnCount();

    /**
     * Gets the zoom level for the current grid.
     * 
     * @return the zoom level.
     */
    public int getZoomLevel();

    /**
     * Gets the total count of elements for the currently used underlying element.
     * 
     * @return the items count.
     */
    public int getItemCount();

    /**
     * Finds out whether the items are clickable.
     * 
     * @param pos position of the item that will be clicked.
     * @return true if clickable.
     */
    public boolean isPositionEnabled(int pos);

    /**
     * Finds out if the specified view is an item of this list.
     * 
     * @param view the view to check.
     * @return true if the view is a matching item for this adapter.
     */
    public boolean isItemView(Object view);

    /**
     * Sets the message shown by the view.
     * 
     * @param msg the message type.
     */
    public void setMex(int msg);

    /**
     * Finds out if the item selection mode is single or multi.
     * 
     * @return true if multiselect.
     */
    public boolean isMultiSelect();

    /**
     * Returns the position of the first visible item of the grid.
     * 
     * @return the position.
     */
    public int getFirstVisiblePosition();

    /**
     * Creates the item view for the grid or list, based on the current displaying option.
     * 
     * @param context the context used to contain the view.
     * @param listener the listener for the checkbox click event of the view.
     * @return the newly-created item view.
     */
    public FileItemView createItemView(Context context, CompoundButton.OnCheckedChangeListener listener);

    /**
     * Resets the state of the view contained in here.
     */
    public void resetState();

    /**
     * Restores a state previously returned by getScrollPosition().
     * 
     * @param state the state of the list now being restored.
     */
    public void setScrollPosition(Parcelable state);

    /**
     * Sets the item click event handler for the view.
     * 
     * @param handler the handler for the current view.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener handler);

    /**
     * Saves the complete state of our view.
     * 
     * @return a Parcelable containing all the data.
     */
    public Parcelable getScrollPosition();

    /**
     * Sets the highlighted item for the current view.
     * 
     * @param pos index of the item to be highlighted.
     */
    public void setPreciseSelection(int pos);
}
