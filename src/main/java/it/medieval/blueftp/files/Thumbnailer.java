/*
 * Generates image thumbnails for file list adapters and caches them in memory, on external storage
 * and, optionally, from the system MediaStore thumbnails. Each adapter is paired with one
 * Thumbnailer through two static maps; enqueue filters the adapter's items down to images, start
 * launches one low-priority worker thread per instance, and stop cancels it. The worker walks a
 * copy of the queue from a movable position and tries, in order, the memory cache, a saved
 * thumbnail file, a system thumbnail, and finally a subsampled decode that is cropped and scaled.
 * A shared per-name lock map lets only one thread generate a given thumbnail while other threads
 * register to be notified when it finishes. Results reach the adapter through
 * notifyThumbnailLoaded and notifyThumbnailState callbacks.
 */
package it.medieval.blueftp.files;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.MediaStore;

import it.medieval.blueftp.MediaManager;
import it.medieval.library.file.FileItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class Thumbnailer
{

    //
    // Store thumbnail cache in external media card
    //

    public static final String getCachePath()
    {
        // The path is fixed when the class loads; the static initializer tries to create the
        // directory, but it may still be missing if that attempt failed.
        return path.getPath();
    }
    
    //
    // Is cache file?
    //
    
    public static final boolean isCacheFile(String filename)
    {
        // Accepts exactly the names that thumbName produces: 42 characters with no dot, and '-'
        // only at index 8 and index 25 (8 + 1 + 16 + 1 + 16 = 42).
        if (filename == null)
            return false;
        if (filename.length() != TNAME_LENGTH)
            return false;
        if (filename.indexOf('.') != -1)
            return false;
        if (filename.indexOf(TNAME_SEPC) != TNAME_FIRST)
            return false;
        if (filename.lastIndexOf(TNAME_SEPC) != TNAME_LAST)
            return false;
        return true;
    }
    
    //
    // Delete old, no longer used, cache
    //
    
    public static final void purgeOldCache()
    {
        try
        {
            // This is the older cache directory under the external storage root. It is only
            // emptied and removed, never written.
            File old_path = new File(Environment.getExternalStorageDirectory(), THUMBS_OLD);
            if (fileExists(old_path))
            {
                File[] list = old_path.listFiles();
                if (list != null)
                {
                    File file;
                    // The count starts at the number of entries and drops by one for each
                    // successful delete, so the directory is removed only when every listed entry
                    // was deleted here.
                    int count = list.length;
                    for (int i = 0; i < list.length; i++)
                    {
                        file = list[i];
                        if (file != null)
                        {
                            try
                            { 
                                if (file.isFile())
                                {
                                    // Only files without a dot are removed, which matches the
                                    // extension-less names that thumbnails use.
                                    if (file.getName().indexOf('.') == -1)
                                    {
                                        if (file.delete())
                                            count--;
                                    }
                                }
                            }
                            catch (Throwable e) {}
                        }
                    }
                    if (count <= 0)
                        old_path.delete();
                }
            }
        }
        catch (Throwable e) {}
    }

    //
    // Adapter <-> Instance map methods
    //

    public static final synchronized Thumbnailer newInstance(FileListAdapter adapt)
    {
        // A null adapter returns null and is never registered.
        if (adapt == null)
            return null;
        // An existing instance is reused, so each adapter has at most one Thumbnailer.
        Thumbnailer ret = getInstance(adapt);
        if (ret == null)
        {
            ret = new Thumbnailer();
            // Both maps are updated together so that the forward and reverse lookups stay
            // consistent; delInstance removes the pair from both.
            hash.put(adapt, ret);
            hrev.put(ret, adapt);
        }
        return ret;
    }

    public static final synchronized Thumbnailer getInstance(FileListAdapter adapt)
    {
        return hash.get(adapt);
    }
    
    public static final synchronized Thumbnailer delInstance(FileListAdapter adapt)
    {
        // For an unknown adapter, ret is null and removing a null key from hrev changes nothing.
        Thumbnailer ret = hash.remove(adapt);
        hrev.remove(ret);
        return ret;
    }

    public static final synchronized boolean hasInstance(FileListAdapter adapt)
    {
        return hash.containsKey(adapt);
    }
    
    public static final synchronized boolean hasInstance(Thumbnailer thumb)
    {
        // containsValue scans all entries, so this check is linear in the number of adapters.
        return hash.containsValue(thumb);
    }

    //
    // Enqueue a list, start and stop worker threads
    //

    public final synchronized void enqueue(ArrayList<FileItem> list)
    {
        // The caller's list is kept by reference and edited in place. Non-image entries become
        // null so that indexes still match adapter positions. For example, [dir, a.jpg, b.txt]
        // becomes [null, a.jpg, null] with list_count 1.
        this.list = list;
        list_count = 0;
        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                if (!requireThumbnail(list.get(i)))
                    list.set(i, null);
                else
                    list_count++;
            }
        }
    }

    public final synchronized void start(Context context, boolean sys_thumbs)
    {
        // A worker is created only while this instance is still registered and there is work to
        // do: either a system-thumbnail prefetch or at least one queued image. While a thread
        // reference is set, further start calls do nothing.
        if (hasInstance(this) && ((sys_thumbs) || (list != null && list_count > 0)))
        {
            if (thread.get() == null)
            {
                // The thread copies the list and count when it is constructed, so an enqueue after
                // this point has no effect until stop and start are called again.
                ThumbnailerThread hinst = new ThumbnailerThread(context, this, sys_thumbs);
                thread.set(hinst);
                hinst.startThumbs();
            }
        }
    }

    public final synchronized void stop()
    {
        // getAndSet clears the slot atomically, which lets a later start create a fresh thread.
        // The queue is reset only if a thread existed.
        ThumbnailerThread tt = thread.getAndSet(null);
        if (tt != null)
        {
            tt.stopThumbs();
            list_count = 0;
            list = null;
        }
    }

    public final synchronized boolean isRunning()
    {
        ThumbnailerThread tt = thread.get();
        // The worker clears run itself when it finishes, so this can return false while the thread
        // reference is still set. In that state start still refuses to create a new thread until
        // stop is called.
        return (tt != null && tt.run.get() == true);
    }

    /**
     * This is unsynchronized; it only moves where the running worker picks its next item.
     */
    public final void setPolePosition(int position)
    {
        ThumbnailerThread tt = thread.get();
        if (tt != null)
            tt.poleQueue(position);
    }

    public final boolean isBusy(FileItem item)
    {
        // Compares by identity against the item the worker marked busy through the shared
        // processing reference.
        return (item == processing.get());
    }

    //
    // Retrieve thumbnail
    //

    public final Drawable getThumbnail(FileItem item)
    {
        // Uses the same name derivation as the worker, so any thumbnail made for the same hash,
        // seconds and size is found. Non-images return null.
        return (requireThumbnail(item) ? thumbnailCache.get(thumbName(item.getOriginal())) : null);
    }
    
    //
    // Private constructor
    //

    private Thumbnailer() {}
    
    //
    // Make sure storage path exists
    //
    
    private static final boolean makeSurePathExists()
    {
        // Synchronizing on path serializes the exists/mkdir check. mkdir creates only the last
        // directory, and any exception yields false.
        boolean ret = false;
        try 
        { 
            synchronized (path)
            {
                ret = (path.exists() ? true : path.mkdir() && path.exists()); 
            }
        }
        catch (Throwable e) {} 
        return ret;
    }
    
    //
    // Require thumbnail on the fly
    //
    
    private static final boolean requireThumbnail(FileItem fitem)
    {
        // Null items, directories and non-image types all need no thumbnail.
        return ((fitem != null && fitem.isFile())
                ? (MediaManager.getFileType(fitem.getOriginal()) == MediaManager.FileType.IMAGE)
                : false);
    }

    //
    // Create thumbnail unique hash
    //
    
    private final static double LOG2 = 1.0 / Math.log(2);
    /**
     * Each 4-bit nibble maps to one of these 16 characters. None of them is '.' or '-', so
     * generated names pass isCacheFile.
     */
    private final static char[] HEX_LOOKUP =   {'o', 'e', 'n', 'f', 'i', 's', 'w', 'y', 
                                                'z', 'p', 'd', 'h', 'b', 'v', 'a', 'q'};

    /**
     * Images with at least this many pixels (480000) try a prefetched system thumbnail before
     * being decoded themselves.
     */
    private static final int SYS_PIXELS = 800 * 600;
    private static final String THUMBS_PATH = ".BlueFTP_thumbnails";
    private static final String THUMBS_OLD  = ".BlueFTP_cache";
    
    private static final char TNAME_SEPC  = '-';
    /**
     * Name layout: chars 0-7 hold the hash nibbles, index 8 is '-', chars 9-24 hold the seconds
     * nibbles, index 25 is '-', and chars 26-41 hold the size nibbles.
     */
    private static final int TNAME_FIRST  = 8;
    private static final int TNAME_LAST   = 25;
    private static final int TNAME_LENGTH = 42;

    private static final String thumbName(FileItem fitem)
    {
        // The modification time is divided by 1000, as in the File overload, so sub-second
        // differences never change the name.
        return thumbName(fitem.getItemhash(), fitem.getLastModified() / 1000, fitem.getSize());
    }
    
    private static final String thumbName(File file)
    {
        // Only the file name is hashed, so a sys_cache entry is found only when this hash equals
        // the FileItem's item hash for the same image.
        return thumbName(FileItem.calculateHash(file.getName()), file.lastModified() / 1000, file.length());
    }
    
    private static final String thumbName(int filehash, long date60, long size)
    {
        char[] ret = new char[TNAME_LENGTH];
        ret[TNAME_FIRST] = TNAME_SEPC;
        ret[TNAME_LAST] = TNAME_SEPC;
        for (int i = 0; i < TNAME_FIRST; i++)
        {
            // Nibbles are written least significant first, and eight nibbles cover all 32 bits.
            // For example, hash 0x12 gives HEX_LOOKUP[2], HEX_LOOKUP[1], then six HEX_LOOKUP[0].
            ret[i] = HEX_LOOKUP[filehash & 0xf]; 
            filehash >>>= 4;
        }
        for (int i = TNAME_FIRST + 1; i < TNAME_LAST; i++)
        {
            // The cast applies before the mask, so this takes the low nibble; 16 unsigned shifts
            // cover the full 64-bit value.
            ret[i] = HEX_LOOKUP[(int) date60 & 0xf]; 
            date60 >>>= 4;
        }
        for (int i = TNAME_LAST + 1; i < TNAME_LENGTH; i++)
        {
            ret[i] = HEX_LOOKUP[(int) size & 0xf]; 
            size >>>= 4;
        }
        
        return new String(ret);
    }
    
    //
    // Return linked adapter for given thumbnailer
    //

    private static final synchronized FileListAdapter getAdapterInstance(Thumbnailer thumbnailer)
    {
        // Returns null if the instance was deleted before its thread was constructed.
        return hrev.get(thumbnailer);
    }

    //
    // Lock cache file while storing it
    //

    private static final HashMap<String, ArrayList<Record>> lock = new HashMap<String, ArrayList<Record>>();
    /**
     * The lock map keys thumbnail names to lists of waiters. A key being present means some thread
     * is currently generating that thumbnail.
     */
    private static final int LOCK_FREE   = 0; //Lock available.
    private static final int LOCK_ERROR  = 1; //Error, could not create file.
    private static final int LOCK_EXISTS = 2; //File already exists, no need to lock.
    private static final int LOCK_LOCKED = 3; //Bitmap currently processed, listener queued.

    private static final int lockThumbnail(String name, File file, boolean has_cache, ThumbnailerThread thread, FileItem item)
    {
        // -1 means "not decided yet". Only a failed placeholder creation sets a state before the
        // final step.
        int ret = -1;

        synchronized (lock)
        {
            ArrayList<Record> list = lock.get(name);

            if (list != null)
            {
                // Another thread holds the name, so this item is added as a waiter. The caller
                // skips it and receives the drawable when that thread unlocks.
                if (thread != null && item != null)
                    list.add(new Record(thread, item));
                ret = LOCK_LOCKED;
            }
            else if (has_cache && fileExists(file))
            {
                // The saved file already exists, so the caller loads it without taking the lock.
                ret = LOCK_EXISTS;
            }
            else
            {
                if (has_cache)
                {
                    try
                    {
                        // createNewFile makes an empty placeholder and returns false when a file
                        // of that name already exists; that case counts as an error.
                        if (!file.createNewFile())
                            ret = LOCK_ERROR;
                    }
                    catch (Throwable e)
                    {
                        ret = LOCK_ERROR;
                    }
                }
                if (ret == -1)
                {
                    // An empty waiter list marks the name as locked. The holder must call
                    // unlockThumbnail on every path, which run does in its finally block.
                    lock.put(name, new ArrayList<Record>());
                    ret = LOCK_FREE;
                }
            }
        }
        return ret;
    }

    private static final void unlockThumbnail(String name, Drawable draw)
    {
        synchronized (lock)
        {
            // Removing the entry releases the lock. Waiters are notified only when a drawable was
            // produced; otherwise they are dropped without a callback.
            ArrayList<Record> list = lock.remove(name);
            if (list != null && draw != null)
            {
                for (Record rec : list)
                    rec.thread.notifyThumb(rec.item, draw);
            }
        }
    }

    //
    // Common
    //

    private static final boolean fileExists(File file)
    {
        try
        {
            // exists can throw, for example a SecurityException, and any throwable is treated as
            // absent.
            return (file != null && file.exists());
        }
        catch (Throwable e) {}
        return false;
    }

    //
    // System thumbnails cache
    //

    private static long sys_old_date = 0;
    private static final Object sys_lock = new Object();
    /**
     * Maps thumbnail names to MediaStore thumbnail files. It is shared by all workers, and entries
     * are overwritten but never removed here.
     */
    private static final Hashtable<String, File> sys_cache = new Hashtable<String, File>();

    /**
     * Returns the previous call's time and records the current one. Each prefetch therefore covers
     * only images added since the last one, and the first call returns 0, which means no date
     * filter.
     */
    private static final long sysGetDate()
    {
        synchronized (sys_lock)
        {
            long ret = sys_old_date;
            sys_old_date = System.currentTimeMillis();
            return ret;
        }
    }

    //==============================================================================================
    //
    // Private classes
    //
    //==============================================================================================

    //
    // Thumbnail manager
    //

    private static final ThumbnailManager thumbnailCache = new ThumbnailManager();

    //
    // Lock record, made of a thumbnailer thread and a fileitem to be enqueued.
    // 

    private static final class Record
    {
        public final ThumbnailerThread thread;
        public final FileItem          item;

        public Record(ThumbnailerThread thread, FileItem item)
        {
            this.thread = thread;
            this.item   = item;
        }
    }
    
    //
    // Private thumbnailer thread
    //

    private static final class ThumbnailerThread extends Thread
    {

        /**
         * processing is the owning Thumbnailer's own reference, so isBusy sees this thread's
         * marks. opts and input hold the current decode options and stream so that stopThumbs can
         * cancel or close them.
         */
        private final boolean syst;
        private final Context context;
        private final AtomicBoolean run;
        private final AtomicBoolean stop;
        private final AtomicReference<BitmapFactory.Options> opts;
        private final AtomicReference<InputStream> input;
        private final FileListAdapter adapter;
        private final ArrayList<FileItem> list;
        private       int list_pos;
        private       int list_count;
        private final AtomicReference<FileItem> processing;

        public ThumbnailerThread(Context context, Thumbnailer thumbnailerInstance, boolean sys_thumbs)
        {
            // Minimum priority keeps thumbnail work behind the UI.
            setPriority(MIN_PRIORITY);

            this.syst    = sys_thumbs;
            this.context = context;
            this.run     = new AtomicBoolean();
            this.stop    = new AtomicBoolean();
            this.opts    = new AtomicReference<BitmapFactory.Options>();
            this.input   = new AtomicReference<InputStream>();
            this.adapter = getAdapterInstance(thumbnailerInstance);

            // The copy keeps the nulls so that indexes match adapter positions for poleQueue, and
            // nulling entries as they are taken leaves the enqueued list untouched.
            this.list      = (thumbnailerInstance.list != null ? new ArrayList<FileItem>(thumbnailerInstance.list) : new ArrayList<FileItem>());
            // Starting at -1 makes the first pre-increment in nextQueue land on index 0.
            this.list_pos   = -1;
            this.list_count = thumbnailerInstance.list_count;
            processing     = thumbnailerInstance.processing;

            // opts must be non-null before stopThumbs calls requestCancelDecode.
            newOptions(0);
        }

        @Override
        public final void run()
        {
            // When the directory is unavailable, no saved file is read or written and
            // lockThumbnail skips its file checks.
            boolean has_cache = makeSurePathExists();
            
            // Get all thumbnails from media store and put them in cache
            
            if (syst)
            {
                // The internal and external stores are both queried with the same cutoff time.
                long my_date = sysGetDate();
                sysCacherizeThumbs(true,  my_date);
                sysCacherizeThumbs(false, my_date);
            }
            
            // If we do not have a list, we only prefetch sytem thumbnails, then we're done
            
            if (!hasQueue())
            {
                // Clearing run makes isRunning report false after a prefetch-only run.
                run.set(false);
                return;
            }

            // Main loop
            
            while (stop.get() == false)
            {
                // Null means every queued item has been taken.
                FileItem item = nextQueue();
                if (item == null)
                    break;

                // Clears any busy mark left over from the previous item.
                processing.set(null);

                try
                {
                    // Shortcut - Do we already have this thumbnail?
                    
                    String thumb_name = thumbName(item.getOriginal());
                    
                    // On a memory-cache hit the item is notified straight away, without locking.
                    Drawable draw = thumbnailCache.get(thumb_name);
                    if (draw != null)
                    {
                        notifyThumb(item, draw);
                        continue;
                    }

                    // Lock or wait for the other thread to complete thumbnail work
                    
                    boolean written = false;
                    File thumb_file = new File(path, thumb_name);
                    // Passing this thread and the item lets them be registered as a waiter if
                    // another thread holds the name. A LOCK_LOCKED result matches none of the
                    // checks below, so the loop simply moves on.
                    int lockState = lockThumbnail(thumb_name, thumb_file, has_cache, this, item);
                    
                    // Something went wrong or busy, not a problem
                    
                    if (lockState == LOCK_ERROR)
                        continue;
                    
                    // Serialized thumbnail exists, load it
                    
                    if (lockState == LOCK_EXISTS)
                    {
                        notifyBusy(item, true);
                        try
                        {
                            // Sample size is reset to 1 because the saved file is already
                            // thumbnail-sized.
                            newOptions(0);
                            Bitmap bitmap = loadBitmap(thumb_file);
                            storeAndNotifyThumb(item, thumb_name, bitmap);
                        }
                        finally
                        {
                            notifyBusy(item, false);
                        }
                        continue;
                    }
                    
                    // Here thumbnail has been locked and is now in process for decoding
                    
                    if (lockState == LOCK_FREE)
                    {
                        notifyBusy(item, true);
                        try
                        {
                            // Load image dimensions in initialized bitmap options
                            
                            BitmapFactory.Options tmp = initOptions();
                            // With inJustDecodeBounds set, the decode fills outWidth and outHeight
                            // and returns no bitmap. tmp stays readable after later newOptions
                            // calls replace opts.
                            Bitmap bitmap = loadBitmap(item);

                            // Non-positive dimensions mean the image could not be read. Nothing is
                            // stored; the finally block deletes the placeholder and unlocks with
                            // no drawable.
                            if (tmp.outWidth > 0 && tmp.outHeight > 0)
                            {
                                // If we have anything to generate from system, use it!
    
                                if (syst && bitmap == null && (tmp.outWidth * tmp.outHeight) >= SYS_PIXELS)
                                {
                                    // Only images with at least 480000 pixels use a system
                                    // thumbnail, and only if the prefetch recorded one under the
                                    // same name.
                                    File f = sys_cache.get(thumb_name);
                                    if (fileExists(f))
                                    {
                                        newOptions(0);
                                        bitmap = loadBitmap(f);
                                    }
                                }
                                
                                // No bitmap nor system thumbnail has been loaded, we need to generate it
    
                                if (bitmap == null && stop.get() == false)
                                {
                                    // For a 96x96 target, a 2048x1536 image gives ratios 21.3 and
                                    // 16, log2 values 4.41 and 4, and shift 4. That means
                                    // inSampleSize 16 and a decode of about 128x96.
                                    double div_w = tmp.outWidth  / ThumbnailDimension.Wd;
                                    double div_h = tmp.outHeight / ThumbnailDimension.Hd;
    
                                    // LOG2 holds 1/ln 2, so multiplying a natural log by it gives
                                    // the base-2 log. A ratio below 1 gives a negative shift,
                                    // which newOptions ignores.
                                    double shift_w = Math.log(div_w) * LOG2;
                                    double shift_h = Math.log(div_h) * LOG2;
    
                                    int shift = Math.max((int) shift_w, (int) shift_h);
    
                                    // A sample size of 2^shift makes BitmapFactory decode at
                                    // roughly 1/2^shift of each side.
                                    newOptions(shift);
                                    bitmap = loadBitmap(item);
                                }
                                
                                // OK, we have a bitmap to play with, do it!
    
                                if (bitmap != null)
                                {
                                    int w = bitmap.getWidth();
                                    int h = bitmap.getHeight();
                                    if (w > 0 && h > 0)
                                    {
                                        // Crop, center and adjust image to thumbnail dimension
                                        
                                        if (w > ThumbnailDimension.Wi || h > ThumbnailDimension.Hi)
                                        {
                                            Matrix m = new Matrix();
                                            // The source rectangle starts at (0,0), with the
                                            // loaded width and a height cut to the original aspect
                                            // ratio; the matrix then scales it to the target.
                                            Point p = calculateCropAndScale(m, tmp.outWidth, tmp.outHeight, w, h, ThumbnailDimension.Wd, ThumbnailDimension.Hd);
                                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, p.x, p.y, m, true);
                                        }
                                        
                                        // Store thumbnail in cache and notify adapter
                                        
                                        draw = storeAndNotifyThumb(item, thumb_name, bitmap);
                                        // Busy is cleared before the slower disk write. The later
                                        // notifyBusy in the finally block then fails its
                                        // compareAndSet and does not notify a second time.
                                        notifyBusy(item, false);
                                        
                                        // Serialize the thumbnail if needed
    
                                        if (has_cache)
                                            written = saveBitmap(bitmap, thumb_file);
                                    }
                                }
                            }
                        }
                        finally
                        {
                            // If we have not been able to store thumbnail, delete serialized file
                            
                            if (has_cache && !written)
                                deleteThumb(thumb_file);
                            // The lock is always released, even after an exception; otherwise
                            // every later request for this name would only queue as a waiter.
                            unlockThumbnail(thumb_name, draw);
                            notifyBusy(item, false);
                        }
                    }
                }
                catch (Throwable t) {}
            }

            run.set(false);
        }

        //
        // Start - Stop the thread
        //

        public synchronized void startThumbs()
        {
            // compareAndSet makes sure Thread.start runs at most once, since starting a thread
            // twice throws.
            if (run.compareAndSet(false, true))
            {
                stop.set(false);
                start();
            }
        }

        public synchronized void stopThumbs()
        {
            if (run.get())
            {
                // Clearing the queue makes nextQueue return null, and the current decode is asked
                // to cancel. stop is set under the input lock, so loadBitmap either has already
                // opened its stream, which is closed here, or sees stop and opens nothing.
                clearQueue();
                opts.get().requestCancelDecode();
                synchronized (input)
                {
                    stop.set(true);
                    closeInput();
                }
                // Clears the busy mark for the item in progress so that the adapter drops its busy
                // state.
                notifyBusy(processing.get(), false);
            }
        }

        //
        // Queue handler
        //

        public final boolean hasQueue()
        {
            synchronized (list)
            {
                return (list_count > 0) && !list.isEmpty();
            }
        }

        public final void poleQueue(int position)
        {
            synchronized (list)
            {
                // Out-of-range positions are ignored. The stored value is position-1 because
                // nextQueue pre-increments; for example, position 10 makes the next item 10 or the
                // first non-null entry after it.
                if (position >= 0 && position < list.size())
                    list_pos = (position - 1);
            }
        }

        private final void clearQueue()
        {
            synchronized (list)
            {
                list.clear();
                list_pos = -1;
                list_count = 0;
            }
        }

        private final FileItem nextQueue()
        {
            synchronized (list)
            {
                FileItem ret = null;
                if (list_count > 0)
                {
                    int list_size = list.size();
                    // This loop ends because list_count > 0 guarantees at least one non-null
                    // entry, and the index wraps to 0 past the end.
                    while (true)
                    {
                        list_pos++;
                        if (list_pos >= list_size)
                            list_pos = 0;
                        ret = list.get(list_pos);
                        if (ret != null)
                            break;
                    }
                    list_count--;
                    // Taken entries are nulled, so each item is processed at most once even if the
                    // pole position moves back.
                    list.set(list_pos, null);
                }
                return ret;
            }
        }

        //
        // Init and change options
        //

        private final BitmapFactory.Options initOptions()
        {
            // These bounds-only options are also published in opts so that stopThumbs can cancel
            // this decode as well.
            BitmapFactory.Options ret = new BitmapFactory.Options();
            ret.inJustDecodeBounds = true;
            opts.set(ret);
            return ret;
        }

        private final void newOptions(int shift)
        {
            BitmapFactory.Options temp = new BitmapFactory.Options();
            // A shift of 0 or less keeps the default sample size, which is full resolution; a
            // shift of 3 gives 8.
            if (shift > 0)
                temp.inSampleSize = 1 << shift;
            opts.set(temp);
        }

        //
        // Aspect ratio crop and matrix generation
        //

        private final static Point calculateCropAndScale(Matrix m, int originalW, int originalH, int loadedW, int loadedH, double targetW, double targetH)
        {
            // Example: an original of 4000x3000 (factor 0.75) and a loaded 512x512 bitmap give th
            // = 384, so the height is cut to 384. With a 96x96 target, ret is 96x72 and both
            // scales are 0.1875.
            double factor = ((double) originalH) / ((double) originalW);

            int th = (int) ((((double) loadedW) * factor) + 0.5);
            if (th > 0 && th < loadedH)
                loadedH = th;

            double ret_w = targetW;
            double ret_h = ret_w * factor;
            // Tall images are fitted by height instead. For example, factor 1.5 with a 96x96
            // target gives ret_h 144 > 96, so the size becomes 64x96.
            if (ret_h > targetH)
            {
                ret_w = (targetH / factor);
                ret_h = targetH;
            }

            float sx = (float) (ret_w / ((double) loadedW));
            float sy = (float) (ret_h / ((double) loadedH));

            m.setScale(sx, sy);

            return new Point(loadedW, loadedH);
        }

        //
        // Input handler
        //

        private final Bitmap loadBitmap(FileItem item)
        {
            Bitmap ret = null;

            try
            {
                synchronized (input)
                {
                    // Opening the stream under the input lock pairs with stopThumbs. After stop,
                    // input stays null and the decode yields no bitmap. Any throwable gives null.
                    input.set(stop.get() ? null : item.getFileSystem().openInputStream(item.getPathname(), item.getFilename()));
                }
                ret = loadBitmap();
            }
            catch (Throwable t) {}

            return ret;
        }

        private final Bitmap loadBitmap(File file)
        {
            Bitmap ret = null;

            try
            {
                synchronized (input)
                {
                    input.set(stop.get() ? null : new FileInputStream(file));
                }
                ret = loadBitmap();
            }
            catch (Throwable t) {}

            return ret;
        }

        private final Bitmap loadBitmap()
        {
            Bitmap ret = null;

            try
            {
                // Any throwable during decoding gives null.
                ret = BitmapFactory.decodeStream(input.get(), null, opts.get());
            }
            catch (Throwable t) {}
            finally
            {
                // The stream is always closed and cleared, so the close in stopThumbs finds either
                // the same stream or nothing.
                closeInput();
            }

            return ret;
        }

        private final boolean saveBitmap(Bitmap bitmap, File file)
        {
            OutputStream out = null;
            boolean ret = false;

            try
            {
                out = new FileOutputStream(file);

                // PNG keeps transparency, and opaque bitmaps are saved as JPEG at quality 100. ret
                // is false if compression fails.
                ret = bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            }
            catch (Throwable t) {}
            finally
            {
                if (out != null)
                {
                    // flush and close are guarded separately so that a failed flush still lets
                    // close run.
                    try { out.flush(); } catch (Throwable t) {}
                    try { out.close(); } catch (Throwable t) {}
                }
            }

            return ret;
        }

        private final void closeInput()
        {
            InputStream in = input.getAndSet(null);
            if (in != null)
            {
                try { in.close(); } catch (Throwable t) {}
            }
        }

        //
        // Thumbnail save and notify
        //

        private final void deleteThumb(File file)
        {
            try 
            { 
                // If immediate deletion fails, the file is scheduled for deletion when the VM
                // exits.
                if (!file.delete()) 
                    file.deleteOnExit(); 
            } 
            catch (Throwable e) {}
        }

        private final Drawable storeAndNotifyThumb(FileItem item, String thumb_name, Bitmap bitmap)
        {
            Drawable draw = null;
            if (bitmap != null)
            {
                draw = new BitmapDrawable(bitmap);
                // The shared cache makes the thumbnail visible to getThumbnail and to the shortcut
                // in every worker.
                thumbnailCache.put(thumb_name, draw);
                notifyThumb(item, draw);
            }
            return draw;
        }

        private final void notifyThumb(FileItem item, Drawable draw)
        {
            // No adapter callbacks are made once stop is set.
            if (adapter != null && stop.get() == false)
                adapter.notifyThumbnailLoaded(item, draw);
        }

        private final void notifyBusy(FileItem item, boolean state)
        {
            // compareAndSet makes the transitions pairwise: an item becomes busy only from null,
            // and is cleared only if it is the current item. Repeated clears therefore notify only
            // once, and a null item is ignored.
            if (item != null && processing.compareAndSet(state ? null : item, state ? item : null))
            {
                if (adapter != null)
                    adapter.notifyThumbnailState(item, state);
            }
        }
        
        //
        // Load system thumbnails
        //
        
        private static final void sysNullWhere(StringBuilder sb, String[] fields)
        {
            if (sb != null && fields != null)
            {
                for (String f : fields)
                {
                    if (f != null)
                    {
                        // Each non-null field adds "(field IS NOT NULL)", with the terms joined by
                        // " AND ".
                        sb.append(sb.length() == 0 ? "(" : " AND (");
                        sb.append(f);
                        sb.append(" IS NOT NULL)");
                    }
                }
            }
        }
        
        private static final String sysMediaWhere(String[] fields, long date)
        {
            StringBuilder sb = new StringBuilder();       
            sysNullWhere(sb, fields);
            
            // A date of 0, on the first prefetch, adds no date filter, so every image is listed.
            if (date > 0)
            {
                sb.append(sb.length() == 0 ? "(" : " AND (");
                // DATE_ADDED in MediaStore is in seconds, while the stored date comes from
                // currentTimeMillis, so it is compared in seconds.
                sb.append(MediaStore.MediaColumns.DATE_ADDED);
                sb.append(" > ");
                sb.append(date / 1000L);
                sb.append(')');
            }
            return sb.toString();
        }
        
        private static final String sysThumbWhere(String[] fields, long date, HashMap<Long, String> hm)
        {
            StringBuilder sb = new StringBuilder();       
            sysNullWhere(sb, fields);
            
            // With a date, thumbnails are limited to the image ids just found. The caller returns
            // early when there are none, so the list always has at least one id, and the trailing
            // comma becomes ')', giving for example "IN (5,9)".
            if (date > 0)
            {
                sb.append(sb.length() == 0 ? "(" : " AND (");
                  sb.append(MediaStore.Images.Thumbnails.IMAGE_ID);
                  sb.append(" IN (");
                  for (long id : hm.keySet())
                  {
                      sb.append(id);
                      sb.append(',');
                  }
                  sb.setCharAt(sb.length() - 1, ')');
                sb.append(')');
            }
            // Only MINI_KIND thumbnails are accepted.
            sb.append(sb.length() == 0 ? "(" : " AND (");
              sb.append(MediaStore.Images.Thumbnails.KIND);
              sb.append(" = ");
              sb.append(MediaStore.Images.Thumbnails.MINI_KIND);
            sb.append(')');
            
            return sb.toString();
        }
        
        /**
         * These columns are both selected and required to be non-null.
         */
        private static final String[] SYS_FIELD_1 = 
        {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA
        };
        
        private static final String[] SYS_FIELD_2 = 
        {
            MediaStore.Images.Thumbnails.IMAGE_ID,
            MediaStore.Images.Thumbnails.DATA
        };
          
        /**
         * Two queries run in turn: the first builds a map from image id to path, and the second
         * maps each thumbnail row, through its image's thumbName, to the thumbnail file in
         * sys_cache.
         */
        private final void sysCacherizeThumbs(boolean internal, long date)
        {
            HashMap<Long, String> hm = new HashMap<Long, String>();
            Cursor cur = null;

            try
            {
                String where = sysMediaWhere(SYS_FIELD_1, date);
                cur = context.getContentResolver().query(
                    (internal ? MediaStore.Images.Media.INTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    SYS_FIELD_1, 
                    where, 
                    null, 
                    null);
                
                // A null cursor or any query failure is caught, leaving hm with whatever rows were
                // read.
                if (cur.moveToFirst())
                {
                    int f_id   = cur.getColumnIndex(MediaStore.MediaColumns._ID);
                    int f_data = cur.getColumnIndex(MediaStore.MediaColumns.DATA);
                    do
                    {
                        hm.put(cur.getLong(f_id), cur.getString(f_data));
                    }
                    while (cur.moveToNext());
                }
            }
            catch (Throwable t) 
            {
                // The cursor is set to null after closing so that the finally block does not close
                // it again.
                if (cur != null)
                {
                    cur.close();
                    cur = null;
                }
            }
            finally
            {
                if (cur != null)
                    cur.close();
            }
            
            // With no new images, the thumbnail query is skipped.
            if (hm.isEmpty())
                return;
            
            try
            {
                String where = sysThumbWhere(SYS_FIELD_2, date, hm);
                cur = context.getContentResolver().query(
                    (internal ? MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI : MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI),
                    SYS_FIELD_2, 
                    where, 
                    null, 
                    null);

                if (cur.moveToFirst())
                {
                    int f_iid = cur.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
                    int f_thumb = cur.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                    do
                    {
                        String image_name = hm.get(cur.getLong(f_iid));
                        if (image_name != null)
                        {
                            String thumb_hash = null;
                            try
                            { 
                                // The name is built from the image file's current modification
                                // time and length on disk, so it matches the worker's name only
                                // while those agree with the FileItem's values.
                                thumb_hash = thumbName(new File(image_name)); 
                            } 
                            catch (Throwable e) {}
                            
                            if (thumb_hash != null)
                            {
                                try
                                {
                                    File tf = new File(cur.getString(f_thumb));
                                    // A later row with the same name replaces the earlier entry.
                                    sys_cache.put(thumb_hash, tf);
                                }
                                catch (Throwable e) {}
                            }
                        }
                    }
                    while (cur.moveToNext());
                }
            }
            catch (Throwable t) {}
            finally
            {
                if (cur != null)
                    cur.close();
            }
        }
    }

    //
    // Caching
    //

    private ArrayList<FileItem> list;
    /**
     * Counts the non-null entries left in list after enqueue filtered it.
     */
    private int list_count;
    /**
     * Holds at most one worker per instance, and is cleared only by stop.
     */
    private final AtomicReference<ThumbnailerThread> thread = new AtomicReference<ThumbnailerThread>();
    /**
     * Shared with the worker so that isBusy can read which item is currently being decoded.
     */
    private final AtomicReference<FileItem> processing = new AtomicReference<FileItem>();

    /**
     * Forward and reverse adapter maps, guarded by the class lock through the static synchronized
     * methods.
     */
    private static final HashMap<FileListAdapter, Thumbnailer> hash   = new HashMap<FileListAdapter, Thumbnailer>();
    private static final HashMap<Thumbnailer, FileListAdapter> hrev   = new HashMap<Thumbnailer, FileListAdapter>();
    /**
     * Resolved once when the class loads, under the external storage root.
     */
    private static final File path = new File(Environment.getExternalStorageDirectory(), THUMBS_PATH);
    
    static { makeSurePathExists(); }
}
