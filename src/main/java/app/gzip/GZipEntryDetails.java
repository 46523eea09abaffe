/*
 * Exposes a parsed GZipHeader as generic entry info, adding the text flag, the extra flags and the
 * operating-system byte.
 */
package app.gzip;

import java.util.Date;

import archive.ArchiveEntryInfo;

public final class GZipEntryDetails extends ArchiveEntryInfo {
   public final int operatingSystem;
   public final int extraFlags;
   public final boolean text;

   protected GZipEntryDetails(GZipHeader header) {
      super(header.name, header.comment, new Date(header.modifiedTime), header.crc, (int) header.compressedSize, header.uncompressedSize);
      this.text = header.flags.isText();
      // Masking turns the signed byte into 0 to 255, so -1 becomes 255.
      this.extraFlags = header.extraFlags & 0xFF;
      this.operatingSystem = header.operatingSystem & 0xFF;
   }
}
