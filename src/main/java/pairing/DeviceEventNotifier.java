/*
 * Each static entry point wraps the device in a fresh notifier and hands it to PairingDialog.
 * Because equals and hashCode delegate to the wrapped device, hide can match the dialog that show
 * opened even though the first notifier is not kept. The IRemoteDevice methods forward to the
 * matching BluetoothDevice call and return its result. Details the device does not offer come back
 * as false, null or EMPTY_RSSI.
 */
package pairing;

import android.content.Context;

import app.bluetooth2.BluetoothDevice;

import it.medieval.blueftp.pair.PairingDialog;
import it.medieval.library.bt_api.DeviceClass;
import it.medieval.library.bt_api.IRemoteDevice;

/**
 * Shows and cancels the pairing PIN / passkey-confirmation dialogs (it.medieval.blueftp.pair) for
 * an app.bluetooth2 device, which it presents to them as an IRemoteDevice. Two notifiers of the
 * same device are equal, so a cancel finds the dialog that a request opened.
 */
public final class DeviceEventNotifier implements IRemoteDevice {
	/**
	 * The only state; identity, equality and every forwarded call come from it.
	 */
	private final BluetoothDevice device;

	/**
	 * Private, so notifiers exist only inside the two static entry points.
	 */
	private DeviceEventNotifier(final BluetoothDevice device) {
		this.device = device;
	}

	public static final void showPairingRequest(final Context context, final BluetoothDevice device, final int variant, final int key) {
		PairingDialog.show(context, new DeviceEventNotifier(device), variant, key);
	}

	public static final void cancelPairingRequest(final BluetoothDevice device) {
		// The notifier made here is only a lookup key, equal to the one the request passed to show
		// for the same device.
		PairingDialog.hide(new DeviceEventNotifier(device));
	}

	@Override
	public final boolean equals(final Object o) {
		// Equal only to another notifier whose device is equal, so a notifier never equals the
		// bare BluetoothDevice.
		return (o instanceof DeviceEventNotifier) && ((DeviceEventNotifier)o).device.equals(device);
	}

	@Override
	public final int hashCode() { return device.hashCode(); }

	@Override
	public final String getAddress() throws Throwable { return device.getAddress(); }

	@Override
	public final String getName() throws Throwable { return device.getName(); }

	@Override
	public final String getName(final boolean useCache) throws Throwable { return device.getDisplayName(useCache); }

	@Override
	public final DeviceClass getDeviceClass() throws Throwable { return getDeviceClass(false); }

	@Override
	public final DeviceClass getDeviceClass(final boolean useCache) throws Throwable { return new DeviceClass(device.getDeviceClass(useCache).getBits()); }

	// bond state: 0 none, 1 bonded, 2 bonding
	@Override
	public final int getPairingState() throws Throwable { return device.getBondState(); }

	@Override
	public final boolean notifyPIN(final String pin) throws Throwable { return device.setPin(pin); }

	@Override
	public final boolean notifyConfirmation(final boolean accept) throws Throwable { return device.setPairingConfirmation(accept); }

	@Override
	public final boolean startPairingProcess() throws Throwable { return device.createBond(); }

	@Override
	public final boolean cancelPairingProcess() throws Throwable { return device.cancelBondProcess(); }

	@Override
	public final boolean cancelPairingUserInput() throws Throwable { return device.cancelPairingUserInput(); }

	@Override
	public final boolean removePairing() throws Throwable { return device.removeBond(); }

	// not known to the app.bluetooth2 device
	@Override
	public final boolean notifyPasskey(final int passkey) { return false; }

	@Override
	public final int getRSSI() { return EMPTY_RSSI; }

	@Override
	public final String getCompany() { return null; }

	@Override
	public final String getManufacturer() { return null; }

	@Override
	public final String getRevision() { return null; }

	@Override
	public final String getVersion() { return null; }

	@Override
	public final String getLastSeen() { return null; }

	@Override
	public final String getLastUsed() { return null; }

	@Override
	public final byte[] getFeatures() { return null; }
}
