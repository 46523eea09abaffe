package bluetooth;

import android.content.Context;
import android.os.Parcel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import app.bluetooth2.ReflectionUtil;

/**
 * Wraps all Bluetooth device methods. These may be different in some Android versions. The class
 * caches the everytime same values like class, methods and fields to avoid a slow reflection
 * lookups at the runtime (so only once, the rest is fast).
 */
final class BluetoothDeviceApi
{
	/**
	 * The singleton Bluetooth device API instance.
	 */
	private static BluetoothDeviceApi instance;

	/**
	 * The "android.bluetooth.BluetoothDevice" class.
	 */
	final Class<?> deviceClass;

	/**
	 * The "android.bluetooth.BluetoothDevice#(constructor)" constructor. It takes only one
	 * parameter, the device address.
	 */
	private final Constructor<?> deviceConstructor;

	/**
	 * The "android.bluetooth.BluetoothDevice#getAddress()" method.
	 */
	private final Method getAddressMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#getName()" method.
	 */
	private final Method getNameMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#getBluetoothClass()" method.
	 */
	private final Method getBluetoothClassMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#getBondState()" method.
	 */
	private final Method getBondStateMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#getServiceChannel(ParcelUuid)" method (optional).
	 */
	private final Method getServiceChannelMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#getUuids()" method.
	 */
	private final Method getUuidsMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#fetchUuidsWithSdp()" method.
	 */
	private final Method fetchUuidsWithSdpMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#cancelPairingUserInput()" method.
	 */
	private final Method cancelPairingUserInputMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#createBond()" method.
	 */
	private final Method createBondMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#cancelBondProcess()" method.
	 */
	private final Method cancelBondProcessMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#removeBond()" method.
	 */
	private final Method removeBondMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#getTrustState()" method.
	 */
	private final Method getTrustStateMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#setPairingConfirmation(boolean)" method.
	 */
	private final Method setPairingConfirmationMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#setPasskey(int)" method.
	 */
	private final Method setPasskeyMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#setPin(byte[])" method.
	 */
	private final Method setPinMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#createRfcommSocket(int)" method.
	 */
	private final Method createRfcommSocketMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#createInsecureRfcommSocket(int)" method.
	 */
	private final Method createInsecureRfcommSocketMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#createRfcommSocketToServiceRecord(UUID)" method.
	 */
	private final Method createRfcommSocketToServiceRecordMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#authorizeService(String, boolean, boolean)" method.
	 */
	private final Method authorizeServiceMethod;

	/**
	 * The "android.bluetooth.BluetoothDevice#setTrust(boolean/byte)" method.
	 */
	private final Method setTrustMethod;

	/**
	 * The "boolean" (FALSE) or "byte" (TRUE) variant for the set trust method, null if none was
	 * found.
	 */
	private final Boolean trustSetVariant;

	/**
	 * The "android.bluetooth.BluetoothDevice.CREATOR" instance, which basically is a factory for a
	 * device based on parcel.
	 */
	private final Object creator;

	/**
	 * The "android.bluetooth.BluetoothDevice.CREATOR" class, which the instance is based on.
	 */
	private final Class<?> creatorClass;

	/**
	 * The "android.bluetooth.BluetoothDevice.CREATOR#createFromParcel(Parcel)" method, to create
	 * an device from a parcel.
	 */
	private final Method createFromParcelMethod;

	/**
	 * The constructor resolves the device class first, then its members, then CREATOR, then
	 * createFromParcel. Each step depends on the one before it, and any failure aborts
	 * construction with a message naming that step.
	 */
	private BluetoothDeviceApi()
			throws Exception {
		try {
			deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
		} catch (Throwable e) {
			throw new Exception("bt_api->version3->bt_device->constructor) Can't correctly load "
					+ "the Bluetooth device class.\n\n"
					+ "Reason:\n" + e.toString());
		}
		try {
			// The second argument of ReflectionUtil lookups marks the member as required (true) or
			// optional (false). Optional members such as getServiceChannel,
			// cancelPairingUserInput, getTrustState, setPasskey and authorizeService may end up
			// null.
			deviceConstructor = ReflectionUtil.findConstructor(deviceClass, true, String.class);
			getAddressMethod = ReflectionUtil.findMethod(deviceClass, true, "getAddress");
			getNameMethod = ReflectionUtil.findMethod(deviceClass, true, "getName");
			getBluetoothClassMethod = ReflectionUtil.findMethod(deviceClass, true,
					"getBluetoothClass");
			getBondStateMethod = ReflectionUtil.findMethod(deviceClass, true, "getBondState");
			// UuidConverter must already be initialised before this constructor runs, because its
			// parcelUuidClass is read here.
			getServiceChannelMethod = ReflectionUtil.findMethod(deviceClass, false,
					"getServiceChannel", UuidConverter.getInstance().parcelUuidClass);
			getUuidsMethod = ReflectionUtil.findMethod(deviceClass, true, "getUuids");
			fetchUuidsWithSdpMethod = ReflectionUtil.findMethod(deviceClass, true,
					"fetchUuidsWithSdp");
			cancelPairingUserInputMethod = ReflectionUtil.findMethod(deviceClass, false,
					"cancelPairingUserInput");
			createBondMethod = ReflectionUtil.findMethod(deviceClass, true, "createBond");
			cancelBondProcessMethod = ReflectionUtil.findMethod(deviceClass, true,
					"cancelBondProcess");
			removeBondMethod = ReflectionUtil.findMethod(deviceClass, true, "removeBond");
			getTrustStateMethod = ReflectionUtil.findMethod(deviceClass, false, "getTrustState");
			setPairingConfirmationMethod = ReflectionUtil.findMethod(deviceClass, true,
					"setPairingConfirmation", boolean.class);
			setPasskeyMethod = ReflectionUtil.findMethod(deviceClass, false, "setPasskey", int.class);
			setPinMethod = ReflectionUtil.findMethod(deviceClass, true, "setPin", byte[].class);
			createRfcommSocketMethod = ReflectionUtil.findMethod(deviceClass, true,
					"createRfcommSocket", int.class);
			createInsecureRfcommSocketMethod = ReflectionUtil.findMethod(deviceClass, true,
					"createInsecureRfcommSocket", int.class);
			createRfcommSocketToServiceRecordMethod = ReflectionUtil.findMethod(deviceClass,
					true, "createRfcommSocketToServiceRecord", UUID.class);
			authorizeServiceMethod = ReflectionUtil.findMethod(deviceClass, false,
					"authorizeService", String.class, boolean.class, boolean.class);
			// setTrust is probed with a boolean parameter first, then with a byte parameter.
			// trustSetVariant records which one was found: FALSE for boolean, TRUE for byte, null
			// for neither.
			Method method = ReflectionUtil.findMethod(deviceClass, false, "setTrust", boolean.class);
			Boolean variant;
			if (method == null) {
				method = ReflectionUtil.findMethod(deviceClass, false, "setTrust", byte.class);
				variant = (method != null) ? Boolean.TRUE : null;
			} else {
				variant = Boolean.FALSE;
			}
			setTrustMethod = method;
			trustSetVariant = variant;
		} catch (Throwable e) {
			throw new Exception("bt_api->version3->bt_device->constructor) Can't correctly load "
					+ "the Bluetooth device methods.\n\n"
					+ "Reason:\n" + e.toString());
		}
		try {
			final Field creatorField = ReflectionUtil.findField(deviceClass, true, "CREATOR");
			// CREATOR is read as a static field. Its runtime class, not the declared type, is used
			// to find createFromParcel.
			creator = creatorField.get(null);
			creatorClass = creator.getClass();
		} catch (Throwable e) {
			throw new Exception("bt_api->version3->bt_device->constructor) Can't correctly load "
					+ "the Bluetooth device CREATOR instance and class.\n\n"
					+ "Reason:\n" + e.toString());
		}
		try {
			createFromParcelMethod = ReflectionUtil.findMethod(creatorClass, true,
					"createFromParcel", Parcel.class);
		} catch (Throwable e) {
			throw new Exception("bt_api->version3->bt_device->constructor) Can't correctly load "
					+ "the Bluetooth device CREATOR methods.\n\n"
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
	public static final synchronized BluetoothDeviceApi getInstance() {
		return instance;
	}

	/**
	 * Initialize the singleton instance.
	 * 
	 * @param context Unused.
	 * @throws Exception If the Bluetooth device class or its members can't be loaded.
	 */
	public static final synchronized void init(final Context context) throws Exception {
		if (instance == null) {
			instance = new BluetoothDeviceApi();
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
	 * Get the MAC address of an remote Bluetooth device instance.
	 * 
	 * @param remoteDevice The remote Bluetooth device to get the MAC address.
	 * @return The MAC address.
	 * @throws IllegalAccessException If the method is not accessible.
	 */
	public final String getAddress(final Object remoteDevice)
			throws IllegalAccessException {
		// The inner catch unwraps the platform's own exception from the reflection wrapper. The
		// outer catch rethrows it unchecked, so callers may receive checked exceptions that this
		// signature does not declare.
		try {
			try {
				return (String) getAddressMethod.invoke(remoteDevice);
			} catch (final InvocationTargetException e) {
				throw ReflectionUtil.unwrapException(e);
			}
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Get the name of an remote Bluetooth device instance.
	 * 
	 * @param remoteDevice The remote Bluetooth device to get the name.
	 * @return The device name or NULL.
	 * @throws IllegalAccessException If the method is not accessible.
	 */
	public final String getName(final Object remoteDevice)
			throws IllegalAccessException {
		try {
			try {
				return (String) getNameMethod.invoke(remoteDevice);
			} catch (final InvocationTargetException e) {
				throw ReflectionUtil.unwrapException(e);
			}
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Get the bond state of an remote Bluetooth device instance.
	 * 
	 * @param remoteDevice The remote Bluetooth device to get the bond state.
	 * @return The bond state.
	 */
	public final int getBondState(final Object remoteDevice) {
		try {
			try {
				// This needs BluetoothConstants to be initialised; otherwise getInstance returns
				// null and the call throws. The raw platform bond state is mapped to 0, 1, 2 or
				// -1.
				return BluetoothConstants.getInstance().fromBondState(
						(Integer) getBondStateMethod.invoke(remoteDevice));
			} catch (final InvocationTargetException e) {
				throw ReflectionUtil.unwrapException(e);
			}
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Check if an remote Bluetooth device instance is trusted.
	 * 
	 * @return Always false.
	 */
	public final boolean isTrusted() {
		return false;
	}

	/**
	 * Get the Bluetooth device class.
	 * 
	 * @param remoteDevice The remote Bluetooth device to get the Bluetooth class.
	 * @return The class value of the remote Bluetooth device.
	 * @throws IllegalAccessException If the method is not accessible.
	 */
	public final int getDeviceClass(final Object remoteDevice)
			throws IllegalAccessException {
		try {
			try {
				// The BluetoothClass object is passed to DeviceClassWrapper, which must already be
				// initialised.
				return DeviceClassWrapper.getInstance().getClassValue(
						getBluetoothClassMethod.invoke(remoteDevice));
			} catch (final InvocationTargetException e) {
				throw ReflectionUtil.unwrapException(e);
			}
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Get the device service channel for the given service UUID.
	 * 
	 * @param remoteDevice The remote device as Bluetooth device instance.
	 * @param serviceUuid The service UUID as parcel instance.
	 * @return The service channel.
	 * @throws Throwable Any exception is forwarded.
	 */
	public final int getServiceChannel(final Object remoteDevice, final Object serviceUuid)
			throws Throwable {
		// The method is optional, so on platforms without it this throws rather than returning a
		// value. serviceUuid must be a ParcelUuid instance, not a java.util.UUID.
		try {
			return (Integer) getServiceChannelMethod.invoke(remoteDevice, serviceUuid);
		} catch (final InvocationTargetException e) {
			throw ReflectionUtil.unwrapException(e);
		}
	}

	/**
	 * Insecurely connect to a socket connection at the remote Bluetooth device.
	 * 
	 * @param remoteDevice The remote Bluetooth device as Bluetooth device instance.
	 * @param channel The channel number.
	 * @return The Bluetooth socket instance.
	 */
	public final Object createInsecureRfcommSocket(final Object remoteDevice, final int channel) {
		try {
			try {
				return createInsecureRfcommSocketMethod.invoke(remoteDevice, channel);
			} catch (final InvocationTargetException e) {
				throw ReflectionUtil.unwrapException(e);
			}
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Connect to a socket connection at the remote Bluetooth device.
	 * 
	 * @param remoteDevice The remote Bluetooth device as Bluetooth device instance.
	 * @param channel The channel number.
	 * @return The Bluetooth socket instance.
	 */
	public final Object createRfcommSocket(final Object remoteDevice, final int channel) {
		try {
			try {
				return createRfcommSocketMethod.invoke(remoteDevice, channel);
			} catch (final InvocationTargetException e) {
				throw ReflectionUtil.unwrapException(e);
			}
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public final Object createRfcommSocketToServiceRecord(final Object remoteDevice,
			final UUID uuid) {
		try {
			try {
				return createRfcommSocketToServiceRecordMethod.invoke(remoteDevice, uuid);
			} catch (final InvocationTargetException e) {
				throw ReflectionUtil.unwrapException(e);
			}
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Cancel the Bluetooth pairing process (including the input dialog).
	 * 
	 * @param remoteDevice The remote Bluetooth device.
	 * @return Cancellation successful?
	 * @throws IllegalAccessException
	 */
	public final boolean cancelPairingUserInput(final Object remoteDevice)
			throws IllegalAccessException {
		try {
			try {
				// The method is optional. If it was not found, the call fails, and the failure is
				// rethrown through sneakyThrow.
				return (Boolean) cancelPairingUserInputMethod.invoke(remoteDevice);
			} catch (final InvocationTargetException e) {
				throw ReflectionUtil.unwrapException(e);
			}
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Cancel the Bluetooth bonding process.
	 * 
	 * @param remoteDevice The remote Bluetooth device.
	 * @return Cancellation successful?
	 * @throws IllegalAccessException
	 */
	public final boolean cancelBondProcess(final Object remoteDevice)
			throws IllegalAccessException {
		try {
			try {
				return (Boolean) cancelBondProcessMethod.invoke(remoteDevice);
			} catch (final InvocationTargetException e) {
				throw ReflectionUtil.unwrapException(e);
			}
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Allow a pairing process connection with this device.
	 * 
	 * @param remoteDevice The remote Bluetooth device.
	 * @param allow Pairing confirmed?
	 * @return Confirmation successful?
	 * @throws IllegalAccessException
	 */
	public final boolean setPairingConfirmation(final Object remoteDevice, final boolean allow)
			throws IllegalAccessException {
		try {
			try {
				return (Boolean) setPairingConfirmationMethod.invoke(remoteDevice, allow);
			} catch (final InvocationTargetException e) {
				throw ReflectionUtil.unwrapException(e);
			}
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Send the response for the pin to the remote device. Only use this in cases where a pin input
	 * is needed for pairing.
	 * 
	 * @param remoteDevice The remote Bluetooth device instance.
	 * @param pinValueArray The pin value as byte array.
	 * @return Pin successfully entered?
	 * @throws Throwable Any exception is forwarded.
	 */
	public final boolean setPin(final Object remoteDevice, final byte[] pinValueArray)
			throws Throwable {
		try {
			// The byte array is wrapped in an Object[] so that varargs invoke passes it as one
			// argument instead of spreading it.
			return (Boolean) setPinMethod.invoke(remoteDevice, new Object[] { pinValueArray });
		} catch (final InvocationTargetException e) {
			throw ReflectionUtil.unwrapException(e);
		}
	}

	/**
	 * Create (or start) the pairing process with an remote device.
	 * 
	 * @param remoteDevice The remote Bluetooth device instance.
	 * @return Pairing successful?
	 * @throws IllegalAccessException
	 */
	public final boolean createBond(final Object remoteDevice) throws IllegalAccessException {
		try {
			try {
				return (Boolean) createBondMethod.invoke(remoteDevice);
			} catch (final InvocationTargetException e) {
				throw ReflectionUtil.unwrapException(e);
			}
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Stop/Remove/Cancel and already existing pairing with an remote device.
	 * 
	 * @param remoteDevice The remote Bluetooth device instance.
	 * @return Unpairing successful?
	 * @throws IllegalAccessException
	 */
	public final boolean removeBond(final Object remoteDevice) throws IllegalAccessException {
		try {
			try {
				return (Boolean) removeBondMethod.invoke(remoteDevice);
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
		// The unchecked cast is erased at runtime, so the original throwable propagates as is. The
		// declared return type only lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
