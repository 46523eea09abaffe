/*
 * Implements BluetoothService as a lazily created singleton that forwards adapter calls to the
 * BluetoothAdapterWrapper and BluetoothDeviceApi singletons. Device caching and all listener lists
 * live in the BluetoothStateReceiver singleton, whose getInstance returns null until its register
 * has run, so those calls rely on registration first. Sockets and server sockets come back wrapped
 * in SocketConnection or ServerSocketConnection together with their channel, or -1 when they are
 * opened by UUID. A channel search starts a ConnectCallback thread and then asks the platform to
 * fetch the device's UUIDs; the callback later hands the channel to the caller's ReadCallback.
 * Starting and cancelling discovery both lock the receiver's scanning flag and set it.
 */
package bluetooth;

import android.bluetooth.IBluetoothCallback;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import app.bluetooth2.AdapterStateListener;
import app.bluetooth2.BluetoothDevice;
import app.bluetooth2.BluetoothService;
import app.bluetooth2.BtConnection;
import app.bluetooth2.BtConstants;
import app.bluetooth2.BtServerSocket;
import app.bluetooth2.ConnectionListener;
import app.bluetooth2.DiscoveryListener;
import app.bluetooth2.HexCodec;
import app.bluetooth2.ReadCallback;

final class BluetoothAdapterImpl implements BluetoothService {
	private static BluetoothAdapterImpl singleton;
	/**
	 * Serves as both the binder callback and the waiting thread. onRfcommChannelFound stores the
	 * channel and wakes run, which waits at most 12.5 s and then reports to the client unless the
	 * fetch was marked as failed.
	 */
	private final class ConnectCallback extends IBluetoothCallback.Stub
			implements Runnable {
		private final BluetoothDevice device;
		private final UUID uuid;
		private final ReadCallback client;
		/**
		 * Starts at -256 and keeps that value if no channel arrives before run times out, so the
		 * client then receives -256 as the channel.
		 */
		private int resultChannel;
		/**
		 * Starts true so that a channel is still reported if it arrives before searchChannel
		 * records the fetch result; setResult(false) stops the report when the fetch returns false
		 * or throws.
		 */
		private final AtomicBoolean resultReady;

		public ConnectCallback(BluetoothDevice device, UUID uuid, ReadCallback connectListener) {
			this.resultReady = new AtomicBoolean(true);
			this.device = device;
			this.uuid = uuid;
			this.client = connectListener;
			this.resultChannel = -256;
		}

		public final void setResult(boolean res) {
			this.resultReady.set(res);
		}

		// The only abstract method of the callback stub on newer platforms; no state is tracked.
		@Override
		public final void onBluetoothStateChange(int prevState, int newState) {
		}

		public final void onRfcommChannelFound(int channel) {
			// When the reported channel fails HexCodec.isValidChannel and the device is a
			// RemoteDevice, the channel for the UUID is asked of the device API directly; if that
			// throws, the reported value is kept.
			if ((!HexCodec.isValidChannel(channel)) && (this.device != null)
					&& ((this.device instanceof RemoteDevice)))
				try {
					Object parcelUuid = UuidConverter.getInstance().newParcelUuid(
							this.uuid);
					Object remoteDevice = ((RemoteDevice) this.device)
							.getDevice();
					channel = BluetoothDeviceApi.getInstance()
							.getServiceChannel(remoteDevice, parcelUuid);
				} catch (Throwable localThrowable) {
				}
			// Stores the channel under the monitor and wakes run early. A notify that comes before
			// run enters wait is not remembered, so run then waits the full timeout but still
			// reads the stored channel.
			synchronized (this) {
				this.resultChannel = channel;
				notify();
			}
		}

		// Waits up to 12.5 seconds for a channel before reporting the result.
		@Override
		public final void run() {
			synchronized (this) {
				try {
					wait(12500L);
				} catch (InterruptedException localInterruptedException) {
				}
			}
			// The client is also called on timeout, with whatever channel is stored, as long as
			// resultReady is still true; any throwable from the client is swallowed.
			if ((this.client != null) && (this.resultReady.get()))
				try {
					this.client.onServiceFound(this.device, this.uuid,
							this.resultChannel);
				} catch (Throwable localThrowable2) {
				}
		}
	}

	private BluetoothAdapterImpl() {
	}

	/**
	 * Being synchronized means concurrent first calls still create only one instance.
	 */
	public static final synchronized BluetoothAdapterImpl getInstance() {
		if (singleton == null) {
			singleton = new BluetoothAdapterImpl();
		}
		return singleton;
	}

	@Override
	public final BtServerSocket listen(boolean oS, int port)
			throws IllegalAccessException {
		BluetoothAdapterWrapper adapterWrapper = BluetoothAdapterWrapper
				.getInstance();
		Object bluetoothServerSocket = null;
		// oS true listens through listenRfcommOn and false through listenInsecureRfcommOn; the
		// port goes both to the call and into the returned wrapper.
		if (oS) {
			bluetoothServerSocket = adapterWrapper.listenRfcommOn(port);
		} else {
			bluetoothServerSocket = adapterWrapper
					.listenInsecureRfcommOn(port);
		}
		return new ServerSocketConnection(bluetoothServerSocket, port);
	}

	@Override
	public final boolean isDiscovering() throws IllegalAccessException {

		// Returns true while the receiver holds an undelivered finish for a started discovery,
		// even if the adapter does not report discovering yet.
		return (BluetoothStateReceiver.getInstance().pendingNotify.get())
				|| (BluetoothAdapterWrapper.getInstance().isDiscovering());
	}

	@Override
	public final BluetoothDevice[] getKnownDevices() {
		return BluetoothStateReceiver.getInstance().getDevices();
	}

	@Override
	public final boolean isEnabledBy(int state) {
		// True only when the given state equals the wrapper's stored enableKey.
		return BluetoothAdapterWrapper.getInstance().enableKey.get() == state;
	}

	@Override
	public final synchronized boolean startDiscovery()
			throws IllegalAccessException {
		BluetoothStateReceiver bluetoothStateReceiver = BluetoothStateReceiver
				.getInstance();
		// Synchronizing on the scanning flag keeps this and cancelDiscovery from interleaving their
		// flag updates.
		synchronized (bluetoothStateReceiver.scanning) {
			boolean bool = BluetoothAdapterWrapper.getInstance()
					.startDiscovery();
			// On success the scanning flag is cleared, and the receiver later passes that value to
			// onDiscoveryFinished listeners.
			if (bool) {
				bluetoothStateReceiver.scanning.set(false);
				// notifyDiscoveryStarted fires only while pendingNotify is false, so the
				// discovery-started broadcast that follows does not notify listeners a second
				// time.
				bluetoothStateReceiver.notifyDiscoveryStarted();
			}
			return bool;
		}
	}

	@Override
	public final boolean setScanMode(int profile)
			throws IllegalAccessException {
		return BluetoothAdapterWrapper.getInstance().setScanMode(profile);
	}

	/**
	 * Validates the address, then returns the receiver's cached RemoteDevice for it, either
	 * creating one or updating the existing entry's name, class and rssi.
	 */
	public final BluetoothDevice createRemoteDevice(String btAddress,
			String deviceName, int deviceClass, int rssi)
			throws IllegalAccessException {
		try {
			// Every throwable, including the NullPointerException for a null address and the plain
			// Exception for a malformed one, is rethrown unchanged through sneakyThrow, although
			// only IllegalAccessException is declared.
			if (btAddress == null)
				throw new NullPointerException(
						"bt_api->version3->al_LocalDevice->createRemoteDevice) Given Bluetooth address is null!");
			if (!HexCodec.isValidAddress(btAddress)) {
				throw new Exception(
						"bt_api->version3->al_LocalDevice->createRemoteDevice) Invalid Bluetooth address format given ("
								+ btAddress + ").");
			}
			return BluetoothStateReceiver.getInstance().getOrCreateDevice(
					btAddress, deviceName, deviceClass, rssi);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final boolean searchChannel(BluetoothDevice device,
			UUID serviceUuid, ReadCallback connectListener)
			throws IllegalAccessException {

		boolean ret;
		// The waiting thread is started before the fetch. The fetch's boolean result decides
		// whether the thread reports to the listener; if the fetch throws, including a
		// ClassCastException for a device that is not a RemoteDevice, the report is cancelled and
		// the throwable propagates.
		ConnectCallback connectCallback = new ConnectCallback(device,
				serviceUuid, connectListener);
		new Thread(connectCallback).start();
		try {

			ret = IBluetoothApi.getInstance().fetchRemoteUuids(
					BluetoothAdapterWrapper.getInstance().getService(),
					(RemoteDevice) device, serviceUuid, connectCallback);
			connectCallback.setResult(ret);

		} catch (Throwable localThrowable) {
			connectCallback.setResult(false);
			throw localThrowable;
		}

		// Returns as soon as the fetch call returns; the channel itself arrives later on the
		// listener.
		return ret;
	}

	@Override
	public final String getAddress() throws IllegalAccessException {
		return BluetoothAdapterWrapper.getInstance().getAddress();
	}

	@Override
	public final void removeStateListener(AdapterStateListener scanListener) {
		BluetoothStateReceiver.getInstance().removeStateListener(scanListener);
	}

	@Override
	public final BluetoothDevice[] getBondedDevices()
			throws IllegalAccessException {
		Set<Object> localSet = BluetoothAdapterWrapper.getInstance()
				.getBondedDevices();
		// Each bonded native device is mapped to the receiver's cached RemoteDevice, which is
		// created if it is missing, so the array has one entry per bonded device.
		BluetoothDevice[] ret = new BluetoothDevice[localSet.size()];

		int i = 0;
		for (Object localObject : localSet) {
			ret[i] = BluetoothStateReceiver.getInstance().getDevice(localObject);
			i++;
		}
		return ret;
	}

	// Cancels a discovery in progress; the flag is not read.
	@Override
	public final boolean cancelDiscovery(boolean enabled) throws IllegalAccessException {
		BluetoothStateReceiver bluetoothStateReceiver = BluetoothStateReceiver
				.getInstance();
		synchronized (bluetoothStateReceiver.scanning) {
			boolean bool = BluetoothAdapterWrapper.getInstance()
					.cancelDiscovery();
			// On success the scanning flag is set, and discovery-finished listeners receive that
			// value; on failure the flag is left alone and false is returned.
			if (bool) {
				bluetoothStateReceiver.scanning.set(true);
				return bool;
			}
		}
		return false;
	}

	@Override
	public final BtConnection createSocket(BluetoothDevice device,
			boolean secure, int port) {
		BluetoothDeviceApi bluetoothDeviceApi = BluetoothDeviceApi.getInstance();
		// The device must be a RemoteDevice, since any other BluetoothDevice implementation throws
		// ClassCastException here.
		Object remoteDevice =  ((RemoteDevice) device).getDevice();
		Object bluetoothSocket = null;
		// secure true creates the socket through createRfcommSocket and false through
		// createInsecureRfcommSocket, both on the given port.
		if (secure) {
			bluetoothSocket = bluetoothDeviceApi.createRfcommSocket(
					remoteDevice, port);
		} else {
			bluetoothSocket = bluetoothDeviceApi.createInsecureRfcommSocket(
					remoteDevice, port);
		}
		return new SocketConnection(bluetoothSocket, port);
	}

	@Override
	public final String getName() throws IllegalAccessException {
		return BluetoothAdapterWrapper.getInstance().getName();
	}

	@Override
	public final boolean setEnabled(boolean enable, int duration)
			throws IllegalAccessException {
		// duration is passed only when enabling; disabling does not use it.
		if (enable)
			return BluetoothAdapterWrapper.getInstance().enable(duration);
		return BluetoothAdapterWrapper.getInstance().disable();
	}

	@Override
	public final boolean isEnabled() throws IllegalAccessException {
		return BluetoothAdapterWrapper.getInstance().isEnabled();
	}

	@Override
	public final boolean searchService(BluetoothDevice device, short profile,
			ReadCallback connectListener) throws IllegalAccessException {
		// Expands the 16-bit profile into a full UUID with HexCodec.shortToUuid and runs the same
		// channel search as searchChannel.
		return searchChannel(device, HexCodec.shortToUuid(profile),
				connectListener);
	}

	@Override
	public final void addDiscoveryListener(DiscoveryListener stateListener) {
		BluetoothStateReceiver.getInstance().addDiscoveryListener(stateListener);
	}

	@Override
	public final BluetoothDevice getDevice(String btAdress)
			throws IllegalAccessException {
		// Passes class -16777216 and rssi -1, the same values the receiver uses for devices looked
		// up without class or signal data.
		return createRemoteDevice(btAdress, null, -16777216, -1);
	}

	@Override
	public final void removeDiscoveryListener(DiscoveryListener stateListener) {
		BluetoothStateReceiver.getInstance().removeDiscoveryListener(stateListener);
	}

	@Override
	public final BtConstants getSdpManager() {
		return ReservedUuids.getInstance();
	}

	@Override
	public final void addConnectionListener(
			ConnectionListener connListener) {
		BluetoothStateReceiver.getInstance().addConnectionListener(connListener);
	}

	@Override
	public final void addStateListener(AdapterStateListener scanListener) {
		BluetoothStateReceiver.getInstance().addStateListener(scanListener);
	}

	@Override
	public final BtConnection connectSocket(BluetoothDevice device,
			UUID profileUuid) {
		// The socket is opened against the service-record UUID rather than a fixed channel, so the
		// wrapper gets -1 as its port.
		Object bluetoothSocket = BluetoothDeviceApi.getInstance()
				.createRfcommSocketToServiceRecord(
						((RemoteDevice) device).getDevice(),
						profileUuid);
		return new SocketConnection(bluetoothSocket, -1);
	}

	@Override
	public final boolean setName(String btAddress)
			throws IllegalAccessException {
		return BluetoothAdapterWrapper.getInstance().setName(btAddress);
	}

	@Override
	public final BtServerSocket listenWithUuid(boolean secure,
			String serviceName, UUID serviceUuid) throws IllegalAccessException {
		BluetoothAdapterWrapper adapterWrapper = BluetoothAdapterWrapper
				.getInstance();
		Object bluetoothServerSocket;
		// secure selects listenSecureRfcommRecord and otherwise listenRfcommRecord; the channel is
		// not known here, so the wrapper gets -1.
		if (secure)
			bluetoothServerSocket = adapterWrapper.listenSecureRfcommRecord(
					serviceName, serviceUuid);
		else
			bluetoothServerSocket = adapterWrapper.listenRfcommRecord(
					serviceName, serviceUuid);
		return new ServerSocketConnection(bluetoothServerSocket, -1);
	}

	@Override
	public final BluetoothDevice createDevice(String btAddress,
			String deviceName, int deviceClass) throws IllegalAccessException {
		// Same as getDevice, but keeps the given name and class; rssi is -1.
		return createRemoteDevice(btAddress, deviceName, deviceClass, -1);
	}

	@Override
	public final int getState() throws IllegalAccessException {
		return BluetoothAdapterWrapper.getInstance().getState();
	}

	@Override
	public final int getScanMode() throws IllegalAccessException {
		return BluetoothAdapterWrapper.getInstance().getScanMode();
	}

	// The adapter has no alias.
	@Override
	public final String getAlias() {
		return null;
	}

	@Override
	public final void removeConnectionListener(
			ConnectionListener connectionListener) {
		BluetoothStateReceiver.getInstance().removeConnectionListener(
				connectionListener);
	}

	// Rethrows any throwable without the compiler requiring it to be declared.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the throwable is thrown as it is; the
		// RuntimeException return type lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
