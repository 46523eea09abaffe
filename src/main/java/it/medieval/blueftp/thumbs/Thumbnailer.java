/*
 * Manages the thumbnail directory in external storage and the work of filling it. Each thumbnail
 * name encodes an item's hash, modification time in seconds and size, so a change in time or size
 * yields a new name. One Thumbnailer is kept per notifier in two mirrored static maps; each holds
 * a filtered queue and at most one ThumbnailerThread working through it. A static lock table,
 * guarded by its own monitor, lets only one caller hold a given name at a time, while others
 * asking for it wait and are handed the drawable on unlock.
 */
package it.medieval.blueftp.thumbs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import it.medieval.blueftp.MediaManager;
import it.medieval.blueftp.MediaManager.FileType;
import it.medieval.library.file.FileItem;
import it.medieval.library.file.local.LocalFileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

public final class Thumbnailer
{
    private static final String THUMBS_OLD = ".BlueFTP_cache";
    private static final String THUMBS_PATH = ".BlueFTP_thumbnails";
    /**
     * 16-entry table mapping each 4-bit value to one name character.
     */
    private static final char[] HEX_LOOKUP = new char[] { 'o', 'e', 'n', 'f', 'i', 's', 'w', 'y', 'z', 'p', 'd', 'h', 'b', 'v', 'a', 'q' };
    private static final int TNAME_FIRST = 8;
    private static final int TNAME_LAST = 25;
    /**
     * Names are 42 characters: 8 for the hash, a separator at index 8, 16 for the time, a
     * separator at index 25, and 16 for the size.
     */
    private static final int TNAME_LENGTH = 42;
    private static final char TNAME_SEPC = (char)45;

    /**
     * A name present as a key is locked; its list holds the workers waiting for it.
     */
    private static final HashMap<String, ArrayList<TT_Record>> lock;
    /**
     * hash and hrev mirror each other so an instance and its notifier can be found from either
     * side; both are guarded by the class lock.
     */
    private static final HashMap<IThumbsNotifier, Thumbnailer> hash;
    private static final HashMap<Thumbnailer, IThumbsNotifier> hrev;
    final static File path;

    private final AtomicReference<ThumbnailerThread> th;
    private ArrayList<FileItem> list;
    private int list_count;

    /**
     * Item currently being worked on, compared by reference in isBusy.
     */
    final AtomicReference<FileItem> processing;
    /**
     * Directory path ending in a separator, so a thumbnail name can be appended directly.
     */
    final static String spath;

    static final int LOCK_FREE = 0;
    static final int LOCK_ERROR = 1;
    static final int LOCK_EXISTS = 2;
    static final int LOCK_LOCKED = 3;

    static final ThumbnailManager thumbnailCache;

    /**
     * Sets up the shared cache, tables and directory path, then tries to create the directory; the
     * result of that attempt is not checked here.
     */
    static
    {
        thumbnailCache = new ThumbnailManager();
        lock = new HashMap<String, ArrayList<TT_Record>>();
        hash = new HashMap<IThumbsNotifier, Thumbnailer>();
        hrev = new HashMap<Thumbnailer, IThumbsNotifier>();
        path = new File(Environment.getExternalStorageDirectory(), THUMBS_PATH);
        spath = path.toString() + File.separatorChar;

        makeSurePathExists();
    }

    /**
     * Deletes regular files without a dot in their name from the old cache directory. count starts
     * at the number of listed entries, so the directory itself is removed only when every entry
     * was deleted. All errors are swallowed.
     */
    public static final void purgeOldCache()
    {
        try
        {
            // Controlla se esiste e cancella la vecchia cache
            File old_path = new File(Environment.getExternalStorageDirectory(), THUMBS_OLD);
            if (fileExists(old_path))
            {
                File[] list = old_path.listFiles();
                if (list == null)
                    return;
                int count = list.length;

                for (File f : list)
                {
                    if (f == null)
                        continue;

                    try
                    {
                        if (!f.isFile() || f.getName().indexOf('.') != -1)
                            continue;
                        if (f.delete())
                            count--;
                    }
                    catch (Throwable e)
                    {
                    }
                }

                if (count <= 0)
                    old_path.delete();
            }
        }
        catch (Throwable e)
        {
        }
    }

    public static final String getCachePath()
    {
        return path.getPath();
    }

    /**
     * Time is divided by 1000, so names change only in one-second steps.
     */
    public static final String thumbName(FileItem it)
    {
        return thumbName(it.getItemhash(), it.getLastModified() / 1000L, it.getSize());
    }

    /**
     * Hashes just the file name, not its full path.
     */
    public static final String thumbName(File f)
    {
        return thumbName(FileItem.calculateHash(f.getName()), f.lastModified() / 1000L, f.length());
    }

    /**
     * Images always need a thumbnail; Android packages, video and audio only when the original
     * item is on the local file system. Null items and non-files never do.
     */
    public static final boolean requireThumbnail(FileItem it)
    {
        if (it == null || !it.isFile())
            return false;
        else
        {
            it = it.getOriginal();
            FileType ft = MediaManager.getFileType(it);

            return ft == FileType.IMAGE ||
                ((ft == FileType.APP_ANDROID
                   || ft == FileType.VIDEO
                   || ft == FileType.AUDIO) &&
                  it.getFileSystem() == LocalFileSystem.getInstance());
        }
    }

    /**
     * Checks only the shape: length 42, no dot, and both the first and last separator at indexes 8
     * and 25, so no third separator can appear; other characters are not checked.
     */
    public static final boolean isCacheFile(String name)
    {
        if (name == null || name.length() != TNAME_LENGTH || name.indexOf('.') != -1 || name.indexOf(TNAME_SEPC) != TNAME_FIRST || name.lastIndexOf(TNAME_SEPC) != TNAME_LAST)
            return false;

        return true;
    }

    /**
     * Returns the existing instance for the notifier, or creates one and registers it in both
     * maps; a null notifier yields null.
     */
    public static final synchronized Thumbnailer newInstance(IThumbsNotifier iface)
    {
        Thumbnailer ret;

        if (iface == null)
            ret = null;
        else
        {
            ret = getInstance(iface);

            if (ret == null)
            {
                ret = new Thumbnailer();
                hash.put(iface, ret);
                hrev.put(ret, iface);
            }
        }

        return ret;
    }

    public static final synchronized Thumbnailer getInstance(IThumbsNotifier iface)
    {
        return hash.get(iface);
    }

    public static final synchronized IThumbsNotifier getInterfaceInstance(Thumbnailer thumbnailer)
    {
        return hrev.get(thumbnailer);
    }

    /**
     * Removes both mappings; afterwards start refuses to launch a worker for that instance.
     */
    public static final synchronized Thumbnailer delInstance(IThumbsNotifier iface)
    {
        Thumbnailer ret = hash.remove(iface);
        hrev.remove(ret);

        return ret;
    }

    public static final synchronized boolean hasInstance(IThumbsNotifier iface)
    {
        return hash.containsKey(iface);
    }

    public static final synchronized boolean hasInstance(Thumbnailer thumbnailer)
    {
        return hash.containsValue(thumbnailer);
    }

    public static final boolean isWriting(String thumbName)
    {
        return ThumbnailerThread.isWriting(thumbName);
    }

    private Thumbnailer()
    {
        th = new AtomicReference<ThumbnailerThread>();
        processing = new AtomicReference<FileItem>();
    }

    /**
     * Keeps the caller's list itself, not a copy: entries needing no thumbnail are set to null in
     * place, and list_count counts the rest.
     */
    public final synchronized void enqueue(ArrayList<FileItem> queue)
    {
        list = queue;
        list_count = 0;

        if (list != null)
        {
            // Analizza la queue
            for (int i = 0; i < list.size(); i++)
            {
                if (!requireThumbnail(list.get(i)))
                    list.set(i, null);
                else
                    list_count++;
            }
        }
    }

    /**
     * Launches a worker only while this instance is registered, there is work (queued items or
     * system thumbnails requested) and no worker is set.
     */
    public final synchronized void start(Context context, boolean use_sys_thumbs)
    {
        if (hasInstance(this) && (use_sys_thumbs || list != null && list_count > 0) && th.get() == null)
        {
            ThumbnailerThread hinst = new ThumbnailerThread(context, this, use_sys_thumbs);
            th.set(hinst);
            hinst.startThumbs();
        }
    }

    /**
     * getAndSet clears the reference before stopping, so start can launch a new worker at once;
     * the queue is dropped only when a worker existed.
     */
    public final synchronized void stop()
    {
        ThumbnailerThread tt = th.getAndSet(null);
        if (tt != null)
        {
            tt.stopThumbs();
            list_count = 0;
            list = null;
        }
    }

    public final synchronized boolean isRunning()
    {
        ThumbnailerThread tt = th.get();
        return tt != null && tt.isRunning();
    }

    /**
     * Does nothing when no worker is set.
     */
    public final void setPolePosition(int position)
    {
        ThumbnailerThread tt = th.get();
        if (tt != null)
            tt.poleQueue(position);
    }

    public final boolean isBusy(FileItem it)
    {
        return it == processing.get();
    }

    /**
     * Builds the name from the original item, as requireThumbnail checks it; fullLoad lets the
     * cache decode from disk on a miss.
     */
    public final Drawable getThumbnail(FileItem it, boolean fullLoad)
    {
        return requireThumbnail(it) ? thumbnailCache.get(thumbName(it.getOriginal()), fullLoad) : null;
    }

    final synchronized ArrayList<FileItem> getListArray()
    {
        return list != null ? new ArrayList<FileItem>(list) : new ArrayList<FileItem>();
    }

    final synchronized int getListCount()
    {
        return list_count;
    }

    /**
     * Writes each number low nibble first: hash fills 0..7, time 9..24, size 26..41. For hash
     * 0x12, index 0 gets HEX_LOOKUP[2], index 1 gets HEX_LOOKUP[1] and indexes 2..7 get
     * HEX_LOOKUP[0]. Sixteen nibbles cover all 64 bits of a long, and >>> keeps sign bits from
     * refilling.
     */
    static final String thumbName(int hash, long time, long size)
    {
        char[] ret = new char[TNAME_LENGTH];

        ret[TNAME_FIRST] = TNAME_SEPC;
        ret[TNAME_LAST] = TNAME_SEPC;

        for (int i = 0; i < 8; i++)
        {
            ret[i] = HEX_LOOKUP[hash & 0xf];
            hash >>>= 4;
        }

        for (int i = TNAME_FIRST + 1; i < TNAME_LAST; i++)
        {
            ret[i] = HEX_LOOKUP[(int)time & 0xf];
            time >>>= 4;
        }

        for (int i = TNAME_LAST + 1; i < TNAME_LENGTH; i++)
        {
            ret[i] = HEX_LOOKUP[(int)size & 0xf];
            size >>>= 4;
        }

        return new String(ret);
    }

    /**
     * Returns LOCKED if the name is already held, queuing tt and it (when both are given) for
     * notice on unlock; EXISTS if a cache is used and the file is on disk; otherwise reserves the
     * name and returns FREE, or ERROR when the placeholder file cannot be created. Without a cache
     * no file is touched. A FREE caller must later pass the same name to unlockThumbnail.
     */
    static final int lockThumbnail(String name, File file, boolean has_cache, ThumbnailerThread tt, FileItem it)
    {
        synchronized (lock)
        {
            ArrayList<TT_Record> list = lock.get(name);

            if (list != null)
            {
                // Se esiste aggiunge in coda
                if (tt != null && it != null)
                    list.add(new TT_Record(tt, it));

                // Attende la fine della store
                return LOCK_LOCKED;
            }
            else if (!has_cache || !fileExists(file))
            {
                boolean ok;

                // Verifica di avere i permessi di scrittura se necessario
                if (has_cache)
                {
                    try
                    {
                        // createNewFile both tests write access and claims the name on disk; it
                        // returns false if the file appeared meanwhile.
                        ok = file.createNewFile();
                    }
                    catch (Throwable e)
                    {
                        ok = false;
                    }
                }
                else
                    ok = true;

                if (ok)
                {
                    lock.put(name, new ArrayList<TT_Record>());
                    return LOCK_FREE;
                }
                else
                {
                    return LOCK_ERROR;
                }
            }

            return LOCK_EXISTS;
        }
    }

    /**
     * Releases the name and hands the drawable to each waiter; with a null drawable the waiters
     * are dropped without notice. Callbacks run while the lock table's monitor is held.
     */
    static final void unlockThumbnail(String name, Drawable draw)
    {
        synchronized (lock)
        {
            ArrayList<TT_Record> list = lock.remove(name);

            if (list != null && draw != null)
            {
                for (TT_Record rec : list)
                    rec.tt.notifyThumb(rec.it, draw);
            }
        }
    }

    /**
     * Accepts null, and any exception from the check counts as absent.
     */
    static final boolean fileExists(File f)
    {
        try
        {
            return f != null && f.exists();
        }
        catch (Throwable e)
        {
        }

        return false;
    }

    /**
     * mkdir creates only the last directory level; returns false on failure or exception.
     */
    static final boolean makeSurePathExists()
    {
        try
        {
            synchronized (path)
            {
                return path.exists() ? true : path.mkdir() && path.exists();
            }
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    /**
     * A waiting worker and the item it wants, queued under a locked name.
     */
    private static final class TT_Record
    {
        public final ThumbnailerThread tt;
        public final FileItem it;

        public TT_Record(ThumbnailerThread tt, FileItem it)
        {
            this.tt = tt;
            this.it = it;
        }
    }
}
