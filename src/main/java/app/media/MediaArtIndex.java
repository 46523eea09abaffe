package app.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import it.medieval.blueftp.SdkVersion;

/**
 * Indexes the Android media database, mapping the keys of media files
 * (images, audio files and videos) to their thumbnail or album art files.
 */
final class MediaArtIndex {
    /**
     * 1200000 ms is 20 * 60 * 1000, so at most one full set of queries runs per 20 minutes,
     * however often scan() is called.
     */
    private static final long SCAN_INTERVAL_MS = 1200000; // 20 minutes.

    private static final Object lock = new Object();
    private static final Hashtable<String, File> fileByHash = new Hashtable<String, File>();
    /**
     * Zero until the first scan; tryBeginScan() then returns 0, which the selection builders treat
     * as "no time limit", so the first scan covers the whole database.
     */
    private static long lastScanTime = 0;

    /**
     * Indexes the thumbnails and album art of the Android media database.
     * Scans are throttled to one every {@link #SCAN_INTERVAL_MS}; once a scan
     * has been done, later scans are limited to media added since the
     * previous one.
     * @param context valid context.
     */
    public static final void scan(Context context) {
        // Holds the start time of the previous scan in milliseconds, or a negative value when the
        // call is throttled.
        long timeHint;

        // Ensure scanning can be done, throttling scan calls.
        if ((timeHint = tryBeginScan()) < 0) {
            return;
        }

        // Scan image files.
        ImageThumbnailQuery imageThumbnailQuery = new ImageThumbnailQuery();
        // Each media type is indexed from both the internal and the external store, with the same
        // time hint.
        indexSource(context, imageThumbnailQuery, true, timeHint);
        indexSource(context, imageThumbnailQuery, false, timeHint);

        // Scan album files.
        AlbumArtQuery albumArtQuery = new AlbumArtQuery();
        indexSource(context, albumArtQuery, true, timeHint);
        indexSource(context, albumArtQuery, false, timeHint);

        // Scan video files, if the platform supports it.
        if (SdkVersion.isAtLeastApi5()) {
            VideoThumbnailQuery videoThumbnailQuery = new VideoThumbnailQuery();
            indexSource(context, videoThumbnailQuery, true, timeHint);
            indexSource(context, videoThumbnailQuery, false, timeHint);
        }
    }

    /**
     * Returns the indexed file matching an input key, or {@code null}
     * if not found. The key must not be {@code null}.
     * @param key input file key.
     * @return indexed file matching the input key, or {@code null}.
     */
    public static final File getIndexedFile(String key) {
        // Reads the shared Hashtable without the scan lock; Hashtable synchronizes each call, so
        // lookups may run while a scan is still adding entries.
        return fileByHash.get(key);
    }

    // Index files from an input source (data type selector).

    /**
     * Scans and indexes a portion of the media database by using an input
     * query object, that drives the query process.
     * @param context valid context.
     * @param query valid media query object.
     * @param internal if {@code true} scans the internal store, else the external store.
     * @param timeHint time of the previous scan, used to limit the scan to
     * media added after it; ignored if not &gt; 0.
     */
    private static final void indexSource(Context context, MediaQuery query, boolean internal, long timeHint) {
        // A null context or query makes the call do nothing rather than throw.
        if ((context != null) && (query != null)) {
            Cursor c = null;
            KeyedStringIndex records;

            // Query the database, and fill the records index.
            records = new KeyedStringIndex();
            try {
                // Execute first query, indexing source file names by their keys.
                String[] columns = query.getProjection();
                // columns[0] must be the key column and columns[1] the source path column; both
                // lookups below depend on that order.
                String selection = buildSelection(columns, timeHint);

                c = context.getContentResolver().query(
                        query.getContentUri(internal),
                        columns,
                        selection,
                        null,
                        null);
                // Any failure, including a null cursor, is swallowed by the catch below, leaving
                // records empty or partly filled.
                if (c.moveToFirst()) {
                    int keyColumn  = c.getColumnIndex(columns[0]);
                    int pathColumn = c.getColumnIndex(columns[1]);

                    do {
                        records.add(c.getLong(keyColumn), c.getString(pathColumn));
                    } while(c.moveToNext());
                }
            } catch (Throwable thr) {
            } finally {
                if (c != null) {
                    c.close();

                    // Then clear the cursor object, because it's used below.
                    c = null;
                }
            }

            // With no source records the thumbnail query is skipped, because nothing could be
            // linked and the IN list would be empty.
            if (!records.isEmpty()) {
                try {
                    // Execute second query, indexing thumbnail files by their relative keys.
                    String[] columns = query.getDataProjection();
                    // Passes the same time hint, so on later scans only thumbnails whose key is
                    // among the records just read are requested.
                    String selection = buildSelectionIn(columns, timeHint, records);

                    c = context.getContentResolver().query(
                            query.getDataUri(internal),
                            columns,
                            selection,
                            null,
                            query.getSortOrder());
                    if (c.moveToFirst()) {
                        int keyColumn  = c.getColumnIndex(columns[0]);
                        int pathColumn = c.getColumnIndex(columns[1]);

                        for(;;) {
                            Long key;
                            String thumbnailPath;
                            File thumbnailFile;
                            ArrayList<String> matchingPaths;

                            key = Long.valueOf(c.getLong(keyColumn));
                            thumbnailPath = c.getString(pathColumn);
                            // A thumbnail row links only if its file exists and its key has source
                            // paths recorded in the first pass.
                            thumbnailFile = new File(thumbnailPath);

                            // Before going on, ensure current file exists.
                            if (ThumbnailManager.fileExists(thumbnailFile)) {
                                // Then collect the source paths recorded for this key.
                                if ((matchingPaths = records.getPaths(key.longValue())) != null) {
                                    for(String path : matchingPaths) {
                                        if (path != null) {
                                            // Evaluate current file key, and insert a new link
                                            // into the key to file mapping table (fileByHash).
                                            try {
                                                String hash;

                                                // The map is keyed by ThumbnailManager.keyOfFile()
                                                // of the source file, not by the media id; a null
                                                // key skips the path.
                                                if ((hash = ThumbnailManager.keyOfFile(new File(path))) != null) {
                                                    // A later row for the same source key replaces the
                                                    // file stored earlier.
                                                    fileByHash.put(hash, thumbnailFile);

                                                    // Clear current key and path names from file
                                                    // mapping table.
                                                    records.remove(key.longValue(), path);
                                                }
                                            } catch (Throwable thr) {
                                            }
                                        }
                                    }
                                }
                            }

                            if (c.moveToNext()) {
                                continue;
                            }
                            break;
                        }
                    }
                } catch (Throwable thr) {
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
    }

    // Ensure the scan can be started, throttling repeated scans.

    /**
     * Records the start of a new scan, unless the previous one started
     * less than {@link #SCAN_INTERVAL_MS} ago.
     * @return returns the time of the previous scan, or a negative value if
     * the scan cannot be started yet.
     */
    private static final long tryBeginScan() {
        // The lock makes read-and-update of lastScanTime atomic, so two concurrent callers cannot
        // both start a scan.
        synchronized(lock) {
            long now = System.currentTimeMillis();
            long timeHint;

            // For example, with lastScanTime 1000000 and now 2000000, the 1000000 ms difference is
            // below 1200000, so the call returns -1.
            if ((now - lastScanTime) >= SCAN_INTERVAL_MS) {
                timeHint = lastScanTime;
                lastScanTime = now;
            }
            else {
                timeHint = -1;
            }
            return timeHint;
        }
    }

    // Prepares a MediaStore selection query by using an input columns set.

    /**
     * Returns a media store selection query, relative to an input
     * columns set, and to an optional time hint information. The
     * returned string is based on the input columns set, because
     * the result must ensure any column must match a non-null value,
     * and time hint if > 0 is used to verify the date added.
     * @param columns valid columns set.
     * @param timeHint optional time hint in milliseconds, if present and > 0.
     * @return resulting selection string.
     */
    private static final String buildSelection(String[] columns, long timeHint) {
        StringBuilder selection = new StringBuilder();

        appendNotNullColumns(selection, columns);
        if (timeHint > 0) {
            // Each clause is wrapped in parentheses and joined with AND; the first clause omits
            // the leading AND.
            selection.append((selection.length() == 0) ? "(" : " AND (");
            selection.append(MediaStore.MediaColumns.DATE_ADDED);
            selection.append(" > ");
            // The date added column is stored in seconds.
            selection.append(timeHint / 1000);
            selection.append(')');
        }
        return selection.toString();
    }

    /**
     * Appends to an existing selection string some query parts, matching
     * a set of input columns. Every column is considered as not-null, so
     * the final query only matches entries in which those columns are
     * actually set.
     * @param selection selection string.
     * @param columns columns set to insert into final query.
     */
    private static final void appendNotNullColumns(StringBuilder selection, String[] columns) {
        // Null columns are skipped, so a null column name from a failed reflective lookup adds no
        // clause.
        if ((selection != null) && (columns != null)) {
            for(String column : columns) {
                if (column != null) {
                    selection.append((selection.length() == 0) ? "(" : " AND (");
                    selection.append(column);
                    selection.append(" IS NOT NULL)");
                }
            }
        }
    }

    /**
     * Returns an SQL selection query, relative to an input columns set,
     * and to an optional time hint information. Every column must match
     * a non-null value and, if the time hint is > 0, the first column
     * must match one of the keys of the input records.
     * @param columns valid columns set.
     * @param timeHint optional time hint, if present and > 0.
     * @param records valid key -> paths matching records.
     * @return selection string.
     */
    private static final String buildSelectionIn(String[] columns, long timeHint, KeyedStringIndex records) {
        StringBuilder selection = new StringBuilder();

        appendNotNullColumns(selection, columns);
        // Without a time hint only the IS NOT NULL clauses are used and every thumbnail row is
        // read.
        if (timeHint > 0) {
            selection.append((selection.length() == 0) ? "(" : " AND (");
            selection.append(columns[0]);
            selection.append(" IN (");
            for(Long key : records.keys()) {
                selection.append(key.longValue());
                selection.append(',');
            }
            // Replaces the trailing comma with the closing parenthesis of the IN list, so records
            // must hold at least one key; for keys 3 and 7 the clause is "(col IN (3,7))".
            selection.setCharAt(selection.length() - 1, ')');
            selection.append(')');
        }
        return selection.toString();
    }
}
