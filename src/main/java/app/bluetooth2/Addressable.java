package app.bluetooth2;

/**
 * Shared identity of the adapter and remote devices. BluetoothService and BluetoothDevice both
 * extend it.
 */
public interface Addressable
{
    
    /**
     * Returns device (hardware) address.
     * 
     * @return Device address
     * @throws IllegalAccessException - address not accessible
     */
    String getAddress() throws IllegalAccessException;
    
    /**
     * Provides Bluetooth name of device.
     * 
     * @return Bluetooth name
     * @throws IllegalAccessException - name not accessible
     */
    String getName() throws IllegalAccessException;
    
    /**
     * Declares no checked exception, unlike getAddress and getName.
     */
    String getAlias();
    
    boolean setName(final String _name) throws IllegalAccessException;
    
}
