package app.bluetooth2;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public final class HexCodec
{
    
    /**
     * Accepts exactly 17 characters: six pairs of hex digits in either case, joined by ':'.
     */
    public static final boolean isValidAddress(final String _addr)
    {
        if ((_addr != null) && (_addr.length() == 17))
        {
            // check pairs of HEX digits separated by ':'
            for (int _i=0; _i < 17; _i++)
            {
                final char _c = _addr.charAt(_i);
                switch (_i % 3)
                {
                    // check HEX
                    case 0:
                    case 1:
                        if (Character.digit(_c, 16) == -1)
                            return false;
                        break;
                    // check delimiter
                    case 2:
                        if (_c != ':')
                            return false;
                        break;
                }
            }
            // looks OK
            return true;
        }
        return false;
    }
    
    /**
     * Returns null for null, for an empty string, or when the UTF-8 form exceeds 16 bytes. Nine
     * two-byte characters make 18 bytes and fail.
     */
    public static final byte[] encodePin(final String _name)
    {
        if (_name == null)
            return null;
        // encode as UTF-8
        final byte[] data;
        try
        {
            data = _name.getBytes("UTF8");
        }
        catch (final UnsupportedEncodingException _ex)
        {
            return null;
        }
        // verify size and return
        if ((data.length > 0) && (data.length <= 16))
            return (data);
        return null;
    }

    /**
     * Converts a 16-bit Bluetooth UUID to its 128-bit form based on the Bluetooth base UUID.
     * 
     * @param _uuid - 16-bit UUID
     * @return 128-bit UUID ready to use in UUID-based API
     */
    public static final UUID shortToUuid(final short _uuid)
    {
        // Shift binds tighter than '|', and the 0xFFFF mask stops sign extension above 0x7FFF.
        // 0x1105 gives 00001105-0000-1000-8000-00805F9B34FB.
        return new UUID(0x1000 | ((long)_uuid & 0xFFFF) << 32, 0x800000805F9B34FBL);
    }
    
    public static final short uuidToShort(final UUID _uuid)
    {
        // Keeps bits 32 to 47 of the high word without checking the rest. Null maps to 0.
        return (_uuid != null) ? ((short)((_uuid.getMostSignificantBits() >>> 32) & 0xFFFF)) : ((short)0);
    }
    
    public static final boolean isValidPasskey(final int _value)
    {
        // max value is 999999 !
        return (_value >= 0) && (_value <= 999999);
    }
    
    public static final boolean isValidChannel(final int _value)
    {
        return (_value >= 1) && (_value <= 30);
    }
}
