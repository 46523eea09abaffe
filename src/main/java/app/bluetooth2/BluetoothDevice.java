package app.bluetooth2;

/**
 * getDeviceClass and getDisplayName take a _refresh flag. hasUuid takes a hex string rather than a
 * UUID.
 */
public interface BluetoothDevice extends Addressable
{
    
    int getRssi();
    
    boolean isTrusted() throws IllegalAccessException;
    
    boolean isPaired() throws IllegalAccessException;
    
    boolean isBonded() throws IllegalAccessException;
    
    boolean isConnected() throws IllegalAccessException;
    
    boolean connect(final boolean _secure) throws IllegalAccessException;
    
    DeviceClass getDeviceClass(final boolean _refresh) throws IllegalAccessException;
    
    String getDisplayName(final boolean _refresh) throws IllegalAccessException;
    
    boolean hasUuid(final String _idHex);
    
}
