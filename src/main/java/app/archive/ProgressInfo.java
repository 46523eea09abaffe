/*
 * Immutable snapshot of a task's progress state, handed to a `ProgressListener`. The constructor
 * copies the path and name values, so later changes by the task do not affect a snapshot already
 * sent. Tasks use the fields in their own way; for example, `VerifyTask` puts hashes into them.
 */
package app.archive;

import app.filesystem.DottedName;
import app.filesystem.FilePath;

public final class ProgressInfo {
    public final String name;
    public final FilePath dir;
    public final DottedName item;
    public final FilePath targetDir;
    public final DottedName result;
    public final long bytesDone;
    public final long bytesTotal;

    ProgressInfo(String name, FilePath dir, DottedName item, FilePath targetDir, DottedName result, long bytesDone, long bytesTotal) {
        this.name = name;
        this.dir = new FilePath(dir);
        this.item = new DottedName(item);
        this.targetDir = new FilePath(targetDir);
        this.result = new DottedName(result);
        this.bytesDone = bytesDone;
        this.bytesTotal = bytesTotal;
    }
}
