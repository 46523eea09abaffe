package it.medieval.library.bt_api;

/**
 * Every accessor throws Throwable, so callers must expect a failure from the underlying layer on
 * any call.
 */
public interface IDevice {
 /*ACCESSORS*/
    /**
     * Obtains the Device Address (BD_ADDR), the 48-bit address that identifies the
     * Bluetooth device. It is normally shown as a 12-digit hexadecimal number,
     * ie. "00:11:22:AA:BB:CC", and it is not case-sensitive.
     *
     * @return Address of this Bluetooth device.
     */
    String getAddress() throws Throwable;
    /**
     * Obtains the device company, identified by the Organizationally Unique Identifier (OUI)
     * of the device address.
     *
     * @return The company that manufacturer the device.
     */
    String getCompany() throws Throwable;
    /**
     * Obtains the device manufacturer- the design and assembly company.
     *
     * @return The company that assemblies the device.
     */
    String getManufacturer() throws Throwable;
    /**
     * Obtains the revision of the device.
     *
     * @return The revision of the device.
     */
    String getRevision() throws Throwable;
    /**
     * Obtains the device version of the Bluetooth protocol, ie. v2.1+EDR.
     *
     * @return The version of the device.
     */
    String getVersion() throws Throwable;
    /**
     * Returns the human-readable name of the device.
     * @return the human-readable name of the device.
     */
    String getName() throws Throwable;
    /**
     * Returns the Bluetooth class of this device.
     *
     * @return the Bluetooth class of this device.
     */
    DeviceClass getDeviceClass() throws Throwable;
}
