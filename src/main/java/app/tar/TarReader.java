/*
 * Indexes a tar archive once in openArchive, then serves listings and entry streams from that
 * index. Until openArchive runs, the entry list and name map are empty, so lookups find nothing.
 * During the scan, long-name records ('L') and pax records ('x', 'X', 'g') are held and applied to
 * the entry that follows. Directory records are held back and indexed only when no other name lies
 * below them. openEntryStream opens the file again, skips to the stored data offset and wraps the
 * stream in a TarEntryInputStream capped at the entry size.
 */
package app.tar;

import archive.FsAccessException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import archive.ArchiveEntryInfo;
import archive.ArchiveListing;
import archive.ArchiveReader;
import archive.PathNormalizer;

public final class TarReader implements ArchiveReader {
  private final File archiveFile;
  private final long archiveSize;
  /**
   * Holds entries in archive order; getEntry indexes into this list.
   */
  private final Vector<TarHeader> entries;
  /**
   * Keyed by normalized name; with a duplicate name the later header replaces the earlier here,
   * but both stay in entries.
   */
  private final HashMap<String, TarHeader> entriesByName;

  public TarReader(final File file, final long size) {
    archiveFile = file;
    archiveSize = size;
    entries = new Vector<TarHeader>();
    entriesByName = new HashMap<String, TarHeader>();
  }

  /**
   * Plain startsWith comparison; openArchive removes the header under test from its list first so
   * that it does not match itself.
   */
  private static final boolean hasEntryWithPrefix(final String entry, final Vector<TarHeader> list) {
    for (TarHeader header : list) {
      if (header.name.startsWith(entry)) {
        return true;
      }
    }
    return false;
  }

  private static final String readPathString(final InputStream is, final long size, final long trSize)
       throws IOException {
    // Callers run checkRecordSize first, so size fits in an int and within the rest of the
    // archive.
    final byte[] buffer = new byte[(int)size];
    // One read call must return the whole string; a short read counts as failure.
    if (is.read(buffer) != size)
      throw new IOException("TarReader->pathString) Can't read data of the long pathname string.");
    // trSize is the padded size, so this moves the stream to the next record boundary.
    final long skipSize = trSize - size;
    if (skipSize > 0) {
      if (is.skip(skipSize) < skipSize)
        throw new IOException("TarReader->pathString) Can't skip unused data of the long pathname string.");
    }
    // trim() strips trailing NUL and space characters, since both are at or below U+0020.
    return new String(buffer, "ISO-8859-1").trim();
  }

  private final void checkRecordSize(final long size, final long dataPtr) throws IOException {
    // Example: archiveSize 10240, dataPtr 10000, size 512 fails, because only 240 bytes remain.
    if (size < 0 || size > Integer.MAX_VALUE || size > archiveSize - dataPtr)
      throw new IOException("TarReader->openArchive) Invalid size of current record (pos: " +
        Long.toString(dataPtr) + ").");
  }

  private static final void closeQuietly(final InputStream is) {
    try {
      is.close();
    } catch (Exception e) {
    }
  }

  // ArchiveReader
  @Override
  public final ArchiveEntryInfo getEntry(final int index) {
    PlainArchiveInfo entryInfo = null;
    // An index out of range yields null instead of throwing.
    if (index >= 0 && index < entries.size()) {
      TarHeader entry = entries.elementAt(index);
      if (entry != null)
        entryInfo = new PlainArchiveInfo(entry);
    }
    return entryInfo;
  }
  @Override
  public final boolean isEncrypted() {
    return false;
  }
  @Override
  public final ArchiveListing listDirectory(String dir) {
    final ArchiveListing listing = new ArchiveListing();

    // A null dir lists the top level.
    if (dir == null)
      dir = "";
    final int dirLength = dir.length();

    final Vector<String> dirs = new Vector<String>();
    String name;
    String subName;
    TarNode entry;
    int end;
    // For each name under dir, end is the first '/' after the prefix; this picks either a direct
    // child file or the first path segment below dir as a subdirectory, using dirs to add each
    // segment once. Example: dir "a/" with "a/b/c/d" gives end 3 and subdirectory "b".
    for (final Enumeration<TarHeader> enumer = entries.elements(); enumer.hasMoreElements(); ) {
      final TarHeader entryHeader = enumer.nextElement();
      name = entryHeader.name;
      if (name.startsWith(dir)) {
        end = name.indexOf('/', dirLength);

        // No further slash and a non-empty remainder means a file directly inside dir.
        if (end == -1 && name.length() > dirLength) {
          listing.add(new TarNode(name.substring(dirLength), entryHeader));
          continue;
        }
        final int lastEnd = name.lastIndexOf('/');
        // When the first slash after dir is also the last, the text between them is the single
        // subdirectory level.
        if (end == lastEnd) {
          subName = name.substring(dirLength, lastEnd);
          if (!dirs.contains(subName))
            entry = new TarNode(subName, null);
          else if (end == -1)
            continue;
          else {
            subName = name.substring(dirLength, end);
            if (dirs.contains(subName))
              continue;
            entry = new TarNode(subName, null);
          }
        } else if (end == -1)
          continue;
        else {
          subName = name.substring(dirLength, end);
          if (dirs.contains(subName))
            continue;
          entry = new TarNode(subName, null);
        }
        listing.add(entry);
        // Records the name so later entries under the same subdirectory add no duplicate node.
        dirs.addElement(subName);
      }
    }

    return listing;
  }
  @Override
  public final String getPath() {
    return (archiveFile != null) ? archiveFile.toString() : null;
  }
  @Override
  public final String getComment() {
    return null;
  }
  @Override
  public final int getEntryCount() {
    return entries.size();
  }
  @Override
  public final boolean canExtract(final String password) {
    return true;
  }
  @Override
  public final InputStream openEntryStream(final String itemName, final String password)
       throws FsAccessException, IOException {
    // The name must match the normalized form stored by openArchive; the password is ignored.
    final TarHeader entry = entriesByName.get(itemName);
    if (entry == null)
      throw new FsAccessException("TarReader->prepareExtract) Given item name not found in the archive!");

    // A new stream is opened for each call, so several entries can be read at once; closing the
    // returned stream closes this file.
    InputStream archiveIs = new FileInputStream(archiveFile);
    try {
      // Move to the start of the entry data
      if (entry.dataOffset > 0 && archiveIs.skip(entry.dataOffset) < entry.dataOffset)
        throw new IOException("TarReader->prepareExtract) Can't move to the start of requested TAR file data.");
    } catch (IOException e) {
      // Closes the file before rethrowing so that a failed seek does not leave it open.
      closeQuietly(archiveIs);
      throw e;
    }

    return new TarEntryInputStream(archiveIs, entry.size);
  }
  @Override
  public final void openArchive() throws FsAccessException, IOException {
    final InputStream is = new FileInputStream(archiveFile);
    try {
      // A null header counts as one 512-byte block; two nulls in a row end the scan, and any real
      // header resets the count.
      int emptyBlocks = 0;
      String longPathName = null;
      TarHeader entryHeader;
      TarHeader globalHeader = null;
      TarHeader extraHeader = null;
      // File offset of the current header, used to work out each entry's data offset.
      long trFilePtr = 0;
      // Directory entries, kept only when no other entry lies below them
      final Vector<TarHeader> phantomDirs = new Vector<TarHeader>();

      for ( ; ; ) {
        entryHeader = TarHeader.read(is);

        if (entryHeader == null) {
          trFilePtr += 512;
          if (++emptyBlocks < 2)
            continue;
          else
            break;
        } else
          emptyBlocks = 0;

        // Example: a header at offset 1024 with headerSize 512 puts its data at 1536.
        long dataPtr = trFilePtr + entryHeader.headerSize;

        // Directory entries carry no data
        if (entryHeader.typeFlag == '5') {
          // With zero sizes nothing is skipped, and the next header follows this one directly.
          entryHeader.size = entryHeader.paddedSize = 0;
        }

        switch (entryHeader.typeFlag) {
          // Directory records take any pending long name and extended header, then fall through to
          // clear that state and skip any data.
          case '5':
          case 'D':

            // Long path name from a preceding record
            if (longPathName != null) {
              entryHeader.name = longPathName;
              longPathName = null;
            }
            // Extended header from a preceding record
            if (extraHeader != null) {
              PaxParser.applyOverrides(entryHeader, extraHeader);
              extraHeader = null;
            }
            // Global extended header
            else if (globalHeader != null)
              PaxParser.applyOverrides(entryHeader, globalHeader);

            // Names that normalize to an empty string are not kept as directories.
            if (entryHeader.name != null && (entryHeader.name = PathNormalizer.normalize(entryHeader.name)).length() > 0)
              phantomDirs.addElement(entryHeader);
            // Fall through
          case '1':
          case '2':
          case '3':
          case '4':
          case '6':
          case 'N':
            // Link and special types take no pending long name or extended header; clearing them
            // stops them from reaching a later entry.
            longPathName = null;
            extraHeader = null;
            // Fall through
          case 'A':
          case 'V':
          case 'K':
            if (entryHeader.paddedSize > 0) {
              if (is.skip(entryHeader.paddedSize) < entryHeader.paddedSize)
                throw new IOException("TarReader->openArchive) Can't skip uknown bytes of current record (pos: " +
                  Long.toString(dataPtr) + ").");
            }
            break;

          // Applies to the entry that follows
          case 'L':
            // Checked before reading, because readPathString allocates a buffer of this size.
            checkRecordSize(entryHeader.size, dataPtr);
            longPathName = readPathString(is, entryHeader.size, entryHeader.paddedSize);
            break;
          case 'X':
          case 'x':
            checkRecordSize(entryHeader.size, dataPtr);
            // This header applies to the next entry only, while globalHeader stays set for every
            // later entry that has no per-entry header, because of the else-if.
            extraHeader = PaxParser.parsePax(is, entryHeader.size, entryHeader.paddedSize);
            break;
          case 'g':
            checkRecordSize(entryHeader.size, dataPtr);
            globalHeader = PaxParser.parsePax(is, entryHeader.size, entryHeader.paddedSize);
            break;

          case 'M':
            throw new IOException("TarReader->openArchive) Multi-part TAR archives are not supported.");

          case '0':
          case '7':
          case 'S':

              // Long path name from a preceding record
              if (longPathName != null) {
                entryHeader.name = longPathName;
                longPathName = null;
              }

              // Extended header from a preceding record
              if (extraHeader != null) {
                PaxParser.applyOverrides(entryHeader, extraHeader);
                extraHeader = null;
              }
              // Global extended header
              else if (globalHeader != null)
                PaxParser.applyOverrides(entryHeader, globalHeader);

              // Skip extra header data
              if (entryHeader.isSparse) {
                // The sparse map is read from the stream, so the returned byte count moves the
                // data offset past it.
                dataPtr += PaxParser.parseSparseVersion1(is, entryHeader);
              }

            if (entryHeader.name != null) {
              // A regular-type name ending in '/' is treated as having no data and is left out of
              // the index.
              if (entryHeader.name.endsWith("/")) {
                entryHeader.paddedSize = entryHeader.size = 0;
              } else {
                final String nn = entryHeader.name = PathNormalizer.normalize(entryHeader.name);
                // The list and the map share one header object, so later changes show through
                // both.
                entriesByName.put(nn, entryHeader);
                entries.addElement(entryHeader);
              }
            }

            if (entryHeader.paddedSize > 0) {
              if (is.skip(entryHeader.paddedSize) < entryHeader.paddedSize)
                throw new IOException("TarReader->openArchive) Can't skip file data of current record (pos: " +
                  Long.toString(dataPtr) + ").");
            }
            longPathName = null;
            extraHeader = null;
            break;

          default:
            throw new IOException("TarReader->openArchive) Unrecognized typeFlag ('" + entryHeader.typeFlag + "').");
        }

        // Stored for every record; openEntryStream skips to this offset.
        entryHeader.dataOffset = dataPtr;
        // Example: dataPtr 1536 with paddedSize 1024 puts the next header at 2560.
        trFilePtr = dataPtr + entryHeader.paddedSize;
        // The scan also stops at the given archive size, even without two empty blocks.
        if (trFilePtr >= archiveSize) {
          // Reached actual end
          break;
        }
      }

      // Add directories that have no entries below them
      while (!phantomDirs.isEmpty()) {
        // Processed in archive order; a directory is added, after all files, only when neither the
        // remaining held directories nor the indexed names start with its name.
        entryHeader = phantomDirs.remove(0);
        if (!hasEntryWithPrefix(entryHeader.name, phantomDirs) &&
            !hasEntryWithPrefix(entryHeader.name, entries)) {
          entries.add(entryHeader);
          entriesByName.put(entryHeader.name, entryHeader);
        }
      }
    } catch (NumberFormatException e) {
      // A numeric field that fails to parse is reported as an FsAccessException.
      throw new FsAccessException("TarReader->openArchive) Can't correctly parse a numeric string value present in this TAR archive (" + e.getMessage() + ").");
    } finally {
      // Runs on success and on every exception, so the scan never leaves the file open.
      is.close();
    }
  }
}
