/*
 * Feeds a list or grid with file rows built from the file manager's listing, along with a checked
 * flag for each item. process() sorts and groups the listing into a pending list.
 * notifyDataSetChanged or notifyDataSetInvalidated then makes that list current before telling
 * observers, and clears checks and the thumbnail position when the listing object has changed. Row
 * checkboxes report back through onCheckedChanged. Thumbnail callbacks are posted to a Handler,
 * which finds the row by its FileItem tag and refreshes it.
 */
package it.medieval.blueftp.files;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

import it.medieval.blueftp.SortParameters;
import it.medieval.blueftp.files.sorting.Factory;
import it.medieval.blueftp.thumbs.IThumbsNotifier;
import it.medieval.blueftp.thumbs.Thumbnailer;
import it.medieval.library.file.FileItem;
import it.medieval.library.file.FileListing;
import it.medieval.library.file.FileManager;
import it.medieval.library.file.FileSystem;
import it.medieval.library.file.Pathname;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class FileListAdapter
	implements ListAdapter, CompoundButton.OnCheckedChangeListener, IThumbsNotifier
{
	private final Context context;
	private final FileManager manager;
	private final IViewFile vfile;
	private final Thumbnailer thumb;
	/**
	 * Checked flag per item, where a missing key means unchecked. Readers clone it before
	 * iterating so that concurrent puts don't disturb them.
	 */
	private final Hashtable<FileItem, Boolean> state;
	/**
	 * cur_l is what the adapter serves, while new_l is built by process() and becomes current only
	 * in concreteDataSet().
	 */
	private final AtomicReference<ArrayList<FileItem>> cur_l, new_l;
	private final ArrayList<DataSetObserver> data;
	private final NotifyHandler mex;

	private final AtomicReference<SortParameters> sp;
	private final AtomicReference<FileListing> fl;
	/**
	 * Last first-visible position sent to the thumbnailer; -1 matches no position, so the next
	 * getView sends it again.
	 */
	private final AtomicInteger of;
	/**
	 * cv controls whether row checkboxes are shown; fu means process() saw a different listing
	 * object, so checks must reset at the next swap.
	 */
	private final AtomicBoolean cv, fu;

	public FileListAdapter(Context ctx, FileManager mgr, IViewFile vfile) {
		super();
		context = ctx;
		manager = mgr;
		this.vfile = vfile;
		thumb = Thumbnailer.newInstance(this);
		state = new Hashtable<FileItem, Boolean>();
		cur_l = new AtomicReference<ArrayList<FileItem>>(new ArrayList<FileItem>());
		new_l = new AtomicReference<ArrayList<FileItem>>(new ArrayList<FileItem>());
		data = new ArrayList<DataSetObserver>();
		mex = new NotifyHandler();
		sp = new AtomicReference<SortParameters>();
		fl = new AtomicReference<FileListing>();
		of = new AtomicInteger(-1);
		cv = new AtomicBoolean(true);
		fu = new AtomicBoolean(false);
	}

	// ---------------------------------------------------------------------------------------------
	// Utilities
	// ---------------------------------------------------------------------------------------------

	public final boolean getCheckboxVisible() {
		return cv.get();
	}

	public final void setCheckboxVisible(boolean state) {
		cv.set(state);
	}

	public final SortParameters getSortParameters() {
		return sp.get();
	}

	public final void setSortParameters(SortParameters parms) {
		sp.set(parms);
	}

	public final ArrayList<FileItem> getCurFileList() {
		// Returns a copy, so callers can change it without touching the served list.
		return new ArrayList<FileItem>(cur_l.get());
	}

	public final ArrayList<FileItem> getNewFileList() {
		return new ArrayList<FileItem>(new_l.get());
	}

	/**
	 * Linear, exact-match search of the current list; returns the position, or -1 when the name is
	 * null or absent.
	 */
	public final int findByName(String name) {
		final ArrayList<FileItem> _cur = cur_l.get();

		if (name != null)
			for (int i = 0; i < _cur.size(); i++)
				if (name.equals(_cur.get(i).getItemname()))
					return i;
		return -1;
	}

	public final void selectAll() {
		final ArrayList<FileItem> _cur;
		View v;

		// Set all items selected
		_cur = cur_l.get();
		// Only items of the current list are marked, and entries for other items stay as they are.
		for (FileItem it : _cur)
			if (it != null)
				state.put(it, Boolean.TRUE);

		// Get current list view, and change checkbox state
		AbsListView alv = vfile.getCurrentAbsListView();
		// Only rows now on screen are updated directly; rows built later read the map in getView.
		if (alv != null) {
			for (int i = 0; i < alv.getChildCount(); i++) {
				v = alv.getChildAt(i);
				if (v instanceof IViewFileItem)
					((IViewFileItem)v).setCheckState(true);
			}
		}
	}

	public final void selectNone() {
		View v;

		// Set all items unselected
		state.clear();

		// Get current list view, and change checkbox state
		AbsListView alv = vfile.getCurrentAbsListView();
		if (alv != null) {
			for (int i = 0; i < alv.getChildCount(); i++) {
				v = alv.getChildAt(i);
				if (v instanceof IViewFileItem)
					((IViewFileItem)v).setCheckState(false);
			}
		}
	}

	public final void selectInvert() {
		final ArrayList<FileItem> _cur;
		View v;

		// Invert all items selected
		_cur = cur_l.get();
		// Items with no entry count as unchecked, so they become checked.
		for (FileItem it : _cur) {
			if (it != null) {
				Boolean cur = state.get(it);
				if (cur != null)
					state.put(it, cur.booleanValue() ? Boolean.FALSE : Boolean.TRUE);
				else
					state.put(it, Boolean.TRUE);
			}
		}

		// Get current list view, and change checkbox state
		final AbsListView alv = vfile.getCurrentAbsListView();
		if (alv != null) {
			for (int i = 0; i < alv.getChildCount(); i++) {
				v = alv.getChildAt(i);
				if (v instanceof IViewFileItem) {
					final IViewFileItem vfi = (IViewFileItem)v;
					// Visible rows flip their own shown state instead of rereading the map.
					vfi.setCheckState(!vfi.getCheckState());
				}
			}
		}
	}

	public final int getSelectedCount() {
		final Hashtable<FileItem, Boolean> temp;
		int ret = 0;

		// A snapshot keeps the count stable while onCheckedChanged may be adding entries.
		temp = (Hashtable<FileItem, Boolean>)state.clone();
		for (Boolean b : temp.values())
			if (b) ret++;
		return ret;
	}

	public final FileListing getSelectedItems(FileSystem fs, Pathname pathname) {
		// Only TRUE entries are added, so items unchecked or inverted to FALSE are skipped; order
		// follows Hashtable iteration, not list order.
		Hashtable<FileItem, Boolean> temp = (Hashtable<FileItem, Boolean>)state.clone();
		FileListing ret = new FileListing(fs, pathname);
			
		for (Map.Entry<FileItem, Boolean> entry : temp.entrySet()) {
			if (entry.getValue().booleanValue())
				ret.addItem(entry.getKey());
		}
		return ret;
	}

	// ---------------------------------------------------------------------------------------------
	// ListAdapter interface
	// ---------------------------------------------------------------------------------------------

	@Override
	public final boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public final boolean isEnabled(int position)
	{
		return true;
	}

	@Override
	public final int getCount() {
		final ArrayList<FileItem> _cur = cur_l.get();
		return _cur.size();
	}

	@Override
	public final Object getItem(int position) {
		final ArrayList<FileItem> _cur = cur_l.get();
		// Out-of-range positions give null instead of throwing.
		return position >= 0 && position < getCount() ? _cur.get(position) : null;
	}

	@Override
	public final long getItemId(int position) {
		// The position serves as the id, which is why hasStableIds returns false: positions shift
		// after a resort.
		return position;
	}

	@Override
	public final int getItemViewType(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		IViewFileItem item;
		// A recycled view is reused only if the current view mode owns it; new rows get this
		// adapter as checkbox listener, so toggles land in onCheckedChanged.
		if (convertView != null && vfile.isMyItem(convertView))
			item = (IViewFileItem)convertView;
		else
			item = vfile.createItem(context, this);
		final FileItem it = (FileItem)getItem(position);

		item.showCheckbox(getCheckboxVisible());
		// Items never toggled pass a null Boolean here.
		item.fillInformations(it, state.get(it));
		// setPolePosition is called only when the first visible position differs from the last one
		// sent, not once per row.
		if (vfile.requireThumbnail()) {
			final int temp = vfile.getFirstVisiblePosition();
			if (temp != of.get()) {
				of.set(temp);
				thumb.setPolePosition(temp);
			}
		}
		return (View)item;
	}

	@Override
	public final int getViewTypeCount() {
		return 1;
	}

	@Override
	public final boolean hasStableIds() {
		return false;
	}

	@Override
	public final boolean isEmpty() {
		final ArrayList<FileItem> _cur = cur_l.get();
		return _cur.isEmpty();
	}

	@Override
	public final void registerDataSetObserver(DataSetObserver observer) {
		// Null and duplicate observers are ignored; the lock matches the loops in the notify
		// methods.
		synchronized (data) {
			if (observer != null)
				if (!data.contains(observer))
					data.add(observer);
		}
	}

	@Override
	public final void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (data) {
			if (observer != null)
				data.remove(observer);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Implement myself nonstandard methods
	// ---------------------------------------------------------------------------------------------

	public final void notifyDataSetChanged() {
		// The pending list is swapped in first, so observers calling getCount or getView see the
		// new data.
		concreteDataSet();
		synchronized (data) {
			for (DataSetObserver ds : data)
				ds.onChanged();
		}
	}

	public final void notifyDataSetInvalidated() {
		concreteDataSet();
		synchronized (data) {
			for (DataSetObserver ds : data)
				ds.onInvalidated();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Implement OnCheckedChangeListener interface
	// ---------------------------------------------------------------------------------------------

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Row checkboxes carry their FileItem as tag, and untagged buttons are ignored.
		FileItem it = (FileItem)buttonView.getTag();
		if (it != null)
			state.put(it, isChecked);
	}

	// ---------------------------------------------------------------------------------------------
	// Other methods
	// ---------------------------------------------------------------------------------------------

	public final void process() {
		final FileListing list = manager.getListing();
		// A null listing leaves both lists as they were.
		if (list == null) return;
		final ArrayList<FileItem> _new;
		Comparator<FileItem> comp;
		final SortParameters _sp;
		SortParameters.SortRecord[] rec;
		final boolean is_mixed;
		FileListing old;

		_sp = getSortParameters();
		rec = _sp != null ? _sp.getRecords() : null;
		is_mixed = _sp != null ? _sp.isMixed() : false;
		// An empty record array is treated as no sorting.
		if (rec != null && rec.length <= 0)
			rec = null;

		_new = new ArrayList<FileItem>(list.getItems().size());
		// Records are applied last to first with stable sorts, so the first record is the main key
		// and later ones only break ties; for records [name, size], the list is sorted by size,
		// then by name, leaving equal names ordered by size.
		if (rec != null) {
			// Not mixed: paths come before files, and each group is sorted on its own.
			if (!is_mixed) {
				final ArrayList<FileItem> path = new ArrayList<FileItem>(list.getPaths());
				final ArrayList<FileItem> file = new ArrayList<FileItem>(list.getFiles());
				for (int i = rec.length - 1; i >= 0; i--) {
					comp = Factory.create(rec[i]);
					Collections.sort(path, comp);
					Collections.sort(file, comp);
				}
				_new.addAll(path);
				_new.addAll(file);
			} else {
				final ArrayList<FileItem> item = new ArrayList<FileItem>(list.getItems());
				for (int i = rec.length - 1; i >= 0; i--) {
					comp = Factory.create(rec[i]);
					Collections.sort(item, comp);
				}
				_new.addAll(item);
			}
		} else {
			if (!is_mixed) {
				_new.addAll(list.getPaths());
				_new.addAll(list.getFiles());
			} else
				_new.addAll(list.getItems());
		}

		// Reference comparison: a new FileListing object flags a reset of checks, while the same
		// object keeps them.
		old = fl.getAndSet(list);
		if (old != list)
			fu.set(true);
		// The result stays pending until a notify call makes it current.
		new_l.set(_new);
	}

	@Override
	public final void notifyThumbnailState(FileItem item, boolean active) {
		if (item != null)
			mex.sendMessage(Message.obtain(mex, 1, new Object[] { item, new Boolean(active) }));
	}

	@Override
	public final void notifyThumbnailLoaded(FileItem item, Drawable drw) {
		// A loaded drawable is posted as what 0; a null item or drawable is dropped.
		if (item != null && drw != null)
			mex.sendMessage(Message.obtain(mex, 0, new Object[] { item, drw }));
	}

	/**
	 * Storing a thumbnail changes nothing on screen.
	 */
	@Override
	public final void notifyThumbnailStored(FileItem item, String digest) {
	}

	// ---------------------------------------------------------------------------------------------
	// Private methods
	// ---------------------------------------------------------------------------------------------

	private final void concreteDataSet() {
		// After this both slots share one list object; process() always sets a new list instead of
		// changing this one.
		cur_l.set(new_l.get());
		// The reset happens once per listing change, since the flag is cleared here.
		if (fu.getAndSet(false)) {
			state.clear();
			of.set(-1);
		}
	}

	/**
	 * Created in the constructor with no Looper argument, so messages run on the constructing
	 * thread's Looper.
	 */
	private final class NotifyHandler extends Handler {
		@Override
		public final void handleMessage(Message msg) {
			final AbsListView alv;
			final View v;
			final Object[] data;

			alv = vfile.getCurrentAbsListView();
			try {
				if (alv != null) {
					data = (Object[])msg.obj;
					// The row is found by tag equal to the FileItem, so updates for rows scrolled
					// away or reused for another item are dropped.
					v = alv.findViewWithTag(data[0]);
					if (v instanceof IViewFileItemThumb) {
						switch (msg.what) {
						case 0:
							((IViewFileItemThumb)v).refreshThumbnail((Drawable)data[1]);
							break;
						case 1:
							((IViewFileItemThumb)v).refreshBusyState(((Boolean)data[1]).booleanValue());
							break;
						default:
							break;
						}
					}
				}
			} catch (Throwable ex) {}
		}
	};
}
