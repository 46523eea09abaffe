/*
 * Small static helpers that turn hex text into bytes and fill numbered placeholders in a string.
 */
package it.medieval.library.common;

public final class Utily {
	public static final byte[] hexToBytes(final String hex_string) {
		if (hex_string != null) {
			final int len = hex_string.length();
			// Two hex digits per byte, rounded up: "ABC" has length 3 and gives 2 bytes, 0xAB and
			// then 0x0C from the lone trailing digit.
			final byte bts[] = new byte[ ( ( len >> 1 ) + ( len & 1 ) ) ];
			
			for (int i = 0; i < bts.length; i++) {
				int idx0 = (i << 1);
				int idx1 = idx0 + 2;
				if (idx1 > len) {
					idx1 = len;
				}
				
				// Any non-hex character makes parseInt throw NumberFormatException.
				bts[i] = (byte)Integer.parseInt(hex_string.substring(idx0, idx1), 16);
			}
			
			return bts;
		} else {
			return null;
		}
	}
	
	public static final String printf(final String _text, final int value_1) {
		return printf(_text, Integer.toString(value_1));
	}
	
	public static final String printf(final String _text, final String value_1) {
		return ( (_text == null) ? null : _text.replace("%1", value_1)	); //$NON-NLS-1$
	}
	
	public static final String printf(final String _text, final int value_1, final int value_2) {
		return printf( _text, Integer.toString(value_1), Integer.toString(value_2) );
	}
	
	public static final String printf(final String _text, final String value_1, final String value_2) {
		// %1 is replaced before %2, so a value_1 containing "%2" is replaced as well; for example
		// ("%1 of %2", 3, 10) gives "3 of 10".
		final String _res = (	( _text == null ) ? null : _text.replace("%1", value_1).replace("%2", value_2)	); //$NON-NLS-1$ //$NON-NLS-2$
		return _res;
	}
}
