package bluetooth;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.bluetooth2.ReflectionUtil;

/**
 * Wraps all Bluetooth client socket methods and changes. These may be at a different order or name
 * in some API versions. The class caches the everytime same values like class, methods and fields
 * to avoid a slow reflection lookups at the runtime (so only once, the rest is fast).
 */
final class BluetoothSocketClient
{
	/**
	 * The singleton Bluetooth client socket instance.
	 */
	private static BluetoothSocketClient instance;

	/**
	 * The "android.bluetooth.BluetoothSocket" class.
	 */
	final Class<?> socketClass;

	/**
	 * The "android.bluetooth.BluetoothSocket#close()" method.
	 */
	private final Method closeMethod;

	/**
	 * The "android.bluetooth.BluetoothSocket#connect()" method.
	 */
	private final Method connectMethod;

	/**
	 * The "android.bluetooth.BluetoothSocket#bindListen()" method (optional).
	 */
	private final Method bindListenMethod;

	/**
	 * The "android.bluetooth.BluetoothSocket#getRemoteDevice()" method.
	 */
	private final Method getRemoteDeviceMethod;

	/**
	 * The "android.bluetooth.BluetoothSocket#getInputStream()" method.
	 */
	private final Method getInputStreamMethod;

	/**
	 * The "android.bluetooth.BluetoothSocket#getOutputStream()" method.
	 */
	private final Method getOutputStreamMethod;

	/**
	 * The "android.bluetooth.BluetoothSocket#throwErrnoNative(int)" method (optional).
	 */
	private final Method throwErrnoNativeMethod;

	/**
	 * The "android.bluetooth.BluetoothSocket#mPort" field (the channel number, optional).
	 */
	private final Field portField;

	/**
	 * bindListen, throwErrnoNative and mPort are optional and may be null. The other methods are
	 * required.
	 */
	private BluetoothSocketClient()
			throws Exception {
		try {
			socketClass = Class.forName("android.bluetooth.BluetoothSocket");
		} catch (Throwable e) {
			throw new Exception("bt_api->version3->bt_socketclient->constructor) Can't correctly load "
					+ "the Bluetooth client socket class.\n\n"
					+ "Reason:\n" + e.toString());
		}
		try {
			closeMethod = ReflectionUtil.findMethod(socketClass, true, "close");
			connectMethod = ReflectionUtil.findMethod(socketClass, true, "connect");
			bindListenMethod = ReflectionUtil.findMethod(socketClass, false, "bindListen");
			getRemoteDeviceMethod = ReflectionUtil.findMethod(socketClass, true, "getRemoteDevice");
			getInputStreamMethod = ReflectionUtil.findMethod(socketClass, true, "getInputStream");
			getOutputStreamMethod = ReflectionUtil.findMethod(socketClass, true, "getOutputStream");
			throwErrnoNativeMethod = ReflectionUtil.findMethod(socketClass, false,
					"throwErrnoNative", int.class);
		} catch (Throwable e) {
			throw new Exception("bt_api->version3->bt_socketclient->constructor) Can't correctly load "
					+ "the Bluetooth client socket methods.\n\n"
					+ "Reason:\n" + e.toString());
		}
		try {
			portField = ReflectionUtil.findField(socketClass, false, "mPort");
		} catch (Throwable e) {
			throw new Exception("bt_api->version3->bt_socketclient->constructor) Can't correctly load "
					+ "the Bluetooth client socket fields.\n\n"
					+ "Reason:\n" + e.toString());
		}
	}

	/**
	 * Get the singleton instance.
	 * 
	 * @return The singleton instance.
	 */
	public static final synchronized BluetoothSocketClient getInstance() {
		return instance;
	}

	/**
	 * The context is unused. Init does nothing once an instance exists, and this class has no
	 * release method.
	 */
	public static final synchronized void init(final Context context) throws Exception {
		if (instance == null) {
			instance = new BluetoothSocketClient();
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
	 * Unlike most wrappers here, close declares Throwable and rethrows the unwrapped cause
	 * directly.
	 */
	public final void close(final Object bluetoothSocket) throws Throwable {
		try {
			closeMethod.invoke(bluetoothSocket);
		} catch (final InvocationTargetException e) {
			throw ReflectionUtil.unwrapException(e);
		}
	}

	public final void connect(final Object bluetoothSocket)
			throws IllegalAccessException {
		try {
			try {
				connectMethod.invoke(bluetoothSocket);
			} catch (final InvocationTargetException e) {
				throw ReflectionUtil.unwrapException(e);
			}
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * This needs BluetoothDeviceApi to be initialised, because the address is read through it.
	 */
	public final String getRemoteAddress(final Object bluetoothSocket)
			throws IllegalAccessException {
		final Object remoteDevice = getRemoteDevice(bluetoothSocket);
		return BluetoothDeviceApi.getInstance().getAddress(remoteDevice);
	}

	public final InputStream getInputStream(final Object bluetoothSocket)
			throws IllegalAccessException {
		try {
			try {
				return (InputStream) getInputStreamMethod.invoke(bluetoothSocket);
			} catch (final InvocationTargetException e) {
				throw ReflectionUtil.unwrapException(e);
			}
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public final OutputStream getOutputStream(final Object bluetoothSocket)
			throws IllegalAccessException {
		try {
			try {
				return (OutputStream) getOutputStreamMethod.invoke(bluetoothSocket);
			} catch (final InvocationTargetException e) {
				throw ReflectionUtil.unwrapException(e);
			}
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Callers should check this before getPort, because portField is optional.
	 */
	final boolean hasPortField() {
		return (portField != null);
	}

	public final int getPort(final Object bluetoothSocket) {
		try {
			// If mPort was not found, portField is null and this throws a NullPointerException,
			// rethrown unchecked.
			return portField.getInt(bluetoothSocket);
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Get the remote device instance from a client socket.
	 * 
	 * @param clientSocket The Bluetooth client socket (bluetoothSocket.getClass().equals(
	 *            BluetoothSocket.class)).
	 * @return The remoteDevice value.
	 * @throws IllegalAccessException The method is not accessible.
	 */
	public final Object getRemoteDevice(final Object clientSocket)
			throws IllegalAccessException {
		try {
			try {
				return getRemoteDeviceMethod.invoke(clientSocket);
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
