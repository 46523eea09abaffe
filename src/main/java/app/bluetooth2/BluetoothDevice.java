package app.bluetooth2;

/**
 * getBondState gives 0 none/1 bonded/2 bonding; setName renames the device locally. A true
 * _fromCache flag reads the cached name/class.
 */
public interface BluetoothDevice extends Addressable
{
    
    int getBondState();
    
    boolean cancelBondProcess() throws IllegalAccessException;
    
    boolean createBond() throws IllegalAccessException;
    
    boolean removeBond() throws IllegalAccessException;
    
    boolean cancelPairingUserInput() throws IllegalAccessException;
    
    boolean setPairingConfirmation(final boolean _confirm) throws IllegalAccessException;
    
    DeviceClass getDeviceClass(final boolean _fromCache) throws IllegalAccessException;
    
    String getDisplayName(final boolean _fromCache) throws IllegalAccessException;
    
    boolean setPin(final String _pin);
    
}
