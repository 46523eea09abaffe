package it.medieval.library.bt_api;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Static methods utilities for operating general Bluetooth connections and controls.
 */
public final class BluetoothUtils {
 /*CONSTANTS*/
    /**
     * The size of a Bluetooth device address, eg. "00:11:22:AA:BB:CC".
     */
    public static final int ADDRESS_LENGTH = 17;

 /**
     * Check whether a particular string is representative of a Bluetooth
     * address.
     *
     * @param address    String to check.
     * @return        true if address is a Bluetooth address.
     */
 public static final boolean checkBTAddress(String address) {
     // The format is six two-digit hex pairs joined by ':'. Both upper and lower case letters are
     // accepted.
     if (address == null || address.length() != BluetoothUtils.ADDRESS_LENGTH) {
         return false;
     }
     for (int i = 0; i < BluetoothUtils.ADDRESS_LENGTH; i++) {
         final char c = address.charAt(i);
         // Positions 2, 5, 8, 11 and 14 must be ':'. Every other position must be a hex digit.
         switch (i%3) {
             case 0:
             case 1:
                 if (Character.digit(c, 16) == -1) {
                     return false;
                 }
                 break;
             case 2:
                 if (c != ':') {
                     return false;
                 }
                 break;
         }
     }
     return true;
 }

    /**
     * Check whether a PIN is valid or not and return its representation in bytes
     * according to the valid max length of a PIN (from 1 to 16 bytes).
     *
     * @param pin    String to check.
     * @return the PIN as array of bytes if it is valid, or 'null' otherwise.
     */
    public static final byte[] convertPinToBytes(String pin) {
        byte[] result = null;

        if (pin != null) {
            try {
                final byte[] pinBytes = pin.getBytes("UTF8");
                // The length limit is on UTF-8 bytes, not characters. An empty PIN gives null.
                if (pinBytes.length > 0 && pinBytes.length <= 16) {
                    result = pinBytes;
                }
            }
            catch (UnsupportedEncodingException e) {
                result = null;
            }
        }
        return result;
    }

 /**
     * Create a full length UUID from a "short" 16-bit UUID using the Bluetooth
     * base UUID. The format of the "short" UUID is 0000XXXX-0000-1000-8000-00805F9B34FB.
     *
     * @param   uuid - Short 16-bit UUID to convert.
     * @return  a full UUID.
     */
    public static final UUID fullUUID(final short uuid) {
        // The 16-bit value goes into bits 32-47. For example, 0x1105 gives most
        // 0x0000110500001000. Masking with 0xffff stops a negative short from sign-extending into
        // the upper bits.
        final long most = (((long)uuid&0xffffL)<<32)|0x0000000000001000L;
        final long least = 0x800000805f9b34fbL;

        return new UUID(most,least);
    }

 /**
     * Gets the "short" 16-bit UUID from a full UUID.
     *
     * @param   uuid - To extract "short" 16-bit UUID from.
     * @return  a "short" 16-bit UUID.
     */
    public static final short shortUUID(final UUID uuid) {
        // This keeps bits 32-47 only and does not check that the rest matches the base UUID. A
        // null UUID gives 0.
        return (uuid != null) ? (short)(((uuid.getMostSignificantBits()>>>32)&0xffffL)) : 0;
    }

 /**
     * Gives the information if the RFCOMM channel is valid or not.
     *
     * @param channel    to check.
     * @return "true" if channel is valid, or "false" otherwise.
     */
    public static final boolean validRFCOMMChannel(final int channel) {
        // The range is 1 to 30 inclusive.
        return channel >= ISDPManager.MIN_RFCOMM_PORT && channel <= ISDPManager.MAX_RFCOMM_PORT;
    }

 /**
     * Gives the information if the passkey number is valid or not.
     *
     * @param passkey    to check.
     * @return "true" if passkey is valid, or "false" otherwise.
     */
    public static final boolean validPasskeyNumber(final int passkey) {
        // The range is 0 to 999999 inclusive.
        return passkey >= IRemoteDevice.MIN_PASSKEY_VALUE && passkey <= IRemoteDevice.MAX_PASSKEY_VALUE;
    }
}
