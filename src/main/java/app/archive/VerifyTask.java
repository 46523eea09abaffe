/*
 * Two tasks in one class: for a file, one pass computes SHA-1, MD5 and CRC32; for a folder, it
 * counts folders, files and total size recursively. Results travel in the progress fields. Hashing
 * puts the CRC and stored AES verifier in `result`, MD5 and AES auth code in the current item, and
 * SHA-1 in the current dir. The current name becomes "" on success and "none" on failure. Counting
 * packs the folder and file counts into bytes total and puts the size in bytes done.
 */
package app.archive;

import app.filesystem.DottedName;
import app.filesystem.FileItem;
import app.filesystem.FileListing;
import app.filesystem.FilePath;

import archive.zip.AesExtraData;
import archive.ExtraFields;
import util.HexUtils;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.CRC32;

/**
 * Either counts folders, files and total size below a directory, or hashes a single file.
 */
public final class VerifyTask extends ProgressTask {
    private long dirCount;
    public final FileItem entry;
    private long fileCount;
    private long hashedBytes;
    public final boolean needsChecksum;
    public final boolean needsCount;
    private long totalSize;

    /**
     * `needsCount` is tested first in `execute`, so an item that reports both file and folder is
     * counted, not hashed.
     */
    public VerifyTask(FileItem item) {
        this.entry = item;
        // Checksums are made for files and counts for directories; a null item does
        // neither.
        this.needsChecksum = item != null ? item.isFile() : false;
        this.needsCount = item != null ? item.isDirectory() : false;
    }

    private final void computeChecksums(FileItem ft) {
        if (!isRunning()) {
            return;
        }
        InputStream is = null;
        try {
            // All three digests are fed from the same buffer, so the file is read only once.
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            CRC32 crc32 = new CRC32();
            byte[] buffer = new byte[16384];
            if (isRunning()) {
                is = ft.getSource().openStream(ft.copyPath(), ft.getDottedName(), ft.getSize());
                while (true) {
                    if (!isRunning()) {
                        break;
                    }
                    int read = is.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    sha1.update(buffer, 0, read);
                    md5.update(buffer, 0, read);
                    crc32.update(buffer, 0, read);
                    // progress is counted in 256-byte units
                    this.hashedBytes += (long) read >>> 8;
                    setBytesDone(this.hashedBytes);
                    report(false);
                }
            }
            if (isRunning()) {
                String verifierHex = "";
                String authCodeHex = "";
                // The AES values are looked up on the opened stream; without them both strings
                // stay empty and the "\n" separators are still written.
                AesExtraData aes = (AesExtraData) ExtraFields.find(is, AesExtraData.class);
                if (aes != null) {
                    verifierHex = HexUtils.bytesToHex(aes.getStoredAuthCode());
                    authCodeHex = HexUtils.bytesToHex(aes.getAuthCode());
                }
                String md5Hex = HexUtils.bytesToHex(md5.digest());
                String sha1Hex = HexUtils.bytesToHex(sha1.digest());
                String crcHex = HexUtils.longToHex(crc32.getValue());
                // Two values share a name, split by "\n"; a listener reads the CRC from the first
                // line and the stored verifier from the second.
                setResult(new DottedName(crcHex + "\n" + verifierHex));
                setCurrentItem(new DottedName(md5Hex + "\n" + authCodeHex));
                setCurrentDir(new FilePath(sha1Hex));
                // The empty current name marks the hashes as complete, and the forced report
                // delivers them.
                setCurrentName("");
                report(true);
            }
            if (is == null) {
                return;
            }
        } catch (Throwable th) {
            try {
                // "none" tells the listener that hashing failed, and the forced report makes sure
                // it is sent.
                setCurrentName("none");
                report(true);
                if (is == null) {
                    return;
                }
            } catch (Throwable th2) {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Throwable th3) {
                    }
                }
                throw th2;
            }
        }
        // Reached after both success and a handled error; the stream is closed quietly.
        try {
            is.close();
        } catch (Throwable th4) {
        }
    }

    /**
     * Depth first: counts a folder's files and adds their sizes, publishes the totals, then counts
     * each subfolder in turn.
     */
    private final void countEntries(FileItem ft) {
        if (!isRunning()) {
            return;
        }
        FileListing fl = null;
        try {
            fl = ft.getSource().listFolder(ft.childPath());
        } catch (Throwable th) {
        }
        if (fl == null || !isRunning()) {
            return;
        }
        for (FileItem file : fl.getFiles()) {
            try {
                // The file is counted before the cancel check, so a cancel can count one file
                // whose size is not added.
                this.fileCount++;
                if (!isRunning()) {
                    break;
                }
                long size = file.getSize();
                // Sizes of zero or below, which may mean an unknown size, are not added.
                if (size > 0) {
                    this.totalSize += size;
                }
            } catch (Throwable th2) {
            }
        }
        if (isRunning()) {
            // Published after each folder's files, before its subfolders, so the display grows
            // while the walk goes on.
            publishCounts();
            for (FileItem folder : fl.getFolders()) {
                this.dirCount++;
                countEntries(folder);
            }
        }
    }

    // folder count in the high 32 bits, file count in the low 32 bits
    private final void publishCounts() {
        // Example: 3 folders and 10 files give (3 << 32) | 10 = 12884901898.
        setBytesTotal((this.dirCount << 32) | this.fileCount);
        setBytesDone(this.totalSize);
        // The current name is null while counting, so those reports are throttled; the final call
        // after it is set to "" is forced.
        report(getCurrentName() != null);
    }

    @Override
    public final boolean execute(ProgressListener listener) {
        if (!super.execute(listener)) {
            return false;
        }
        // A null item, or one that is neither file nor folder, does nothing and still returns
        // true.
        if (this.entry != null && (this.needsChecksum || this.needsCount)) {
            if (this.needsCount) {
                setCurrentName(null);
                countEntries(this.entry);
                setCurrentName("");
                // Publishes the final counts with a forced report after the recursion ends.
                publishCounts();
            } else if (this.needsChecksum) {
                setCurrentName(null);
                computeChecksums(this.entry);
            }
        }
        return true;
    }
}
