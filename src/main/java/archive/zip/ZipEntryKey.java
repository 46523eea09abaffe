/*
 * Lookup key for an archive entry that pairs a qualified name with its central header. A null
 * header marks a directory. Keys are equal only when they share the same header instance and their
 * names match ignoring case, and hashCode follows the same rule.
 */
package archive.zip;

import archive.ArchiveEntryInfo;
import archive.ArchiveEntry;

public final class ZipEntryKey extends ArchiveEntry
{
  private final String name;
  protected final CentralFileHeader entry;
  
  protected ZipEntryKey(String qualifiedName, CentralFileHeader h)
  {
    name = qualifiedName;
    entry = h;
  }

  @Override
  public final ArchiveEntryInfo getInfo()
  {
    // A new ZipEntryInfo is built on each call, and directories return null.
    return entry != null? new ZipEntryInfo(entry) : null;
  }

  @Override
  public final boolean isFile()
  {
    return entry != null;
  }

  @Override
  public final boolean isDirectory()
  {
    return entry == null;
  }

  @Override
  public final boolean equals(Object o)
  {
    if (o == null) return false;
    if (o == this) return true;
    if (o instanceof ZipEntryKey) {
      ZipEntryKey e = (ZipEntryKey)o;
      boolean result = entry == e.entry;
      if (result) {
        String name1 = this.name, name2 = e.name;
        // equalsIgnoreCase returns false for a null argument, so a named key never equals an
        // unnamed one.
        if (name1 != null) result = name1.equalsIgnoreCase(name2);
        else result = name2 == null? true : false;
      }
      return result;
    }
    return false;
  }
  
  @Override
  public final int hashCode()
  {
    // The name hash ignores case, so keys that equals accepts also hash alike.
    return 97 * (485 + (this.name != null ? caseInsensitiveHash(this.name) : 0))
                + (this.entry != null ? this.entry.hashCode() : 0); // null for missing
  }

  private static int caseInsensitiveHash(String s)
  {
    int h = 0;
    for (int i = 0; i < s.length(); i++)
      h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
    return h;
  }
  
  @Override
  public final String toString()
  {
    return this.name;
  }
}
