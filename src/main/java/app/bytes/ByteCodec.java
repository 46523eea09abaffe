/*
 * Static helpers that read and write 32- and 64-bit integers in big- and little-endian order at a
 * given offset of a byte array. The long variants are built from two int halves. Callers must
 * supply at least 4 or 8 bytes from the offset.
 */
package app.bytes;

public abstract class ByteCodec
{
  public static int readIntBE(byte[] buf, int off)
  {
    // The top byte needs no mask because shifting it left by 24 pushes its sign-extended bits out.
    // For example, bytes 0x80 00 00 01 give 0x80000001.
    return (buf[off] << 24) | ((buf[off+1] & 0xFF) << 16) | ((buf[off+2] & 0xFF) << 8) | (buf[off+3] & 0xFF);
  }
  
  public static long readLongBE(byte[] buf, int off)
  {
    // The mask stops sign extension when an int becomes a long. Without it, a negative low half
    // would set all 32 upper bits of the result.
    long hi = (long)readIntBE(buf, off) & 0xFFFFFFFFL;
    long lo = (long)readIntBE(buf, off + 4) & 0xFFFFFFFFL;
    return (hi << 32) | lo;
  }

  public static void writeIntBE(int a, byte[] buf, int off)
  {
    buf[off] = (byte)(a >>> 24);
    buf[off+1] = (byte)(a >>> 16);
    buf[off+2] = (byte)(a >>> 8);
    buf[off+3] = (byte)a;
  }
  
  public static void writeIntLE(int a, byte[] buf, int off)
  {
    buf[off] = (byte)a;
    buf[off+1] = (byte)(a >>> 8);
    buf[off+2] = (byte)(a >>> 16);
    buf[off+3] = (byte)(a >>> 24);
  }
  
  public static int readIntLE(byte[] buf, int off)
  {
    // Only the highest byte is left unmasked, because shifting it by 24 discards its sign-extended
    // bits.
    return (buf[off] & 0xFF) | ((buf[off+1] & 0xFF) << 8) | ((buf[off+2] & 0xFF) << 16) | (buf[off+3] << 24);
  }
  
  public static long readLongLE(byte[] buf, int off)
  {
    long lo = (long)readIntLE(buf, off) & 0xFFFFFFFFL;
    long hi = (long)readIntLE(buf, off + 4) & 0xFFFFFFFFL;
    return (hi << 32) | lo;
  }
  
  public static void writeLongBE(long a, byte[] buf, int off)
  {
    writeIntBE((int)(a >>> 32), buf, off);
    writeIntBE((int)a, buf, off + 4);
  }
  
  public static void writeLongLE(long a, byte[] buf, int off)
  {
    writeIntLE((int)(a & 0xFFFFFFFFL), buf, off);
    writeIntLE((int)(a >>> 32), buf, off + 4);
  }
  
  /**
   * Writes longs as little-endian bytes.
   * @param hint source longs
   * @param index of first Q-word to convert
   * @param len Q-words to convert
   * @param wrbuf destination buffer
   * @param wroff offset in the destination buffer
   */
  public static void writeLongArrayLE(long[] hint, int index, int len, byte[] wrbuf, int wroff)
  {
    // Each long takes 8 bytes, so wrbuf needs wroff + 8 * len bytes. Source elements run from
    // hint[index] to hint[index + len - 1].
    for (int i = 0; i < len; i++) {
      writeLongLE(hint[i + index], wrbuf, wroff);
      wroff += 8;
    }
  }
}
