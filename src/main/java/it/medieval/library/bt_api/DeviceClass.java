package it.medieval.library.bt_api;

/**
 * This is a wrap-up class of the 24-bit « Class of Device » (CoD)
 * which represents Bluetooth device types and the available services on the devices.
 */

public final class DeviceClass {
 /*CONSTRAINTS*/
    public static final int EMPTY_COD = 0xFF000000;

 /*HELPERS*/
    private final int cod;

 /*CONSTRUCTORS*/
    public DeviceClass(final int cod) {
        super();
        this.cod = cod;
    }

 /*ACCESSORS*/
    public final boolean isEmpty() {
        // A valid CoD uses only 24 bits, so a set top byte cannot come from a real device.
        return cod == EMPTY_COD;
    }

    public final int getClassOfDevice() {
        return cod;
    }

    public final int getMajorDeviceClass() {
        // Bits 8-12 hold the major class, a value from 0 to 31.
        return (cod&0x1f00) >>> 8;
    }

    public final int getMinorDeviceClass() {
        // Bits 2-7 hold the minor class, a value from 0 to 63. Bits 0-1 are not part of it.
        return (cod&0x00fc) >>> 2;
    }

    public final int getServiceClasses() {
        // Bits 13-23 hold the service class flags, 11 bits in all.
        return (cod&0xffe000) >>> 13;
    }
}
