package archive.zip;

import java.io.UnsupportedEncodingException;

/**
 * Zip specification support class.
 */
final class StringUtil {
	/**
	 * Checks whether the string str is in the ASCII character set.
	 * 
	 * @param str
	 *            String to be encoded
	 */
	public static final boolean isAscii(String str) {
		// A null string counts as ASCII, as does an empty one.
		if (str != null) {
			for (int idx = 0; idx < str.length(); idx++) {
				if (CodePageEncoder.canEncode(str.charAt(idx)) == false) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Encodes string. When unicode is false, each character is mapped to a
	 * single byte through {@link CodePageEncoder}.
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
				// One byte per char, so the array length equals str.length() and chars outside the
				// code page depend on CodePageEncoder.
				byte[] bytes = new byte[str.length()];
				for (int idx = 0; idx < str.length(); idx++) {
					bytes[idx] = CodePageEncoder.encodeChar(str.charAt(idx));
				}
				return bytes;
			}
		}
	}

	/**
	 * Decodes string.
	 * 
	 * When unicode is false, each byte is mapped to one character through
	 * {@link ApiLevel}.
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
	 * {@link ApiLevel}.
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
			StringBuffer sb = new StringBuffer();
			// The loop counts len down to zero while moving off forward, taking exactly len bytes
			// starting at off.
			for (len--; len >= 0; len--, off++) {
				sb.append(ApiLevel.decodeChar(bytes[off]));
			}

			return sb.toString();
		}
	}
}
