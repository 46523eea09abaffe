/*
 * Immutable summary of one central directory header. It passes name, comment, decoded DOS date,
 * CRC and sizes to ArchiveEntryInfo, and derives the encryption mode and the AES version from the
 * general purpose flags.
 */
package archive.zip;

import archive.ArchiveEntryInfo;

public final class ZipEntryInfo extends ArchiveEntryInfo
{
  public final int versionNeeded;
  public final int encryptionMode;
  public final int compressionLevel;
  public final int compressionMethod;
  public final int aesVersion;
  
  protected ZipEntryInfo(CentralFileHeader h)
  {
    super(h.fileName, h.fileComment,
        DosDateTime.fromDosDateTime(h.lastModFileDate, h.lastModFileTime),
        h.crc32, h.compressedSize, h.uncompressedSize);
    this.versionNeeded = h.versionNeeded;
    // Neither flag gives NoEncryption. Encrypted without strong gives Aes or ZipCrypto, depending
    // on the header's AES check. Any strong flag gives Strong.
    this.encryptionMode = !h.generalPurposeFlag.isEncrypted() 
        && !h.generalPurposeFlag.hasStrongEncryption()? NoEncryption
        : h.generalPurposeFlag.isEncrypted() && !h.generalPurposeFlag.hasStrongEncryption()
        ? (h.isAesEncrypted()? Aes : ZipCrypto)
        : Strong;
    this.compressionLevel = h.generalPurposeFlag.getCompressionLevel();
    this.compressionMethod = h.compressionMethod;
    // Entries that are not AES report version 0.
    this.aesVersion = this.encryptionMode == Aes? h.aesData.version : 0;
  }
  
  private static final int NoEncryption = 0;

  private static final int ZipCrypto = 1;

  private static final int Strong = 2;

  private static final int Aes = 3;
}
