/*
 * Process-wide singleton holding the device lists and a set of hidden addresses, persisted in the
 * private preferences file db_devices. load runs once, restoring lists 0 and 1 and the hidden
 * addresses, then rebuilding list 2 from the service's known and bonded devices minus hidden ones.
 * save writes the same data back, but only after load has run. Removing a device from list 2 hides
 * its address and adding one to list 0 or 1 unhides it. Registered adapters redraw when a list
 * changes, or rebind one row when an existing device is re-added.
 */
package app.devices;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Vector;

import app.bluetooth2.BluetoothDevice;
import app.bluetooth2.BluetoothService;

/**
 * A device registry containing 4 lists of {@link BluetoothDevice} instances;
 * any out-of-range list id falls back to the last list.
 * 
 */
public final class DeviceRegistry
{
	// single reference
	private static DeviceRegistry instance        = null;
	/**
	 * Set only by load; save does nothing until it is true, so an early save cannot replace the
	 * stored data with empty lists.
	 */
	private static boolean        loaded          = false;
	//
	private final Vector<BluetoothDevice>[] deviceLists     = new Vector[4];
	private final Vector<DeviceListAdapter> listeners;
	//
	private final Vector<String>            hiddenAddresses;
	
	private DeviceRegistry()
	{
		int x;
		
		for (x = 0; x < deviceLists.length; x ++)
		{
			deviceLists[x] = new Vector();
		}
		
		listeners     = new Vector();
		hiddenAddresses = new Vector();
	}
	
	public synchronized static final DeviceRegistry getInstance()
	{
		if (instance == null)
		{
			instance = new DeviceRegistry();
		}
		
		return instance;
	}
	
	private static final boolean isHidden(final BluetoothDevice d)
	{
		try
		{
			// Any failure, such as a null device, counts as not hidden.
			return getInstance().hiddenAddresses.contains(d.getAddress());
		}
		catch (Throwable th)
		{
		}
		
		return false;
	}
	
	@SuppressWarnings({"unchecked","unused"})
	private static final void loadAddresses(final SharedPreferences sp, final String spName, final Vector<String> list)
	{
		final String     s = sp.getString(spName, null);
		final String[] tmp;
		
		if (s != null)
		{
			// Addresses are stored space-separated; repeated addresses are added once.
			tmp = s.split(" ");
			
			if (tmp != null)
			{
				for (final String example : tmp)
				{
					if (example != null)
					{
						if (!list.contains(example))
						{
							list.add(example);
						}
					}
				}
			}
		}
	}
	
	public synchronized static final void load(final Context ctx, final BluetoothService service)
	{
		// checks
		if (service == null) return;
		
		if (!loaded)
		{
			final SharedPreferences sp = ctx.getSharedPreferences("db_devices", Context.MODE_PRIVATE);
			final DeviceRegistry    rs = getInstance();
			
			loadDevices(sp, "book_", service, rs.getList(0));
			loadDevices(sp, "last_", service, rs.getList(1));
			loadAddresses(sp, "cache_hide", rs.hiddenAddresses);
			
			// List 2 is built after the hidden addresses are loaded, because refreshDevices
			// filters by them.
			refreshDevices(service);
			
			loaded = true;
		}
	}
	
	@SuppressWarnings("unused")
	private static final void loadDevices(final SharedPreferences sp, final String prefix, final BluetoothService service, final Vector<BluetoothDevice> list)
	{
		String              n, a;
		int                 i, b;
		BluetoothDevice d;
		
		// Entries are read at consecutive indexes until the first missing address, e.g. book_mac_0
		// and book_mac_1 are read and a missing book_mac_2 stops the loop, so saveDevices must
		// write indexes without gaps.
		for (i = 0; true; i ++)
		{
			a = sp.getString(prefix + "mac_" + i, null);
			n = sp.getString(prefix + "nam_" + i, null);
			b = sp.getInt(prefix + "cod_" + i, 0);
			
			if (a == null) break;
									
			try
			{
				// A device the service cannot create is skipped and the loop goes on.
				d = service.createDevice(a, n, b);
				if (!list.contains(d)) list.add(d);
			}
			catch (Throwable th)
			{
			}
		}
	}
	
	private final void notifyListeners()
	{
		synchronized (listeners)
		{
			for (final DeviceListAdapter l : listeners)
			{
				l.notifyDataSetChanged();
			}
		}
	}
	
	@SuppressWarnings({"unchecked","unused"})
	private static final void saveAddresses(final Editor editor, final String spName, final Vector<String> list)
	{
		StringBuilder sb;
		
		if ((list != null) && !list.isEmpty())
		{
			sb = new StringBuilder();
			
			// Iterates a clone so a concurrent change to the list cannot break the loop.
			for (final String item : (Vector<String>) list.clone())
			{
				if (sb.length () > 0) sb.append(' ');				
				sb.append(item);
			}
			
			try
			{
				editor.putString(spName, sb.toString());
			}
			catch (Throwable th)
			{
			}
		}
		else
		{
			try
			{
				// An empty list removes the key rather than storing an empty string.
				editor.remove(spName);
			}
			catch (Throwable th)
			{
			}
		}
	}
	
	public synchronized static final void save(final Context ctx)
	{
		Editor         editor;
		DeviceRegistry rs;
		
		if (loaded)
		{
			editor = ctx.getSharedPreferences("db_devices", Context.MODE_PRIVATE).edit();
			// Clearing first drops entries at indexes beyond the current list sizes, which
			// loadDevices would otherwise read back.
			editor.clear();
			
			rs     = getInstance();
			
			saveDevices(editor, "book_", rs.getList(0));
			saveDevices(editor, "last_", rs.getList(1));
			saveAddresses(editor, "cache_hide", rs.hiddenAddresses);
			
			editor.commit();
		}
	}
	
	@SuppressWarnings("unused")
	private static final void saveDevices(final Editor editor, final String prefix, final Vector<BluetoothDevice> list)
	{
		int     b, i = 0;
		String  n, a;
		
		for (final BluetoothDevice d : list)
		{
			try
			{				
				a = d.getAddress();
				n = null;
				b = 0xFF000000;
				
				try
				{
					n = d.getDisplayName(true);
				}
				catch (Throwable th)
				{
				}
				
				try
				{
					b = d.getDeviceClass(true).getBits();
				}
				catch (Throwable th)
				{
				}
				
				if (a != null)
				{
					editor.putString(prefix + "mac_" + i, a);
					editor.putString(prefix + "nam_" + i, n);
					editor.putInt(prefix + "cod_" + i, b);
					
					// The index advances only for devices actually written, keeping the keys
					// gap-free.
					i ++;
				}
			}
			catch (Throwable th)
			{
			}
		}
	}
	
	public static final void refreshDevices(final BluetoothService service)
	{
		BluetoothDevice[] tmp;
		Vector<BluetoothDevice> list;
		
		// checks
		if (service == null) return;
		
		if ((list = getInstance().getList(2)) == null) return;		
		// List 2 is rebuilt from scratch each call; listeners are not notified here.
		list.clear();
		
		for (int x = 0; x <= 1; x ++)
		{
			try
			{
				// Pass 0 adds known devices and pass 1 bonded ones; a device in both is added
				// once, and a failure in one pass does not stop the other.
				tmp = (x == 0 ? service.getKnownDevices() : service.getBondedDevices());
				
				if (tmp != null)
				{
					for (final BluetoothDevice d : tmp)
					{
						if (d != null)
						{
							if (!list.contains(d) && !isHidden(d))
							{
								list.add(d);
							}
						}
					}
				}
			}
			catch (Throwable th)
			{
			}
		}
	}
	
	public final void addDevice(final int listId, final BluetoothDevice dev)
	{
		// checks
		if (dev == null) return;
		
		final Vector v = getList(listId);
		
		// A device already present is not added again; its row is rebound in each listening
		// adapter instead.
		if (!v.contains(dev))
		{
			v.addElement(dev);
			notifyListeners();
		}
		else
		{
			this.notifyDeviceChanged(dev);
		}
		
		// clear cache
		if ((listId == 1) || (listId == 0))
		{
			// Adding to list 0 or 1 unhides the address, so the next refreshDevices can put it
			// back in list 2.
			try
			{
				hiddenAddresses.remove(dev.getAddress());
			}
			catch (Throwable th)
			{
			}
		}
	}
	
	public final void addListener(final DeviceListAdapter l)
	{
		// checks
		if (l == null) return;
		
		synchronized (listeners)
		{
			if (!listeners.contains(l))
			{
				listeners.add(l);
			}
		}
	}
	
	public final void removeListener(final DeviceListAdapter l)
	{
		// checks
		if (l == null) return;
		
		synchronized (listeners)
		{
			listeners.remove(l);
		}
	}
	
	public final void clearList(final int listId)
	{
		getList(listId).removeAllElements();
		notifyListeners();
	}
	
	public final void removeDevice(final int listId, final BluetoothDevice dev)
	{
		// checks
		if (dev == null) return;
		
		final Vector v = getList(listId);
		final int    i = v.indexOf(dev);
		
		if (i != -1)
		{
			v.remove(i);
			notifyListeners();
		}
		
		// cache
		if (listId == 2)
		{
			// Removing from list 2 hides the address from later refreshDevices calls, even when
			// the device was not in the list.
			try
			{
				final String addr = dev.getAddress();
				
				if (!hiddenAddresses.contains(addr))
				{
					hiddenAddresses.add(addr);
				}
			}
			catch (Throwable th)
			{
			}
		}
	}
	
	public final int getCount(final int listId)
	{
		return getList(listId).size();
	}
	
	public final BluetoothDevice getDevice(final int listId, final int index)
	{
		try
		{
			// An out-of-range index returns null instead of throwing.
			return getList(listId).elementAt(index);
		}
		catch (Throwable th)
		{
			return null;
		}
	}
	
	public final Vector<BluetoothDevice> getList(final int listId)
	{
		if ((listId >= 0) && (listId < 4))
		{
			return deviceLists[listId];
		}
		else
		{
			return deviceLists[3];
		}
	}
	
	public final boolean containsDevice(final int listId, final BluetoothDevice dev)
	{
		return getList(listId).contains(dev);
	}
	
	public final boolean isListEmpty(final int listId)
	{
		return getList(listId).isEmpty();
	}
	
	public final void notifyDeviceChanged(final BluetoothDevice dev)
	{
		synchronized (listeners)
		{
			for (final DeviceListAdapter l : listeners)
			{
				l.refreshItem(dev);
			}
		}
	}
}
