/*
 * Base class for long-running tasks. It holds the running flag, the progress fields and the
 * listener. Subclasses call `super.execute` first, then do their work on the calling thread, poll
 * `isRunning` to stop after `cancel`, and call `report` after changing fields. Getters and setters
 * are synchronized, so another thread can cancel or read state while the task runs.
 */
package app.archive;

import android.os.SystemClock;

import app.filesystem.DottedName;
import app.filesystem.FilePath;

import java.util.concurrent.atomic.AtomicLong;

public class ProgressTask {
    private String currentName;
    private DottedName currentItem;
    private FilePath currentDir;
    // never assigned here; snapshots carry it as given
    private FilePath targetDir;
    private long bytesTotal;
    private long bytesDone;
    private DottedName result;
    private boolean running;
    private ProgressListener listener;
    /**
     * Times in ms since boot, from `SystemClock.elapsedRealtime`. Starting at 0, the first
     * unforced report after boot can be sent at once.
     */
    private AtomicLong lastProgressTime = new AtomicLong();
    private AtomicLong lastStatusTime = new AtomicLong();

    protected ProgressTask() {
    }

    /**
     * Synchronized, so a snapshot never mixes fields from two different updates.
     */
    private final synchronized ProgressInfo snapshot() {
        return new ProgressInfo(this.currentName, this.currentDir, this.currentItem, this.targetDir, this.result, this.bytesDone, this.bytesTotal);
    }

    public final void cancel() {
        setRunning(false);
    }

    // progress is sent at most every 250 ms and status every second, unless forced
    protected final void report(boolean force) {
        if (this.listener == null) {
            return;
        }
        ProgressInfo pi = null;
        // Example: an unforced call 100 ms after the last progress sends nothing; at 300 ms it
        // sends progress, and status as well if more than 1000 ms have passed since the last
        // status.
        if (force || SystemClock.elapsedRealtime() - this.lastProgressTime.get() > 250L) {
            ProgressListener progressListener = this.listener;
            pi = snapshot();
            progressListener.onProgress(pi);
            this.lastProgressTime.set(SystemClock.elapsedRealtime());
        }
        if (force || SystemClock.elapsedRealtime() - this.lastStatusTime.get() > 1000L) {
            // When both fire in one call, the same snapshot is given to both methods.
            this.listener.onStatus(pi == null ? snapshot() : pi);
            this.lastStatusTime.set(SystemClock.elapsedRealtime());
        }
    }

    /**
     * Returns false when already running, which stops the subclass from starting a second run. The
     * listener may be null; `report` then does nothing.
     */
    public boolean execute(ProgressListener listener) {
        if (isRunning()) {
            return false;
        }
        setRunning(true);
        this.listener = listener;
        return true;
    }

    public final synchronized String getCurrentName() {
        return this.currentName;
    }

    protected final synchronized boolean isRunning() {
        return this.running;
    }

    protected final synchronized void setResult(DottedName result) {
        this.result = result;
    }

    protected final synchronized void setBytesDone(long bytesDone) {
        this.bytesDone = bytesDone;
    }

    protected final synchronized void setBytesTotal(long bytesTotal) {
        this.bytesTotal = bytesTotal;
    }

    protected final synchronized void setRunning(boolean running) {
        this.running = running;
    }

    protected final synchronized void setCurrentItem(DottedName currentItem) {
        this.currentItem = currentItem;
    }

    protected final synchronized void setCurrentDir(FilePath currentDir) {
        this.currentDir = currentDir;
    }

    protected final synchronized void setCurrentName(String currentName) {
        this.currentName = currentName;
    }
}
