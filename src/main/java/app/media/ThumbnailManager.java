/*
 * Coordinates thumbnails for file lists. Each listener gets one manager, registered in two
 * mirrored maps, and each manager holds at most one ThumbnailLoader task at a time. A file is
 * identified by a 42-character key built from its name hash, modification second and size; the key
 * is both the thumbnail file name in thumbnailDir and the lookup key of the shared thumbnailCache.
 * requestThumbnail and deliver share pendingRequests, so one caller produces a key while other
 * requesters queue behind it and are notified through their task when the drawable arrives.
 */
package app.media;

import android.graphics.drawable.Drawable;

import archive.io.ArchiveFile;

import app.content.ContentType;

import app.filesystem.FileItem;
import app.filesystem.FileSource;

import it.medieval.blueftp.FileIcons;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

public final class ThumbnailManager {
    // hash-like file name character sequence
    private static final char[] HEX_ALPHABET = { 'o', 'e', 'n', 'f', 'i', 's', 'w', 'y',
                                                 'z', 'p', 'd', 'h', 'b', 'v', 'a', 'q' };
    /**
     * After load, positions that can't be thumbnailed hold null, so indices still match the
     * caller's list; validCount counts the other positions.
     */
    private ArrayList<FileItem> entries;
    /**
     * Holds the running loader or null; start creates a task only while this is null, and stop
     * clears it.
     */
    private final AtomicReference<ThumbnailLoader> currentTask = new AtomicReference<ThumbnailLoader>();
    private int validCount;

    /**
     * A key present here has production under way, even if its list is empty. Access is guarded by
     * the map's own monitor, not the class lock.
     */
    private static final HashMap<String, ArrayList<Request>> pendingRequests = new HashMap<String, ArrayList<Request>>();
    /**
     * obtain and removeManager change both maps together under the class lock, so each map stays
     * the inverse of the other.
     */
    private static final HashMap<ThumbnailListener, ThumbnailManager> managersByListener = new HashMap<ThumbnailListener, ThumbnailManager>();
    private static final HashMap<ThumbnailManager, ThumbnailListener> listenersByManager = new HashMap<ThumbnailManager, ThumbnailListener>();
    //
    static final ThumbnailCache thumbnailCache;
    static final File thumbnailDir;
    private static final File legacyDir;
    /**
     * isCurrent compares items against this reference by identity.
     */
    final AtomicReference<FileItem> pendingItem = new AtomicReference<FileItem>();
    //
    private static final File baseDir;
    /**
     * thumbnailDir's path plus a trailing separator, so a key can be appended directly to form a
     * file path.
     */
    static final String thumbnailDirPath;

    static {
        thumbnailCache = ThumbnailCache.create();
        thumbnailDir = new File(android.os.Environment.getExternalStorageDirectory(), ".sample_studio/.BlueFTP_thumbnails");
        legacyDir = new File(android.os.Environment.getExternalStorageDirectory(), ".BlueFTP_thumbnails");
        baseDir = new File(android.os.Environment.getExternalStorageDirectory(), ".sample_studio/");
        thumbnailDirPath = new StringBuilder(thumbnailDir.getPath()).append(File.separatorChar).toString();
        // If legacyDir exists, ensureDirectories renames it to thumbnailDir.
        ensureDirectories();
    }

    private ThumbnailManager() {
        /* private constructor */
    }

    /**
     * Returns null when the listener had no manager; HashMap accepts the resulting remove of a
     * null key.
     */
    public static final synchronized ThumbnailManager removeManager(final ThumbnailListener listener) {
        final ThumbnailManager manager = managersByListener.remove(listener);
        listenersByManager.remove(manager);
        return manager;
    }

    /**
     * Any exception thrown by exists is treated as the file being absent.
     */
    static final boolean fileExists(File f) {
        boolean exists = false;
        if (f != null) {
            try {
                if (f.exists()) exists = true;
            } catch (Throwable th) { /* ignored */ }
        }
        return exists;
    }

    public static final String getThumbnailDirPath() { return thumbnailDir.getPath(); }

    public static final synchronized ThumbnailManager getManager(final ThumbnailListener listener) {
        return managersByListener.get(listener);
    }

    public static final synchronized ThumbnailListener getListener(final ThumbnailManager manager) {
        return listenersByManager.get(manager);
    }

    public static final synchronized boolean isRegistered(final ThumbnailManager manager) {
        // containsValue scans every manager, so the cost grows with the number of listeners.
        return managersByListener.containsValue(manager);
    }

    public static final boolean isValidKey(final String key) {
        // Mirrors buildKey's layout: 42 characters, first dash at index 8, last dash at index 25,
        // and no dot. Characters are not checked against HEX_ALPHABET.
        return (key != null && (key.length() == (8 + 1 + 16 + 1 + 16)) && (key.indexOf('.') == -1)
                && (key.indexOf('-') == 8) && (key.lastIndexOf('-') == (8 + 1 + 16)));
    }

    static final int requestThumbnail(final String key,
                                      final File file,
                                      final boolean force,
                                      final ThumbnailLoader task,
                                      final FileItem item) {
        // Result: 0 means the key was registered and the caller should produce the thumbnail; 1
        // means the forced empty file could not be created; 2 means force was set and the file
        // already exists; 3 means production is already pending, and the request was queued if
        // both task and item were given.
        int state = 0x00;
        synchronized(pendingRequests) {
            final ArrayList<Request> requests = pendingRequests.get(key);
            if (requests != null) {
                if (task != null && item != null) requests.add(new Request(task, item));
                state = 0x03;
            } else if (!force || !fileExists(file)) {
                if (force) {
                    try {
                        // With force, the file is created empty first, and the key is registered
                        // only if that succeeds.
                        if (!file.createNewFile()) state = 0x01;
                    } catch (Throwable th) {
                        state = 0x01;
                    }
                }
                if (state == 0x00) pendingRequests.put(key, new ArrayList<Request>());
            } else {
                state = 0x02;
            }
        }
        return state;
    }

    /**
     * Synchronizes on thumbnailDir so concurrent callers don't interleave the create and rename
     * steps. Returns true only if the directory exists afterwards, and false on any exception.
     */
    static final boolean ensureDirectories() {
        try {
            synchronized (thumbnailDir) {
                if (!baseDir.exists()) baseDir.mkdir();
                // The rename result is ignored; if the rename fails, the next line creates
                // thumbnailDir.
                if (legacyDir.exists()) legacyDir.renameTo(thumbnailDir);
                return (thumbnailDir.exists() || (thumbnailDir.mkdir() && thumbnailDir.exists()));
            }
        } catch (Throwable th) {
            return false;
        }
    }

    public static final synchronized ThumbnailManager obtain(final ThumbnailListener listener) {
        if (listener == null) return null;

        final ThumbnailManager thumbnail = getManager(listener);
        // Repeated calls with the same listener return the same manager until removeManager is
        // called for it.
        if (thumbnail != null) return thumbnail;

        final ThumbnailManager created = new ThumbnailManager();
        managersByListener.put(listener, created);
        listenersByManager.put(created, listener);
        return created;
    }

    public static final void clearCache() {
        try {
            final File cache = new File(android.os.Environment.getExternalStorageDirectory(), ".BlueFTP_cache");
            if (fileExists(cache) == true) {
                final File[] files = cache.listFiles();
                if (files != null) {
                    // deleteCount starts at the total number of entries and drops once per deleted
                    // file. The directory is removed only when every entry was an extensionless
                    // file that got deleted, or when it had no entries at all.
                    int deleteCount = files.length;
                    for (final File file : files) {
                        if (file != null) {
                            try {
                                if (file.isFile() && (file.getName().indexOf('.') == -1 /* no extension */)) {
                                    if (file.delete() == true) deleteCount -= 1;
                                }
                            } catch (Throwable th) { /* ignored */ }
                        }
                    }
                    if (deleteCount <= 0) cache.delete();
                }
            }
        } catch (Throwable th) { /* ignored */ }
    }

    public static final boolean isThumbnailable(FileItem item) {
        // Null and non-file items never qualify; an item whose source is an archive also needs
        // that archive to be readable.
        if (item == null || !item.isFile()) return false;

        final FileItem resolved = item.resolve();
        final FileSource source = resolved.getSource();
        if (source instanceof ArchiveFile && !((ArchiveFile) source).isReadable()) return false;

        final FileIcons.FileType fileType = FileIcons.typeOf(resolved);
        // && binds tighter than ||, so images qualify from any source, while Android apps, video
        // and audio qualify only when the resolved source is the ContentType instance.
        return (fileType == FileIcons.FileType.IMAGE)
               || (fileType == FileIcons.FileType.APP_ANDROID || fileType == FileIcons.FileType.VIDEO || fileType == FileIcons.FileType.AUDIO)
                  && resolved.getSource() == ContentType.getInstance();
    }

    /**
     * Builds an 8-16-16 key from nibbles, least significant first. E.g. hash 1, seconds 0, length 0
     * gives "eooooooo-" followed by o's.
     */
    static final String buildKey(final int hash, final long seconds, final long length) {
        // keep in sync with "isValidKey" method!!

        final char[] fileName = new char[8 + 1 + 16 + 1 + 16];
        // Layout: 8 characters for the hash, a dash at index 8, 16 for the seconds, a dash at
        // index 25, then 16 for the length, 42 in all.
        fileName[8] = '-'; // separator
        fileName[8 + 1 + 16] = '-'; // separator
        for (int i=0, n=hash; i<8; i+=1) {
            // Each character encodes one 4-bit nibble, lowest nibble first: hash 0x12 gives
            // nibbles 2 then 1, so 'n', 'e', then six 'o's. The unsigned shift makes negative
            // values still fill all 8 places.
            fileName[i] = HEX_ALPHABET[n & 0x0F];
            n = (n >>> 4);
        }
        long secondsBits = seconds;
        for (int i=0; i<16; i+=1) {
            // The mask is applied before the int cast, so only the low 4 bits reach the index; the
            // long loops fill all 16 places the same way.
            fileName[8 + 1 + i] = HEX_ALPHABET[(int) (secondsBits & 0x0F)];
            secondsBits = (secondsBits >>> 4);
        }
        long lengthBits = length;
        for (int i=0; i<16; i+=1) {
            fileName[8 + 1 + 16 + 1 + i] = HEX_ALPHABET[(int) (lengthBits & 0x0F)];
            lengthBits = (lengthBits >>> 4);
        }
        return new String(fileName);
    }

    public static final String keyOf(final FileItem file) {
        // The time is counted in seconds, so changes within a second produce the same key.
        return buildKey(file.getNameHash(), (file.getLastModified() / 1000L), file.getSize());
    }

    public static final String keyOfFile(final File file) {
        // Uses the same three inputs as keyOf, read from a java.io.File; both give the same key
        // only if getNameHash agrees with hashName of the file name.
        return buildKey(FileItem.hashName(file.getName()), (file.lastModified() / 1000L), file.length());
    }

    static final void deliver(final String key, final Drawable drawable) {
        synchronized(pendingRequests) {
            // The key is removed even when drawable is null, so a failed production clears the
            // pending state, and its waiters get no callback.
            final ArrayList<Request> pending = pendingRequests.remove(key);
            if (pending != null && drawable != null) for (final Request pair : pending) {
                pair.task.notifyLoaded(pair.item, drawable);
            }
        }
    }

    /**
     * The caller's list is stored as is and its non-thumbnailable entries are set to null in
     * place, so the caller sees that change too.
     */
    public final synchronized void load(final ArrayList<FileItem> items) {
        this.entries = items;
        validCount = 0;
        if (items != null) {
            for (int i=0; i<entries.size(); i+=1) {
                final FileItem item = entries.get(i);
                if (isThumbnailable(item)) {
                    validCount += 1;
                } else {
                    entries.set(i, null);
                }
            }
        }
    }

    /**
     * Returns a copy so callers can iterate without holding the lock; nulls set by load are kept.
     */
    final synchronized java.util.ArrayList<FileItem> getItems() { return (entries != null) ? new ArrayList<FileItem>(entries) : new ArrayList<FileItem>(); }
    final synchronized int getValidCount() { return validCount; }

    public final Drawable getDrawable(final FileItem item, final boolean load) {
        // The key comes from item.resolve(), the same resolved item that isThumbnailable checks.
        return isThumbnailable(item) ? thumbnailCache.loadDrawable(keyOf(item.resolve()), load) : null;
    }

    public final boolean isCurrent(FileItem item) { return item == pendingItem.get(); }

    public final synchronized boolean isRunning() { final ThumbnailLoader current = currentTask.get(); return current != null && current.isRunning(); }

    public final void setQueuePosition(int position) {
        final ThumbnailLoader loader = currentTask.get();
        if (loader != null) loader.setQueuePosition(position);
    }

    public final synchronized void start(android.content.Context context, boolean init) {
        // Starts only when this manager is still registered, no task exists, and either init is
        // set or load left at least one thumbnailable entry. Density is refreshed first, so
        // CacheSizing holds current values before the task is created.
        if (isRegistered(this) && (init || entries != null && validCount > 0) && currentTask.get() == null) {
            CacheSizing.updateDensity(context.getResources().getDisplayMetrics());
            final ThumbnailLoader task = new ThumbnailLoader(context, this, init);
            currentTask.set(task);
            task.startLoading();
        }
    }

    public final synchronized void stop() {
        // getAndSet lets only one caller take the task, so repeated stops cancel it once. Clearing
        // entries means a later start needs a new load unless init is set.
        final ThumbnailLoader task = currentTask.getAndSet(null);
        if (task != null) {
            task.cancelLoading();
            validCount = 0;
            entries = null;
        }
    }

    /**
     * Pairs a waiting loader with the item it asked for, so deliver can notify each one through
     * its own task.
     */
    private final static class Request {
        public final ThumbnailLoader task;
        public final FileItem item;

        public Request(final ThumbnailLoader task, final FileItem item) {
            this.task = task;
            this.item = item;
        }
    }
}
