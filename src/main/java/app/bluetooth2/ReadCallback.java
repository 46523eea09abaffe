package app.bluetooth2;

import java.util.UUID;

/**
 * Listener called after value has been read from Bluetooth service.
 */
public interface ReadCallback
{
    
    /**
     * Passed to BluetoothService.searchService. The channel found arrives as _channel.
     */
    void onServiceFound(final BluetoothDevice _dev, final UUID _uuid, final int _channel);
    
}
