package app.bluetooth2;

/**
 * Callbacks invoked on remote Bluetooth device events.
 */
public interface ConnectionListener
{
    
    // ACL connected
    void onDeviceConnected(final BluetoothDevice device);
    
    // pairing cancelled
    void onPairingCancelled(final BluetoothDevice device);

    // ACL disconnect requested
    void onDeviceDisconnectRequested(final BluetoothDevice device);
    
    /**
     * @param device - device requesting PIN (pairing) confirmation
     * @param variant - pairing variant
     * @param passkey - passkey, if applicable
     */
    void onPinRequested(final BluetoothDevice device, final int variant, final int passkey);
    
    /**
     * Remote name changed: receives the new and the previous name alongside the device object.
     */
    void onNameChanged(final BluetoothDevice device, final String newName, final String oldName);    

    // ACL disconnected
    void onDisconnected(final BluetoothDevice device);
    
    // device disappeared
    void onDeviceDisappeared(final BluetoothDevice device);
    
    /**
     * Passes the new DeviceClass, so the major and minor class can be read from it directly.
     */
    void onClassChanged(final BluetoothDevice device, final DeviceClass devClass);
    
    // bond state changed (new, previous: 0 none/1 bonded/2 bonding, reason)
    void onBondStateChanged(final BluetoothDevice device, final int state, final int previousState, final int reason);
    
}
