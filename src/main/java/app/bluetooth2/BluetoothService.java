package app.bluetooth2;

import java.util.UUID;

/**
 * Returned by BluetoothController.getHardware() from the backend detectMode selects. Most calls
 * may throw IllegalAccessException. isProfileSupported, getConnectedDevices, createSocket,
 * connectSocket and the listener methods do not.
 * Bound by what each does: getState 0 off/1 turning on/2 on/3 turning off; getScanMode 0/1/3;
 * setScanMode(true, key)/setScanMode(false, key) switch the adapter on/off (isProfileSupported(key)
 * tells whether this key switched it on); startDiscovery starts and setDiscoverable(flag) cancels
 * a discovery; isProfileConnected(mode) sets the scan mode; authenticate(name) renames the adapter;
 * getConnectedDevices gives the devices seen so far, getBondedDevices the bonded ones; readValue
 * looks up the RFCOMM channel of a 16-bit service UUID.
 */
public interface BluetoothService extends Addressable
{
    
    int getState() throws IllegalAccessException;
    
    boolean isEnabled() throws IllegalAccessException;
    
    boolean isProfileSupported(final int _type);
    
    int getScanMode() throws IllegalAccessException;
    
    boolean setScanMode(final boolean _enabled, final int _timeout) throws IllegalAccessException;
    
    boolean setDiscoverable(final boolean _enabled) throws IllegalAccessException;
    
    boolean isProfileConnected(final int _profile) throws IllegalAccessException;
    
    boolean isDiscovering() throws IllegalAccessException;
    
    boolean startDiscovery() throws IllegalAccessException;
    
    BluetoothDevice createDevice(final String _id, final String _name, final int _flags) throws IllegalAccessException;
    
    BluetoothDevice getDevice(final String _id) throws IllegalAccessException;
    
    BluetoothDevice[] getConnectedDevices();
    
    BluetoothDevice[] getBondedDevices() throws IllegalAccessException;
    
    BtConstants getGattService();
    
    boolean readValue(final BluetoothDevice _dev, final short _uuid, final ReadCallback _cb) throws IllegalAccessException;
    
    BtServerSocket listen(final boolean _secure, final int _channel) throws IllegalAccessException;
    
    BtConnection createSocket(final BluetoothDevice _dev, final boolean _secure, final int _channel);
    
    /**
     * Takes a full UUID, while createSocket takes a channel number.
     */
    BtConnection connectSocket(final BluetoothDevice _dev, final UUID _uuid);
    
    BtServerSocket listenWithUuid(final boolean _secure, final String _name, final UUID _uuid) throws IllegalAccessException;
    
    void addStateListener(final AdapterStateListener _l);
    
    void removeStateListener(final AdapterStateListener _l);
    
    void addDiscoveryListener(final DiscoveryListener _l);
    
    void removeDiscoveryListener(final DiscoveryListener _l);
    
    void addConnectionListener(final ConnectionListener _l);
    
    void removeConnectionListener(final ConnectionListener _l);
    
}
