package app.bluetooth2;

import java.util.UUID;

/**
 * Returned by BluetoothController.getHardware() from the backend detectMode selects. Most calls
 * may throw IllegalAccessException. isEnabledBy, getKnownDevices, createSocket, connectSocket and
 * the listener methods do not.
 * getState 0 off/1 turning on/2 on/3 turning off; getScanMode 0/1/3; setEnabled(true, key) and
 * setEnabled(false, key) switch the adapter on/off (isEnabledBy(key) tells whether this key
 * switched it on); getKnownDevices gives the devices seen so far; searchService looks up the
 * RFCOMM channel of a 16-bit service UUID.
 */
public interface BluetoothService extends Addressable
{
    
    int getState() throws IllegalAccessException;
    
    boolean isEnabled() throws IllegalAccessException;
    
    boolean isEnabledBy(final int _key);
    
    int getScanMode() throws IllegalAccessException;
    
    boolean setEnabled(final boolean _enabled, final int _key) throws IllegalAccessException;
    
    boolean cancelDiscovery(final boolean _enabled) throws IllegalAccessException;
    
    boolean setScanMode(final int _mode) throws IllegalAccessException;
    
    boolean isDiscovering() throws IllegalAccessException;
    
    boolean startDiscovery() throws IllegalAccessException;
    
    BluetoothDevice createDevice(final String _id, final String _name, final int _flags) throws IllegalAccessException;
    
    BluetoothDevice getDevice(final String _id) throws IllegalAccessException;
    
    BluetoothDevice[] getKnownDevices();
    
    BluetoothDevice[] getBondedDevices() throws IllegalAccessException;
    
    BtConstants getSdpManager();
    
    boolean searchService(final BluetoothDevice _dev, final short _uuid, final ReadCallback _cb) throws IllegalAccessException;
    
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
