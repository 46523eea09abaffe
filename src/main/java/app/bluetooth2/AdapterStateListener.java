package app.bluetooth2;

/**
 * onDeviceFound here gets a device object, whereas DiscoveryListener's gets only an address
 * string.
 */
public interface AdapterStateListener
{

    // discovery finished; true when it was cancelled through BluetoothService.cancelDiscovery
    void onDiscoveryFinished(final boolean cancelled);
    
    // discovery started
    void onDiscoveryStarted();
    
    // a device was found by the discovery
    void onDeviceFound(final BluetoothDevice dev);

}
