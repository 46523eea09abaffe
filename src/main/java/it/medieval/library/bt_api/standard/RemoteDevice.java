package it.medieval.library.bt_api.standard;

import it.medieval.library.bt_api.BluetoothUtils;
import it.medieval.library.bt_api.DeviceClass;
import it.medieval.library.bt_api.IDevice;
import it.medieval.library.bt_api.IRemoteDevice;

/**
 * Internal BuiltIn specific implementation for the <b>RemoteDevice</b> interface.
 */
final class RemoteDevice implements IRemoteDevice {

  // **************
  // * Variables  *
  // **************

  private final String address;
  /**
   * -16777216 here means the class is unknown.
   */
  private int          cod;
  /**
   * -1 here means no RSSI is known.
   */
  private int          rssi;
  /**
   * Null until a name is known; the cached-name paths test for null.
   */
  private String       internal_name;

  // *************
  // * Methods   *
  // *************

  /**
   * Compares the specified object to this Remote Device.<br>The result is <code>true</code>
   * if and only if the argument refers to a Remote Device with the same Bluetooth
   * addressw as this remote device; <code>false</code> otherwise.
   *
   * @param obj Object to compare with this Remote Device.
   *
   * @return <code>true</code> if the objects are the same,
   *         <code>false</code> otherwise.
   *
   * @see java.lang.Object#equals
   */
  @Override
  public final boolean equals(final Object obj) {

    if (obj == this) {
      return true;
    }
    else if (obj == null) {
      return false;
    }
    else if (obj instanceof String) {
      // Addresses compare case-insensitively, so a device equals its address string in any case;
      // findRecord relies on this.
      return address != null && address.equalsIgnoreCase((String)obj);
    }
    else if (obj instanceof RemoteDevice) {
      return address != null && address.equalsIgnoreCase(((RemoteDevice)obj).address);
    }
    else if (obj instanceof IDevice) {
      // getAddress may throw; that is treated as no match.
      try {
      return address != null && address.equalsIgnoreCase(((IDevice)obj).getAddress());
    }
      catch(Throwable t) {
        // Ignored
      }
    }

    return false;
  }

  /**
   * Calculates the hash code for this Remote Device.
   *
   * @return Calculated hash code.
   *
   * @see java.lang.Object#hashCode
   */
  @Override
  public final int hashCode() {
    int hash = 7;
    // The address is hashed in upper case so that the hash agrees with the case-insensitive equals.
    hash = 23 * hash + (address != null ? address.toUpperCase(java.util.Locale.ROOT).hashCode() : 0);

    return hash;
  }

  /**
   * @see it.medieval.library.bt_api.IRemoteDevice#getAddress()
   */
  @Override
  public final String getAddress() throws Throwable {
    return address;
  }

  /**
   * Get the specified device <em>DeviceClass</em>, always requesting
   * the value from the core.
   *
   * @see <em>getDeviceClass(boolean)</em>
   */
  @Override
  public final synchronized DeviceClass getDeviceClass() throws Throwable {
    return getDeviceClass(false);
  }

  /**
   * Get the specified device <em>DeviceClass</em>.
   *
   * @param useCache  true to return the cached value if available,
   *                  false to fetch an updated value from the remote device.
   * @return          The device class.
   */
  @Override
  public final synchronized DeviceClass getDeviceClass(boolean useCache) throws Throwable {
    int temp_cod;

    // The cache is used only when a real class is known; otherwise the core is asked.
    if (useCache && cod != -16777216) {
      return new DeviceClass(cod);
    }

    temp_cod = hw_layer.getInstance().getRemoteClass(address);

    // A 'not available' reply from the core never overwrites a known class.
    if (temp_cod != -16777216) {
      cod = temp_cod;
    }

    return new DeviceClass(cod);
  }

  /**
   * Get the specified remote device friendly name, always requesting
   * the value from the core.
   *
   * @see <em>getName(boolean)</em>
   */
  @Override
  public final synchronized String getName() throws Throwable {
    return getName(false);
  }

  /**
   * Get the specified remote device friendly name.
   *
   * @param useCache  true to return the cached name if available,
   *                  false and the friendly name will be re-fetched
   *                  from the core.
   *
   * @return The received friendly name, or the cached one if none was received.
   */
  @Override
  public final synchronized String getName(boolean useCache) throws Throwable {
    String temp;

    // An empty cached name counts as known; only null triggers a fetch.
    if (useCache && getInternalName() != null) {
      return getInternalName();
    }

    temp = hw_layer.getInstance().getRemoteName(address);

    // A null reply keeps the previous name, which may itself be null.
    if (temp != null) {
      setInternalName(temp);
    }

    return getInternalName();
  }

  /**
   * <b>[BlueAPI]</b>
   * Get the specified remote device version if available.
   */
  @Override
  public final String getVersion() throws Throwable {
    return hw_layer.getInstance().getRemoteVersion(address);
  }

  /**
   * <b>[BlueAPI]</b>
   * Get the specified remote device revision if available.
   */
  @Override
  public String getRevision() throws Throwable {
    return hw_layer.getInstance().getRemoteRevision(address);
  }

  /**
   * <b>[BlueAPI]</b>
   * Get the specified remote device manufacturer if available.
   */
  @Override
  public String getManufacturer() throws Throwable {
    return hw_layer.getInstance().getRemoteManufacturer(address);
  }

  /**
   * <b>[BlueAPI]</b>
   * Get the specified remote device company if available.
   */
  @Override
  public String getCompany() throws Throwable {
    return hw_layer.getInstance().getRemoteCompany(address);
  }

  /**
   * Get the specified remote device last seen <b>RSSI</b> RF value.
   * <p>When no value is known this is set to the 'unavailable'
   * state (i.e. <em>-1</em>).
   */
  @Override
  public final synchronized int getRSSI() throws Throwable {
    return rssi;
  }

  /**
   * <b>[BlueAPI]</b>
   * Get the specified remote device features.
   */
  @Override
  public final byte[] getFeatures() throws Throwable {
    return hw_layer.getInstance().getRemoteFeatures(address);
  }

  /**
   * <b>[BlueAPI]</b>
   * Get the specified remote device last seen datetime string representation if available.
   */
  @Override
  public final String getLastSeen() throws Throwable {
    return hw_layer.getInstance().getRemoteLastSeen(address);
  }

  /**
   * <b>[BlueAPI]</b>
   * Get the specified remote device last used datetime string representation if available.
   */
  @Override
  public final String getLastUsed() throws Throwable {
    return hw_layer.getInstance().getRemoteLastUsed(address);
  }

  /**
   * Start the pairing process with the remote device.
   */
  @Override
  public final boolean startPairingProcess() throws Throwable {
    return hw_layer.getInstance().createBond(address);
  }

  /**
   * Cancel any current pairing process with the remote device.
   */
  @Override
  public final boolean cancelPairingProcess() throws Throwable {
    return hw_layer.getInstance().cancelBondProcess(address);
  }

  /**
   * Get this device's bonding status.
   */
  @Override
  public int getPairingState() throws Throwable {
    return hw_layer.getInstance().getBondingState(address);
  }

  /**
   * Delete the paired remote device pairing informations.
   *
   * @return The operation result status.
   */
  @Override
  public final boolean removePairing() throws Throwable {
    return hw_layer.getInstance().removeBond(address);
  }

  /**
   * Provide a PIN code to reply to the BT core request coming from the prevoiusly
   * called startPairingProcess method.
   */
  @Override
  public final boolean notifyPIN(String pin) throws Throwable {
    byte[] temp;

    // A null result means the PIN string could not be converted.
    temp = BluetoothUtils.convertPinToBytes(pin);

    if (temp == null) {
      throw new Exception("Invalid PIN format.");
    }

    return hw_layer.getInstance().setPin(address,temp);
  }

  /**
   * Provide a PASSKEY code to reply to the BT core request coming from the prevoiusly
   * called startPairingProcess method.
   * <p>Currently <b>not available</b>.
   */
  @Override
  public final boolean notifyPasskey(int passkey) throws Throwable {
    return false;
  }

  /**
   * Notify a pairing confirmation state to reply to the BT core request coming
   * from the prevoiusly called startPairingProcess method.
   * <p>Currently <b>not available</b>.
   */
  @Override
  public final boolean notifyConfirmation(boolean accept) throws Throwable {
    return false;
  }

  /**
   * Cancels a previously pending PIN request comming from the prevoiusly
   * called startPairingProcess method.
   */
  @Override
  public final boolean cancelPairingUserInput() throws Throwable {
    return hw_layer.getInstance().cancelPin(address);
  }

  // ************************
  // * Protected implement  *
  // ************************

  /**
   * Standard constructor.
   */
  RemoteDevice(String address,String name,int cod,int rssi) {
    super();
    this.address = address;
    internal_name = name;
    this.cod = cod;
    this.rssi = rssi;
  }

  /**
   * Update the name only if not already known; class and RSSI whenever available.
   */
  final synchronized void updateInformations(String name,int cod,int rssi) {

    // The first known name wins; later names are ignored here, although a core fetch through
    // getName can still replace it.
    if (internal_name == null) {
      internal_name = name;
    }

    // The 'unknown' class and RSSI values never overwrite known ones.
    if (cod != -16777216) {
      this.cod = cod;
    }

    if (rssi != -1) {
      this.rssi = rssi;
    }
  }

  // ******************
  // * Private method *
  // ******************

  /**
   * Get this device's cached remote device name.
   */
  final String getInternalName() {
    return internal_name;
  }

  /**
   * Set this device's cached remote device name.
   */
  final void setInternalName(String name) {
    internal_name = name;
  }

}
