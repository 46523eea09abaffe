/*
 * Writes a listing of files and folders into a new Zip, GZip or Tar file, as chosen by
 * `entry.source`, and reports progress through `ProgressTask`. The constructor resolves the
 * destination folder, picks an output name that does not exist yet, and builds the matching
 * writer. `execute` opens the writer and walks the tree depth first: `writeTree` sends folders to
 * `writeFolder` and files to `writeFile`. `workDir` holds the folder prefix of the current entry.
 * Errors from single items are kept in `firstError` and rethrown after the writer is finished.
 */
package app.archive;

import app.support.FileIcons;

import app.filesystem.DottedName;
import app.filesystem.FileItem;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;

import app.content.ContentType;
import app.gzip.GZipWriter;
import app.tar.TarWriter;
import archive.ArchiveWriter;
import archive.EntryWriter;
import archive.io.ArchiveType;
import archive.zip.ZipWriter;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;

import lombok.SneakyThrows;

public final class ArchiveExtractor extends ProgressTask {
    private final FileIcons entry;
    private final File outFile;
    private final String outName;
    /**
     * `parentDir` and `outName` identify the output file, so `writeFile` can skip it when the
     * folder being archived contains it.
     */
    private final FilePath parentDir;
    private final FileListing tree;
    private final ArchiveWriter writer;
    /**
     * Prefix put before every entry name. `writeFolder` adds a segment on entering a folder and
     * removes it on leaving, so it always matches the folder being written.
     */
    private final FilePath workDir;
    /**
     * Copy buffer reused by every `writeFile` call; entries are written one after another on the
     * thread that runs `execute`.
     */
    private final byte[] buffer = new byte[32768];
    // the first error met while writing, such as the writer's refusal of a second file in a GZip
    private Throwable firstError;

    public ArchiveExtractor(FileListing tree, FileIcons entry, FileSource fs, FilePath path) {
        this.workDir = new FilePath();
        this.entry = entry;
        this.tree = tree;
        FilePath dest = fs.resolvePath(path);
        String name = entry.name;
        int count = 0;
        // pick the first "[n] name" that does not exist yet
        while (true) {
            // Example: if "a.zip" and "[1] a.zip" both exist, the loop tries counts 0, 1 and 2,
            // and the output becomes "[2] a.zip".
            String fileName = count == 0 ? name : "[" + Integer.toString(count) + "] " + entry.name;
            File file = new File(dest.toString(), fileName);
            if (!file.exists()) {
                this.outFile = file;
                ArchiveWriter writer2 = null;
                // The writer is only constructed here; `execute` opens it before any entry is put.
                switch (entry.source) {
                    case Zip:
                        writer2 = new ZipWriter(this.outFile);
                        break;
                    case GZip:
                        writer2 = new GZipWriter(this.outFile);
                        break;
                    case Tar:
                        writer2 = new TarWriter(this.outFile);
                        break;
                }
                this.writer = writer2;
                this.parentDir = new FilePath(this.outFile.getParent());
                this.outName = this.outFile.getName();
                return;
            }
            count++;
        }
    }

    /**
     * Copies one file into the archive as a single entry. It returns true only when the whole
     * stream was copied while the task was still running. A false result caused by an error also
     * leaves the error in `firstError`.
     */
    private final boolean writeFile(FileItem ft) {
        if (!isRunning()) {
            return false;
        }
        // The resolved item is compared so the self-check sees the underlying file, not a link or
        // wrapper to it.
        FileItem resolvedFt = ft.resolve();
        // never add the archive being written to itself
        if (resolvedFt.getSource() == ContentType.getInstance() && resolvedFt.copyPath().equals(this.parentDir) && resolvedFt.getName().equals(this.outName)) {
            return false;
        }
        DottedName entryName = ft.getDottedName();
        EntryWriter out = null;
        InputStream is = null;
        boolean success = false;
        try {
            // The value passed as size comes from getSize, and the same value is used for
            // openStream and the progress total.
            long size = ft.getSize();
            // The entry name is the current folder prefix followed by the item's dotted name, so
            // nested files keep their folder path inside the archive.
            String fullEntryName = this.workDir.toString() + entryName;
            out = this.writer.putEntry(fullEntryName, this.entry.path, size, ft.getLastModified(), this.entry.offset << 16 | 8, this.entry.length);
            is = ft.getSource().openStream(ft.copyPath(), ft.getDottedName(), size);
            // A total of zero or less falls back to the stream's available bytes.
            long total = size;
            if (total <= 0) {
                total = is.available();
            }
            long done = 0;
            setCurrentItem(entryName);
            setCurrentDir(this.workDir);
            setBytesDone(0L);
            setBytesTotal(total);
            report(true);
            // Copies chunk by chunk until end of stream or cancellation. Each chunk updates the
            // byte count, and `report(false)` is throttled by `ProgressTask`.
            while (isRunning()) {
                int read = is.read(this.buffer);
                if (read <= 0) {
                    break;
                }
                out.write(this.buffer, 0, read);
                done += read;
                setBytesDone(done);
                report(false);
            }
            // A cancel during the copy gives false even though part of the entry was already
            // written.
            success = isRunning();
        } catch (Throwable th) {
            // Only the earliest error is kept; `execute` rethrows that one once the archive is
            // finished.
            if (this.firstError == null) {
                this.firstError = th;
            }
        }
        // Runs after both success and failure. The entry is finished before its source stream is
        // closed, and a failure in either is ignored.
        closeEntryQuietly(out);
        closeQuietly(is);
        return success;
    }

    /**
     * Folders are written before files at every level, and a cancel stops the loop before the next
     * item. Per-file results are ignored here; failures reach the caller only through
     * `firstError`.
     */
    private final void writeTree(FileListing fl) {
        for (FileItem ft : fl.getFolders()) {
            if (!isRunning()) {
                break;
            }
            writeFolder(ft);
        }
        for (FileItem ft2 : fl.getFiles()) {
            if (!isRunning()) {
                break;
            }
            writeFile(ft2);
        }
    }

    /**
     * Enters one folder: pushes its name onto `workDir`, lists its contents from its own source,
     * writes them, then pops the name again.
     */
    private final void writeFolder(FileItem ft) {
        if (!isRunning()) {
            return;
        }
        // The path to list is the folder's parent path plus its own name; the item's path alone is
        // the folder containing it.
        FilePath childPath = ft.copyPath();
        childPath.append(ft.getName());
        try {
            this.workDir.append(ft.getName());
            setCurrentItem(null);
            setCurrentDir(this.workDir);
            // Total 1 and done 0 give listeners a neutral progress value while a folder is entered
            // or left.
            setBytesTotal(1L);
            setBytesDone(0L);
            report(true);
            try {
                FileListing fl = ft.getSource().listFolder(childPath);
                if (fl.isEmpty()) {
                    // empty folders are stored as entries only where the format supports it
                    if (this.entry.source == ArchiveType.Zip || this.entry.source == ArchiveType.Tar) {
                        EntryWriter ew = null;
                        try {
                            // The empty folder becomes a size-0 entry named by the current prefix;
                            // `finally` finishes it even if writing fails.
                            ew = this.writer.putEntry(this.workDir.toString(), this.entry.path, 0L, ft.getLastModified(), 0, 0);
                        } finally {
                            closeEntryQuietly(ew);
                        }
                    }
                } else {
                    writeTree(fl);
                }
            } catch (Throwable th) {
                if (this.firstError == null) {
                    this.firstError = th;
                }
            }
            // Placed after the inner catch so the prefix is always popped, even when listing or
            // writing the folder fails; otherwise every later entry would keep this folder's name.
            this.workDir.removeLastSegment();
            setCurrentItem(null);
            setCurrentDir(this.workDir);
            setBytesTotal(1L);
            setBytesDone(0L);
            report(true);
        } catch (Throwable th2) {
        }
    }

    /**
     * Closes and ignores any error, so cleanup never hides the result of the copy.
     */
    private static final void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Entries are completed through `finish`, not `close`; errors are ignored as in
     * `closeQuietly`.
     */
    private static final void closeEntryQuietly(EntryWriter ew) {
        if (ew != null) {
            try {
                ew.finish();
            } catch (Throwable th) {
            }
        }
    }

    @Override
    @SneakyThrows
    public final boolean execute(ProgressListener listener) {
        // False when the task is already running; the base class also stores the listener here.
        if (!super.execute(listener)) {
            return false;
        }
        // A null current name marks the writing phase; the empty string set afterwards marks that
        // all entries are written.
        setCurrentName(null);
        try {
            // A failure in `open`, or any error that escapes the walk, returns false without
            // finishing the writer.
            this.writer.open();
            writeTree(this.tree);
        } catch (Throwable th2) {
            return false;
        }
        setCurrentName("");
        setCurrentItem(null);
        setCurrentDir(null);
        setBytesTotal(0L);
        setBytesDone(0L);
        report(true);
        try {
            // `finish` completes the archive file; if it fails the result is false, and any stored
            // item error is not rethrown.
            this.writer.finish();
        } catch (Throwable th) {
            return false;
        }
        if (this.firstError != null) {
            // `@SneakyThrows` lets a checked `Throwable` leave a method that does not declare it,
            // so callers get the first item error after a complete archive.
            throw this.firstError;
        }
        return true;
    }

    /**
     * Example: gives "[1] a.zip" when the constructor had to skip an existing "a.zip".
     */
    public final String getOutputName() {
        return this.outFile.getName();
    }
}
