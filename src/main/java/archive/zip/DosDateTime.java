/*
 * Converts between Date and the packed 16-bit DOS date and time fields using the default Calendar
 * and time zone. A Date at time zero encodes as zero fields, and zero fields decode back to time
 * zero. safeLength returns an array's length as a short, or 0 for null.
 */
package archive.zip;

import java.util.Calendar;
import java.util.Date;

final class DosDateTime
{
  public static final short safeLength(byte[] str)
  {
    return (short) (str != null? str.length : 0);
  }

  public static final short toDosDate(Date date)
  {
    if (date.getTime() == 0) return 0;
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    // Bits 9 to 15 hold the year since 1980, bits 5 to 8 the month and bits 0 to 4 the day. For
    // example, 15 March 2020 packs as 40<<9 | 3<<5 | 15 = 20591.
    int year = (c.get(Calendar.YEAR) - 1980) << 9;
    int month = (c.get(Calendar.MONTH) + 1) << 5;
    int day = c.get(Calendar.DAY_OF_MONTH);
    return (short)(year | month | day);
  }

  public static final short toDosTime(Date date)
  {
    if (date.getTime() == 0) return 0;
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    int hour = c.get(Calendar.HOUR_OF_DAY) << 11;
    int minute = c.get(Calendar.MINUTE) << 5;
    // Seconds are stored halved, so an odd second is lost. For example, 59 is stored as 29 and
    // decodes as 58.
    int second = c.get(Calendar.SECOND) >>> 1;
    return (short)(hour | minute | second);
  }

  public static final Date fromDosDateTime(short date, short time)
  {
    if (date == 0 && time == 0) return new Date(0L);
    int day = date & 0x001F; // 1-31 @ bits 0-4
    // The mask removes the sign bits that a negative short brings after widening. Such a short
    // occurs once the year field reaches 64.
    int month = (date >>> 5) & 0x000F; // 1-12 @ bits 5-8
    int year = ((date >>> 9) & 0x007F) + 1980; // 0 base + YEAR=1980 @ bits 9-15
    int second = (time & 0x001F) << 1; // seconds / 2 @ bits 0-4
    int minute = (time >>> 5) & 0x003F; // 0-59 @ bits 5-10
    int hour = (time >>> 11) & 0x001F; // 0-23 @ bits 11-15
    
    try
    {
      Calendar c = Calendar.getInstance();
      // Clearing first keeps fields that are not set, such as milliseconds, at zero instead of the
      // current time.
      c.clear();
      c.set(Calendar.DAY_OF_MONTH, day);
      c.set(Calendar.MONTH, month - 1);
      c.set(Calendar.YEAR, year);
      c.set(Calendar.HOUR_OF_DAY, hour);
      c.set(Calendar.MINUTE, minute);
      c.set(Calendar.SECOND, second);
      return c.getTime();
    }
    catch (Exception e)
    {
      // Any failure while building the date falls back to time zero.
      return new Date(0L);
    }
  }
}
