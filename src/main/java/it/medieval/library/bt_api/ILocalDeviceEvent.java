package it.medieval.library.bt_api;

public interface ILocalDeviceEvent {
 /*METHODS*/
    /**
     * Callback method for catching change status of the local Bluetooth device.
     *
     * Values are ILocalDevice.STATE_OFF, STATE_TURNING_ON, STATE_ON, STATE_TURNING_OFF
     * or STATE_ERROR.
     *
     * @param oldstatus    the previous status.
     * @param newstatus    the new status.
     */
    void onStateChanged(int oldstatus, int newstatus);
    /**
     * Callback method for catching change scan mode of the local Bluetooth device.
     *
     * Values are ILocalDevice.SCANMODE_NONE, SCANMODE_CONNECTABLE,
     * SCANMODE_CONNECTABLE_DISCOVERABLE or SCANMODE_ERROR.
     *
     * @param oldmode    the previous scan mode.
     * @param newmode    the new scan mode.
     */
    void onScanmodeChanged(int oldmode, int newmode);
    /**
     * Callback method for catching change name of the local Bluetooth device.
     *
     * @param newname    the new name of the Bluetooth device.
     */
    void onNameChanged(String newname);
}
