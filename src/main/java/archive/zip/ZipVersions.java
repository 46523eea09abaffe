package archive.zip;

public final class ZipVersions
{
  public static final boolean hasMinimumLength(String path)
  {
    return path != null && path.length() >= 5;
  }

  /**
   * Returns the version needed to extract an entry stored with the
   * given compression method.
   */
  public static final short versionNeeded(int method)
  {
    // Deflate (8) needs version 2.0 and Deflate64 (9) needs 2.1. Every other method gets 1.0.
    switch (method) {
      case Deflate: return VersionDeflate;
      case Deflate64: return VersionDeflate + 1;
      default: return 10;
    }
  }

  private static final int Deflate = 8;

  private static final int Deflate64 = 9;

  private static final short VersionDeflate = 20;
}
