/*
 * Receives platform Bluetooth broadcasts and turns them into callbacks on three listener lists,
 * while caching one RemoteDevice per native device so that every event refers to the same object.
 * A single instance is created by register, which also registers it with the application context;
 * getInstance returns null before that and after unregister. State, scan mode and local name
 * events are compared with the last delivered value and dropped when nothing changed. Discovery
 * start and finish are paired through pendingNotify, so listeners get each start once and a finish
 * only after a start. Throwables from listeners are swallowed so that delivery to the remaining
 * listeners goes on.
 */
package bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import app.bluetooth2.AdapterStateListener;
import app.bluetooth2.BluetoothDevice;
import app.bluetooth2.ConnectionListener;
import app.bluetooth2.DeviceClass;
import app.bluetooth2.DiscoveryListener;

public final class BluetoothStateReceiver extends BroadcastReceiver {
	private static BluetoothStateReceiver instance;
	/**
	 * Tracks whether the instance is registered with a context, so registerReceiver and
	 * unregisterReceiver2 do nothing when called a second time.
	 */
	private static boolean registered;
	/**
	 * Every action comes from BluetoothConstants, and onReceive compares incoming actions against
	 * the same fields.
	 */
	private final IntentFilter filter;
	/**
	 * Searched with equals against native devices or address strings; no method here removes
	 * entries, so a device stays cached after it disconnects or disappears.
	 */
	private final Vector<RemoteDevice> devices;
	private final Vector<DiscoveryListener> stateListeners;
	private final Vector<ConnectionListener> connectionListeners;
	private final Vector<AdapterStateListener> scanListeners;
	/**
	 * Cleared by startDiscovery and unregisterReceiver2 and set by cancelDiscovery; the
	 * discovery-finished branch hands its value to listeners.
	 */
	public final AtomicBoolean scanning;
	/**
	 * True from a delivered discovery-started notification until the matching discovery-finished
	 * broadcast; isDiscovering reads it.
	 */
	public final AtomicBoolean pendingNotify;
	/**
	 * The last delivered state and scan mode start at Integer.MAX_VALUE and the last name at null,
	 * so the first broadcast of each kind notifies unless it maps to that same value.
	 */
	private int lastState;
	private int lastScanMode;
	private String lastName;

	private BluetoothStateReceiver() {
		BluetoothConstants mapper = BluetoothConstants.getInstance();

		this.filter = new IntentFilter();
		this.filter.addAction(mapper.actionStateChanged);
		this.filter.addAction(mapper.actionScanModeChanged);
		this.filter.addAction(mapper.actionLocalNameChanged);
		this.filter.addAction(mapper.actionDiscoveryStarted);
		this.filter.addAction(mapper.actionFound);
		this.filter.addAction(mapper.actionDiscoveryFinished);
		this.filter.addAction(mapper.actionNameChanged);
		this.filter.addAction(mapper.actionPairingRequest);
		this.filter.addAction(mapper.actionPairingCancel);
		this.filter.addAction(mapper.actionBondStateChanged);
		this.filter.addAction(mapper.actionAclConnected);
		this.filter.addAction(mapper.actionAclDisconnected);
		this.filter.addAction(mapper.actionAclDisconnectRequested);
		this.filter.addAction(mapper.actionDisappeared);
		this.filter.addAction(mapper.actionClassChanged);

		this.devices = new Vector<RemoteDevice>();
		this.stateListeners = new Vector<DiscoveryListener>();
		this.connectionListeners = new Vector<ConnectionListener>();
		this.scanListeners = new Vector<AdapterStateListener>();
		this.scanning = new AtomicBoolean();
		this.pendingNotify = new AtomicBoolean();
		this.lastState = Integer.MAX_VALUE;
		this.lastScanMode = Integer.MAX_VALUE;
		this.lastName = null;
	}

	/**
	 * Linear search relying on RemoteDevice.equals, which is given native device objects or
	 * address strings; returns null when nothing matches. Java monitors are reentrant, so
	 * getOrCreateDevice can call this while it already holds the devices lock.
	 */
	private final RemoteDevice findDevice(Object obj) {
		RemoteDevice ret = null;
		synchronized (this.devices) {

			for (RemoteDevice d : this.devices) {
				if ((d != null) && (d.equals(obj))) {
					ret = d;
					break;
				}

			}

		}

		return ret;
	}

	public static final synchronized BluetoothStateReceiver getInstance() {
		return instance;
	}

	public static final synchronized boolean isCreated() {
		return instance != null;
	}

	/**
	 * Creates the instance only if none exists; with an instance already present the call does
	 * nothing, even when the context is null.
	 */
	public static final synchronized void register(Context paramContext) {
		if (instance == null) {
			if (paramContext == null)
				throw new NullPointerException(
						"bt_api->version3->al_Callback->register) Context is null!");
			instance = new BluetoothStateReceiver();
			registerReceiver(paramContext);
		}
	}

	/**
	 * Registers with the application context rather than the given one, and unregisterReceiver2
	 * unregisters from the application context as well.
	 */
	public static final synchronized void registerReceiver(Context context) {
		if ((!registered) && (context != null) && (instance != null)) {
			context.getApplicationContext().registerReceiver(instance,
					instance.filter);
			registered = true;
		}

	}

	/**
	 * Any throwable from the wrapper turns into -16777216, the same class value used for devices
	 * looked up without class data.
	 */
	private static final int readClassValue(Object deviceClassObject) {
		int ret;
		try {
			ret = DeviceClassWrapper.getInstance().getClassValue(
					deviceClassObject);
		} catch (Throwable localThrowable) {
			ret = -16777216;
		}
		return ret;
	}

	/**
	 * Unregisters and then drops the instance, and its cached devices and listeners with it, so
	 * getInstance returns null until register runs again.
	 */
	public static final synchronized void unregister(Context paramContext) {
		if (instance != null) {
			if (paramContext == null)
				throw new NullPointerException(
						"bt_api->version3->al_Callback->unregister) Context is null!");
			unregisterReceiver2(paramContext);
			instance = null;
		}
	}

	public static final synchronized void unregisterReceiver2(Context paramContext) {
		if ((registered) && (paramContext != null) && (instance != null)) {
			paramContext.getApplicationContext().unregisterReceiver(instance);

			// Discovery-finished broadcasts stop arriving once unregistered, so both flags are
			// reset here; otherwise pendingNotify could stay true and keep isDiscovering returning
			// true.
			instance.scanning.set(false);
			instance.pendingNotify.set(false);

			registered = false;
		}
	}

	/**
	 * Null listeners and ones already in the list are ignored; the other two add methods follow
	 * the same rule.
	 */
	public final void addDiscoveryListener(DiscoveryListener stateListener) {
		if (stateListener != null)
			synchronized (this.stateListeners) {
				if (!this.stateListeners.contains(stateListener))
					this.stateListeners.add(stateListener);
			}
	}

	public final void addConnectionListener(ConnectionListener connListener) {
		if (connListener != null)
			synchronized (this.connectionListeners) {
				if (!this.connectionListeners.contains(connListener))
					this.connectionListeners.add(connListener);
			}
	}

	public final void addStateListener(AdapterStateListener scanListener) {
		if (scanListener != null)
			synchronized (this.scanListeners) {
				if (!this.scanListeners.contains(scanListener))
					this.scanListeners.add(scanListener);
			}
	}

	public final RemoteDevice getDevice(Object nativeDevice)
			throws IllegalAccessException {
		// Class -16777216 and rssi -1 are passed on, and they also reach updateFrom when the
		// device is already cached.
		return getOrCreateDevice(nativeDevice, null, -16777216, -1);
	}

	public final RemoteDevice getOrCreateDevice(Object nativeDevice,
			String name, int deviceClass, int rssi) throws IllegalAccessException {
		// The lookup and the insert happen under one devices lock, so two callers cannot add the
		// same device twice. A String builds a RemoteDevice from an address and any other object
		// builds one from the native device; an existing entry gets updateFrom instead.
		synchronized (this.devices) {
			RemoteDevice ret = findDevice(nativeDevice);

			if (ret == null) {
				if ((nativeDevice instanceof String))
					ret = new RemoteDevice((String) nativeDevice, name, deviceClass, rssi);
				else
					ret = new RemoteDevice(nativeDevice, name, deviceClass, rssi);
				
				this.devices.add(ret);
			} else {
				ret.updateFrom(name, deviceClass, rssi);
			}
			return ret;
		}
	}

	/**
	 * Copies the cache into a new array while holding the lock, so callers can iterate it while
	 * the cache keeps changing.
	 */
	public final BluetoothDevice[] getDevices() {
		BluetoothDevice[] ret = null;
		synchronized (this.devices) {
			ret = new BluetoothDevice[this.devices.size()];
			int i = 0;

			for (BluetoothDevice device : this.devices) {
				ret[i] = device;
				i++;
			}

		}
		return ret;
	}

	public final void notifyDiscoveryStarted() {
		// compareAndSet lets only the first of startDiscovery and the discovery-started broadcast
		// notify listeners; the discovery-finished branch sets the flag back to false.
		if (this.pendingNotify.compareAndSet(false, true))
			synchronized (this.scanListeners) {
				for (AdapterStateListener l : this.scanListeners) {
					if (l != null) {
						try {
							l.onDiscoveryStarted();
						} catch (Throwable localThrowable) {
						}
					}
				}
			}
	}

	public final void removeDiscoveryListener(DiscoveryListener stateListener) {
		if (stateListener != null)
			synchronized (this.stateListeners) {
				this.stateListeners.remove(stateListener);
			}
	}

	public final void removeConnectionListener(ConnectionListener connListener) {
		if (connListener != null)
			synchronized (this.connectionListeners) {
				this.connectionListeners.remove(connListener);
			}
	}

	public final void removeStateListener(AdapterStateListener scanListener) {
		if (scanListener != null)
			synchronized (this.scanListeners) {
				this.scanListeners.remove(scanListener);
			}
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Intents that are null, have no action, or arrive while BluetoothConstants has no
		// instance are ignored.
		if (intent == null) {
		} else {
			String s = intent.getAction();
			if (s == null) {
			} else {
				BluetoothConstants localMapper = BluetoothConstants
						.getInstance();
				if (localMapper == null) {
				} else {
					if (s.equals(localMapper.actionStateChanged)) {

						// Both the new and previous states go through fromState, and stateError is
						// used when an extra is missing.
						int i = localMapper.fromState(intent.getIntExtra(
								localMapper.extraState,
								localMapper.stateError));

						int j = localMapper.fromState(intent.getIntExtra(
								localMapper.extraPreviousState,
								localMapper.stateError));

						// When the mapped state is 0 or 3, the adapter's enableKey is reset to
						// Integer.MIN_VALUE, so isEnabledBy stops matching the previously stored
						// value.
						if ((i == 0) || (i == 3))
							BluetoothAdapterWrapper.getInstance().enableKey
									.set(Integer.MIN_VALUE);
						// lastState is compared and updated under the stateListeners lock so
						// concurrent broadcasts cannot both deliver the same state; two broadcasts
						// that both map to 2, for example, notify only once.
						synchronized (this.stateListeners) {
							if (this.lastState != i) {
								this.lastState = i;

								for (DiscoveryListener localStateListener : this.stateListeners)
									if (localStateListener != null)
										try {
											localStateListener.onStateChanged(i,
													j);
										} catch (Throwable localThrowable6) {
										}
							}
						}
					} else if (s.equals(localMapper.actionScanModeChanged)) {

						// Scan modes follow the same pattern as states: mapped through
						// fromScanMode with scanModeError as default, and delivered only when
						// different from lastScanMode.
						int k = localMapper.fromScanMode(intent.getIntExtra(
								localMapper.extraScanMode,
								localMapper.scanModeError));

						int m = localMapper.fromScanMode(intent.getIntExtra(
								localMapper.extraPreviousScanMode,
								localMapper.scanModeError));

						synchronized (this.stateListeners) {

							if (this.lastScanMode != k) {
								this.lastScanMode = k;

								for (DiscoveryListener localStateListener : this.stateListeners)
									if (localStateListener != null)
										try {
											localStateListener
													.onScanModeChanged(k, m);
										} catch (Throwable localThrowable5) {
										}
							}
						}
					} else if (s.equals(localMapper.actionLocalNameChanged)) {

						String str2 = intent
								.getStringExtra(localMapper.extraLocalName);
						synchronized (this.stateListeners) {

							// A null name is delivered every time, because lastName then stays
							// null; a non-null name is delivered only when it differs from the
							// last one, e.g. "a" then "a" notifies once.
							if ((this.lastName == null)
									|| (!this.lastName.equals(str2))) {
								this.lastName = str2;

								for (DiscoveryListener localStateListener : this.stateListeners)
									if (localStateListener != null)
										try {
											localStateListener
													.onLocalNameChanged(str2);
										} catch (Throwable localThrowable4) {
										}
							}
						}
					} else if (s.equals(localMapper.actionDiscoveryStarted)) {
						notifyDiscoveryStarted();
					} else if (s.equals(localMapper.actionFound)) {

						String btName = intent
								.getStringExtra(localMapper.extraName);
						Parcelable localParcelable1 = intent
								.getParcelableExtra(localMapper.extraClass);
						Parcelable localParcelable2 = intent
								.getParcelableExtra(localMapper.extraDevice);
						short j = intent
								.getShortExtra(localMapper.extraRssi, (short) -1);
						// The device extra is required; the name, the class (-16777216 if it
						// cannot be read) and the rssi (-1 if absent) are stored on the cached
						// entry before listeners see it.
						if (localParcelable2 != null) {
							try {
								RemoteDevice localRemoteDevice = getOrCreateDevice(
										localParcelable2, btName,
										readClassValue(localParcelable1), j);
								synchronized (this.scanListeners) {
									for (AdapterStateListener localScanListener : this.scanListeners)
										if (localScanListener != null) {
											try {
												localScanListener
														.onDeviceFound(localRemoteDevice);
											} catch (Throwable localThrowable3) {
											}
										}
								}
							} catch (Throwable localThrowable2) {
							}
						}
					} else if (s.equals(localMapper.actionDiscoveryFinished)) {

						// scanning is read first, and finished listeners are called only if
						// pendingNotify was true, so a finish without a delivered start stays
						// silent.
						boolean bool = this.scanning.get();
						if (this.pendingNotify.compareAndSet(true, false))
							synchronized (this.scanListeners) {

								for (AdapterStateListener localScanListener : this.scanListeners)
									if (localScanListener != null)
										try {
											localScanListener
													.onDiscoveryFinished(bool);
										} catch (Throwable localThrowable1) {
										}
							}
					} else if (s.equals(localMapper.actionNameChanged)) {

						Parcelable localParcelable = intent
								.getParcelableExtra(localMapper.extraDevice);
						String str1 = intent
								.getStringExtra(localMapper.extraName);
						// Only devices already in the cache are renamed; an unknown device or an
						// unchanged name returns without notifying anyone.
						if ((localParcelable != null) && (str1 != null)) {

							RemoteDevice localRemoteDevice = findDevice(localParcelable);
							if (localRemoteDevice != null) {
								String str3;
								// The name is read and set while holding the device's lock, and
								// the old name str3 is passed to the listeners after that lock is
								// released.
								synchronized (localRemoteDevice) {

									str3 = localRemoteDevice.getName();

									if (((str3 == null) || (!str3.equals(str1)))) {
										localRemoteDevice.setName(str1);
									} else {
										return;
									}
								}

								synchronized (this.connectionListeners) {

									for (ConnectionListener localConnectionListener : this.connectionListeners)
										if (localConnectionListener != null)
											try {
												localConnectionListener
														.onNameChanged(
																localRemoteDevice,
																str1, str3);
											} catch (Throwable localThrowable) {
											}
								}
							}
						}
					} else if (s.equals(localMapper.actionPairingRequest)) {

						Parcelable localParcelable = intent
								.getParcelableExtra(localMapper.extraDevice);
						// The pairing variant defaults to pairingVariantPin and the passkey to
						// Integer.MIN_VALUE when the extras are absent.
						int i = localMapper.fromPairingVariant(intent
								.getIntExtra(localMapper.extraPairingVariant,
										localMapper.pairingVariantPin));

						int k = intent.getIntExtra(localMapper.extraPasskey,
								Integer.MIN_VALUE);
						if (localParcelable != null) {
							try {
								// getDevice adds an unknown device to the cache, so pairing, bond
								// and connection events also fill the cache.
								RemoteDevice localRemoteDevice = getDevice(localParcelable);
								synchronized (this.connectionListeners) {
									for (ConnectionListener localConnectionListener : this.connectionListeners)
										if (localConnectionListener != null)
											try {
												localConnectionListener
														.onPinRequested(
																localRemoteDevice,
																i, k);
											} catch (Throwable localThrowable3) {
											}
								}
							} catch (Throwable localThrowable2) {
							}
						}
					} else if (s.equals(localMapper.actionPairingCancel)) {

						Parcelable localParcelable = intent
								.getParcelableExtra(localMapper.extraDevice);
						if (localParcelable != null) {
							try {
								RemoteDevice localRemoteDevice = getDevice(localParcelable);
								synchronized (this.connectionListeners) {
									for (ConnectionListener localConnectionListener : this.connectionListeners)
										if (localConnectionListener != null)
											try {
												localConnectionListener
														.onPairingCancelled(localRemoteDevice);
											} catch (Throwable localThrowable1) {
											}
								}
							} catch (Throwable localThrowable) {
							}
						}
					} else if (s.equals(localMapper.actionBondStateChanged)) {

						// j is the new bond state and i the previous one, both mapped through
						// fromBondState with bondError as default; listeners get them in that
						// order, followed by the reason, which defaults to 0.
						int j = localMapper.fromBondState(intent.getIntExtra(
								localMapper.extraBondState,
								localMapper.bondError));

						int i = localMapper.fromBondState(intent.getIntExtra(
								localMapper.extraPreviousBondState,
								localMapper.bondError));

						int k = intent.getIntExtra(localMapper.extraReason, 0);
						Parcelable localParcelable = intent
								.getParcelableExtra(localMapper.extraDevice);
						if (localParcelable != null) {
							try {
								RemoteDevice localRemoteDevice = getDevice(localParcelable);
								synchronized (this.connectionListeners) {
									for (ConnectionListener localConnectionListener : this.connectionListeners)
										if (localConnectionListener != null)
											try {
												localConnectionListener
														.onBondStateChanged(
																localRemoteDevice,
																j, i, k);
											} catch (Throwable localThrowable3) {
											}
								}
							} catch (Throwable localThrowable2) {
							}
						}
					} else if (s.equals(localMapper.actionAclConnected)) {

						// Each connection event follows one pattern: skip when there is no device
						// extra, resolve the cached device, then notify every connection listener
						// and ignore failures.
						Parcelable localParcelable = intent
								.getParcelableExtra(localMapper.extraDevice);
						if (localParcelable != null) {
							try {
								RemoteDevice localRemoteDevice = getDevice(localParcelable);
								synchronized (this.connectionListeners) {
									for (ConnectionListener localConnectionListener : this.connectionListeners)
										if (localConnectionListener != null)
											try {
												localConnectionListener
														.onDeviceConnected(localRemoteDevice);
											} catch (Throwable localThrowable1) {
											}
								}
							} catch (Throwable localThrowable) {
							}
						}
					} else if (s.equals(localMapper.actionAclDisconnected)) {

						Parcelable localParcelable = intent
								.getParcelableExtra(localMapper.extraDevice);
						if (localParcelable != null) {
							try {
								RemoteDevice localRemoteDevice = getDevice(localParcelable);
								synchronized (this.connectionListeners) {
									for (ConnectionListener localConnectionListener : this.connectionListeners)
										if (localConnectionListener != null)
											try {
												localConnectionListener
														.onDisconnected(localRemoteDevice);
											} catch (Throwable localThrowable1) {
											}
								}
							} catch (Throwable localThrowable) {
							}
						}
					} else if (s.equals(localMapper.actionAclDisconnectRequested)) {

						Parcelable localParcelable = intent
								.getParcelableExtra(localMapper.extraDevice);
						if (localParcelable != null) {
							try {
								RemoteDevice localRemoteDevice = getDevice(localParcelable);
								synchronized (this.connectionListeners) {
									for (ConnectionListener localConnectionListener : this.connectionListeners)
										if (localConnectionListener != null)
											try {
												localConnectionListener
														.onDeviceDisconnectRequested(localRemoteDevice);
											} catch (Throwable localThrowable1) {
											}
								}
							} catch (Throwable localThrowable) {
							}
						}
					} else if (s.equals(localMapper.actionDisappeared)) {

						Parcelable localParcelable = intent
								.getParcelableExtra(localMapper.extraDevice);
						// Only listeners are told; the device stays in the cache.
						if (localParcelable != null) {
							try {
								RemoteDevice localRemoteDevice = getDevice(localParcelable);
								synchronized (this.connectionListeners) {
									for (ConnectionListener localConnectionListener : this.connectionListeners)
										if (localConnectionListener != null)
											try {
												localConnectionListener
														.onDeviceDisappeared(localRemoteDevice);
											} catch (Throwable localThrowable1) {
											}
								}
							} catch (Throwable localThrowable) {
							}
						}
					} else if (s.equals(localMapper.actionClassChanged)) {

						Parcelable localParcelable1 = intent
								.getParcelableExtra(localMapper.extraDevice);
						Parcelable localParcelable2 = intent
								.getParcelableExtra(localMapper.extraClass);
						if (localParcelable1 != null) {
							// The class is read once, then stored on the cached device through
							// getOrCreateDevice and wrapped in a DeviceClass for the listeners;
							// the null name is passed on to updateFrom for an existing entry.
							int i = readClassValue(localParcelable2);

							DeviceClass localDeviceClass = new DeviceClass(i);
							try {
								RemoteDevice localRemoteDevice = getOrCreateDevice(
										localParcelable1, null, i, -1);
								synchronized (this.connectionListeners) {
									for (ConnectionListener localConnectionListener : this.connectionListeners)
										if (localConnectionListener != null)
											try {
												localConnectionListener
														.onClassChanged(
																localRemoteDevice,
																localDeviceClass);
											} catch (Throwable localThrowable3) {
											}
								}
							} catch (Throwable localThrowable2) {
							}
						}
					}
				}
			}
		}
	}
}
