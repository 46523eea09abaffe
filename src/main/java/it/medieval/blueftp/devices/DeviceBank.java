package it.medieval.blueftp.devices;

import android.content.Context;
import android.content.SharedPreferences;

import it.medieval.library.bt_api.DeviceClass;
import it.medieval.library.bt_api.ILocalDevice;
import it.medieval.library.bt_api.IRemoteDevice;

import java.util.Iterator;
import java.util.Vector;

/**
 * Implementation for a pool of Bluetooth devices.
 */
public final class DeviceBank {

	// Constants ----------------------------------------------------------------------------------------

	/** Bank for bookmarks. */
	public static final int BOOKMARKS = 0;
	/** Bank for recents. */
	public static final int RECENT = 1;
	/** Bank for cache. */
	public static final int CACHE = 2;
	/** Bank for founds. */
	public static final int FOUND = 3;
	/** Number of types of bank. */
	public static final int NUM_TYPES = FOUND + 1;

	/** Name of DB. */
	private static final String DB_NAME = "db_devices";
	/** Prefix for elements of bookmarks. */
	private static final String BOOK_PREFIX = "book_";
	/** Prefix for elements of last devices. */
	private static final String LAST_PREFIX = "last_";

	/** Key prefix for MAC address. */
	private static final String MAC_PREFIX = "mac_";
	/** Key prefix for device name. */
	private static final String NAM_PREFIX = "nam_";
	/** Key prefix for CoD. */
	private static final String COD_PREFIX = "cod_";

	// Attributes ----------------------------------------------------------------------------------------

	/** Singleton instance. */
	private static DeviceBank _instance = null;

	/**
	 * Return the instance of Singleton.
	 */
	public static final synchronized DeviceBank getInstance() {
		if (_instance == null)
			_instance = new DeviceBank();
		return _instance;
	}

	/**
	 * Flag to remember data loaded: we load only one time.
	 */
	private static boolean loaded = false;

	// Methods ----------------------------------------------------------------------------------------

	/**
	 * Add an observer for this class.
	 */
	public final void addObserver(final DeviceListAdapter anObserver) {
		// Null is ignored, and an observer already registered is not added twice.
		if (anObserver != null) {
			synchronized (observer) {
				if (!observer.contains(anObserver))
					observer.add(anObserver);
			}
		}
	}

	/**
	 * Delete an observer from this class.
	 */
	public final void delObserver(final DeviceListAdapter anObserver) {
		if (anObserver != null) {
			synchronized (observer) {
				observer.remove(anObserver);
			}
		}
	}

	/**
	 * Return the Vector associated to the type.
	 */
	@SuppressWarnings("unchecked")
	public final Vector<IRemoteDevice> getVector(final int type) {
		// A type outside 0..NUM_TYPES-1 falls back to the FOUND bank instead of failing, so
		// callers passing a list position never get an exception here.
		return (type >= 0 && type < NUM_TYPES) ? bank[type] : bank[FOUND];
	}

	/**
	 * Return if the correspondent Vector is empty or not.
	 */
	public final boolean isEmpty(final int type) {
		return getVector(type).isEmpty();
	}

	/**
	 * Return the size of the correspondent Vector.
	 */
	public final int getCount(final int type) {
		return getVector(type).size();
	}

	/**
	 * Method for add a device to a given Vector.
	 * If the device is in the vector, we call updateDevice.
	 * Utility to set the same device in more rooms.
	 */
	public final void addDevice(final int type, final IRemoteDevice device) {
		if (device != null) {
			final Vector<IRemoteDevice> v = getVector(type);
			// Membership relies on the device's equals. A device already present is not added
			// again; instead, the observers refresh its view.
			if (!v.contains(device)) {
				v.addElement(device);
				notifyChanges();
			} else
				updateDevice(device);
		}
	}

	/**
	 * Method for delete an element from a given Vector.
	 */
	public final void deleteDevice(final int type, final IRemoteDevice device) {
		if (device != null) {
			final Vector<IRemoteDevice> v = getVector(type);
			final int index = v.indexOf(device);
			if (index != -1) {
				v.remove(index);
				notifyChanges();
			}
		}
	}

	/**
	 * Delete all devices of the given Vector.
	 */
	public final void deleteAll(final int type) {
		final Vector<IRemoteDevice> v = getVector(type);
		// Observers are notified even when the bank was already empty.
		v.removeAllElements();
		notifyChanges();
	}

	/**
	 * Return if Bank has a certain device or not.
	 */
	public final boolean hasDevice(final int type, final IRemoteDevice device) {
		return getVector(type).contains(device);
	}

	/**
	 * Method for update informations about a certain devices.
	 */
	public final void updateDevice(final IRemoteDevice device) {
		// Observers are called while holding the observer lock, so add and remove calls wait until
		// the loop ends.
		synchronized (observer) {
			final Iterator<DeviceListAdapter> i = observer.iterator();
			while (i.hasNext())
				i.next().updateDevice(device);
		}
	}

	/**
	 * Update the cache vector with paired and remote devices.
	 */
	public final static void updateCache(final ILocalDevice localBT) {
		if (localBT != null) {
			final Vector<IRemoteDevice> cache = getInstance().getVector(CACHE);
			if (cache != null) {
				cache.clear();
				// Pass 0 adds paired devices and pass 1 adds remote ones, so paired devices come
				// first. Each pass has its own catch, so a failure in one list still lets the
				// other fill in. Duplicates across the two lists are skipped. Observers are not
				// notified.
				for(int i = 0; i <= 1; i++)
					try {
						final IRemoteDevice[] devs = (i == 0) ? localBT.listPairedDevices() : localBT.listRemoteDevices();
						if (devs != null) {
							for(final IRemoteDevice dev : devs) {
								if (dev != null && !cache.contains(dev))
									cache.add(dev);
							}
						}						
					} catch(final Throwable e) {}
			}
		}
	}

	/** 
	 * Return the device with a certain position of a Vector.
	 */
	public final IRemoteDevice getDevice(final int type, final int index) {
		// An out-of-range index, or any other failure, yields null.
		IRemoteDevice device = null;
		try {
			device = getVector(type).elementAt(index);
		} catch(final Throwable e) {}
		return device;
	}

	/**
	 * Load data saved in DB.
	 */
	public final static void loadData(final Context context, final ILocalDevice localBT) {
		// Loading happens at most once per process because the flag is static. With a null localBT
		// nothing is read and the flag stays false.
		if (localBT != null && !loaded) {
			final SharedPreferences db = context.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
			loadDataVector(db, BOOK_PREFIX, localBT, getInstance().getVector(BOOKMARKS));
			loadDataVector(db, LAST_PREFIX, localBT, getInstance().getVector(RECENT));
			updateCache(localBT);
			loaded = true;
		}
	}

	/**
	 * Save data to database associated to this Vector.
	 */
	public final static void saveData(final Context context) {
		// Nothing is saved until loadData has run. Without this check, the empty vectors would
		// overwrite what is stored.
		if (loaded) {
			final SharedPreferences preferences = context.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
			final SharedPreferences.Editor db = preferences.edit();
			// Everything is cleared first so entries from a longer previous list do not survive
			// past the new last index.
			db.clear();
			saveDataVector(db, BOOK_PREFIX, getInstance().getVector(BOOKMARKS));
			saveDataVector(db, LAST_PREFIX, getInstance().getVector(RECENT));
			db.commit();
		}
	}

	/**
	 * Load data saved in DB, only for a specific Vector.
	 */
	private final static void loadDataVector(final SharedPreferences db, final String prefix, final ILocalDevice localBT, final Vector<IRemoteDevice> v) {
		// Entries are read from index 0 upward and the loop stops at the first index with no MAC,
		// e.g. book_mac_0, book_mac_1, and so on. A missing CoD reads as 0. A device that cannot
		// be created is skipped, but reading goes on.
		for(int i = 0; true; i++) {
			final String mac = db.getString(prefix + MAC_PREFIX + i, null);
			final String nam = db.getString(prefix + NAM_PREFIX + i, null);
			final int  cod = db.getInt(prefix + COD_PREFIX + i, 0);
			if (mac != null)
				try {
					final IRemoteDevice device = localBT.createRemoteDevice(mac, nam, cod);
					if (!v.contains(device))
						v.add(device);
				} catch(final Throwable e) {}
			else
				break;
		}
	}

	/**
	 * Save data to database associated to this Vector.
	 */
	private final static void saveDataVector(final SharedPreferences.Editor db, final String prefix, final Vector<IRemoteDevice> v) {
		// The counter advances only for devices actually written, so indices stay contiguous.
		// loadDataVector stops at the first gap, so any later entries would otherwise be lost.
		int counter = 0;
		for(final IRemoteDevice dev : v) {
			try {
				final String mac = dev.getAddress();
				String nam;
				try {
					nam = dev.getName(true);
				} catch(final Throwable e) { nam = null; }
				// This value is stored when the device class cannot be read.
				int cod = DeviceClass.EMPTY_COD;
				try {
					cod = dev.getDeviceClass(true).getClassOfDevice();
				} catch(final Throwable e) {}
				if (mac != null) {
					db.putString(prefix + MAC_PREFIX + counter, mac);
					// The name may be null; it is read back as null.
					db.putString(prefix + NAM_PREFIX + counter, nam);
					db.putInt(prefix + COD_PREFIX + counter, cod);
					counter++;
				}
			} catch(final Throwable e) {}
		}
	}

	/**
	 * Constructor method.
	 */
	private DeviceBank() {
		// Every bank is allocated here, so getVector never returns null.
		for(int i = 0; i < NUM_TYPES; i++)
			bank[i] = new Vector<IRemoteDevice>();
		observer = new Vector<DeviceListAdapter>();
	}

	/**
	 * Utility method for notify to observer.
	 */
	private final void notifyChanges() {
		synchronized (observer) {
			final Iterator<DeviceListAdapter> i = observer.iterator();
			while (i.hasNext())
				i.next().notifyDataSetChanged();
		}
	}

	// Attributes ----------------------------------------------------------------------------------------

	/** An array of Vector for implementation pool. */
	@SuppressWarnings("unchecked")
	private final Vector<IRemoteDevice>[] bank = new Vector[NUM_TYPES];

	/** Observer associated to this class. */
	private final Vector<DeviceListAdapter> observer;
}
