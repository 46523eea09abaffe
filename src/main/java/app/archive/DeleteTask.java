/*
 * Deletes every folder and file in a listing, folders first, through each item's own source. A
 * folder is first deleted directly. If that fails or throws, its contents are listed and deleted
 * recursively, and then the folder is deleted again. Errors are ignored throughout; a cancel stops
 * at the next item. Only the current folder and item are reported, with no byte counts.
 */
package app.archive;

import app.filesystem.FileItem;
import app.filesystem.FileListing;
import app.filesystem.FilePath;

public final class DeleteTask extends ProgressTask {
    private final FileListing root;

    public DeleteTask(FileListing root) {
        this.root = root;
    }

    /**
     * Reports the item before deleting it, with `report(false)`, which `ProgressTask` throttles.
     */
    private final void deleteFile(FileItem ft) {
        if (isRunning()) {
            setCurrentDir(ft.copyPath());
            setCurrentItem(ft.getDottedName());
            report(false);
            try {
                // The source's delete call does the removal here; its result and any error are
                // ignored.
                ft.getSource().delete(ft.copyPath(), ft.getName());
            } catch (Throwable th) {
            }
        }
    }

    private final void deleteTree(FileListing fl) {
        for (FileItem ft : fl.getFolders()) {
            if (isRunning()) {
                deleteFolder(ft);
            }
        }
        for (FileItem ft2 : fl.getFiles()) {
            if (isRunning()) {
                deleteFile(ft2);
            }
        }
    }

    private final void deleteFolder(FileItem ft) {
        if (!isRunning()) {
            return;
        }
        setCurrentDir(ft.copyPath());
        setCurrentItem(null);
        report(false);
        boolean canDelete = false;
        try {
            // True when the source removed the folder at once; false or an error leads to emptying
            // it first.
            canDelete = ft.getSource().delete(ft.copyPath(), ft.getName());
        } catch (Throwable th) {
        }
        // a non-empty folder is emptied first, then removed again
        if (!canDelete) {
            FilePath path = ft.copyPath();
            try {
                // The contents are listed under parent path plus folder name; the folder's own
                // path is the folder containing it.
                path.append(ft.getName());
                setCurrentDir(path);
                setCurrentItem(null);
                report(false);
                try {
                    deleteTree(ft.getSource().listFolder(path));
                } catch (Throwable th2) {
                }
                // Steps back to the parent path before the second delete, so the reported folder
                // matches the one being removed.
                path.removeLastSegment();
                setCurrentDir(path);
                setCurrentItem(null);
                report(false);
                ft.getSource().delete(ft.copyPath(), ft.getName());
            } catch (Throwable th3) {
            }
        }
    }

    @Override
    public final boolean execute(ProgressListener listener) {
        if (!super.execute(listener)) {
            return false;
        }
        // Returns true after the walk even if items could not be deleted or the task was
        // cancelled.
        deleteTree(this.root);
        return true;
    }
}
