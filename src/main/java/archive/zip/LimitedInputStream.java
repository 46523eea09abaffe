package archive.zip;

import java.io.IOException;
import java.io.InputStream;

/**
 * Exposes at most limit bytes of source and counts the bytes consumed in position. Once position
 * reaches limit, read returns -1 and skip returns 0. mark and reset do nothing, and available
 * always reports 0.
 */
public final class LimitedInputStream extends InputStream
{
  private final InputStream source;
  private final int limit;
  private int position;

  public LimitedInputStream(InputStream src, int bytesLimit)
  {
    source = src;
    limit = bytesLimit;
  }

  @Override
  public final int available()
  {
    return 0;
  }

  @Override
  public final void close() throws IOException
  {
    source.close();
  }

  @Override
  public final void mark(int readlimit) {}

  @Override
  public final boolean markSupported()
  {
    return false;
  }

  @Override
  public final int read() throws IOException
  {
    if (position >= limit) return -1;
    int result = source.read();
    if (result != -1) position++;
    return result;
  }

  @Override
  public final int read(byte[] b) throws IOException
  {
    return read(b, 0, b.length);
  }

  @Override
  public final int read(byte[] b, int off, int len) throws IOException
  {
    if (position >= limit) return -1;
    int remaining = limit - position;
    // The request is clamped to what remains. For example, with limit 10, position 7 and len 8, at
    // most 3 bytes are read.
    int size = len > remaining? remaining : len;
    int result = source.read(b, off, size);
    // Only positive counts advance position, so -1 from the source passes through unchanged.
    if (result > 0) position += result;
    return result;
  }

  @Override
  public final void reset() {}

  @Override
  public final long skip(long n) throws IOException
  {
    if (position >= limit) return 0L;
    // Subtraction binds tighter than the mask, so the difference is widened as an unsigned 32-bit
    // value.
    long remaining = limit - position & 0xffffffffL;
    long size = n > remaining? remaining : n;
    long result = source.skip(size);
    // Caps the count in case the source reports skipping more than was asked.
    if (result > size) result = size;
    if (result > 0L) position += (int) result;
    return result;
  }
}
