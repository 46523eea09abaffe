package archive.zip;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Zip specification support class.
 */
final class StringUtil {
	private static final Charset CP437 = Charset.forName("IBM437");

	/**
	 * Checks whether the string str is in the CP437 character set.
	 * 
	 * @param str
	 *            String to be encoded
	 */
	public static final boolean isCp437(String str) {
		// A null string counts as CP437, as does an empty one.
		return (str == null) || CP437.newEncoder().canEncode(str);
	}

	/**
	 * Encodes string. When unicode is false, each character is mapped to a
	 * single byte through the CP437 code page.
	 * 
	 * @param unicode
	 *            when true, the str will be encoded as UTF-8, when false,
	 *            one byte per character is put into out byte array
	 * @param str
	 *            the text to encode into byte array
	 * @return encoded string
	 */
	public static final byte[] encode(boolean unicode, String str) throws UnsupportedEncodingException {
		if (str == null) {
			return null;
		} else {
			if (unicode == true) {
				return str.getBytes("UTF-8");
			} else {
				// One byte per char; chars outside the code page become '?'.
				return str.getBytes(CP437);
			}
		}
	}

	/**
	 * Decodes string.
	 * 
	 * When unicode is false, each byte is mapped to one character through
	 * the CP437 code page.
	 * 
	 * @param unicode
	 *            when true, bytes will be decoded as UTF-8, when false,
	 *            each 8-bit byte will be put as 16-bit value
	 * @param bytes
	 *            byte array which is a raw data string
	 * @return decoded string
	 */
	public static final String decode(boolean unicode, byte[] bytes) throws UnsupportedEncodingException {
		return decode(unicode, bytes, 0, bytes.length);
	}

	/**
	 * Decodes string.
	 * 
	 * When unicode is false, each byte is mapped to one character through
	 * the CP437 code page.
	 * 
	 * @param unicode
	 *            when true, bytes will be decoded as UTF-8, when false,
	 *            each 8-bit byte will be put as 16-bit value
	 * @param bytes
	 *            byte array which is a raw data string
	 * @param off
	 *            offset into bytes array
	 * @param len
	 *            length dedicated to encoded string
	 * @return decoded string
	 */
	public static final String decode(boolean unicode, byte[] bytes, int off, int len)
			throws UnsupportedEncodingException {
		if (unicode == true) {
			return new String(bytes, off, len, "UTF-8");
		} else {
			return new String(bytes, off, len, CP437);
		}
	}
}
