package it.medieval.library.bt_api;

public interface IRemoteDeviceEvent {
 /*METHODS*/
    /**
     * Callback method for catching an incoming pair request against the local Bluetooth device.
     * The feedback has to be given with the notify methods of the remote device.
     *
     * @param remote    the remote device.
     * @param variant    the type of request (IRemoteDevice.PAIRING_*).
     * @param passkey    the passkey, if any.
     */
    void onPairRequested(IRemoteDevice remote, int variant, int passkey);
    /**
     * Callback method for catching a change of the pairing status of the remote device.
     *
     * Types of pairing values)
     *    - IRemoteDevice.PAIR_NOT_PAIRED (0x00; the device is not paired)
     *    - IRemoteDevice.PAIR_PAIRED (0x01; the device is currently paired)
     *    - IRemoteDevice.PAIR_PAIRING (0x02; the remote device is currently pairing)
     *    - IRemoteDevice.PAIR_NONE (-1; information not available)
     *
     * @param remote    the remote device.
     * @param oldstatus    the previous status.
     * @param newstatus    the new status.
     * @param reason    the reason of the change (IRemoteDevice.UNPAIR_REASON_*).
     */
    void onPairStateChanged(IRemoteDevice remote, int oldstatus, int newstatus, int reason);
    /**
     * Callback method for catching a cancelled pairing request of the remote device.
     *
     * @param remote    the remote device.
     */
    void onPairCancelled(IRemoteDevice remote);
    /**
     * Callback method for catching a change name of the remote device.
     *
     * @param remote    the remote device.
     * @param oldname    the previous name.
     * @param newname    the new name.
     */
    void onNameChanged(IRemoteDevice remote, String oldname, String newname);
    /**
     * Callback method for catching a change class of the remote device.
     *
     * @param remote    the remote device.
     * @param oldclass    the previous class.
     */
    void onClassChanged(IRemoteDevice remote, DeviceClass oldclass);
    /**
     * Callback method for catching a remote device connection.
     *
     * @param remote    the remote device.
     */
    void onDeviceConnected(IRemoteDevice remote);
    /**
     * Callback method for catching a remote device disconnection.
     *
     * @param remote    the remote device.
     */
    void onDeviceDisconnected(IRemoteDevice remote);
    /**
     * Callback method for catching a remote device disconnection request.
     *
     * @param remote    the remote device.
     */
    void onDeviceDisconnectRequested(IRemoteDevice remote);
    /**
     * Callback method for catching a remote device disappearance.
     *
     * @param remote    the remote device.
     */
    void onDeviceDisappeared(IRemoteDevice remote);
}
