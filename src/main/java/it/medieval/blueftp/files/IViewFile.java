package it.medieval.blueftp.files;

import android.content.Context;
import android.os.Parcelable;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

/**
 * Abstraction of a view mode that hosts the file list.
 */
public abstract interface IViewFile
{
	/**
	 * Feeds the thumbnail priority in FileListAdapter.getView.
	 */
	abstract int getFirstVisiblePosition();
	/**
	 * The list or grid now shown, whose rows are searched by tag.
	 */
	abstract AbsListView getCurrentAbsListView();
	/**
	 * True when this view mode shows thumbnails, so they are loaded.
	 */
	abstract boolean requireThumbnail();
	/**
	 * True when a recycled view was made by this view mode and can be reused.
	 */
	abstract boolean isMyItem(Object item);
	abstract IViewFileItem createItem(Context ctx, CompoundButton.OnCheckedChangeListener chk);
	abstract void setMex(int mex);
	abstract void setSelection(int sel);
	abstract void onRestoreState(Parcelable state);
	abstract Parcelable onSaveState();
	abstract void setAdapter(ListAdapter adapter);
	abstract void refreshIcons();
	abstract void setOnItemClickListener(AdapterView.OnItemClickListener listener);
}
