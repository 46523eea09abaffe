/*
 * Reads a single-member gzip file in two passes. openArchive parses the fixed ten-byte header and
 * the optional extra, name, comment and header-check fields, counting their bytes in dataOffset.
 * It then skips the compressed body, using the given archive length, to read the footer's checksum
 * and uncompressed size into header. openEntryStream later reopens the file, skips dataOffset
 * bytes and inflates the raw deflate data. Until openArchive succeeds, header is null and the
 * entry, listing and comment methods report no entry.
 */
package app.gzip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import archive.ArchiveEntryInfo;
import archive.ArchiveListing;
import archive.ArchiveReader;
import archive.Checksum;
import archive.FsAccessException;

public final class GZipReader implements ArchiveReader {
   private final File file;
   private GZipHeader header;
   /**
    * Byte offset where the deflate data starts; it grows as each header field is consumed.
    */
   private long dataOffset;
   /**
    * File length supplied by the caller, used to locate the eight-byte footer.
    */
   private final long archiveLength;

   public GZipReader(File file, long size) {
      this.file = file;
      this.archiveLength = size;
   }

   /**
    * Assembles a little-endian 32-bit value: bytes 01 02 00 00 give 0x0201, which is 513.
    */
   private static final int readInt(byte[] array, int offset) {
      int v = array[offset++] & 0xFF;
      int v2 = array[offset++] & 0xFF;
      int v3 = array[offset++] & 0xFF;
      int v4 = array[offset] & 0xFF;
      return (v4 << 24) | (v3 << 16) | (v2 << 8) | v;
   }

   /**
    * Little-endian 16-bit value, always in 0 to 65535 because each byte is masked.
    */
   private static final int readShort(byte[] array, int offset) {
      int v = array[offset++] & 0xFF;
      int v2 = array[offset] & 0xFF;
      return (v2 << 8) | v;
   }

   /**
    * Fallback name when the header has none. It strips the last extension, so archive.tar.gz gives
    * archive.tar; a name without a dot is kept whole.
    */
   private final String baseName() {
      String name = this.file.getName();
      int offset = name.lastIndexOf('.');
      return offset != -1 ? name.substring(0, offset) : name;
   }

   /**
    * Consumes the extra field: a two-byte little-endian length, then that many bytes, which are
    * discarded. They are read in chunks of at most 256, each fed to the header checksum and added
    * to dataOffset, so a length of 600 is read as 256, 256 and 88.
    */
   private final void readExtra(InputStream in, Checksum crc) throws IOException {
      byte[] buffer = new byte[256];
      if (in.read(buffer, 0, 2) != 2) {
         throw new IOException("GZipReader->readExtra) Not able to read the extra data length.");
      }
      crc.updateRange(buffer, 0, 2);
      this.dataOffset += 2L;
      int extraLength = readShort(buffer, 0);
      while (extraLength > 0) {
         int chunkSize = extraLength < buffer.length ? extraLength : buffer.length;
         if (in.read(buffer, 0, chunkSize) != chunkSize) {
            throw new IOException("GZipReader->readExtra) Not enough bytes to read the extra data.");
         }
         crc.updateRange(buffer, 0, chunkSize);
         this.dataOffset += chunkSize;
         extraLength -= chunkSize;
      }
   }

   private final String readStrz(InputStream in, Checksum crc) throws IOException {
      StringBuffer buffer = new StringBuffer();
      while (true) {
         // Counted before reading so the zero terminator is included in dataOffset.
         this.dataOffset += 1L;
         int value = in.read();
         if (value == -1) {
            break;
         }
         crc.updateByte((byte) value);
         if (value == 0) {
            return buffer.toString();
         }
         // Each byte becomes the char of the same value, which decodes the string as ISO-8859-1.
         buffer.append((char) value);
      }
      // Reached only when the stream ends before a zero byte.
      throw new IOException("GZipReader->readStrz) Not enough bytes to read a strz string.");
   }

   private static final void closeQuietly(InputStream in) {
      try {
         in.close();
      } catch (Exception e) {
      }
   }

   @Override
   public final ArchiveEntryInfo getEntry(int position) {
      // Only position 0 exists, and only after openArchive.
      return position == 0 && this.header != null ? new GZipEntryDetails(this.header) : null;
   }

   @Override
   public final boolean isEncrypted() {
      return false;
   }

   @Override
   public final ArchiveListing listDirectory(String itemName) {
      // The item name is ignored; the listing holds the single entry or is empty.
      ArchiveListing entry = new ArchiveListing();
      GZipHeader hdr = this.header;
      if (hdr != null) {
         entry.add(new GZipArchiveEntry(hdr));
      }
      return entry;
   }

   @Override
   public final String getPath() {
      File f = this.file;
      return f != null ? f.toString() : null;
   }

   @Override
   public final String getComment() {
      GZipHeader hdr = this.header;
      return hdr != null ? hdr.comment : null;
   }

   @Override
   public final int getEntryCount() {
      return this.header != null ? 1 : 0;
   }

   @Override
   public final boolean canExtract(String password) {
      return true;
   }

   @Override
   public final InputStream openEntryStream(String itemName, String password) throws FsAccessException, IOException {
      // A null name or an unopened archive gives null, while a name that differs from the header's
      // name throws.
      if (itemName == null) {
         return null;
      }
      GZipHeader hdr = this.header;
      if (hdr == null) {
         return null;
      }
      String headerName = hdr.name;
      if (headerName == null || !headerName.equals(itemName)) {
         throw new FsAccessException("GZipReader->prepareExtract) Given item name not found in the archive!");
      }
      // The returned stream wraps this file stream, so closing it is up to the caller.
      InputStream in = new FileInputStream(this.file);
      try {
         if (this.dataOffset > 0L) {
            long skipped = in.skip(this.dataOffset);
            if (skipped < this.dataOffset) {
               throw new IOException("GZipReader->prepareExtract) Can't move to the start of GZip compressed data.");
            }
         }
      } catch (IOException e) {
         closeQuietly(in);
         throw e;
      }
      // nowrap is true because the stream now sits past the gzip header, at raw deflate data.
      return new InflaterInputStream(in, new Inflater(true));
   }

   @Override
   public final void openArchive() throws FsAccessException, IOException {
      InputStream in = new FileInputStream(this.file);
      try {
         // Fixed header: two signature bytes, method, flags, four-byte modification time in
         // seconds, extra flags and operating system.
         byte[] buffer = new byte[10];
         int bytesRead = in.read(buffer);
         if (bytesRead != 10) {
            throw new IOException("GZipReader->openArchive) Not enough bytes to load the GZip file header.");
         }
         if (buffer[0] != 31 || buffer[1] != -117) {
            throw new FsAccessException("GZipReader->openArchive) Invalid GZip header signature ID.");
         }
         // Only the deflate method, Deflater.DEFLATED, is accepted.
         if (buffer[2] != Deflater.DEFLATED) {
            throw new FsAccessException("GZipReader->openArchive) Invalid compression method found.");
         }
         this.dataOffset = 10L;
         this.header = new GZipHeader();
         this.header.flags = new GZipFlags(buffer[3]);
         // Seconds are read unsigned and turned into milliseconds, so a stored 0xFFFFFFFF stays
         // positive instead of becoming -1000.
         this.header.modifiedTime = (readInt(buffer, 4) & 0xFFFFFFFFL) * 1000L;
         GZipHeader hdr = this.header;
         hdr.extraFlags = buffer[8];
         hdr.operatingSystem = buffer[9];
         Checksum crc = new Checksum();
         // Every header byte from here on is fed to crc, so the optional header check covers the
         // whole header.
         crc.updateBytes(buffer);
         // The optional fields follow each other with no markers, so they must be read in this
         // order: extra, name, comment, header check.
         if (hdr.flags.hasExtra()) {
            this.readExtra(in, crc);
         }
         hdr.name = hdr.flags.hasName() ? this.readStrz(in, crc) : this.baseName();
         if (hdr.flags.hasComment()) {
            hdr.comment = this.readStrz(in, crc);
         }
         if (hdr.flags.hasHeaderCrc()) {
            bytesRead = in.read(buffer, 0, 2);
            if (bytesRead != 2) {
               throw new IOException("GZipReader->openArchive) Not able to read the CRC16 value for header.");
            }
            this.dataOffset += 2L;
            int savedCrc = readShort(buffer, 0);
            // Only the low 16 bits of the accumulated checksum are compared with the stored value.
            int crc16 = (int) crc.getValue();
            if (savedCrc != (crc16 & 0xFFFF)) {
               throw new FsAccessException("GZipReader->openArchive) Invalid CRC16 check of the header data!");
            }
         }
         // The footer is the last eight bytes, so the body is whatever lies between: a 1000-byte
         // file with a 16-byte header gives 976. A wrong size argument shifts where the footer is
         // read.
         hdr.compressedSize = this.archiveLength - this.dataOffset - 8L;
         if (hdr.compressedSize > 0L) {
            long skipped = in.skip(hdr.compressedSize);
            if (skipped < hdr.compressedSize) {
               throw new IOException("GZipReader->openArchive) Can't reach the end-of-file to read footer.");
            }
         }
         bytesRead = in.read(buffer, 0, 8);
         if (bytesRead != 8) {
            throw new IOException("GZipReader->openArchive) Not able to read the GZip file footer.");
         }
         // The footer holds the checksum of the uncompressed data, then its size modulo 2^32, both
         // little endian.
         this.header.crc = readInt(buffer, 0);
         this.header.uncompressedSize = readInt(buffer, 4);
      } finally {
         // The file is closed whether parsing succeeds or throws.
         in.close();
      }
   }
}
