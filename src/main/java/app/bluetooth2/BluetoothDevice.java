package app.bluetooth2;

/**
 * getDeviceClass and getDisplayName take a _refresh flag. hasUuid takes a hex string rather than a
 * UUID.
 * Bound by what each does: getRssi gives the bond state (0 none/1 bonded/2 bonding); isPaired
 * starts bonding, isBonded removes the bond, isTrusted cancels bonding, isConnected cancels the
 * pairing input; connect(ok) answers a pairing confirmation and hasUuid(pin) enters a PIN;
 * authenticate(alias) renames the device locally. A true flag reads the cached name/class.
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
