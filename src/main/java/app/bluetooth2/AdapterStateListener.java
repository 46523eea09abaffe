package app.bluetooth2;

/**
 * onDeviceFound here gets a device object, whereas DiscoveryListener's gets only an address
 * string.
 */
public interface AdapterStateListener
{

    void onStateChanged(final boolean on);
    
    void onDiscoveryFinished();
    
    void onDeviceFound(final BluetoothDevice dev);

}
