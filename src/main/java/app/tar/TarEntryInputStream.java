/*
 * Limits reads and skips on an archive stream to one entry's byte count. It counts the bytes it
 * hands out and reports end of stream once that count reaches the entry size, even though the
 * underlying stream goes on into padding and later entries. Closing it closes the underlying
 * stream.
 */
package app.tar;

import java.io.IOException;
import java.io.InputStream;

public final class TarEntryInputStream extends InputStream {
  private final InputStream source;
  private final long entrySize;
  /**
   * Reads and skips are clamped to what is left, so this never passes entrySize.
   */
  private long bytesRead;

  public TarEntryInputStream(final InputStream is, final long size) {
    source = is;
    entrySize = size;
  }

  @Override
  public final int available() {
    return 0;
  }
  @Override
  public final void close() throws IOException {
    source.close();
  }
  @Override
  public final void mark(final int readlimit) {
  }
  @Override
  public final boolean markSupported() {
    return false;
  }
  @Override
  public final int read() throws IOException {
    if (bytesRead >= entrySize)
      return -1;
    else {
      final int data = source.read();
      if (data != -1)
        ++bytesRead;
      return data;
    }
  }
  @Override
  public final int read(final byte[] b) throws IOException {
    return read(b, 0, b.length);
  }
  @Override
  public final int read(final byte[] b, final int off, int len) throws IOException {
    if (bytesRead >= entrySize)
      return -1;
    else {
      final long maxLen = entrySize - bytesRead;
      if (len > maxLen)
        len = (int) maxLen;
      final int i = source.read(b, off, len);
      if (i > 0)
        bytesRead += i;
      return i;
    }
  }
  @Override
  public final void reset() {
  }
  @Override
  public final long skip(long n) throws IOException {
    if (bytesRead >= entrySize)
      return 0;
    else {
      final long skipable = entrySize - bytesRead;
      if (n > skipable)
        n = skipable;
      long i = source.skip(n);
      // Guards the count in case the source reports skipping more than was asked.
      if (i > n)
        i = n;
      if (i > 0)
        bytesRead += i;
      return i;
    }
  }
}
