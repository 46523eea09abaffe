package app.tar;

import java.io.UnsupportedEncodingException;

final class TarUtils {
  // rounds up to a multiple of the 512 byte tar record
  public static final long roundUpToRecord(final long size) {
    if (size % 512 == 0)
      return size;
    // Example: 700 becomes 1024, while 0 and 512 stay the same.
    return size + 512 - (size % 512);
  }

  // true if the string survives a round trip through ISO-8859-1
  public static final boolean isLatin1(final String s) throws UnsupportedEncodingException {
    if (s == null)
      return true;
    // Characters outside Latin-1 are replaced when encoded, so the round trip no longer matches. A
    // null string counts as Latin-1.
    return s.equals(new String(s.getBytes("ISO-8859-1"), "ISO-8859-1"));
  }
}
