/*
 * Represents the one entry of a gzip archive as a file whose info, equality, hash and display name
 * all come from a parsed GZipHeader. Two entries are equal only when they share the same header
 * object.
 */
package app.gzip;

import archive.ArchiveEntry;
import archive.ArchiveEntryInfo;

public final class GZipArchiveEntry extends ArchiveEntry {
   protected final GZipHeader header;

   protected GZipArchiveEntry(GZipHeader header) {
      this.header = header;
   }

   @Override
   public final ArchiveEntryInfo getInfo() {
      // A new details object is built on each call; with no header there is no info.
      return this.header != null ? new GZipEntryDetails(this.header) : null;
   }

   @Override
   public final boolean isFile() {
      return true;
   }

   @Override
   public final boolean isDirectory() {
      return false;
   }

   @Override
   public final boolean equals(Object other) {
      if (other == null) {
         return false;
      }
      if (other == this) {
         return true;
      }
      if (other instanceof GZipArchiveEntry) {
         GZipArchiveEntry item = (GZipArchiveEntry) other;
         // Compares header references, not contents, which matches hashCode adding the header's
         // identity-based hash.
         return this.header == item.header;
      }
      return false;
   }

   @Override
   public int hashCode() {
      int result = 301;
      if (this.header != null) {
         result += this.header.hashCode();
      }
      return result;
   }

   @Override
   public final String toString() {
      return this.header != null ? this.header.name : null;
   }
}
