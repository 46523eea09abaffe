/*
 * Static byte-array helpers: cloning returns null for null input, and filling sets every element
 * to one value.
 */
package app.bytes;

import java.util.Arrays;

public final class ArrayUtils 
{
  public static byte[] copyBytes(byte[] b)
  {
    byte[] c = null;
    if (b != null) {
      c = b.clone();
    }
    return c;
  }
  
  public static void fillBytes(byte[] data, byte fillValue)
  {
    Arrays.fill(data, fillValue);
  }
}
