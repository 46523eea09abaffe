package it.medieval.library.bt_api;

public interface IRemoteDevice extends IDevice {
 /*CONSTRAINTS*/
    /**
     * Types of pairing values can be returned by the IRemoteDevice.getPairingState method.
     *
     * @see IRemoteDevice.getPairingState
     */
    /**
     * Indicates that no pairing information is available.
     */
    int PAIR_NONE = -1;
    /**
     * Indicates that the device is currently paired between local host and the remote device.
     */
    int PAIR_PAIRED = 0x01;
    /**
     * Indicates that the device isn't paired between local host and the remote device.
     */
    int PAIR_NOT_PAIRED = 0x00;
    /**
     * Indicates that it is performing a pairing request, but it is not still paired.
     */
    int PAIR_PAIRING = 0x02;
    /**
     * The RSSI (receive signal strength indication) value returned if the RSSI has not been
     * successfully been acquired.
     */
    int EMPTY_RSSI = -1;

    /**
     * Reasons of a pairing state change.
     *
     * @see IRemoteDeviceEvent.onPairStateChanged
     */
    /**
     * No reason.
     */
    int UNPAIR_REASON_NONE = 0x00;
    /**
     * The authentication failed (paring failed).
     */
    int UNPAIR_REASON_AUTH_FAILED = 0x01;
    /**
     * The authentication was rejected.
     */
    int UNPAIR_REASON_AUTH_REJECTED = 0x02;
    /**
     * The authentication was cancelled.
     */
    int UNPAIR_REASON_AUTH_CANCELED = 0x03;
    /**
     * The remote device is down.
     */
    int UNPAIR_REASON_REMOTE_DEVICE_DOWN = 0x04;
    /**
     * A discovery is in progress.
     */
    int UNPAIR_REASON_DISCOVERY_IN_PROGRESS = 0x05;
    /**
     * The pairing was removed.
     */
    int UNPAIR_REASON_REMOVED = 0x06;

    /**
     * Reasons of unbonding.
     */
    /**
     * The remote device cancelled the authentication.
     */
    int UNBOND_REASON_REMOTE_AUTH_CANCELED = 0x08;
    /**
     * Too many repeated attempts.
     */
    int UNBOND_REASON_REPEATED_ATTEMPTS = 0x07;
    /**
     * The bond was removed.
     */
    int UNBOND_REASON_REMOVED = 0x09;

    /**
     * Types of variant request can be sent to the IRemoteDeviceEvent.onPairRequested method.
     *
     * @see IRemoteDeviceEvent.onPairRequested
     */
    /**
     * A PIN code, with up to a max length of 16 bytes, is requested.
     *
     * @see notifyPIN(String)
     */
    int PAIRING_PIN = 0x00;
    /**
     * A numeric passkey is requested.
     *
     * @see notifyPasskey(int)
     */
    int PAIRING_PASSKEY = 0x01;
    /**
     * A confirmation of the passkey shown on both devices is requested.
     *
     * @see notifyConfirmation(boolean)
     */
    int PAIRING_PASSKEY_CONFIRMATION = 0x02;
    /**
     * A consent to the pairing is requested.
     *
     * @see notifyConfirmation(boolean)
     */
    int PAIRING_CONSENT = 0x03;
    /**
     * The passkey included in IRemoteDeviceEvent.onPairRequested shall be displayed to the
     * user, who shall enter it on the remote Bluetooth device.
     *
     * @see IRemoteDeviceEvent.onPairRequested
     */
    int PAIRING_DISPLAY_PASSKEY = 0x04;

    /**
     * The range of the passkey (maximum 6 decimal digits).
     * @see IRemoteDeviceEvent.onPairRequested
     */
    int MAX_PASSKEY_VALUE = 999999;
    /**
     * Zero is a valid passkey. Passkeys are shown as six decimal digits.
     */
    int MIN_PASSKEY_VALUE = 0x00000000;

 /*ACCESSORS*/
    /**
     * Returns a friendly name using the cache strategy, or issuing a remote-name request if there were
     * unavailable information.
     *
     * @param useCache - "true" if checks first in the cache, or "false" to issue a remote-name request.
     * @return the friendly name.
     */
    String getName(boolean useCache) throws Throwable;
    /**
     * Gives the "Last Seen" string of the device.
     *
     * @return the string; "null" if an error occurred.
     */
    String getLastSeen() throws Throwable;
    /**
     * Gives the "Last Used" string of the device.
     *
     * @return the string; "null" if an error occurred.
     */
    String getLastUsed() throws Throwable;
    /**
     * Obtains the RSSI (received signal strength indication) of the Bluetooth device.
     *
     * @return the value number, or EMPTY_RSSI if not acquired.
     */
    int getRSSI() throws Throwable;
    /**
     * Obtains the 24-bit class of device (CoD), a value associated with a Bluetooth device
     * that indicates its type. It may be empty (DeviceClass.EMPTY_COD).
     *
     * @param useCache    if checks first in the cache and skip the call to the native service.
     * @return the class of device.
     * @see DeviceClass
     */
    DeviceClass getDeviceClass(boolean useCache) throws Throwable;
    /**
     * Returns this Bluetooth device informations features.
     *
     * @return features of the device.
     */
    byte[] getFeatures() throws Throwable;
    /**
     * Returns the pairing status with local host.
     *
     * @return a status integer value (PAIR_PAIRED, PAIR_PAIRING, PAIR_NOT_PAIRED or PAIR_NONE).
     */
    int getPairingState() throws Throwable;

 /*MUTATORS*/
    /**
     * Sends the passkey when a passkey is needed for pairing authorization.
     *
     * @param passkey - the value of the passkey, between MIN_PASSKEY_VALUE and MAX_PASSKEY_VALUE.
     * @return "true" if feedback has been given; "false" otherwise.
     */
    boolean notifyPasskey(int passkey) throws Throwable;
    /**
     * Sends the PIN when a legacy PIN is needed for pairing authorization.
     *
     * @param pin - the string of the PIN (not empty, 16 bytes as max length).
     * @return "true" if feedback has been given; "false" otherwise.
     */
    boolean notifyPIN(String pin) throws Throwable;
    /**
     * Sends the confirmation when a passkey confirmation or a consent is needed for pairing authorization.
     *
     * @param accept - "true" to accept the pairing; "false" to reject it.
     * @return "true" if feedback has been given; "false" otherwise.
     */
    boolean notifyConfirmation(boolean accept) throws Throwable;
    /**
     * Starts the process of paring with this device.
     *
     * @return "true" if success; "false" otherwise.
     */
    boolean startPairingProcess() throws Throwable;
    /**
     * Cancels the pairing process associated with the device.
     *
     * @return "true" if success; "false" otherwise.
     */
    boolean cancelPairingProcess() throws Throwable;
    /**
     * Cancels an in-progress pairing user request, for example while entering PIN.
     *
     * @return "true" if success; "false" otherwise.
     */
    boolean cancelPairingUserInput() throws Throwable;
    /**
     * Removes the pairing between the local device and this remote device.
     *
     * @return "true" if success; "false" otherwise.
     */
    boolean removePairing() throws Throwable;
}
