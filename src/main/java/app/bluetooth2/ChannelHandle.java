package app.bluetooth2;

import java.io.Closeable;

/**
 * Common base of Bluetooth client and server channels (sockets).
 */
public interface ChannelHandle extends Closeable
{
    
    /**
     * Shared by BtConnection and BtServerSocket. Closing comes from Closeable.
     */
    int getChannelId();
    
}
