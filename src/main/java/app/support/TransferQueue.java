/*
 * Groups the work for one Bluetooth device: the connection task, the OBEX transport and a vector
 * of service records. allFinished reports whether every record is done, and the two type tests
 * classify the transport.
 */
package app.support;

import app.bluetooth2.BluetoothDevice;
import app.bluetooth2.BtConnection;
import bluetooth.obex2.BluetoothFileClient;
import bluetooth.obex2.ObexConnection;
import bluetooth.obex2.PlainObexConnection;

import java.util.Vector;

public final class TransferQueue {

    public final BluetoothDevice         device;
    public BtConnection                  task;
    public ObexConnection                transport;
    public final Vector<ServiceRecord>   items;
    
    public TransferQueue(final BluetoothDevice device) {
        this.device = device;
        this.items  = new Vector<ServiceRecord>();
    }

    /**
     * Stops at the first record that is neither cached nor on channel -2 and returns false; an
     * empty vector yields true.
     */
    public final boolean allFinished() {
        boolean        rv = true;
        /** an item counts as finished when cached or with channel -2 **/
        for (ServiceRecord record : items) 
            if (!(rv = record.cached || (record.channel == -2))) break;
        /** end method **/
        return rv;
    }
    
    public final boolean isBluetoothTransport() {
        return (transport instanceof BluetoothFileClient);
    }
    
    public final boolean isFtpTransport() {
        return (transport instanceof PlainObexConnection);
    }
}
