/*
 * Converts between epoch milliseconds and the compact OBEX date-time text, four-digit year then
 * two-digit month, day, 'T', hour, minute, second, with an optional trailing Z for UTC. parse
 * reads fixed character positions into a Calendar. convert formats a Calendar in the default time
 * zone and never adds the Z.
 */
package it.medieval.library.bt_api.obex;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class OBEX_Utils {
	public static final long parse(byte[] datetime) {
		// The bytes are decoded with the platform default charset.
		return datetime == null ? 0 : parse(new String(datetime));
	}

	public static final long parse(String datetime) {
		long ret = 0;

		// Strings shorter than 15 characters give 0. Index 8, the 'T', is never read, and a
		// non-digit field throws NumberFormatException.
		if (datetime != null && datetime.length() >= 15) {
			Calendar c;

			// Only a lone "Z" after the 15 characters selects UTC. Any other suffix, such as a
			// numeric offset, falls back to the default zone.
			if (datetime.length() >= 16
					&& datetime.substring(15).equalsIgnoreCase("Z")) {
				c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			} else {
				c = Calendar.getInstance();
			}

			c.set(Calendar.YEAR, Integer.parseInt(datetime.substring(0, 4)));
			// Calendar months are zero-based, so the field "01" becomes 0.
			c.set(Calendar.MONTH, Integer.parseInt(datetime.substring(4, 6)) - 1);
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(datetime.substring(6, 8)));
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(datetime.substring(9, 11)));
			c.set(Calendar.MINUTE, Integer.parseInt(datetime.substring(11, 13)));
			c.set(Calendar.SECOND, Integer.parseInt(datetime.substring(13, 15)));
			// getInstance starts from the current time, so its milliseconds must be cleared.
			c.set(Calendar.MILLISECOND, 0);
			ret = c.getTimeInMillis();
		}

		return ret;
	}

	public static final byte[] convertBytes(long datetime) {
		final String ret = convert(datetime);
		return ret == null ? null : ret.getBytes();
	}

	public static final String convert(long datetime) {
		String ret;

		// A time of zero or less yields null, which convertBytes passes on as null.
		if (datetime <= 0) {
			ret = null;
		} else {
			Calendar c;

			c = Calendar.getInstance();
			c.setTimeInMillis(datetime);
			// Locale.US keeps the digits ASCII whatever the default locale is.
			ret = String.format(Locale.US, "%04d%02d%02dT%02d%02d%02d", c.get(Calendar.YEAR),
					c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c
							.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c
							.get(Calendar.SECOND));
		}

		return ret;
	}
}
