package app.bluetooth2;

import java.util.UUID;

/**
 * Listener called after value has been read from Bluetooth service.
 */
public interface ReadCallback
{
    
    /**
     * Passed to BluetoothService.readValue. The read result arrives as the int _ret.
     */
    void onRead(final BluetoothDevice _dev, final UUID _id, final int _ret);
    
}
