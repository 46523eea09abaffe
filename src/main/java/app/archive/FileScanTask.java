/*
 * Searches below a start folder for items accepted by the `SearchParams` filter. Matches are added
 * to `resultLock`, which is both the result listing and the lock that guards `tree`. `FileWalker`
 * walks depth first and keeps its current folder in `dir`. It skips /dev, /sys and /proc on the
 * `ContentType` source and can descend into local archive files, walking them as a source. Matches
 * go out as bytes done and scanned items as bytes total. `getResult` gives null until the walk has
 * ended.
 */
package app.archive;

import app.filesystem.FileItem;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import app.filesystem.FileSource;

import app.content.ContentType;
import archive.io.ArchiveFile;
import archive.io.ArchiveType;
import it.medieval.blueftp.SearchParams;

public final class FileScanTask extends ProgressTask {
    /**
     * Number of accepted items, published as bytes done.
     */
    private long matchCount;
    private final SearchParams filter;
    private final FileSource source;
    private FileListing tree;
    private final FileListing resultLock;
    private final FilePath startDir;
    /**
     * Number of items visited, folders included, published as bytes total.
     */
    private long scannedCount;
    private static final FilePath[] systemDirs = {new FilePath("/dev"), new FilePath("/sys"), new FilePath("/proc")};

    public FileScanTask(FileSource source, FilePath dest, SearchParams filter) {
        this.source = source;
        this.filter = filter;
        this.startDir = new FilePath(dest);
        this.resultLock = new FileListing(source, dest);
    }

    /**
     * True only for an item whose resolved source is the `ContentType` instance and whose child
     * path starts with one of `systemDirs`. Items of other sources are never skipped.
     */
    private static final boolean isSystemPath(FileItem item) {
        if (item != null) {
            FileItem item2 = item.resolve();
            if (item2.getSource() == ContentType.getInstance()) {
                FilePath path = item2.childPath();
                for (FilePath sys : systemDirs) {
                    if (path.startsWith(sys)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private final class FileWalker {
        private final FilePath dir;

        public FileWalker(FilePath dir) {
            // Copies the path, because `dir` is changed in place during the walk.
            this.dir = new FilePath(dir);
        }

        /**
         * Announces the folder with a forced report before listing it, since listing may take a
         * while.
         */
        private final FileListing listDir(FileSource source) {
            FileScanTask.this.setCurrentDir(this.dir);
            FileScanTask.this.report(true);
            FileListing fl = source.listFolder(this.dir);
            return fl;
        }

        private final void visitFile(FileItem ft) {
            FileScanTask task = FileScanTask.this;
            if (!task.isRunning()) {
                return;
            }
            if (task.filter.matches(ft)) {
                FileScanTask.this.resultLock.add(ft);
                FileScanTask task2 = FileScanTask.this;
                // Bytes done counts matches and bytes total counts visited items, for example 4 of
                // 120.
                task2.setBytesDone(++task2.matchCount);
            }
            FileScanTask task3 = FileScanTask.this;
            task3.setBytesTotal(++task3.scannedCount);
            FileScanTask.this.report(false);
            // local archive files are searched as well when requested
            if (FileScanTask.this.filter.searchArchives() && FileScanTask.this.isRunning() && (ft.resolve().getSource() instanceof ContentType)) {
                // The lower-case suffix lets upper-case names such as "A.ZIP" map to an archive
                // type too.
                String ext = ft.getDottedName().getSuffix(true).toLowerCase();
                ArchiveType type = ArchiveFile.fromExtension(ext);
                if (type != null) {
                    try {
                        FileScanTask.this.setCurrentItem(ft.getDottedName());
                        FileScanTask.this.setCurrentName("OA");
                        FileScanTask.this.report(true);
                        // Opening or walking the archive may fail; the error is ignored and the
                        // scan goes on with the next file.
                        ArchiveFile archiveFile = new ArchiveFile(ft, type);
                        // A separate walker is used, so the outer walker's `dir` is left untouched
                        // by the archive's paths.
                        FileWalker archWalker = FileScanTask.this.new FileWalker(null);
                        FileScanTask.this.setCurrentName(null);
                        archWalker.walk(archiveFile);
                    } catch (Throwable th) {
                    }
                    // Restores the outer folder as the current one after the archive walk changed
                    // it.
                    FileScanTask.this.setCurrentDir(this.dir);
                    FileScanTask.this.setCurrentItem(null);
                    FileScanTask.this.setCurrentName(null);
                    FileScanTask.this.report(true);
                }
            }
        }

        private final void visitDirectory(FileItem ft) {
            if (!FileScanTask.this.isRunning()) {
                return;
            }
            // System folders are neither matched nor counted nor entered.
            if (!FileScanTask.isSystemPath(ft)) {
                if (FileScanTask.this.filter.matches(ft)) {
                    FileScanTask.this.resultLock.add(ft);
                    FileScanTask task = FileScanTask.this;
                    task.setBytesDone(++task.matchCount);
                }
                // `dir` gets the folder's name before listing and loses it after, so `listDir`
                // lists the child while `dir` names the parent again afterwards.
                this.dir.append(ft.getName());
                FileScanTask task2 = FileScanTask.this;
                task2.setBytesTotal(++task2.scannedCount);
                FileScanTask.this.report(false);
                try {
                    // A failure to list one folder only skips that folder.
                    walkChildren(listDir(ft.getSource()));
                } catch (Throwable th) {
                }
                this.dir.removeLastSegment();
            }
        }

        private final void walkChildren(FileListing fl) {
            // Folders are walked before files at each level, and each item is checked for a cancel
            // first.
            for (FileItem folder : fl.getFolders()) {
                if (FileScanTask.this.isRunning()) {
                    visitDirectory(folder);
                }
            }
            for (FileItem file : fl.getFiles()) {
                if (FileScanTask.this.isRunning()) {
                    visitFile(file);
                }
            }
        }

        public final void walk(FileSource source) {
            if (!FileScanTask.this.isRunning()) {
                return;
            }
            try {
                walkChildren(listDir(source));
            } catch (Throwable th) {
            }
        }
    }

    private final void storeResult(FileListing ret) {
        // Guarded by `resultLock` so `getResult` on another thread sees either null or the
        // finished listing.
        synchronized (this.resultLock) {
            this.tree = ret;
        }
    }

    @Override
    public final boolean execute(ProgressListener listener) {
        if (!super.execute(listener)) {
            return false;
        }
        // Clears the stored result first, so a caller polling during the scan gets null.
        storeResult(null);
        this.matchCount = 0L;
        this.scannedCount = 0L;
        FileWalker walker = new FileWalker(this.startDir);
        walker.walk(this.source);
        // The listing that collected matches becomes the result only after the walk returns.
        storeResult(this.resultLock);
        return true;
    }

    public final FileListing getResult() {
        FileListing fileListing;
        synchronized (this.resultLock) {
            fileListing = this.tree;
        }
        return fileListing;
    }
}
