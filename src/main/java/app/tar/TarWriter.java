/*
 * Writes a tar archive in one pass. open() creates or truncates the file; each putEntry writes a
 * header and returns a stream that pads the entry's data to the record size; finish() writes two
 * zero blocks, flushes and closes. os is null until open(), so calls must go open, then putEntry,
 * then finish.
 */
package app.tar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import archive.EntryWriter;
import archive.ArchiveWriter;
import archive.PathNormalizer;

public final class TarWriter implements ArchiveWriter {
  private final File archiveFile;
  private OutputStream os;
  /**
   * Chosen once per writer and passed to every header write.
   */
  private final int sessionId;

  public TarWriter(final File file) {
    archiveFile = file;
    final Random rnd = new Random();
    sessionId = Math.abs(rnd.nextInt());
  }

  // ArchiveWriter
  @Override
  public final EntryWriter putEntry(String name, final String password,
                                           final long fileSize, final long fileMtime,
                                           final int attributes, final int level) throws IOException {
    name = PathNormalizer.normalize(name);
    // A name ending in '/' counts as a directory only with size zero; with data it is written as a
    // regular file.
    boolean isDirectory = name.endsWith("/") && fileSize == 0L;

    final TarHeader header = new TarHeader();
    header.typeFlag = isDirectory ? '5' : '0';
    header.name = name;
    header.mode = isDirectory ? 0700 : 0600;
    header.size = fileSize;
    header.paddedSize = TarUtils.roundUpToRecord(fileSize);
    header.modTime = fileMtime;

    header.writeEntry(os, sessionId);

    // Header and data share os, so the caller must write all of this entry's data before the next
    // putEntry or finish.
    return new TarPaddedOutput(os, header.paddedSize);
  }
  @Override
  public final void finish() throws IOException {
    // Two empty blocks mark the end of the archive
    for (int i = 0; i < 2; ++i) {
      os.write(TarPaddedOutput.ZERO_BLOCK);
    }
    os.flush();
    close();
  }
  @Override
  public final void open() throws FileNotFoundException {
    os = new FileOutputStream(archiveFile, false);
  }
  public final void close() throws IOException {
    os.close();
  }
}
