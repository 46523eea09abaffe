package app.archive;

/**
 * Receives progress snapshots: `onProgress` at most every 250 ms and `onStatus` at most every
 * second, unless a report is forced.
 */
public interface ProgressListener {
    void onProgress(ProgressInfo progressInfo);

    void onStatus(ProgressInfo progressInfo);
}
