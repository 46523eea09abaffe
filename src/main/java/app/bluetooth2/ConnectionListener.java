package app.bluetooth2;

/**
 * Callbacks invoked on remote Bluetooth device events.
 */
public interface ConnectionListener
{
    
    void onConnecting(final BluetoothDevice device);
    
    void onBonded(final BluetoothDevice device);

    void onAclChanged(final BluetoothDevice device);
    
    /**
     * @param device - device requesting PIN (pairing) confirmation
     * @param variant - pairing variant
     * @param passkey - passkey, if applicable
     */
    void onPinRequested(final BluetoothDevice device, final int variant, final int passkey);
    
    /**
     * Receives the address and name as separate arguments alongside the device object.
     */
    void onPaired(final BluetoothDevice device, final String address, final String name);    

    void onDisconnected(final BluetoothDevice device);
    
    void onNameChanged(final BluetoothDevice device);
    
    /**
     * Passes the new DeviceClass, so the major and minor class can be read from it directly.
     */
    void onClassChanged(final BluetoothDevice device, final DeviceClass devClass);
    
    void onSignalChanged(final BluetoothDevice device, final int rssi, final int txLevel, final int minLevel);
    
}
