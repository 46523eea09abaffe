/*
 * Adapts the ILocalDevice interface onto the Bluetooth core through two helpers. hw_layer handles
 * adapter state, discovery, bonding lists and service channel lookups, and hw_callback handles
 * listeners and builds IRemoteDevice objects; sockets are built as RfcommServerSocket and
 * RfcommClientSocket. One lazily created instance owns a single IBluetoothDeviceCallbackStub that
 * carries every service search: searchService records the device and callback in the stub, and the
 * core later reports a channel to the stub, which removes the record and fires the callback.
 * Address strings returned by the core are parsed into device objects by addressesToDevices.
 */
package it.medieval.library.bt_api.standard;

import it.medieval.library.bt_api.BluetoothUtils;
import it.medieval.library.bt_api.DeviceClass;
import it.medieval.library.bt_api.ILocalDevice;
import it.medieval.library.bt_api.ILocalDeviceEvent;
import it.medieval.library.bt_api.IRemoteDevice;
import it.medieval.library.bt_api.IRemoteDeviceEvent;
import it.medieval.library.bt_api.IRfcommClientSocket;
import it.medieval.library.bt_api.IRfcommServerSocket;
import it.medieval.library.bt_api.ISDPManager;
import it.medieval.library.bt_api.ISearchRemoteDeviceEvent;
import it.medieval.library.bt_api.ISearchRemoteServiceEvent;

import java.util.UUID;

/**
 * Implementation for the local Bluetooth stack handler.
 */
final class LocalDevice implements ILocalDevice {

  // ************
  // * Static   *
  // ************

  /**
   * Return singleton implementation for the local Bluetooth stack handler.
   */
  public static final synchronized LocalDevice getInstance() {

    // The method is static and synchronized, so concurrent first calls still build only one
    // instance; nothing in this class ever clears it afterwards.
    if (_instance == null) {
      _instance = new LocalDevice();
    }

    return _instance;
  }

  private static LocalDevice _instance = null;

  // **************
  // * Variables  *
  // **************

  private final IBluetoothDeviceCallbackStub stub;

  // *************
  // * Methods   *
  // *************

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#getSDPManager()
   */
  @Override
  public final ISDPManager getSDPManager() {
    // The SDP manager comes from its own static accessor rather than from any state held by this
    // object.
    return SDP_Manager.getInstance();
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#getState()
   */
  @Override
  public final int getState() throws Throwable {
    // This and the adapter queries below forward straight to hw_layer, so any core failure reaches
    // the caller as the declared Throwable.
    return hw_layer.getInstance().getBluetoothState();
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#isEnabled()
   */
  @Override
  public final boolean isEnabled() throws Throwable {
    return hw_layer.getInstance().isEnabled();
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#setEnabled(boolean)
   */
  @Override
  public final boolean setEnabled(boolean enabled) throws Throwable {
    // Picks enable or disable from the flag and returns whatever the core returns for that call.
    return enabled ? hw_layer.getInstance().enable() : hw_layer.getInstance().disable();
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#getAddress()
   */
  @Override
  public final String getAddress() throws Throwable {
    return hw_layer.getInstance().getAddress();
  }

  /**
   * This method will return the local Bluetooth device class.
   * This method always returns a fixed 'not available' DeviceClass value.
   */
  @Override
  public DeviceClass getDeviceClass() throws Throwable {
    // A fresh DeviceClass is built on each call from -16777216, the same value RemoteDevice and
    // addressesToDevices use when no class is known.
    return new DeviceClass(-16777216);
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#getName()
   */
  @Override
  public final String getName() throws Throwable {
    return hw_layer.getInstance().getName();
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#setName(java.lang.String)
   */
  @Override
  public final boolean setName(String buffer) throws Throwable {
    return hw_layer.getInstance().setName(buffer);
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#getVersion()
   */
  @Override
  public final String getVersion() throws Throwable {
    return hw_layer.getInstance().getVersion();
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#getRevision()
   */
  @Override
  public final String getRevision() throws Throwable {
    return hw_layer.getInstance().getRevision();
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#getManufacturer()
   */
  @Override
  public final String getManufacturer() throws Throwable {
    return hw_layer.getInstance().getManufacturer();
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#getCompany()
   */
  @Override
  public final String getCompany() throws Throwable {
    return hw_layer.getInstance().getCompany();
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#getScanmode()
   */
  @Override
  public final int getScanmode() throws Throwable {
    return hw_layer.getInstance().getScanmode();
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#setScanmode(int)
   */
  @Override
  public final boolean setScanmode(int mode) throws Throwable {

    // The underlying call isn't returning values...
    hw_layer.getInstance().setScanmode(mode);
    // true only means the core call did not throw.
    return true;
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#setScanmode(int, int)
   */
  @Override
  public final boolean setScanmode(int mode,int duration) throws Throwable {

    // The 'duration' argument is ignored; only the normal scan mode is set.
    hw_layer.getInstance().setScanmode(mode);
    // As in the one-argument form, true only means the core call did not throw.
    return true;
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#getDiscoverableTimeout()
   */
  @Override
  public final int getDiscoverableTimeout() throws Throwable {
    return hw_layer.getInstance().getDiscoverableTimeout();
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#setDiscoverableTimeout(int)
   */
  @Override
  public final void setDiscoverableTimeout(int seconds) throws Throwable {
    hw_layer.getInstance().setDiscoverableTimeout(seconds);
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#createRemoteDevice(java.lang.String)
   */
  @Override
  public final IRemoteDevice createRemoteDevice(String address) throws Throwable {
    // Every overload funnels into the four-argument form, filling missing values with a null name,
    // class -16777216 and RSSI -1. These are the values RemoteDevice.updateInformations skips, so
    // they never overwrite known data.
    return createRemoteDevice(address,null,-16777216,-1);
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#createRemoteDevice(java.lang.String, int)
   */
  @Override
  public final IRemoteDevice createRemoteDevice(String address,int cod) throws Throwable {
    return createRemoteDevice(address,null,cod,-1);
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#createRemoteDevice(java.lang.String, int, int)
   */
  @Override
  public final IRemoteDevice createRemoteDevice(String address,int cod,int rssi) throws Throwable {
    return createRemoteDevice(address,null,cod,rssi);
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#createRemoteDevice(java.lang.String, java.lang.String)
   */
  @Override
  public final IRemoteDevice createRemoteDevice(String address,String name) throws Throwable {
    return createRemoteDevice(address,name,-16777216,-1);
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#createRemoteDevice(java.lang.String, java.lang.String, int)
   */
  @Override
  public final IRemoteDevice createRemoteDevice(String address,String name,int cod) throws Throwable {
    return createRemoteDevice(address,name,cod,-1);
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#createRemoteDevice(java.lang.String, java.lang.String
   *                 , int, int)
   */
  @Override
  public final IRemoteDevice createRemoteDevice(String address,String name,int cod,int rssi) throws Throwable {

    // Null is rejected first, so BluetoothUtils.checkBTAddress never receives it.
    if (address == null) {
      throw new NullPointerException("bt_api->standard->LocalDevice->createRemoteDevice)"+
                                     " Given Bluetooth address is null!");
    }

    if (!BluetoothUtils.checkBTAddress(address)) {
      throw new Exception("bt_api->standard->LocalDevice->createRemoteDevice)"+
                          " Invalid Bluetooth address format given ("+address+").");
    }

    // Both checks run before this call, so along this path hw_callback only receives addresses
    // that passed BluetoothUtils.checkBTAddress.
    return hw_callback.getInstance().createRemoteDevice(address,name,cod,rssi);
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#createServerSocket(boolean)
   */
  @Override
  public final IRfcommServerSocket createServerSocket(boolean secure) throws Throwable {
    // Port -1 sets no fixed channel. RfcommServerSocket.bind uses its port only when
    // BluetoothUtils.validRFCOMMChannel accepts it, and otherwise lets the core assign one. The
    // native socket is already created inside the constructor.
    return new RfcommServerSocket(-1,secure);
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#createServerSocket(boolean, int)
   */
  @Override
  public final IRfcommServerSocket createServerSocket(boolean secure,int port) throws Throwable {
    return new RfcommServerSocket(port,secure);
  }

  /**
   * Not implemented.
   *
   * @see it.medieval.library.bt_api.ILocalDevice#createServerSocket(java.lang.String, java.util.UUID)
   */
  @Override
  public final IRfcommServerSocket createServerSocket(String name,UUID uuid) throws Throwable {
    // Always throws, so callers must use the secure/port overloads.
    throw new Exception("Not implemented.");
  }

  /**
   * Not supported.
   *
   * @see it.medieval.library.bt_api.ILocalDevice#createClientSocket(it.medieval.library.bt_api.IRemoteDevice,
   *                 java.util.UUID)
   */
  @Override
  public final IRfcommClientSocket createClientSocket(IRemoteDevice remote,UUID uuid) throws Throwable {
    // Always throws, so callers must use the overload taking an explicit channel.
    throw new Exception("Not supported.");
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#createClientSocket(it.medieval.library.bt_api.IRemoteDevice,
   *                 boolean, int)
   */
  @Override
  public final IRfcommClientSocket createClientSocket(IRemoteDevice remote,boolean secure,int channel) throws Throwable {
    
    if (remote == null) {
      throw new NullPointerException("bt_api->standard->LocalDevice->createClientSocket)"+
                                     " Given device is null!");
    }

    // Only the address string and channel are kept; the native socket is created here, but no
    // connection is made until connect() is called.
    return new RfcommClientSocket(remote.getAddress(),channel,secure);
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#startDiscovery(boolean,
   *                 it.medieval.library.bt_api.ISearchRemoteDeviceEvent)
   */
  @Override
  public final synchronized boolean startDiscovery(boolean bNames,ISearchRemoteDeviceEvent cb) throws Throwable {

    // Fail if a discovery process is already active.
    if (isDiscovering()) {
      // Returns false instead of restarting, which leaves the running discovery and its listener
      // untouched; because the method is synchronized, this check and the start below stay paired
      // for concurrent callers.
      return false;
    }

    // Update the discovery listener and send to the core the discovery start request.
    hw_callback.getInstance().setDiscoveryListener(cb);
    // The listener was swapped in just above, before the start request, so results arriving right
    // after the start already reach cb.
    return hw_layer.getInstance().startDiscovery(bNames);
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#cancelDiscovery()
   */
  @Override
  public final boolean cancelDiscovery() throws Throwable {
    hw_layer.getInstance().cancelDiscovery();
    // true is reported whenever the core call returns without throwing.
    return true;
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#isDiscovering()
   */
  @Override
  public final boolean isDiscovering() throws Throwable {
    return hw_layer.getInstance().isDiscovering();
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#startPeriodicDiscovery(it.medieval.library.bt_api.ISearchRemoteDeviceEvent)
   */
  @Override
  public final boolean startPeriodicDiscovery(ISearchRemoteDeviceEvent cb) throws Throwable {
    
    // Same guard as startDiscovery but for periodic discovery; both modes hand their callback to
    // the same setDiscoveryListener call.
    if (isPeriodicDiscovering()) {
      return false;
    }

    hw_callback.getInstance().setDiscoveryListener(cb);
    return hw_layer.getInstance().startPeriodicDiscovery();
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#cancelPeriodicDiscovery()
   */
  @Override
  public final boolean cancelPeriodicDiscovery() throws Throwable {
    return hw_layer.getInstance().cancelPeriodicDiscovery();
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#isPeriodicDiscovering()
   */
  @Override
  public final boolean isPeriodicDiscovering() throws Throwable {
    return hw_layer.getInstance().isPeriodicDiscovering();
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#listRemoteDevices()
   */
  @Override
  public final IRemoteDevice[] listRemoteDevices() throws Throwable {
    // The core returns strings, which addressesToDevices converts; a null list from the core gives
    // null here.
    return addressesToDevices(hw_layer.getInstance().listRemoteDevices());
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#listPairedDevices()
   */
  @Override
  public final IRemoteDevice[] listPairedDevices() throws Throwable {
    // Bonded devices come back in the same string format as the remote list.
    return addressesToDevices(hw_layer.getInstance().listBonds());
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#searchService(it.medieval.library.bt_api.IRemoteDevice,
   *                 java.util.UUID, it.medieval.library.bt_api.ISearchRemoteServiceEvent)
   */
  @Override
  public final boolean searchService(IRemoteDevice device,UUID base,ISearchRemoteServiceEvent cb
                                     ) throws Throwable {

    // Return a short UUID for the given base using the Bluetooth base standard.
    return searchService(device,BluetoothUtils.shortUUID(base),cb);
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#searchService(it.medieval.library.bt_api.IRemoteDevice,
   *                 short, it.medieval.library.bt_api.ISearchRemoteServiceEvent)
   */
  @Override
  public final boolean searchService(IRemoteDevice device,short uuid,ISearchRemoteServiceEvent cb
                                     ) throws Throwable {
    String address;
    boolean ret;

    // No parameters
    if (device == null || cb == null) {
      // A missing device or callback fails with false, and nothing is recorded in the stub.
      return false;
    }

    // The address is read once here and used both as the stub key and for the core request.
    address = device.getAddress();

    // Already under search
    if (stub.findRecord(address) != -1) {
      // Only one outstanding search is allowed per address, because a record stays in the stub
      // until the core reports a channel for it. A second search before that returns false.
      return false;
    }

    // Store device and callback for future reference
    stub.addRecord(device,uuid,cb);

    // Request search (callback will be the above instance)
    ret = hw_layer.getInstance().getRemoteServiceChannel(address,uuid,stub);
    // If the core refuses the request, no result will arrive for it. The record is dropped here so
    // the address is not blocked for later searches.
    if (!ret) {
      stub.delRecord(address);
    }

    // true only means the request was accepted; the channel arrives later through
    // cb.onServiceFound, with the full UUID rebuilt from the short one.
    return ret;
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#addListener(it.medieval.library.bt_api.ILocalDeviceEvent)
   */
  @Override
  public final void addListener(ILocalDeviceEvent listener) {
    // Listener lists live in hw_callback, not in this object; the same applies to the three
    // listener methods below.
    hw_callback.getInstance().addListener(listener);
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#removeListener(it.medieval.library.bt_api.ILocalDeviceEvent)
   */
  @Override
  public final void removeListener(ILocalDeviceEvent listener) {
    hw_callback.getInstance().removeListener(listener);
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#addListener(it.medieval.library.bt_api.IRemoteDeviceEvent)
   */
  @Override
  public final void addListener(IRemoteDeviceEvent listener) {
    hw_callback.getInstance().addListener(listener);
  }

  /**
   * @see it.medieval.library.bt_api.ILocalDevice#removeListener(it.medieval.library.bt_api.IRemoteDeviceEvent)
   */
  @Override
  public final void removeListener(IRemoteDeviceEvent listener) {
    hw_callback.getInstance().removeListener(listener);
  }

  // ***********
  // * Methods *
  // ***********

  /**
   * Constructor.
   */
  private LocalDevice() {
    super();
    // Because this is the singleton, every service search shares this one stub and its record
    // list.
    stub = new IBluetoothDeviceCallbackStub();
  }

  /**
   * Native addresses array to IRemoteDevice array converter
   */
  private final IRemoteDevice[] addressesToDevices(String[] addresses) {
    IRemoteDevice[] ret;
    String          full,mac;
    int             cod,pa,pb;
    String          name,scod;

    // A null array from the core yields null, not an empty array.
    if (addresses != null) {
      // The result has the same length as the input, and null or skipped entries leave null slots,
      // so callers must check each element.
      ret = new IRemoteDevice[addresses.length];

      // Run through all entries and translate to array entries
      for (int i=0; i < addresses.length; i++) {
        if (addresses[i] != null) {
          full = addresses[i];
          // The first 17 characters are taken as the address, leaving room for extra text after
          // it; shorter strings are checked whole.
          mac = full.length() >= 17 ? full.substring(0,17) : full;
          if (!BluetoothUtils.checkBTAddress(mac)) {
            // An entry whose leading part fails the address check leaves its slot null.
            continue;
          }

          // Entry format: "address,name,cod"
          pa = full.indexOf(',');
          // Example: the 17-character address followed by ",My Phone,12" gives pa 17 and pb 26, so
          // name is "My Phone" and scod is "12"; commas inside a name stay in it, since the first
          // and last commas bound the name.
          pb = full.lastIndexOf(',');
          if (pa != -1 && pb != -1 && pa != pb) {
            name = full.substring(pa+1,pb);
            scod = full.substring(pb+1);
            // A class string that cannot be parsed falls back to -16777216, the 'unknown class'
            // value.
            try {cod = Integer.parseInt(scod);} catch(Throwable z) {cod = -16777216;}
            ret[i] = hw_callback.getInstance().createRemoteDevice(mac,name,cod,-1);
          }
          else {
            // With one comma or none, only the address is used, and any text after it is dropped.
            ret[i] = hw_callback.getInstance().createRemoteDevice(mac);
          }
        }
      }
    }
    else {
      ret = null;
    }

    return ret;
  }
}
