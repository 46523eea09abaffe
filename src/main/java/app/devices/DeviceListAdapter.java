/*
 * Expandable-list adapter over the shared DeviceRegistry: each group is the registry list with the
 * same index, titled from a string-array resource, and each child is the device at that position.
 * Row views are created once per device and group and cached by device, so getChildView ignores
 * convertView and returns the cached row. refreshItem and refreshAllItems rebind cached rows in
 * place.
 */
package app.devices;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import app.support.ResourceUtils;

import it.medieval.blueftp.R;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

import app.bluetooth2.BluetoothDevice;

public final class DeviceListAdapter extends BaseExpandableListAdapter
{
	/**
	 * Shared by all adapters and replaced by loadGroupNames; each adapter sizes its per-group
	 * arrays from its length at construction, so that length must stay the same afterwards.
	 */
	private final static AtomicReference<String[]>      groupNames     = new AtomicReference<String[]>();
	//
	private final DeviceRegistry                        registry;
	private final Context                               context;
	private final DeviceGroupView[]                     groupViews;
	private final Hashtable<BluetoothDevice, DeviceItemView>[] itemViewsByGroup;
	
	public DeviceListAdapter(final Context ctx)
	{
		super();
		
		// Must run before getGroupCount below, which reads the shared names array.
		ensureGroupNames();
		
		this.context      = ctx;
		this.registry     = DeviceRegistry.getInstance();
		this.groupViews   = new DeviceGroupView[getGroupCount()];
		// One row cache per group, since the same device can sit in more than one registry list.
		this.itemViewsByGroup = new Hashtable[getGroupCount()];
		
		for (int x = 0; x < itemViewsByGroup.length; x ++)
		{
			itemViewsByGroup[x] = new Hashtable();
		}
	}
	
	private final static void ensureGroupNames()
	{
		if (groupNames.get() == null)
		{
			loadGroupNames();
		}
	}

	public final static void loadGroupNames()
	{
		groupNames.set(ResourceUtils.getStringArray2(R.array.device_groups));
	}
		
	public final void refreshAllItems()
	{
		Enumeration<DeviceItemView> views;
		DeviceItemView iv;
		
		for (int x = 0; x < itemViewsByGroup.length; x ++)
		{
			views = itemViewsByGroup[x].elements();
			
			while (views.hasMoreElements())
			{
				iv = views.nextElement();
				iv.refresh();
				iv.invalidate();
			}
		}
	}
		
	public final void refreshItem(final BluetoothDevice dev)
	{
		DeviceItemView iv;
		
		for (int x = 0; x < itemViewsByGroup.length; x ++)
		{
			// Every group is searched, as the device may have a row in several.
			iv = itemViewsByGroup[x].get(dev);
			
			if (iv != null)
			{
				iv.refresh();
				iv.invalidate();
			}
		}
	}
	
	@Override
	public final Object getChild(final int groupPosition, final int childPosition)
	{
		return registry.getDevice(groupPosition, childPosition);
	}
	
	@Override
	public final long getChildId(final int groupPosition, final int childPosition)
	{
		return childPosition;
	}
	
	@Override
	public final View getChildView(
		final int         groupPosition,
		final int         childPosition,
		final boolean     isLastChild,
		final View        convertView,
		final ViewGroup   parent)
	{
		final BluetoothDevice dev = registry.getDevice(groupPosition, childPosition);
		// A null device, which the registry returns for an out-of-range index, gets a fresh
		// uncached view each time; bindDevice ignores null, so that row stays blank.
		DeviceItemView  iv  = ((dev != null) ? itemViewsByGroup[groupPosition].get(dev) : null);
		
		if (iv == null)
		{
			iv  = new DeviceItemView(context);
			iv.bindDevice(dev);
			iv.setDevice (dev);
			
			if (dev != null)
			{
				itemViewsByGroup[groupPosition].put(dev, iv);
			}
		}
		
		return iv;
	}
	
	@Override
	public final int getChildrenCount(final int groupPosition)
	{
		return registry.getCount(groupPosition);
	}
	
	@Override
	public final Object getGroup(final int groupPosition)
	{
		return groupNames.get()[groupPosition];
	}
	
	@Override
	public final int getGroupCount()
	{
		return groupNames.get().length;
	}
	
	@Override
	public final long getGroupId(final int groupPosition)
	{
		return groupPosition;
	}
	
	@Override
	public final View getGroupView(
		final int         groupPosition,
		final boolean     isExpanded,
		final View        convertView,
		final ViewGroup   parent)
	{
		// One header view per group is created and reused; only its text is reset on each call.
		if (groupViews[groupPosition] == null)
		{
			groupViews[groupPosition] = new DeviceGroupView(context);
		}
		
		groupViews[groupPosition].setText((String) getGroup(groupPosition));
		return groupViews[groupPosition];
	}
	
	@Override
	public final boolean hasStableIds()
	{
		return true;
	}
	
	@Override
	public final boolean isChildSelectable(final int groupPosition, final int childPosition)
	{
		return true;
	}
}
