package util;

import java.util.regex.Matcher;

/**
 * Utility class for dealing with lengthy value-to-hex conversions, such as for
 * long byte arrays.
 */
public final class HexUtils {

    /**
     * Converts the low 32 bits of a long int to a hexadecimal string.
     * 
     * @param val Long int to convert.
     * 
     * @return Low 32 bits of the long int as 8 hexadecimal characters.
     */
    public static final String longToHex(long val) {
        // build a byte array for the long's bytes
        byte[] bytes = new byte[4];
        
        // assign the long's bytes to the byte array
        bytes[3] = (byte)(val & 0xFF);
        // Bits above 31 are dropped; for example, 0x1_0000_00FFL gives "000000ff".
        bytes[2] = (byte)((val >> 8) & 0xFF);
        bytes[1] = (byte)((val >> 16) & 0xFF);
        bytes[0] = (byte)((val >> 24) & 0xFF);
        
        // use the byte array to get a hex representation
        return bytesToHex(bytes);
    }
    
    
    /**
     * Converts a byte array to a hexadecimal string.
     * 
     * @param bytes Byte array to convert.
     * 
     * @return Byte array as hexadecimal string.
     */
    public static final String bytesToHex(byte[] bytes) {
        // build the string representation
        if ((bytes != null) && (bytes.length > 0)) {
            // ensure the buffer can fit 2 characters per byte
            // (bytes.length << 1)
            StringBuffer buf = new StringBuffer(bytes.length << 1);
            
            // for each byte in the array
            int intVal;
            // Output is lower-case with two characters per byte, so {0x0A, (byte)0xFF} gives
            // "0aff".
            for (byte byteVal : bytes) {
                // ensure that the byte value is in 0-255 range
                intVal = byteVal & 0xff;
                
                // ensure value is 2 characters by appending a leading '0'
                if (intVal < 0x10) buf.append('0');
                
                // append the hex value to the buffer
                buf.append(Integer.toHexString(intVal));
            }
            // Null and empty input both return "", not null.
            return buf.toString();
        } else return "";
    }
    
    
    /**
     * Converts a hexadecimal string to a byte array.
     * 
     * @param str String to convert.
     * 
     * @return Hex string as byte array.
     */
    public static final byte[] hexToBytes(String str) {
        // Returns null when the input is null, unlike bytesToHex, which returns "".
        if (str == null) return null;
        else {
            // determine count of bytes in string (2 hex chars per byte)
            int len = str.length();
            // Odd lengths round up; "abc" makes two bytes, 0xab and 0x0c, since the last digit
            // stands alone.
            int ren = len & 1;
            int byteCount = ((len - ren) / 2) + ren;
            
            // convert the hex stream to a byte array
            byte[] resultArray = new byte[byteCount];
            // A character that is not a hex digit makes parseInt throw NumberFormatException.
            int endOff;
            for (int i = 0; i < byteCount; ++i) {
                // determine end offset of string segment
                endOff = (i << 1) + 2;
                
                // if past string end, bring back down to end
                if (endOff > len) endOff = len;
                
                // parse byte from its hex representation
                resultArray[i] = (byte)(Integer.parseInt(
                    str.substring((i << 1), endOff), 16
                ));
            }
            // Empty input gives a zero-length array.
            return resultArray;
        }
    }
    
    
    /**
     * Replaces the "%1" placeholder in a string with a number.
     * 
     * @param text Text to update.
     * @param arg Argument to assign in the "%1" placeholder.
     * 
     * @return Updated text string.
     */
    public static final String replaceArgNumber(String text, int arg) {
        // Every "%1" is replaced, not just the first.
        return replaceArgText(text, Integer.toString(arg));
    }
    
    
    /**
     * Replaces the "%1" and "%2" placeholders in a string with numbers.
     * 
     * @param text Text to update.
     * @param arg1 Argument to assign in the "%1" placeholder.
     * @param arg2 Argument to assign in the "%2" placeholder.
     * 
     * @return Updated text string.
     */
    public static final String replaceArgNumbers(
        String text, int arg1, int arg2
    ) {
        // "%1" is replaced first, so a "%2" that arrives inside arg1 is also replaced by arg2.
        return replaceArgTexts(text, Integer.toString(arg1),
            Integer.toString(arg2));
    }
    
    
    /**
     * Replaces the "%1" placeholder in a string with a text string.
     * 
     * @param text Text to update.
     * @param arg Argument to assign in the "%1" placeholder.
     * 
     * @return Updated text string.
     */
    public static final String replaceArgText(String text, String arg) {
        // quoteReplacement keeps '$' and '\' in arg literal; a null arg throws
        // NullPointerException.
        if (text == null) return null;
        else return text.replaceAll("%1", Matcher.quoteReplacement(arg));
    }
    
    
    /**
     * Replaces the "%1" and "%2" placeholders in a string with text strings.
     * 
     * @param text Text to update.
     * @param arg1 Argument to assign in the "%1" placeholder.
     * @param arg2 Argument to assign in the "%2" placeholder.
     * 
     * @return Updated text string.
     */
    public static final String replaceArgTexts(
        String text, String arg1, String arg2
    ) {
        // A null text passes through as null, so callers must check the result.
        if (text == null) return null;
        else return (text.
            replaceAll("%1", Matcher.quoteReplacement(arg1)).
            replaceAll("%2", Matcher.quoteReplacement(arg2))
        );
    }
    
    
}
