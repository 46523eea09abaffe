package it.medieval.blueftp.devices;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import app.support.ResourceUtils;

import it.medieval.blueftp.R;
import it.medieval.library.bt_api.IRemoteDevice;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ExpandableListAdapter implementation for showing devices.
 * Views are cached per device in a hashtable for each group.
 */
public final class DeviceListAdapter extends BaseExpandableListAdapter {

	// Constants ----------------------------------------------------------------------------------------

	private static final AtomicReference<String[]> groups = new AtomicReference<String[]>();

	// Methods ----------------------------------------------------------------------------------------

	/**
	 * Return the number of root elements.
	 */
	public final int getGroupCount() {
		return groups.get().length;
	}

	/**
	 * Return a certain group.
	 */
	public final Object getGroup(final int groupPosition) {
		return groups.get()[groupPosition];
	}

	/**
	 * Return the group' ID. It's group position actually.
	 */
	public final long getGroupId(final int groupPosition) {
		return groupPosition;
	}

	/**
	 * Return a view for a certain group.
	 */
	public final View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
		// One view per group is created and then reused; convertView is ignored. The text is set
		// again on every call, so a language change shows up on the next redraw.
		if (groups_view[groupPosition] == null)
			groups_view[groupPosition] = new ViewDeviceGroup(context);
		groups_view[groupPosition].setText((String)getGroup(groupPosition));
		return groups_view[groupPosition];
	}

	/**
	 * Return the number of elements in a certain group.
	 */
	public final int getChildrenCount(final int groupPosition) {
		// The group position is used directly as the DeviceBank type, so the order of
		// device_groups must follow BOOKMARKS, RECENT, CACHE, FOUND. Positions past the last type
		// read the FOUND bank.
		return db.getCount(groupPosition);
	}

	/**
	 * Return a certain device as children.
	 */
	public final Object getChild(final int groupPosition, final int childPosition) {
		return db.getDevice(groupPosition, childPosition);
	}

	/**
	 * Return the child ID. It's our childPosition.
	 */
	public final long getChildId(final int groupPosition, final int childPosition) {
		return childPosition;
	}

	/**
	 * Return a view for a given element of a given group.
	 */
	public final View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent) {
		final IRemoteDevice device = db.getDevice(groupPosition, childPosition);
		// Views are cached per device, keyed by the device's equals/hashCode. A null device cannot
		// be a Hashtable key, so it gets a fresh, uncached view on every call.
		ViewDeviceItem item = (device != null) ? table[groupPosition].get(device) : null;
		if (item == null) {
			item = new ViewDeviceItem(context);
			item.updateDevice(device);
			item.setDevice(device);
			if (device != null)
				table[groupPosition].put(device, item);
		}
		return item;
	}

	/**
	 * Return true is a given child is selectable or not.
	 */
	public final boolean isChildSelectable(final int groupPosition, final int childPosition) {
		return true;
	}

	/**
	 * Return if exist stable IDs or not.
	 */
	public final boolean hasStableIds() {
		return true;
	}

	/**
	 * Called when a device is updated.
	 */
	public final void updateDevice(final IRemoteDevice device) {
		for(int i = 0; i < table.length; i++) {
			// Hashtable rejects null keys, so the device must be non-null. DeviceBank.addDevice
			// only calls this with a non-null device.
			final ViewDeviceItem div = table[i].get(device);
			if (div != null) {
				div.refresh();
				div.invalidate();
			}
		}
	}

	/**
	 * Update the entire list of devices.
	 */
	public final void updateAll() {
		for(int i = 0; i < table.length; i++) {
			// Every cached view is refreshed, including views for devices no longer in the bank.
			final Enumeration<ViewDeviceItem> e = table[i].elements();
			while(e.hasMoreElements()) {
				final ViewDeviceItem div = e.nextElement();
				div.refresh();
				div.invalidate();
			}
		}
	}

	/**
	 * Method for change the local.
	 */
	public final static void onLanguageChanged() {
		// The groups array is static, so this affects every adapter at once.
		groups.set(ResourceUtils.getStringArray2(R.array.device_groups));
	}

	/**
	 * Create arrays for languages and groups.
	 */
	private final static void createGroups() {
		// Only the first construction loads the group names; later adapters reuse them.
		if (groups.get() == null) 
			onLanguageChanged();
	}

	// Constructor ----------------------------------------------------------------------------------------

	/**
	 * Constructor method.
	 */
	@SuppressWarnings("unchecked")
	public DeviceListAdapter(final Context context) {
		createGroups();

		this.context = context;
		this.db = DeviceBank.getInstance();
		// The view and table arrays are sized once from the current group count.
		final int group_count = getGroupCount();

		groups_view = new ViewDeviceGroup[group_count];
		table = new Hashtable[group_count];
		for(int i = 0; i < group_count; i++)
			table[i] = new Hashtable<IRemoteDevice, ViewDeviceItem>();
	}

	// Attributes ----------------------------------------------------------------------------------------

	/** An array of ViewDeviceGroup for groups. It's a cache. */
	private final ViewDeviceGroup[] groups_view;
	/** A Hashtable, to store all view associated to each device. */
	@SuppressWarnings("unchecked")
	private final Hashtable<IRemoteDevice, ViewDeviceItem>[] table;

	/** The link to the database. */
	private final DeviceBank db;
	/** Context of activity. */
	private final Context context;
}
