/*
 * Writes a one-entry gzip file. open creates or truncates the file. putEntry writes the ten-byte
 * header plus whichever name and comment fields encode as ISO-8859-1, then returns a GZipEncoder
 * that deflates the data and appends the footer on the same stream. finish flushes and closes that
 * stream, so it must come after the encoder's finish.
 */
package app.gzip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import archive.ArchiveWriter;
import archive.Checksum;
import archive.EntryWriter;
import archive.PathNormalizer;

/**
 * Only one item can be written per archive; call open before putEntry.
 */
public final class GZipWriter implements ArchiveWriter {
   private final File file;
   private OutputStream out;
   private boolean started;
   /** The program's own archive comment, which FileOperationTask does not show. */
   private static final String SIGNATURE = "Example Vendor\nhttp://www.vendor.example";

   public GZipWriter(File file) {
      this.file = file;
   }

   private final boolean isLatin1(String itemName) throws UnsupportedEncodingException {
      // Round-trips the text through ISO-8859-1. Any character outside that charset is replaced,
      // so the strings differ and the field is left out; null gives false.
      return itemName != null && itemName.equals(new String(itemName.getBytes("ISO-8859-1"), "ISO-8859-1"));
   }

   private static final void writeZeroTerminated(OutputStream out, byte[] data, Checksum crc) throws IOException {
      // Writes the bytes and a trailing zero, feeding both to crc.
      crc.updateBytes(data);
      out.write(data);
      crc.updateByte((byte) 0);
      out.write(0);
   }

   @Override
   public final EntryWriter putEntry(String itemName, String password, long size, long ts, int itemAttributes, int compressionLevel) throws IOException {
      itemName = PathNormalizer.normalize(itemName);
      // A second entry is refused once a header has been written.
      if (this.started) {
         throw new IOException("GZipWriter->putEntry) GZip file format supports the compression of 1 file only!");
      }
      // When the name cannot be stored, the name flag stays clear and GZipReader falls back to the
      // file's base name.
      boolean hasName = this.isLatin1(itemName);
      boolean hasComment = this.isLatin1(SIGNATURE);
      byte[] name = hasName ? itemName.getBytes("ISO-8859-1") : null;
      byte[] commentBytes = hasComment ? SIGNATURE.getBytes("ISO-8859-1") : null;
      GZipFlags flags = new GZipFlags();
      flags.setComment(hasComment);
      flags.setName(hasName);
      // Milliseconds are truncated to whole seconds, whose low 32 bits go into the header little
      // endian.
      int seconds = (int) (ts / 1000L);
      byte[] header = new byte[]{31, -117, 8, flags.toByte(), (byte) seconds, (byte) (seconds >>> 8), (byte) (seconds >>> 16), (byte) (seconds >>> 24), (byte) compressionLevel, 1};
      this.out.write(header);
      Checksum crc = new Checksum();
      crc.updateBytes(header);
      if (hasName) {
         writeZeroTerminated(this.out, name, crc);
      }
      if (hasComment) {
         writeZeroTerminated(this.out, commentBytes, crc);
      }
      this.started = true;
      return new GZipEncoder(this.out, compressionLevel);
   }

   @Override
   public final void finish() throws IOException {
      this.out.flush();
      this.closeStream();
   }

   @Override
   public final void open() throws FileNotFoundException {
      this.out = new FileOutputStream(this.file, false);
   }

   public final void closeStream() throws IOException {
      this.out.close();
   }
}
