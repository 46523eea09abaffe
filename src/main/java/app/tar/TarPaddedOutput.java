package app.tar;

import java.io.IOException;
import java.io.OutputStream;
import archive.EntryWriter;

/**
 * Makes an entry take up exactly 'size' bytes in the stream. Writes pass through unchecked, and
 * finish only adds bytes.
 */
final class TarPaddedOutput implements EntryWriter {
  // the number of bytes the entry must occupy
  private final long size;

  // the stream the entry is written to
  private final OutputStream out;

  private long written = 0;

  public TarPaddedOutput(final OutputStream out, final long size) {
    this.out = out;
    this.size = size;
  }

  @Override
  public final void finish() throws IOException {
    // if it has unwritten bytes (the last block's padding, or data that never came), write zeros
    // up to the size the header announced, so the next header stays aligned
    for (long s = size - written; s > 0; s -= 512)
      out.write(TarPaddedOutput.ZERO_BLOCK, 0, (int) Math.min(s, 512));
    out.flush();
  }

  @Override
  public final void write(final byte[] b, final int offset, final int length) throws IOException {
    out.write(b, offset, length);
    written += length;
  }

  protected static final byte[] ZERO_BLOCK = new byte[512];
}
