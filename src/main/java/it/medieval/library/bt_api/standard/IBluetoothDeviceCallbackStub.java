package it.medieval.library.bt_api.standard;

import android.bluetooth.IBluetoothDeviceCallback;
import android.os.RemoteException;

import it.medieval.library.bt_api.BluetoothUtils;
import it.medieval.library.bt_api.IRemoteDevice;
import it.medieval.library.bt_api.ISearchRemoteServiceEvent;

import java.util.Vector;

/**
 * This class provides a handler for the service search results.
 */
final class IBluetoothDeviceCallbackStub extends IBluetoothDeviceCallback.Stub {

  // **********
  // * Class  *
  // **********

  /**
   * Internal record class.
   */
  final class StubRecord {
    public final IRemoteDevice               device;
    public final short                       uuid;
    public final ISearchRemoteServiceEvent   event;

    public StubRecord(IRemoteDevice id,short uuid,ISearchRemoteServiceEvent cb) {
      device = id;
      this.uuid = uuid;
      event = cb;
    }
  }

  // **************
  // * Variables  *
  // **************

  private final Vector<StubRecord> records;

  // *************
  // * Methods   *
  // *************

  public IBluetoothDeviceCallbackStub() {
    super();
    records = new Vector<StubRecord>();
  }

  // *************
  // * Overrides *
  // *************

  /**
   * @see android.bluetooth.IBluetoothDeviceCallback#onEnableResult(int)
   */
  @Override
  public final void onEnableResult(int result) throws RemoteException {
  }

  /**
   * @see android.bluetooth.IBluetoothDeviceCallback#onCreateBondingResult(java.lang.String, int)
   */
  @Override
  public final void onCreateBondingResult(java.lang.String address,int result) throws RemoteException {
  }

  /**
   * @see android.bluetooth.IBluetoothDeviceCallback#onGetRemoteServiceChannelResult(java.lang.String, int)
   */
  @Override
  public final void onGetRemoteServiceChannelResult(String address,int channel) throws RemoteException {
    // The record is removed before the listener runs, so each search reports at most once and a
    // new search on the same address can start.
    StubRecord record;

    record = delRecord(address);

    if (record != null && record.event != null) {
      try {
        // The 16-bit UUID stored at search time is widened back to a full UUID for the listener.
        record.event.onServiceFound(record.device,BluetoothUtils.fullUUID(record.uuid),channel);
      }
      catch(Throwable t) {
        // Because this is called by the core we can ignore this...
      }
    }
  }

  // ***********
  // * Methods *
  // ***********

  /**
   * Add a record to the interal buffer.
   */
  final synchronized void addRecord(IRemoteDevice device,short uuid,ISearchRemoteServiceEvent cb) {
    records.add(new StubRecord(device,uuid,cb));
  }

  /**
   * Get the internal buffer index for the given address.
   */
  final synchronized int findRecord(String address) {
    // Linear scan; the list holds only pending searches, and each address holds at most one,
    // because searchService refuses duplicates.
    for (int i=0; i < records.size(); i++) {
      StubRecord record;
      
      record = records.elementAt(i);
      // The match relies on the device's own equals accepting a String address.
      if (record != null && record.device != null && record.device.equals(address)) {
        return i;
      }
    }

    // -1 means no search is pending for the address.
    return -1;
  }

  /**
   * Remove a record from the interal buffer.
   */
  final synchronized StubRecord delRecord(String address) {
    final int index;

    // Find and remove run under the same lock, so no other thread can shift the index in between.
    index = findRecord(address);
    return index != -1 ? records.remove(index) : null;
  }

}
