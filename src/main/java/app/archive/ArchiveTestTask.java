/*
 * Tests every entry of an open archive by reading it fully and comparing the computed CRC32 and
 * byte count with the stored values. When an AES extra field is present, its authentication codes
 * are compared instead of the CRC. Each failure is added to a text report, and the number of
 * failures so far is published as the current name. Progress for the current entry and the entry
 * position are packed into two longs by `publishProgress`.
 */
package app.archive;

import app.tar.PlainArchiveInfo;
import archive.ArchiveEntryInfo;
import archive.Checksum;
import archive.ExtraFields;
import archive.io.ArchiveFile;
import archive.zip.AesExtraData;

import app.filesystem.DottedName;

import java.io.Closeable;
import java.io.InputStream;
import java.util.Arrays;

public final class ArchiveTestTask extends ProgressTask {
    private final ArchiveFile archive;
    private final byte[] buffer = new byte[32768];
    /**
     * Stored size of the current entry and the bytes read from it so far; both go into the high
     * bits of the progress values.
     */
    private long entryBytesTotal = 0;
    private long entryBytesDone = 0;
    private final StringBuilder report = new StringBuilder();
    private long entryIndex = 0;
    private long entryCount = 0;
    private int errorCount = 0;

    public ArchiveTestTask(ArchiveFile archive) {
        this.archive = archive;
    }

    /**
     * Entries in the report are separated by a blank line, each written as "name:" and the message
     * on the next line. Every call raises `errorCount`.
     */
    private final void appendError(ArchiveEntryInfo info, String error) {
        if (this.report.length() > 0) {
            this.report.append("\n\n");
        }
        this.report.append(info.name);
        this.report.append(":\n");
        this.report.append(error);
        this.errorCount++;
    }

    // byte counts in the high bits, entry index and count in the low 20 bits
    private final void publishProgress(boolean force) {
        // Example: 3 bytes read of entry 5 gives (3 << 20) | 5 = 3145733. The mask 1048575 keeps
        // only 20 bits, so index and count wrap above 1048575 entries.
        setBytesDone((this.entryBytesDone << 20) | (1048575 & this.entryIndex));
        setBytesTotal((this.entryBytesTotal << 20) | (1048575 & this.entryCount));
        report(force);
    }

    private static final void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable th) {
            }
        }
    }

    @Override
    public final boolean execute(ProgressListener listener) {
        if (!super.execute(listener)) {
            return false;
        }
        // The count is read once; the loop also stops as soon as the task is cancelled.
        this.entryCount = this.archive.getEntryCount();
        this.entryIndex = 0L;
        while (this.entryIndex < this.entryCount && isRunning()) {
            String e = null;
            InputStream is = null;
            // A null entry is skipped without a report line, and the index still advances.
            ArchiveEntryInfo info = this.archive.getEntry((int) this.entryIndex);
            if (info != null) {
                String name = info.name;
                // 47 is the '/' character, so only the last path segment is shown as the current
                // item.
                int p = name.lastIndexOf(47);
                if (p != -1) {
                    name = name.substring(p + 1);
                }
                this.entryBytesTotal = info.size;
                this.entryBytesDone = 0L;
                // The error count is sent before each entry, so a listener can show failures found
                // so far.
                setCurrentName(Integer.toString(this.errorCount));
                setCurrentItem(new DottedName(name));
                publishProgress(true);
                if (isRunning()) {
                    try {
                        Checksum actualCrc = new Checksum();
                        long actualSize = 0;
                        is = this.archive.openEntryByName(info.name);
                        // Looks for an AES extra field on the opened entry stream; when one is
                        // found, its authentication codes replace the CRC check.
                        AesExtraData aes = (AesExtraData) ExtraFields.find(is, AesExtraData.class);
                        if (is != null || info.crc != 0 || info.compressedSize > 0 || info.size > 0) {
                            while (isRunning()) {
                                int read = is.read(this.buffer);
                                if (read <= 0) {
                                    break;
                                }
                                actualCrc.update(this.buffer, 0, read);
                                actualSize += read;
                                this.entryBytesDone += read;
                                publishProgress(false);
                            }
                            // After a cancel no check is made, so a partly read entry is never
                            // reported as wrong.
                            if (isRunning()) {
                                int crc = (int) actualCrc.getValue();
                                // Entries of type `PlainArchiveInfo` use the computed CRC as the
                                // expected one, so only their size is checked.
                                int eCrc = info instanceof PlainArchiveInfo ? crc : info.crc;
                                if (aes != null) {
                                    byte[] verifier = aes.getStoredAuthCode();
                                    if (!Arrays.equals(aes.getAuthCode(), verifier)) {
                                        e = "Wrong authentication code!";
                                    }
                                } else if (eCrc != crc) {
                                    e = "Wrong CRC32!";
                                }
                                // The size is compared only when the CRC or authentication check
                                // passed, so each entry adds at most one report line.
                                if (e != null) {
                                    appendError(info, e);
                                } else if (info.size != actualSize) {
                                    appendError(info, "Wrong size!");
                                }
                            }
                        }
                    } catch (Throwable th) {
                        // Any error while opening or reading is reported under the entry's name,
                        // using the error's `toString`.
                        appendError(info, th.toString());
                    } finally {
                        closeQuietly(is);
                    }
                }
            }
            this.entryIndex++;
        }
        // True even when entries failed; failures are read through `getReport`.
        return true;
    }

    /**
     * Null stands for "no errors found"; otherwise it returns the report text.
     */
    public final String getReport() {
        if (this.report.length() == 0) {
            return null;
        }
        return this.report.toString();
    }
}
