package archive.zip;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Presents parts numbered index through count - 1 of a SplitFileSource as one stream. When the
 * current part runs dry, advanceSegment closes it and opens the next part, until the last one is
 * used up. available, mark, reset and close act only on the current part.
 */
final class SegmentedInputStream extends InputStream
{
  private final SplitFileSource source;
  private final int count;
  private InputStream current;
  private int index;

  protected SegmentedInputStream(SplitFileSource source, InputStream current,
      int index, int count)
  {
    this.source = source;
    this.current = current;
    this.index = index;
    this.count = count;
  }

  private final boolean advanceSegment() throws FileNotFoundException
  {
    // Pre-incrementing means that on the last part this returns false, leaves that part open and
    // keeps index at or past count.
    if (++index >= count) return false;
    // Close failures are ignored so they cannot stop the move to the next part.
    try { current.close(); } catch (Exception ignored) {} finally { current = null; }
    current = source.openPart(index);
    return true;
  }

  @Override
  public final int available() throws IOException
  {
    return current.available();
  }

  @Override
  public final void close() throws IOException
  {
    current.close();
  }

  @Override
  public final void mark(int readlimit)
  {
    current.mark(readlimit);
  }

  @Override
  public final boolean markSupported()
  {
    return current.markSupported();
  }

  @Override
  public final int read() throws IOException
  {
    for (;;) {
      int byt = current.read();
      if (byt == -1) {
        if (!advanceSegment()) return -1;
        continue;
      }
      return byt;
    }
  }

  @Override
  public final int read(byte b[]) throws IOException
  {
    return this.read(b, 0, b.length);
  }

  @Override
  public final int read(byte b[], int off, int len) throws IOException
  {
    // Keeps reading across part boundaries until len bytes are filled or the parts run out. For
    // example, if len is 100 and 30 bytes remain in a part, it reads 30, opens the next part and
    // reads 70 there.
    int count = 0, rem = len;
    while (rem > 0) {
      int l = current.read(b, off, rem);
      // A count of 0 or -1 from a part is treated as that part's end.
      if (l <= 0) {
        if (!advanceSegment()) break;
        continue;
      }
      rem -= l;
      off += l;
      count += l;
    }
    // Returns -1 only when nothing was read for a non-zero request, so len 0 yields 0.
    if (count == 0 && len > 0) return -1;
    return count;
  }

  @Override
  public final void reset() throws IOException
  {
    current.reset();
  }

  @Override
  public final long skip(long n) throws IOException
  {
    long skipped = 0;
    long rem = n;
    while (rem > 0) {
      long l = current.skip(rem);
      if (l > rem) l = rem;
      // A part that skips 0 bytes is also treated as exhausted, and skipping moves on to the next
      // part.
      if (l <= 0) {
        if (!advanceSegment()) break;
        continue;
      }
      rem -= l;
      skipped += l;
    }
    return skipped;
  }
}
