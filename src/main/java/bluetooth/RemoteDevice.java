/*
 * Wraps a platform device object, held as a plain Object whose exact class must be
 * BluetoothDeviceApi's deviceClass, together with a cached name, device class and signal strength.
 * Bonding, pairing, PIN and address calls pass the wrapped object to BluetoothDeviceApi. The name
 * and class getters serve the cache unless a refresh is forced or the value is unset, and in that
 * case they query the device and refresh the cache. 0xFF000000 for the class and -1 for the signal
 * strength mean unknown, and neither is written over a stored value. Devices compare equal by
 * address, ignoring case.
 */
package bluetooth;

import app.bluetooth2.Addressable;
import app.bluetooth2.BluetoothDevice;
import app.bluetooth2.DeviceClass;
import app.bluetooth2.HexCodec;

public final class RemoteDevice implements BluetoothDevice {
   /**
    * Fixed for the object's lifetime. All device API calls and the hash code use it.
    */
   private final Object bluetoothDevice;

   private String name;
   private int deviceClass;
   private int rssi; // received signal strength indication (RSSI).

   RemoteDevice(Object iInstance, String iName, int deviceClass, int rssi) {
      if(iInstance == null)
         throw new NullPointerException("bt_api->version2->al_RemoteDevice->constructor) Input bluetoothDevice instance is null.");
      // Comparing classes exactly rejects subclasses as well as unrelated types.
      if(iInstance.getClass() != BluetoothDeviceApi.getInstance().deviceClass)
         throw new IllegalArgumentException("bt_api->version2->al_RemoteDevice->constructor) Input bluetoothDevice instance is not a BluetoothDevice type.");
      this.bluetoothDevice = iInstance;
      this.name = iName; // may be "null"
      this.deviceClass = deviceClass;
      this.rssi = rssi;
   }

   /**
    * Resolves the address through the adapter and then applies the same checks as the main
    * constructor.
    */
   RemoteDevice(String iBluetoothAddress, String iName, int deviceClass, int rssi) throws java.lang.IllegalAccessException {
      this(BluetoothAdapterWrapper.getInstance().getRemoteDevice(iBluetoothAddress), iName, deviceClass, rssi);
   }

   @Override
   public final boolean cancelBondProcess() throws java.lang.IllegalAccessException { return BluetoothDeviceApi.getInstance().cancelBondProcess(bluetoothDevice);    }

   @Override
   public final String getAlias() { return null; }

   @Override
   public final boolean createBond() throws java.lang.IllegalAccessException { return BluetoothDeviceApi.getInstance().createBond(bluetoothDevice); }

   @Override
   public final boolean setPin(String iPin) {
      try {
         // An unparseable PIN makes encodePin return null. That case becomes an Exception, which
         // is rethrown unchecked.
         byte[] pin = HexCodec.encodePin(iPin);
         if(pin == null) throw new Exception("Invalid PIN format.");

         return BluetoothDeviceApi.getInstance().setPin(bluetoothDevice, pin);
      } catch(Throwable error) { throw sneakyThrow(error); }
   }

   @Override
   public final String getName() { return this.name; }

   public final Object getDevice() { return this.bluetoothDevice; }

   final void setCachedName(String iName) { this.name = iName; }

   /**
    * Merges data from a newer sighting. For example, with a cached name "A", updateFrom("B",
    * 0xFF000000, -50) keeps the name "A", keeps the class and sets the signal strength to -50.
    */
   final synchronized void updateFrom(String name, int deviceClass, int rssi) {
      if(this.name == null)
         this.name = name;

      // override local data only if given value != default value
      if(deviceClass != 0xFF000000)
         this.deviceClass = deviceClass;
      if(rssi != -0x00000001) // "rssi"
         this.rssi = rssi;
   }

   @Override
   public final String getAddress() throws java.lang.IllegalAccessException { return BluetoothDeviceApi.getInstance().getAddress(bluetoothDevice); }

   @Override
   public final boolean cancelPairingUserInput() throws java.lang.IllegalAccessException {
      return BluetoothDeviceApi.getInstance().cancelPairingUserInput(bluetoothDevice);
   }

   // equal to an address string, an addressable object or a native device with the same address
   @Override
   public final boolean equals(Object iObject) {
      if(iObject == this) return true;
      if(iObject == null) return false;
      // Any failure while reading an address, on either side, gives false instead of an exception.
      try {
         if(iObject instanceof String) {
            return this.getAddress().equalsIgnoreCase((String) iObject);
         }
         else if(iObject instanceof Addressable) {
            return this.getAddress().equalsIgnoreCase(((Addressable)iObject).getAddress());
         }
         else if(iObject.getClass() == BluetoothDeviceApi.getInstance().deviceClass)
            return this.getAddress().equalsIgnoreCase(BluetoothDeviceApi.getInstance().getAddress(iObject));
      } catch(Throwable error) { }
      return false;
   }

   @Override
   public final synchronized DeviceClass getDeviceClass(boolean iFromCache) throws java.lang.IllegalAccessException {
      // A cached class is used only when one is set. A forced refresh or an unset cache queries
      // the device.
      if(iFromCache && this.deviceClass != 0xFF000000)
         return new DeviceClass(this.deviceClass);

      // "forced" or "not set"
      // fetch class from device and update accordingly.
      int deviceClass = BluetoothDeviceApi.getInstance().getDeviceClass(bluetoothDevice);
      // If the device also answers with the unknown value, the previously cached class is returned
      // unchanged.
      if(deviceClass != 0xFF000000)
         this.deviceClass = deviceClass;
      return new DeviceClass(this.deviceClass);
   }

   @Override
   public final int hashCode() { return 105 + ((this.bluetoothDevice != null) ? this.bluetoothDevice.hashCode() : 0); }

   @Override
   public final boolean removeBond() throws java.lang.IllegalAccessException { return BluetoothDeviceApi.getInstance().removeBond(bluetoothDevice); }

   @Override
   public final boolean setPairingConfirmation(boolean iConfirmation) throws java.lang.IllegalAccessException {
      return BluetoothDeviceApi.getInstance().setPairingConfirmation(bluetoothDevice, iConfirmation);
   }

   @Override
   public final synchronized boolean setName(String iName) {
      String oldName = getName();
      // Returns false when the name is unchanged, meaning both are null or both are equal. Only
      // the cached name is changed; nothing is sent to the device.
      if((iName == null && oldName == null) || (iName != null && oldName != null && iName.equals(oldName)))
         return false;
      setCachedName(iName);
      return true;
   }

   @Override
   public final synchronized String getDisplayName(boolean iFromCache) throws java.lang.IllegalAccessException {
      // A forced refresh or a missing cached name asks the device for its name.
      if(iFromCache && getName() != null)
         return getName();

      // "forced" or "not set"
      // fetch name from device and update accordingly.
      String name = BluetoothDeviceApi.getInstance().getName(bluetoothDevice);
      // A null answer keeps the old cached name, so the method may still return null.
      if(name != null)
         this.setCachedName(name);
      return getName();
   }

   @Override
   public int getBondState() { return BluetoothDeviceApi.getInstance().getBondState(bluetoothDevice); }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
