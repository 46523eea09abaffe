package bluetooth;

import android.bluetooth.IBluetoothCallback;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import app.bluetooth2.ReflectionUtil;

/**
 * Wraps all IBluetooth interface methods. These may be different in some Android versions. The
 * class caches the everytime same values like interface, methods and fields to avoid a slow
 * reflection lookups at the runtime (so only once, the rest is fast).
 */
final class IBluetoothApi
{
	/**
	 * The singleton IBluetooth interface API instance.
	 */
	private static IBluetoothApi instance;

	/**
	 * The "android.bluetooth.IBluetooth" interface class.
	 */
	private final Class<?> ibluetoothClass;

	/**
	 * The "android.bluetooth.IBluetooth#addRfcommServiceRecord(String, ParcelUuid, int,
	 * android.os.IBinder)" method (optional).
	 */
	private final Method addRfcommServiceRecordMethod;

	/**
	 * The "android.bluetooth.IBluetooth#removeServiceRecord(int)" method (optional).
	 */
	private final Method removeServiceRecordMethod;

	/**
	 * The "android.bluetooth.IBluetooth#fetchRemoteUuids(String, ParcelUuid, IBluetoothCallback)"
	 * method, or as fallback "fetchRemoteUuids(BluetoothDevice)". Starts a new SDP search.
	 */
	private final Method fetchRemoteUuidsMethod;

	/**
	 * Was the "android.bluetooth.IBluetooth#fetchRemoteUuids(string, uuid, ? callback)" method
	 * used?
	 */
	private final boolean useFetchWithAddress;

	/**
	 * IBluetooth is a hidden platform interface, so every member is resolved by reflection. All of
	 * them are optional: newer platforms have none of these signatures.
	 */
	private IBluetoothApi()
			throws Exception {
		try {
			ibluetoothClass = Class.forName("android.bluetooth.IBluetooth");
		} catch (Throwable e) {
			throw new Exception("bt_api->version3->bt_ibluetooth->constructor) Can't correctly load "
					+ "the IBluetooth interface.\n\n"
					+ "Reason:\n" + e.toString());
		}
		try {
			addRfcommServiceRecordMethod = ReflectionUtil.findMethod(ibluetoothClass, false,
					"addRfcommServiceRecord", String.class,
					UuidConverter.getInstance().parcelUuidClass,
					int.class, IBinder.class);
			removeServiceRecordMethod = ReflectionUtil.findMethod(ibluetoothClass, false,
					"removeServiceRecord", int.class);
			// The address/ParcelUuid/callback signature is preferred. The device-object signature
			// is tried only when the first is absent.
			Method method = ReflectionUtil.findMethod(ibluetoothClass, false, "fetchRemoteUuids",
					String.class, UuidConverter.getInstance().parcelUuidClass,
					IBluetoothCallback.class);
			if (method == null) {
				method = ReflectionUtil.findMethod(ibluetoothClass, false, "fetchRemoteUuids",
						Class.forName("android.bluetooth.BluetoothDevice"));
				useFetchWithAddress = false;
			} else {
				useFetchWithAddress = true;
			}
			fetchRemoteUuidsMethod = method;
		} catch (Throwable e) {
			throw new Exception("bt_api->version3->bt_ibluetooth->constructor) Can't correctly load "
					+ "the IBluetooth methods.\n\n"
					+ "Reason:\n" + e.toString());
		}
	}

	/**
	 * Reset the singleton instance.
	 * 
	 * @param context Unused.
	 */
	public static final synchronized void release(final Context context) {
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * Get the singleton instance.
	 * 
	 * @return The singleton instance.
	 */
	public static final synchronized IBluetoothApi getInstance() {
		return instance;
	}

	/**
	 * Initialize the singleton instance.
	 * 
	 * @param context Unused.
	 * @throws Exception If the IBluetooth interface or its methods can't be loaded.
	 */
	public static final synchronized void init(final Context context) throws Exception {
		if (instance == null) {
			instance = new IBluetoothApi();
		}
	}

	/**
	 * Check if we are initialized.
	 * 
	 * @return Is the Bluetooth API initialized?
	 */
	public static final synchronized boolean isInitialized() {
		return instance != null;
	}

	/**
	 * Adds a new Bluetooth service record.
	 * 
	 * @param iBluetooth The IBluetooth instance, called reflectively.
	 * @param serviceName The service name.
	 * @param serviceUuid The service UUID.
	 * @param channel The channel number.
	 * @return -1 or the service handle, if it was added.
	 * @throws IllegalAccessException The method is not accessible.
	 */
	public final int addRfcommServiceRecord(final Object iBluetooth,
			final String serviceName, final UUID serviceUuid, final int channel)
			throws IllegalAccessException {
		try {
			try {
				// If the platform lacks this method, -1 is returned, matching the documented "not
				// added" result, instead of throwing.
				if (addRfcommServiceRecordMethod == null) {
					return -1;
				}
				// A new Binder is created per call. A null UUID is passed through as null instead
				// of being converted.
				return (Integer) addRfcommServiceRecordMethod.invoke(iBluetooth, serviceName,
						(serviceUuid == null) ? null : UuidConverter.getInstance().newParcelUuid(
								serviceUuid), channel, new Binder());
			} catch (final InvocationTargetException e) {
				throw ReflectionUtil.unwrapException(e);
			}
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Remove a service record by it's handle.
	 * 
	 * @param iBluetooth The IBluetooth instance, called reflectively.
	 * @param handle The handle to unregister.
	 * @throws IllegalAccessException The method is not accessible.
	 */
	public final void removeServiceRecord(final Object iBluetooth, final int handle)
			throws IllegalAccessException {
		try {
			try {
				// When the method is unavailable this does nothing, so a handle from
				// addRfcommServiceRecord is never removed on such platforms.
				if (removeServiceRecordMethod != null) {
					removeServiceRecordMethod.invoke(iBluetooth, handle);
				}
			} catch (final InvocationTargetException e) {
				throw ReflectionUtil.unwrapException(e);
			}
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Start a new UUID fetch / SDP off a remote device.
	 * 
	 * @param iBluetooth The IBluetooth instance, called reflectively.
	 * @param remoteDevice The remote device, to get the address from.
	 * @param remoteServiceUuid The service UUID to search for.
	 * @param callback The IBluetoothCallback, only passed to the address based method.
	 * @return The search was successful? True without a search when the platform has no such
	 *         method: the callback then reports no channel once its wait runs out.
	 * @throws IllegalAccessException The method is not accessible.
	 */
	public final boolean fetchRemoteUuids(final Object iBluetooth,
			final RemoteDevice remoteDevice,
			final UUID remoteServiceUuid, final IBluetoothCallback callback)
			throws IllegalAccessException {
		try {
			try {
				// The argument lists must match the signature chosen in the constructor. Only the
				// address-based variant uses the UUID and callback; the fallback ignores both.
				if (fetchRemoteUuidsMethod == null) {
					return true;
				}
				if (useFetchWithAddress) {
					return (Boolean) fetchRemoteUuidsMethod.invoke(iBluetooth,
							remoteDevice.getAddress(),
							(remoteServiceUuid == null) ? null : UuidConverter.getInstance()
									.newParcelUuid(remoteServiceUuid), callback);
				} else {
					return (Boolean) fetchRemoteUuidsMethod.invoke(iBluetooth,
							remoteDevice.getDevice());
				}
			} catch (final InvocationTargetException e) {
				throw ReflectionUtil.unwrapException(e);
			}
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown)
			throws T {
		throw (T) thrown;
	}
}
