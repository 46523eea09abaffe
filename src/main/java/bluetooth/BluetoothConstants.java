package bluetooth;

import android.system.OsConstants;

import java.lang.reflect.Field;

import app.bluetooth2.ReflectionUtil;

/**
 * Wraps all the basic Bluetooth constants.
 */
public final class BluetoothConstants
{
	/**
	 * The singleton Bluetooth constants instance.
	 */
	private static BluetoothConstants instance;

	/**
	 * Adapter-level values. stateError and scanModeError are both read from the adapter's "ERROR"
	 * field, so they always hold the same number.
	 */
	public final int stateError;
	public final int stateOff;
	public final int stateTurningOn;
	public final int stateOn;
	public final int stateTurningOff;
	public final int scanModeError;
	public final int scanModeNone;
	public final int scanModeConnectable;
	public final int scanModeConnectableDiscoverable;
	public final String actionDiscoveryFinished;
	public final String actionDiscoveryStarted;
	public final String actionLocalNameChanged;
	public final String actionRequestDiscoverable;
	public final String actionRequestEnable;
	public final String actionScanModeChanged;
	public final String actionStateChanged;
	public final String extraDiscoverableDuration;
	public final String extraLocalName;
	public final String extraPreviousScanMode;
	public final String extraPreviousState;
	public final String extraScanMode;
	public final String extraState;

	public final int bondError;
	public final int bondNone;
	public final int bondBonded;
	public final int bondBonding;
	/**
	 * pairingVariantPin and pairingVariantPasskeyConfirmation come from the device class. The
	 * three *Value fields below are literals fixed in the constructor and are never read from the
	 * platform.
	 */
	public final int pairingVariantPin;
	public final int pairingVariantPinValue;
	public final int pairingVariantPasskeyValue;
	public final int pairingVariantPasskeyConfirmationValue;
	public final int pairingVariantPasskeyConfirmation;
	public final String actionAclConnected;
	public final String actionAclDisconnected;
	public final String actionAclDisconnectRequested;
	public final String actionBondStateChanged;
	public final String actionClassChanged;
	public final String actionDisappeared;
	public final String actionFound;
	public final String actionNameChanged;
	public final String actionPairingCancel;
	public final String actionPairingRequest;
	public final String actionUuid;
	public final String extraBondState;
	public final String extraClass;
	public final String extraDevice;
	public final String extraName;
	public final String extraPairingVariant;
	/**
	 * The passkey extra, "EXTRA_PASSKEY" or, as fallback, "EXTRA_PAIRING_KEY".
	 */
	public final String extraPasskey;
	public final String extraPreviousBondState;
	public final String extraReason;
	public final String extraRssi;
	public final String extraUuid;

	public final int socketTypeRfcomm;
	public final int socketTypeL2cap;
	public final int socketTypeSco;
	/**
	 * Taken from the socket class, or else from the default OsConstants.EADDRINUSE that the
	 * constructor passes to getStaticIntOrDefault.
	 */
	public final int addressInUseError;

	/**
	 * Never null: it is an empty array when the nested picker class or its field cannot be read.
	 */
	public final int[] reservedRfcommChannels;

	private BluetoothConstants(final Class<?> adapterClass, final Class<?> deviceClass,
			final Class<?> socketClass) throws Exception {
		// Every field is final, so any failure must leave the constructor by throwing. Each catch
		// wraps the Throwable in an Exception carrying e.toString(), and no half-built instance is
		// ever published.
		try {
			stateError = ReflectionUtil.getStaticInt(adapterClass, "ERROR");
			stateOff = ReflectionUtil.getStaticInt(adapterClass, "STATE_OFF");
			stateTurningOn = ReflectionUtil.getStaticInt(adapterClass, "STATE_TURNING_ON");
			stateOn = ReflectionUtil.getStaticInt(adapterClass, "STATE_ON");
			stateTurningOff = ReflectionUtil.getStaticInt(adapterClass, "STATE_TURNING_OFF");
			// Same "ERROR" lookup as stateError, so toScanMode's default branch returns that
			// shared value.
			scanModeError = ReflectionUtil.getStaticInt(adapterClass, "ERROR");
			scanModeNone = ReflectionUtil.getStaticInt(adapterClass, "SCAN_MODE_NONE");
			scanModeConnectable = ReflectionUtil.getStaticInt(adapterClass, "SCAN_MODE_CONNECTABLE");
			scanModeConnectableDiscoverable = ReflectionUtil.getStaticInt(adapterClass,
					"SCAN_MODE_CONNECTABLE_DISCOVERABLE");
			actionDiscoveryFinished = ReflectionUtil.getStaticString(adapterClass,
					"ACTION_DISCOVERY_FINISHED");
			actionDiscoveryStarted = ReflectionUtil.getStaticString(adapterClass,
					"ACTION_DISCOVERY_STARTED");
			actionLocalNameChanged = ReflectionUtil.getStaticString(adapterClass,
					"ACTION_LOCAL_NAME_CHANGED");
			actionRequestDiscoverable = ReflectionUtil.getStaticString(adapterClass,
					"ACTION_REQUEST_DISCOVERABLE");
			actionRequestEnable = ReflectionUtil.getStaticString(adapterClass,
					"ACTION_REQUEST_ENABLE");
			actionScanModeChanged = ReflectionUtil.getStaticString(adapterClass,
					"ACTION_SCAN_MODE_CHANGED");
			actionStateChanged = ReflectionUtil.getStaticString(adapterClass,
					"ACTION_STATE_CHANGED");
			extraDiscoverableDuration = ReflectionUtil.getStaticString(adapterClass,
					"EXTRA_DISCOVERABLE_DURATION");
			extraLocalName = ReflectionUtil.getStaticString(adapterClass, "EXTRA_LOCAL_NAME");
			extraPreviousScanMode = ReflectionUtil.getStaticString(adapterClass,
					"EXTRA_PREVIOUS_SCAN_MODE");
			extraPreviousState = ReflectionUtil.getStaticString(adapterClass,
					"EXTRA_PREVIOUS_STATE");
			extraScanMode = ReflectionUtil.getStaticString(adapterClass, "EXTRA_SCAN_MODE");
			extraState = ReflectionUtil.getStaticString(adapterClass, "EXTRA_STATE");
		} catch (Throwable e) {
			throw new Exception("bt_api->version3->bt_constants->constructor) Can't correctly load "
					+ "the Bluetooth constants (adapter).\n\nReason:\n" + e.toString());
		}
		try {
			bondError = ReflectionUtil.getStaticInt(deviceClass, "ERROR");
			bondNone = ReflectionUtil.getStaticInt(deviceClass, "BOND_NONE");
			bondBonded = ReflectionUtil.getStaticInt(deviceClass, "BOND_BONDED");
			bondBonding = ReflectionUtil.getStaticInt(deviceClass, "BOND_BONDING");
			pairingVariantPin = ReflectionUtil.getStaticInt(deviceClass, "PAIRING_VARIANT_PIN");
			// Literal values, not reflection. fromPairingVariant tests them, alongside the
			// reflected confirmation constant, in a fixed order.
			pairingVariantPinValue = 3;
			pairingVariantPasskeyValue = 4;
			pairingVariantPasskeyConfirmationValue = 1;
			pairingVariantPasskeyConfirmation = ReflectionUtil.getStaticInt(deviceClass,
					"PAIRING_VARIANT_PASSKEY_CONFIRMATION");
			actionAclConnected = ReflectionUtil.getStaticString(deviceClass,
					"ACTION_ACL_CONNECTED");
			actionAclDisconnected = ReflectionUtil.getStaticString(deviceClass,
					"ACTION_ACL_DISCONNECTED");
			actionAclDisconnectRequested = ReflectionUtil.getStaticString(deviceClass,
					"ACTION_ACL_DISCONNECT_REQUESTED");
			actionBondStateChanged = ReflectionUtil.getStaticString(deviceClass,
					"ACTION_BOND_STATE_CHANGED");
			actionClassChanged = ReflectionUtil.getStaticString(deviceClass,
					"ACTION_CLASS_CHANGED");
			// getStaticStringOrDefault is given the literal action string, so a device class
			// without this field does not abort the device group.
			actionDisappeared = ReflectionUtil.getStaticStringOrDefault(deviceClass,
					"ACTION_DISAPPEARED", "android.bluetooth.device.action.DISAPPEARED");
			actionFound = ReflectionUtil.getStaticString(deviceClass, "ACTION_FOUND");
			actionNameChanged = ReflectionUtil.getStaticString(deviceClass,
					"ACTION_NAME_CHANGED");
			actionPairingCancel = ReflectionUtil.getStaticString(deviceClass,
					"ACTION_PAIRING_CANCEL");
			actionPairingRequest = ReflectionUtil.getStaticString(deviceClass,
					"ACTION_PAIRING_REQUEST");
			actionUuid = ReflectionUtil.getStaticString(deviceClass, "ACTION_UUID");
			extraBondState = ReflectionUtil.getStaticString(deviceClass, "EXTRA_BOND_STATE");
			extraClass = ReflectionUtil.getStaticString(deviceClass, "EXTRA_CLASS");
			extraDevice = ReflectionUtil.getStaticString(deviceClass, "EXTRA_DEVICE");
			extraName = ReflectionUtil.getStaticString(deviceClass, "EXTRA_NAME");
			extraPairingVariant = ReflectionUtil.getStaticString(deviceClass,
					"EXTRA_PAIRING_VARIANT");
			extraPreviousBondState = ReflectionUtil.getStaticString(deviceClass,
					"EXTRA_PREVIOUS_BOND_STATE");
			extraReason = ReflectionUtil.getStaticString(deviceClass, "EXTRA_REASON");
			extraRssi = ReflectionUtil.getStaticString(deviceClass, "EXTRA_RSSI");
			extraUuid = ReflectionUtil.getStaticString(deviceClass, "EXTRA_UUID");
			// Tries EXTRA_PASSKEY first and EXTRA_PAIRING_KEY second. If the second lookup also
			// throws, finally still stores null, but the exception then reaches the outer catch
			// and construction fails.
			String variable = null;
			try {
				variable = ReflectionUtil.getStaticString(deviceClass, "EXTRA_PASSKEY");
			} catch (Throwable e) {
				variable = ReflectionUtil.getStaticString(deviceClass, "EXTRA_PAIRING_KEY");
			} finally {
				extraPasskey = variable;
			}
		} catch (Throwable e) {
			throw new Exception("bt_api->version3->bt_constants->constructor) Can't correctly load "
					+ "the Bluetooth constants (device).\n\nReason:\n" + e.toString());
		}
		try {
			socketTypeRfcomm = ReflectionUtil.getStaticInt(socketClass, "TYPE_RFCOMM");
			socketTypeL2cap = ReflectionUtil.getStaticInt(socketClass, "TYPE_L2CAP");
			socketTypeSco = ReflectionUtil.getStaticInt(socketClass, "TYPE_SCO");
			addressInUseError = ReflectionUtil.getStaticIntOrDefault(socketClass, "EADDRINUSE",
					OsConstants.EADDRINUSE);
		} catch (Throwable e) {
			throw new Exception("bt_api->version3->bt_constants->constructor) Can't correctly load "
					+ "the Bluetooth constants (socket).\n\nReason:\n" + e.toString());
		}
		// Optional step. The loop scans the adapter's nested classes by simple name and stops at
		// the first match. Every Throwable here is swallowed, so a missing class, field or type
		// mismatch only yields an empty array.
		int[] channels = null;
		try {
			Class<?> channelsClass = null;
			for (final Class<?> channelPicker : adapterClass.getDeclaredClasses()) {
				if ("RfcommChannelPicker".equals(channelPicker.getSimpleName())) {
					channelsClass = channelPicker;
					break;
				}
			}
			if (channelsClass != null) {
				// The true flag is passed through to ReflectionUtil.findField for the
				// RESERVED_RFCOMM_CHANNELS lookup.
				final Field channelsField = ReflectionUtil.findField(channelsClass, true,
						"RESERVED_RFCOMM_CHANNELS");
				// The null receiver reads the field as static. The cast throws if it is not an int
				// array, and the empty catch below absorbs that.
				channels = (int[]) channelsField.get(null);
			}
		} catch (Throwable e) {
		}
		if (channels == null) {
			channels = new int[0];
		}
		reservedRfcommChannels = channels;
	}

	/**
	 * Reset the singleton instance.
	 */
	public static final synchronized void reset() {
		// Only clears the reference. Callers still holding the old instance keep using its values.
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * Get the singleton instance.
	 * 
	 * @return The singleton instance.
	 */
	public static final synchronized BluetoothConstants getInstance() {
		// Returns null before a successful init and after reset.
		return instance;
	}

	/**
	 * Initialize the singleton instance.
	 * 
	 * @param adapterClass Initialize the adapter class (Bluetooth adapter constants).
	 * @param deviceClass Initialize the device class (Bluetooth device constants).
	 * @param socketClass Initialize the socket class (Bluetooth socket constants).
	 * @throws Exception If the constants can't be loaded.
	 */
	public static final synchronized void init(final Class<?> adapterClass,
			final Class<?> deviceClass, final Class<?> socketClass) throws Exception {
		// Later calls are ignored while an instance exists, even with different classes. If the
		// constructor throws, instance stays null, so init can be retried.
		if (instance == null) {
			instance = new BluetoothConstants(adapterClass, deviceClass, socketClass);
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
	 * Translates Bluetooth bond states to internal states.
	 * 
	 * @param state The real Bluetooth bond state as integer.
	 * @return The internal Bluetooth bond state, which is independent from (Android) versions.
	 */
	public final int fromBondState(final int state) {
		// Maps BOND_NONE to 0, BOND_BONDED to 1 and BOND_BONDING to 2. Any other value, including
		// bondError unless it matches one of these, gives -1.
		if (state == bondNone) {
			return 0;
		} else if (state == bondBonded) {
			return 1;
		} else if (state == bondBonding) {
			return 2;
		} else {
			return -1;
		}
	}

	/**
	 * Translates the Bluetooth pairing variant into device independent variants.
	 * 
	 * @param variant The real Bluetooth pairing variant as integer.
	 * @return The internal Bluetooth pairing variant, which is independent from (Android) versions.
	 */
	public final int fromPairingVariant(final int variant) {
		// The first matching branch wins. The literal 1 is tested before the reflected
		// confirmation constant, so if the platform constant also equals 1 the result is 1, not 2.
		// For example, a variant of 4 matches pairingVariantPasskeyValue and returns 4, and an
		// unmatched variant returns 0.
		if (variant == pairingVariantPasskeyConfirmationValue) {
			return 1;
		} else if (variant == pairingVariantPasskeyConfirmation) {
			return 2;
		} else if (variant == pairingVariantPinValue) {
			return 3;
		} else if (variant == pairingVariantPasskeyValue) {
			return 4;
		} else {
			return 0;
		}
	}

	/**
	 * Translates the internal Bluetooth scan mode into the real one.
	 * 
	 * @param scanMode The internal Bluetooth scan mode, which is independent from (Android)
	 *            versions.
	 * @return The real Bluetooth scan mode as integer.
	 */
	public final int toScanMode(final int scanMode) {
		// Internal codes are 0, 1 and 3. Any other input, including 2, returns scanModeError, the
		// platform's "ERROR" value.
		switch (scanMode) {
			case 0: {
				return scanModeNone;
			}
			case 1: {
				return scanModeConnectable;
			}
			case 3: {
				return scanModeConnectableDiscoverable;
			}
			default: {
				return scanModeError;
			}
		}
	}

	/**
	 * Translates the real Bluetooth scan mode into internal states.
	 * 
	 * @param scanMode The real Bluetooth scan mode as integer.
	 * @return The internal Bluetooth scan mode, which is independent from (Android) versions.
	 */
	public final int fromScanMode(final int scanMode) {
		// Inverse of toScanMode for the three known modes. For example, the platform's
		// SCAN_MODE_CONNECTABLE gives 1, and anything else, including scanModeError, gives -1.
		if (scanMode == scanModeNone) {
			return 0;
		} else if (scanMode == scanModeConnectable) {
			return 1;
		} else if (scanMode == scanModeConnectableDiscoverable) {
			return 3;
		} else {
			return -1;
		}
	}

	/**
	 * Translates the real Bluetooth states into internal states.
	 * 
	 * @param state The real Bluetooth state as integer.
	 * @return The internal Bluetooth state, which is independent from (Android) versions.
	 */
	public final int fromState(final int state) {
		// Internal order is off=0, turning on=1, on=2, turning off=3. For example, the platform's
		// STATE_TURNING_OFF gives 3. Any other value, including stateError unless it matches one
		// of these, gives -1.
		if (state == stateOn) {
			return 2;
		} else if (state == stateOff) {
			return 0;
		} else if (state == stateTurningOn) {
			return 1;
		} else if (state == stateTurningOff) {
			return 3;
		} else {
			return -1;
		}
	}
}
