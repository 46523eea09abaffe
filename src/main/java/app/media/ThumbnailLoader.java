/*
 * Runs as a background thread that walks a shared queue of file items and produces a thumbnail
 * drawable for each one. For each item, run first checks the in-memory cache, then asks
 * ThumbnailManager whether a stored thumbnail file exists, and otherwise builds the thumbnail
 * itself. It can decode an image with downsampling, pull an APK icon through PackageManager or a
 * reflectively built AssetManager, or take album art or a video frame from a frame grabber.
 * Results go to the cache, the listener and ThumbnailManager.deliver, and are compressed into the
 * thumbnail directory when writing is enabled. The queue's monitor guards the queue, its cursor
 * and its count, while the open stream, decode options and current task are atomics, so
 * cancelLoading on another thread can abort a decode in progress.
 */
package app.media;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.support.WakeLockManager;

import app.filesystem.FileItem;

import app.content.ContentType;

import it.medieval.blueftp.FileIcons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Extends Thread directly; startLoading is the entry point that calls start(), and run does all
 * the work on this thread.
 */
final class ThumbnailLoader extends Thread {

    /**
     * Turns a natural log into a base-2 log: INV_LOG2 * ln(x) equals log2(x), as used by
     * sampleLevel.
     */
    private static final double INV_LOG2 = 1.0D / Math.log(2.0D);

    /**
     * Holds the names of files that saveBitmap is currently writing, and isPending exposes
     * membership to other code. It is static and shared by all loaders, so every access
     * synchronizes on the set itself.
     */
    private static final HashSet<String> pendingNames = new HashSet<String>();

    /**
     * Whatever the lookup reached before a Throwable is kept, so either field can end up null;
     * createAssetManager requires both to be non-null.
     */
    private static Constructor<?> assetCtor;
    private static Method addAssetPathMethod;

    // Hidden AssetManager API, used to load icons from APK files that are not installed.
    static {
        Constructor<?> ctor = null;
        Method addAssetPath = null;
        try {
            Class<?> am = Class.forName("android.content.res.AssetManager");
            ctor = am.getConstructor();
            ctor.setAccessible(true);
            addAssetPath = am.getMethod("addAssetPath", String.class);
            addAssetPath.setAccessible(true);
        } catch (Throwable th) {
        }
        assetCtor = ctor;
        addAssetPathMethod = addAssetPath;
    }

    private final Context context;
    /**
     * This is the manager's own list, not a copy. Entries are set to null as they are taken rather
     * than removed, so indices stay stable for setQueuePosition.
     */
    private final ArrayList<FileItem> queue;
    private final ThumbnailListener listener;
    private final boolean mediaIndexEnabled;

    /**
     * Holds the options for the next BitmapFactory call. A new instance replaces the old one
     * instead of being changed in place, so cancelLoading can call requestCancelDecode on
     * whichever instance is current.
     */
    private final AtomicReference<BitmapFactory.Options> decodeOptions;
    /**
     * This is the same reference object as manager.pendingItem, so the manager can see which item
     * is being worked on; markTask changes it only through compareAndSet.
     */
    private final AtomicReference<FileItem> currentTask;
    /**
     * Holds the stream of the decode in progress. It is published under its own monitor so
     * cancelLoading can close it, which makes the pending decode fail.
     */
    private final AtomicReference<InputStream> currentStream;
    /**
     * Set by startLoading and cleared at the end of run, so repeated start requests while a run is
     * active do nothing.
     */
    private final AtomicBoolean running;
    private final AtomicBoolean cancelled;

    /**
     * Cursor into queue; -1 means the next nextTask call probes index 0 first.
     */
    private int queueIndex;
    /**
     * Count of non-null entries still in queue; nextTask only scans when it is positive.
     */
    private int pendingCount;

    /**
     * Takes the listener, item list, valid count and pending-item reference from the manager, so
     * the loader and the manager share one list and one task slot. The thread runs at minimum
     * priority.
     */
    public ThumbnailLoader(Context context, ThumbnailManager manager, boolean mediaIndexEnabled) {
        WakeLockManager.initialize(context);
        setPriority(MIN_PRIORITY);
        this.mediaIndexEnabled = mediaIndexEnabled;
        this.context = context;
        running = new AtomicBoolean();
        cancelled = new AtomicBoolean();
        decodeOptions = new AtomicReference<BitmapFactory.Options>();
        currentStream = new AtomicReference<InputStream>();
        listener = ThumbnailManager.getListener(manager);
        queue = manager.getItems();
        queueIndex = -1;
        pendingCount = manager.getValidCount();
        currentTask = manager.pendingItem;
        // Installs default options so decodeOptions is not null when cancelLoading calls
        // requestCancelDecode before the first decode.
        resetSampling();
    }

    // Width of a raw 16-bit pixel dump, from its byte length and height.
    private static final int computeShift(int fileSizeBytes, int height, int mode) {
        // Divides bytes per row by two bytes per pixel. For example, 153600 bytes at height 240
        // gives 640 bytes per row, and shifting right by one gives a width of 320.
        return fileSizeBytes / height >>> 1;
    }

    /**
     * Reads the digits between token and the next '-', or the next '.' if there is no '-'. It
     * returns -1 when the token is absent, nothing follows it, the slice is empty or the slice is
     * not a number. For example, "a-gH=240-mode=10.raw" gives 240 for "-gH=", and for "-mode=" it
     * finds no later '-' and stops at '.', giving 10.
     */
    private static final int parseIntAfter(String s, String token) {
        int result = -1;
        try {
            int idx = s.indexOf(token);
            if (idx >= 0) {
                int start = idx + token.length();
                if (start < s.length()) {
                    int end = s.indexOf('-', start);
                    if (end < 0)
                        end = s.indexOf('.', start);
                    if (end > start)
                        result = Integer.parseInt(s.substring(start, end));
                }
            }
        } catch (Throwable th) {
        }
        return result;
    }

    /**
     * Writes PNG when the bitmap has alpha and JPEG otherwise, at quality 100. The file name stays
     * in pendingNames for the whole write, including flush and close, and the finally block
     * removes it even on failure.
     */
    private static final boolean saveBitmap(Bitmap bitmap, File outFile) {
        FileOutputStream stream = null;
        try {
            boolean hasAlpha = bitmap.hasAlpha();
            Bitmap.Config config = bitmap.getConfig();
            Bitmap.CompressFormat format;
            if (hasAlpha)
                format = Bitmap.CompressFormat.PNG;
            else
                format = Bitmap.CompressFormat.JPEG;
            synchronized (pendingNames) {
                pendingNames.add(outFile.getName());
            }
            stream = new FileOutputStream(outFile);
            // A bitmap with a known config is compressed directly; the return still runs the
            // finally block, which closes the stream and clears the pending name.
            if (config != null)
                return bitmap.compress(format, 100, stream);
            // A null config is first copied to ARGB_8888 when there is alpha or RGB_565 otherwise.
            // Only the copy is recycled, so the caller's bitmap stays usable.
            Bitmap.Config cfg = Bitmap.Config.RGB_565;
            if (hasAlpha)
                cfg = Bitmap.Config.ARGB_8888;
            Bitmap converted = bitmap.copy(cfg, false);
            boolean ok = converted.compress(format, 100, stream);
            converted.recycle();
            return ok;
        } catch (Throwable th) {
            // Any failure, including failure to open the file, reports false; run then treats the
            // item as not loaded and deletes the file.
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.flush();
                } catch (Throwable ign) {
                }
                try {
                    stream.close();
                } catch (Throwable ign) {
                }
            }
            synchronized (pendingNames) {
                pendingNames.remove(outFile.getName());
            }
        }
    }

    /**
     * Only a BitmapDrawable has a bitmap to save; any other drawable type returns false, so no
     * thumbnail file is kept for it.
     */
    private static final boolean saveDrawable(Drawable drawable, File outFile) {
        if (drawable instanceof BitmapDrawable)
            return saveBitmap(((BitmapDrawable) drawable).getBitmap(), outFile);
        return false;
    }

    /**
     * Returns src unchanged when the decoded size is within CacheSizing.dpi by
     * CacheSizing.displayDpi. Otherwise it builds a scaled copy using the CacheSizing.scale by
     * displayScale box and recycles src, so callers must use only the returned bitmap.
     */
    private static final Bitmap scaleBitmap(Bitmap src, int origWidth, int origHeight, int decodedWidth, int decodedHeight) {
        if (decodedWidth <= CacheSizing.dpi && decodedHeight <= CacheSizing.displayDpi)
            return src;
        Matrix matrix = new Matrix();
        Point size = scaleMatrix(matrix, origWidth, origHeight, decodedWidth, decodedHeight, CacheSizing.scale, CacheSizing.displayScale);
        // The size may trim the height to the original aspect ratio, and the matrix then scales
        // that region into the target box.
        Bitmap scaled = Bitmap.createBitmap(src, 0, 0, size.x, size.y, matrix, true);
        src.recycle();
        return scaled;
    }

    private final Drawable deliverBitmap(FileItem task, String key, Bitmap bitmap) {
        Drawable drawable = null;
        if (bitmap != null)
            drawable = new BitmapDrawable(bitmap);
        return deliverDrawable(task, key, drawable);
    }

    /**
     * Only a non-null drawable is cached under key and reported to the listener; a null passes
     * through unchanged so callers can test the result.
     */
    private final Drawable deliverDrawable(FileItem task, String key, Drawable drawable) {
        if (drawable != null) {
            ThumbnailManager.thumbnailCache.putDrawable(key, drawable);
            notifyLoaded(task, drawable);
        }
        return drawable;
    }

    /**
     * True only for a BitmapDrawable whose bitmap is a different object from the default activity
     * icon's bitmap. Any non-bitmap drawable counts as the default, which makes run keep trying
     * other icon sources.
     */
    private static final boolean hasOtherBitmap(Drawable drawable, Bitmap defaultActivity) {
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap() != defaultActivity;
        return false;
    }

    /**
     * Sample level 0 leaves inSampleSize unset, so the next decode is at full size.
     */
    private final void resetSampling() {
        setSampleSize(0);
    }

    /**
     * With these bounds-only options, the next decode fills outWidth and outHeight and returns
     * null. The caller keeps the returned object so it can read those fields afterwards.
     */
    private final BitmapFactory.Options newDecodeBoundsOptions() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decodeOptions.set(opts);
        return opts;
    }

    /**
     * Level n gives an inSampleSize of 2^n; for example, level 3 decodes each dimension at one
     * eighth. A level of zero or below decodes at full size.
     */
    private final void setSampleSize(int sampleLevel) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (sampleLevel > 0)
            opts.inSampleSize = 1 << sampleLevel;
        decodeOptions.set(opts);
    }

    private final void setSampleSizeFor(int width, int height) {
        // The cast truncates the fractional level toward zero, so the sampled image stays at least
        // as large as the box in the limiting dimension. For example, a ratio of 5.7 gives level
        // 2.51, which becomes 2, so sampling by 4 leaves the image 1.4 times the box.
        setSampleSize((int) sampleLevel(width, height));
    }

    /**
     * Computes a region height and scale factors that fit a decoded bitmap into maxW by maxH while
     * keeping the original aspect ratio. It returns the region size that is passed to
     * createBitmap.
     */
    private static final Point scaleMatrix(Matrix matrix, int origWidth, int origHeight, int decodedWidth, int decodedHeight, double maxW, double maxH) {
        int h = decodedHeight;
        double aspect = (double) origHeight / (double) origWidth;
        // This is the height that decodedWidth implies at the original aspect ratio. It is used
        // only when it is positive and smaller than the decoded height, which trims any extra
        // rows.
        int computedHeight = (int) (0.5D + aspect * (double) decodedWidth);
        if (computedHeight > 0 && computedHeight < decodedHeight)
            h = computedHeight;
        double targetHeightNeeded = maxH;
        double w = maxW;
        // Fits to width first, and to height when that would overflow. For example, original
        // 4000x3000, decoded 1000x750 and box 200x200 give an aspect of 0.75, h 750, a fitted
        // height of 150 and a width of 200, so both scales are 0.2.
        double fitWidthHeight = maxW * aspect;
        if (fitWidthHeight > maxH) {
            w = maxH / aspect;
        } else {
            targetHeightNeeded = fitWidthHeight;
        }
        float xScale = (float) (w / (double) decodedWidth);
        float yScale = (float) (targetHeightNeeded / (double) h);
        matrix.setScale(xScale, yScale);
        return new Point(decodedWidth, h);
    }

    /**
     * Takes the log base 2 of how many times the image exceeds the box in each dimension and
     * returns the larger value. For example, a width of 4000 against a scale of 250 is a ratio of
     * 16, giving level 4. The caller passes only positive sizes.
     */
    private static final double sampleLevel(int width, int height) {
        double wRatio = (double) width / CacheSizing.scale;
        double hRatio = (double) height / CacheSizing.displayScale;
        double wLevel = INV_LOG2 * Math.log(wRatio);
        double hLevel = INV_LOG2 * Math.log(hRatio);
        return Math.max(wLevel, hLevel);
    }

    /**
     * Resetting the cursor and count under the queue lock makes the next nextTask call return
     * null, which ends the run loop.
     */
    private final void clearQueue() {
        synchronized (queue) {
            queue.clear();
            queueIndex = -1;
            pendingCount = 0;
        }
    }

    /**
     * getAndSet hands a given stream to only one caller, so the decoding thread and cancelLoading
     * cannot both close the same stream.
     */
    private final void closeStream() {
        InputStream stream = currentStream.getAndSet(null);
        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable ign) {
            }
        }
    }

    /**
     * If immediate deletion fails, the file is scheduled for deletion at VM exit, and errors are
     * ignored.
     */
    private static final void deleteFile(File file) {
        try {
            if (!file.delete())
                file.deleteOnExit();
        } catch (Throwable th) {
        }
    }

    /**
     * Matches by bare file name, the same form that saveBitmap records.
     */
    public static final boolean isPending(String key) {
        synchronized (pendingNames) {
            return pendingNames.contains(key);
        }
    }

    /**
     * Decodes whatever stream the open step stored, using the current options, then closes it. A
     * null stream after a cancel, or a stream closed by cancelLoading, makes the result null.
     * Bounds-only options also return null but fill in the dimensions.
     */
    private final Bitmap decodeStream() {
        Bitmap bitmap = null;
        try {
            InputStream stream = currentStream.get();
            bitmap = BitmapFactory.decodeStream(stream, null, decodeOptions.get());
        } catch (Throwable th) {
        }
        closeStream();
        return bitmap;
    }

    private final Bitmap decodeFromTask(FileItem task) {
        Bitmap bitmap = null;
        try {
            // The stream is opened and published under the currentStream monitor, with the
            // cancelled check inside. As a result, cancelLoading either finds this stream and
            // closes it, or the open is skipped.
            synchronized (currentStream) {
                InputStream stream = null;
                if (!cancelled.get())
                    stream = task.getSource().openStream(task.copyPath(), task.getDottedName(), task.getSize());
                currentStream.set(stream);
            }
            bitmap = decodeStream();
        } catch (Throwable th) {
        }
        return bitmap;
    }

    private final Bitmap decodeFile(File file) {
        Bitmap bitmap = null;
        try {
            // Uses the same open-under-lock step as decodeFromTask, but for a local file such as a
            // stored or indexed thumbnail.
            synchronized (currentStream) {
                InputStream stream = null;
                if (!cancelled.get())
                    stream = new FileInputStream(file);
                currentStream.set(stream);
            }
            bitmap = decodeStream();
        } catch (Throwable th) {
        }
        return bitmap;
    }

    /**
     * Decodes an in-memory frame or album art. There is no stream, so only requestCancelDecode on
     * the options can interrupt it.
     */
    private final Bitmap decodeBytes(byte[] data) {
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions.get());
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Only a file whose name passes parseRawHeader is read as raw pixels. Any other file returns
     * null here so decodeAnyFile falls back to BitmapFactory.
     */
    private final Bitmap decodeRaw(File file) {
        RawHeader header = parseRawHeader(file);
        if (header == null)
            return null;
        Bitmap bitmap = null;
        try {
            synchronized (currentStream) {
                InputStream stream = null;
                if (!cancelled.get())
                    stream = new FileInputStream(file);
                currentStream.set(stream);
            }
            bitmap = decodeRawBuffer(header);
        } catch (Throwable th) {
        }
        return bitmap;
    }

    /**
     * Reads the bytes into a buffer of header.length, closes the stream, then copies them into a
     * width-by-height bitmap in the format from pixelFormat. If the buffer is smaller than the
     * bitmap needs, copyPixelsFromBuffer throws and the result stays null.
     */
    private final Bitmap decodeRawBuffer(RawHeader header) {
        byte[] data = null;
        try {
            data = new byte[header.length];
            currentStream.get().read(data);
        } catch (Throwable th) {
        }
        closeStream();
        Bitmap bitmap = null;
        if (data != null) {
            try {
                Bitmap.Config config = pixelFormat(header.format);
                Bitmap created = Bitmap.createBitmap(header.width, header.height, config);
                created.copyPixelsFromBuffer(ByteBuffer.wrap(data));
                bitmap = created;
            } catch (Throwable th) {
            }
        }
        return bitmap;
    }

    private static final Bitmap.Config pixelFormat(int format) {
        // Format code 10 maps to RGB_565 and any other code to ARGB_4444. Both use two bytes per
        // pixel, which matches the halving in computeShift.
        return (format != 10 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565);
    }

    private final Bitmap decodeAnyFile(File file) {
        // Tries the raw pixel-dump form first because its header comes from the file name alone,
        // then decodes the file as an ordinary image.
        Bitmap bmp = decodeRaw(file);
        if (bmp != null)
            return bmp;
        return decodeFile(file);
    }

    /**
     * Creates an AssetManager rooted at an APK path so its resources can be read. It returns null
     * when the reflective members are missing or the call throws, and the caller must close what
     * it gets.
     */
    private static final AssetManager createAssetManager(String zipPath) {
        if (assetCtor == null || addAssetPathMethod == null)
            return null;
        try {
            AssetManager am = (AssetManager) assetCtor.newInstance();
            addAssetPathMethod.invoke(am, zipPath);
            return am;
        } catch (Throwable th) {
            return null;
        }
    }

    // Takes the next queued item after the current position, wrapping around.
    private final FileItem nextTask() {
        synchronized (queue) {
            // A positive pendingCount is taken to mean at least one non-null slot remains, which
            // is what lets the do-while end. Taking an item nulls its slot and decrements the
            // count. For example, with queueIndex 2 in a list of 3, the next probe wraps to 0.
            if (pendingCount > 0) {
                int size = queue.size();
                FileItem candidate;
                do {
                    if (++queueIndex >= size)
                        queueIndex = 0;
                    candidate = queue.get(queueIndex);
                } while (candidate == null);
                pendingCount--;
                queue.set(queueIndex, null);
                return candidate;
            }
        }
        return null;
    }

    /**
     * Activation succeeds only when no task is current, and deactivation only when task is the
     * current one. The listener therefore hears each real change once, even though run and
     * cancelLoading may both send false for the same task.
     */
    private final void markTask(FileItem task, boolean active) {
        if (task != null && currentTask.compareAndSet(active ? null : task, active ? task : null)) {
            if (listener != null)
                listener.onStatusChanged(task, active);
        }
    }

    // Raw dumps are named like "...-gH=<height>-mode=<mode>....raw".
    private static final RawHeader parseRawHeader(File file) {
        RawHeader header = null;
        try {
            if (file != null) {
                String name = file.getName();
                if (name.endsWith(".raw")) {
                    // For example, "x-gH=240-mode=10.raw" at 153600 bytes yields a width of 320, a
                    // height of 240, a length of 153600 and format 10.
                    int height = parseIntAfter(name, "-gH=");
                    int mode = parseIntAfter(name, "-mode=");
                    if (height != -1 && mode != -1) {
                        int length = (int) file.length();
                        if (length > 0) {
                            int width = computeShift(length, height, mode);
                            if (width > 0)
                                header = new RawHeader(width, height, length, mode);
                        }
                    }
                }
            }
        } catch (Throwable th) {
        }
        return header;
    }

    /**
     * Synchronized together with cancelLoading; compareAndSet turns a call made while a run is
     * active into a no-op.
     */
    public final synchronized void startLoading() {
        if (running.compareAndSet(false, true)) {
            cancelled.set(false);
            start();
        }
    }

    /**
     * Does nothing unless a run is active. Clearing the queue stops further tasks,
     * requestCancelDecode aborts any BitmapFactory decode using the current options, and cancelled
     * is set and the stream closed under the currentStream monitor so a concurrent open either
     * sees the cancel or has its stream closed. The current task, if any, is then reported
     * inactive.
     */
    public final synchronized void cancelLoading() {
        if (running.get()) {
            clearQueue();
            decodeOptions.get().requestCancelDecode();
            synchronized (currentStream) {
                cancelled.set(true);
                closeStream();
            }
            markTask(currentTask.get(), false);
        }
    }

    public final boolean hasPending() {
        synchronized (queue) {
            // Both checks are needed: the count can be positive only while the list still has
            // entries, and clearQueue zeroes both.
            return (pendingCount > 0 && !queue.isEmpty());
        }
    }

    public final boolean isRunning() {
        return running.get();
    }

    @Override
    public final void run() {
        // When this is false, no thumbnail file is saved or deleted during this run.
        final boolean writeEnabled = ThumbnailManager.ensureDirectories();
        Resources appResources = context.getResources();
        PackageManager pm = context.getPackageManager();
        // The default icon's bitmap is the reference that hasOtherBitmap compares against, to tell
        // whether an APK yielded an icon of its own.
        Drawable defaultActivity = pm.getDefaultActivityIcon();
        Bitmap defaultActivityBitmap = null;
        if (defaultActivity instanceof BitmapDrawable)
            defaultActivityBitmap = ((BitmapDrawable) defaultActivity).getBitmap();
        // The media index scan runs once per run, before any item is processed, and any failure is
        // ignored.
        if (mediaIndexEnabled) {
            try {
                MediaArtIndex.scan(context);
            } catch (Throwable th) {
            }
        }
        // The wake lock is held only while there is queued work, and the finally block releases it
        // even if the loop throws.
        if (hasPending()) {
            try {
                WakeLockManager.acquireLock();
                while (!cancelled.get()) {
                    FileItem task = nextTask();
                    if (task == null)
                        break;

                    FileItem resolved = null;
                    Drawable drawable = null;
                    String key = null;
                    File outFile = null;
                    // Clearing the slot lets markTask(task, true) claim it for this item even if a
                    // previous item left it set.
                    currentTask.set(null);

                    // A failure with any single item is caught below, so the loop moves on to the
                    // next item.
                    try {
                        Bitmap meta;
                        // The resolved item supplies the cache key and file type, while listeners
                        // receive the original task.
                        resolved = task.resolve();
                        key = ThumbnailManager.keyOf(resolved);
                        drawable = ThumbnailManager.thumbnailCache.loadDrawable(key, false);

                        // A memory-cache hit is reported directly, and nothing else happens for
                        // this item.
                        if (drawable != null) {
                            notifyLoaded(task, drawable);
                        } else {
                            outFile = new File(ThumbnailManager.thumbnailDir, key);
                            // The result decides what happens next: 2 decodes the stored file at
                            // outFile, 0 makes this loader generate the thumbnail, and any other
                            // value leaves the item untouched here.
                            int cacheResult = ThumbnailManager.requestThumbnail(key, outFile, writeEnabled, this, task);

                            if (cacheResult == 2) {
                                markTask(task, true);
                                try {
                                    // The stored file is decoded without sampling and then cached
                                    // and reported like a fresh result.
                                    resetSampling();
                                    deliverBitmap(task, key, decodeFile(outFile));
                                } finally {
                                    markTask(task, false);
                                }
                            } else if (cacheResult == 0) {
                                markTask(task, true);
                                boolean loaded = false;
                                try {
                                    FileIcons.FileType fileType = FileIcons.typeOf(resolved);
                                    // Items take one of three paths. APK items from the
                                    // ContentType source get their icon; items from any other
                                    // source, or non-audio, non-video items from that source,
                                    // produce output only if they are images; audio and video
                                    // items from that source use the frame grabber.
                                    if (resolved.getSource() == ContentType.getInstance() && fileType == FileIcons.FileType.APP_ANDROID) {
                                        String copiedPath = resolved.copyPath().toString() + resolved.getName();
                                        PackageInfo info = pm.getPackageArchiveInfo(copiedPath, PackageManager.GET_UNINSTALLED_PACKAGES);

                                        if (info != null && info.applicationInfo != null) {
                                            // Pointing sourceDir and publicSourceDir at the
                                            // archive lets loadIcon and getApplicationIcon read
                                            // resources from the uninstalled file.
                                            info.applicationInfo.sourceDir = copiedPath;
                                            info.applicationInfo.publicSourceDir = copiedPath;
                                            drawable = info.applicationInfo.loadIcon(pm);

                                            // Tries sources in order: loadIcon, then
                                            // getApplicationIcon, then the icon resource id
                                            // through a private AssetManager. Each later step runs
                                            // only while the result is still the default icon or
                                            // is not a bitmap.
                                            if (!hasOtherBitmap(drawable, defaultActivityBitmap)) {
                                                drawable = pm.getApplicationIcon(info.applicationInfo);
                                                if (!hasOtherBitmap(drawable, defaultActivityBitmap)) {
                                                    if (info.applicationInfo.icon != 0) {
                                                        AssetManager assetManager = createAssetManager(copiedPath);
                                                        if (assetManager != null) {
                                                            try {
                                                                // Uses the app's own display metrics and
                                                                // configuration, so the icon resource is picked for
                                                                // the current screen density.
                                                                Resources appIconResources = new Resources(assetManager, appResources.getDisplayMetrics(), appResources.getConfiguration());
                                                                drawable = appIconResources.getDrawable(info.applicationInfo.icon);
                                                            } finally {
                                                                assetManager.close();
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // If every attempt still gives the default icon,
                                            // drawable is set to null, so deliver receives null
                                            // and loaded stays false, which deletes outFile.
                                            if (!hasOtherBitmap(drawable, defaultActivityBitmap)) {
                                                drawable = null;
                                            } else {
                                                // The icon is delivered and the task marked inactive
                                                // before the disk write, so the listener does not
                                                // wait on compression.
                                                deliverDrawable(task, key, drawable);
                                                markTask(task, false);
                                                boolean saved = false;
                                                if (writeEnabled) {
                                                    saved = saveDrawable(drawable, outFile);
                                                    if (saved && listener != null)
                                                        listener.onPathLoaded(task, key);
                                                }
                                                loaded = saved;
                                            }
                                        }
                                    } else if (resolved.getSource() != ContentType.getInstance() || fileType != FileIcons.FileType.AUDIO && fileType != FileIcons.FileType.VIDEO) {
                                        if (fileType == FileIcons.FileType.IMAGE) {
                                            // The first pass reads bounds only, so meta is
                                            // normally null afterwards and opts holds the source
                                            // dimensions.
                                            BitmapFactory.Options opts = newDecodeBoundsOptions();
                                            meta = decodeFromTask(task);

                                            if (opts.outWidth > 0 && opts.outHeight > 0) {
                                                // For sources of at least 307200 pixels, an indexed
                                                // copy is tried at full size before the original is
                                                // decoded with sampling.
                                                if (mediaIndexEnabled && meta == null && opts.outWidth * opts.outHeight >= 307200) {
                                                    File indexed = MediaArtIndex.getIndexedFile(key);
                                                    if (ThumbnailManager.fileExists(indexed)) {
                                                        resetSampling();
                                                        meta = decodeAnyFile(indexed);
                                                    }
                                                }

                                                // Decodes the original with downsampling derived
                                                // from its bounds; the cancelled check avoids
                                                // reopening the source after cancelLoading.
                                                if (meta == null && !cancelled.get()) {
                                                    setSampleSizeFor(opts.outWidth, opts.outHeight);
                                                    meta = decodeFromTask(task);
                                                }

                                                if (meta != null) {
                                                    int decodedWidth = meta.getWidth();
                                                    int decodedHeight = meta.getHeight();
                                                    if (decodedWidth > 0 && decodedHeight > 0) {
                                                        // Passes the original dimensions so scaleMatrix
                                                        // keeps the source aspect ratio even though the
                                                        // sampled bitmap is smaller.
                                                        meta = scaleBitmap(meta, opts.outWidth, opts.outHeight, decodedWidth, decodedHeight);
                                                        drawable = deliverBitmap(task, key, meta);
                                                        markTask(task, false);
                                                        boolean saved = false;
                                                        if (writeEnabled) {
                                                            saved = saveBitmap(meta, outFile);
                                                            if (saved && listener != null)
                                                                listener.onPathLoaded(task, key);
                                                        }
                                                        loaded = saved;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        meta = null;
                                        // For audio and video, an indexed image is preferred and
                                        // the media file is opened only if that fails.
                                        if (mediaIndexEnabled) {
                                            File indexed = MediaArtIndex.getIndexedFile(key);
                                            if (ThumbnailManager.fileExists(indexed)) {
                                                resetSampling();
                                                meta = decodeAnyFile(indexed);
                                            }
                                        }

                                        if (meta == null && !cancelled.get()) {
                                            String copiedPath = resolved.copyPath().toString() + resolved.getName();
                                            ReflectiveFrameGrabber grabber = new ReflectiveFrameGrabber();
                                            byte[] frameData = null;
                                            try {
                                                boolean frameFetched = false;
                                                // Audio yields embedded album-art bytes, and video
                                                // yields a captured frame bitmap. When audio has no
                                                // art, no frame capture follows, because
                                                // frameFetched is already true.
                                                if (fileType == FileIcons.FileType.AUDIO) {
                                                    grabber.setMode(grabber.metadataOnlyMode);
                                                    grabber.setDataSource(copiedPath);
                                                    frameData = grabber.extractAlbumArt();
                                                    frameFetched = true;
                                                }

                                                if (!frameFetched) {
                                                    grabber.setMode(grabber.captureFrameMode);
                                                    grabber.setDataSource(copiedPath);
                                                    meta = grabber.captureFrame();
                                                }
                                                try {
                                                    grabber.release();
                                                } catch (Throwable ignore) {
                                                }
                                            } catch (Throwable ex) {
                                                // The grabber is released on both paths. A failure
                                                // discards any art bytes, and meta stays null when
                                                // captureFrame itself throws.
                                                try {
                                                    grabber.release();
                                                } catch (Throwable ignore) {
                                                }
                                                frameData = null;
                                            }

                                            if (meta == null && frameData != null) {
                                                // Art bytes are decoded twice: first for bounds,
                                                // which returns null, then with a sample size
                                                // derived from those bounds.
                                                BitmapFactory.Options opts = newDecodeBoundsOptions();
                                                meta = decodeBytes(frameData);
                                                if (meta == null && opts.outWidth > 0 && opts.outHeight > 0) {
                                                    setSampleSizeFor(opts.outWidth, opts.outHeight);
                                                    meta = decodeBytes(frameData);
                                                }
                                            }
                                        }

                                        if (meta != null) {
                                            int decodedWidth = meta.getWidth();
                                            int decodedHeight = meta.getHeight();
                                            if (decodedWidth > 0 && decodedHeight > 0) {
                                                // No source size is known here, so the decoded size
                                                // serves as both. scaleMatrix's computed height then
                                                // equals the decoded height, and no rows are
                                                // trimmed.
                                                meta = scaleBitmap(meta, decodedWidth, decodedHeight, decodedWidth, decodedHeight);
                                                drawable = deliverBitmap(task, key, meta);
                                                markTask(task, false);
                                                boolean saved = false;
                                                if (writeEnabled) {
                                                    saved = saveBitmap(meta, outFile);
                                                    if (saved && listener != null)
                                                        listener.onPathLoaded(task, key);
                                                }
                                                loaded = saved;
                                            }
                                        }
                                    }
                                } finally {
                                    // Runs for every generate attempt. A file without a successful
                                    // save is deleted, ThumbnailManager.deliver receives the key
                                    // and a possibly null drawable, and the task is marked
                                    // inactive unless that already happened.
                                    if (writeEnabled && !loaded)
                                        deleteFile(outFile);
                                    ThumbnailManager.deliver(key, drawable);
                                    markTask(task, false);
                                }
                            }
                        }
                    } catch (Throwable th) {
                    }
                }
            } finally {
                WakeLockManager.releaseLock();
            }
        }

        // Cleared only after the loop and wake lock are finished, so startLoading ignores calls
        // until this run is fully over.
        running.set(false);
    }

    final void notifyLoaded(FileItem task, Drawable drawable) {
        // Suppressed once cancelled, so a result that finishes after cancelLoading is still cached
        // by deliverDrawable but not reported to the listener.
        if (listener != null && !cancelled.get())
            listener.onImageLoaded(task, drawable);
    }

    /**
     * Stores position - 1 because nextTask pre-increments before probing. For example, position 5
     * makes the next task come from slot 5, or from the first non-null slot after it with
     * wrap-around. Positions out of range are ignored.
     */
    public final void setQueuePosition(int position) {
        synchronized (queue) {
            if (position >= 0 && position < queue.size())
                queueIndex = position - 1;
        }
    }
}
