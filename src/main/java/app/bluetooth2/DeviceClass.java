/*
 * Wraps an integer of class bits and extracts two fields by mask and shift.
 */
package app.bluetooth2;

public final class DeviceClass
{
    
    private final int bits;
    
    public final int getBits()
    {
        return bits;
    }

    public final int getMajorClass()
    {
        // Example: bits 0x020C give major 2 and minor 3.
        return ((bits & 0x1F00) >>> 8);
    }

    public final int getMinorClass()
    {
        return ((bits & 0x00FC) >>> 2);
    }
    
    // constructor
    public DeviceClass(final int _bits)
    {
        super();
        // initialize
        bits = _bits;
    }

}
