/*
 * Runs a background worker that takes file items from a queue shared with a Thumbnailer, builds a
 * thumbnail Drawable for each one and reports it through an IThumbsNotifier. For each item it
 * checks the in-memory cache first. A lock on the thumbnail file then decides whether to reload a
 * saved thumbnail or build a new one from an APK icon, audio album art, a video frame or an image,
 * optionally taken from system thumbnail files, including a ".raw" pixel format. New thumbnails
 * are scaled to ThumbnailDimension, cached, announced and saved. startThumbs and stopThumbs act
 * from other threads through the shared `input`, `opts`, `stop` and `processing` references.
 */
package it.medieval.blueftp.thumbs;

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

import it.medieval.blueftp.MediaManager;
import it.medieval.library.file.FileItem;
import it.medieval.library.file.local.LocalFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Single-use worker: the queue list and its counters are shared with the Thumbnailer and guarded
 * by locking on `list`, while the decode stream and options sit in atomic references so stopThumbs
 * can cancel a decode that is in progress.
 */
final class ThumbnailerThread extends Thread {
    private final IThumbsNotifier iface;
    private final ArrayList<FileItem> list;
    /**
     * list_pos is the slot last handed out (-1 before the first), and list_count is how many slots
     * still hold an item.
     */
    private int list_pos, list_count;
    /**
     * Shared with the Thumbnailer; holds the item currently marked busy, or null.
     */
    private final AtomicReference<FileItem> processing;
    private final AtomicBoolean run, stop;
    /**
     * Options used by the current BitmapFactory decode; stopThumbs cancels through whichever
     * instance is stored here.
     */
    private final AtomicReference<BitmapFactory.Options> opts;
    private final AtomicReference<InputStream> input;
    private final Context context;
    private final boolean syst;

    /**
     * Names of thumbnail files currently being written by saveBitmap, shared by all instances;
     * isWriting reads it.
     */
    private static final HashSet<String> writing = new HashSet<String>();
    /**
     * Holds 1/ln 2, so ln(x) * LOG2 is log base 2 of x.
     */
    private static final double LOG2 = 1.0d / Math.log(2.0d);
    /**
     * Images at least this many pixels may use a system thumbnail instead of being decoded from
     * the file.
     */
    private static final int MIN_SYS_PIXELS = 640 * 480; // 307200

    private static final int SAVE_QUALITY = 100;

    private static final String RAW_EXT = ".raw";
    private static final String RAW_MODE = "-mode=";
    private static final String RAW_HEIGHT = "-gH=";
    private static final char RAW_SEPARE = '-';

    /**
     * Copies the queue state from the Thumbnailer instance. It sets base options at once so `opts`
     * is never null when stopThumbs calls requestCancelDecode.
     */
    public ThumbnailerThread(Context context, Thumbnailer thumbnailerInstance, boolean use_sys_thumbs) {
        setPriority(Thread.MIN_PRIORITY);
        syst = use_sys_thumbs;
        this.context = context;
        run = new AtomicBoolean();
        stop = new AtomicBoolean();
        opts = new AtomicReference<BitmapFactory.Options>();
        input = new AtomicReference<InputStream>();
        iface = Thumbnailer.getInterfaceInstance(thumbnailerInstance);
        list = thumbnailerInstance.getListArray();
        list_pos = -1;
        list_count = thumbnailerInstance.getListCount();
        processing = thumbnailerInstance.processing;
        bmpBaseOptions();
    }

    @Override
    public final void run() {
        // has_cache decides whether thumbnails are saved to disk and whether failed files are
        // deleted.
        final boolean has_cache = Thumbnailer.makeSurePathExists();
        final Resources cRes = context.getResources();
        final PackageManager pm = context.getPackageManager();
        // The default activity icon's bitmap is the reference that validApplicationIcon compares
        // by identity, to tell when an APK gave no icon of its own.
        final Drawable apk_drawable = pm.getDefaultActivityIcon();
        final Bitmap apk_bitmap = (apk_drawable instanceof BitmapDrawable ? ((BitmapDrawable) apk_drawable).getBitmap() : null);
        if (syst)
            try { ThumbnailerSystem.cacherize(context); } catch (Throwable err) {}
        if (hasQueue())
            while (!stop.get()) {
                final FileItem item = nextQueue();
                if (item == null)
                    break;
                // Clears any busy marker left by the previous item so that notifyBusy(item,true)
                // can claim it.
                processing.set(null);
                try {
                    final FileItem original = item.getOriginal();
                    final String thumb_name = Thumbnailer.thumbName(original);
                    // A cache hit is reported at once and skips locking and disk access.
                    Drawable draw = Thumbnailer.thumbnailCache.get(thumb_name,false);
                    if (draw != null) {
                        notifyThumb(item,draw);
                        continue;
                    }
                    final File thumb_file = new File(Thumbnailer.path,thumb_name);
                    // Only LOCK_EXISTS and LOCK_FREE lead to work; any other result leaves the
                    // item untouched in this pass.
                    final int lock = Thumbnailer.lockThumbnail(thumb_name,thumb_file,has_cache,this,item);
                    if (lock == Thumbnailer.LOCK_EXISTS) {
                        notifyBusy(item,true);
                        try {
                            // Resets to full-size decoding, because an earlier item may have left
                            // scaled or bounds-only options in `opts`.
                            bmpBaseOptions();
                            final Bitmap bitmap = loadBitmap(thumb_file);
                            storeAndNotifyThumb(item,thumb_name,bitmap);
                        }
                        finally {
                            notifyBusy(item,false);
                        }
                        continue;
                    }
                    else if (lock == Thumbnailer.LOCK_FREE) {
                        notifyBusy(item,true);
                        // Stays false unless saveBitmap succeeds; the finally block uses it to
                        // delete a partial or unwanted thumbnail file.
                        boolean written = false;
                        try {
                            final MediaManager.FileType fileType = MediaManager.getFileType(original);
                            final boolean is_localfile = (original.getFileSystem() == LocalFileSystem.getInstance());
                            // APK icons come only from local files, because getPackageArchiveInfo
                            // needs a real path.
                            if (is_localfile && fileType == MediaManager.FileType.APP_ANDROID) {
                                final String apath = original.getPathname().toString() + original.getItemname();
                                final PackageInfo pi = pm.getPackageArchiveInfo(apath,0);
                                if ((pi != null) && (pi.applicationInfo != null)) {
                                    draw = pm.getApplicationIcon(pi.applicationInfo);
                                    // When the package manager returns the default icon and the
                                    // manifest names an icon resource, the icon is loaded straight
                                    // from the APK through a private AssetManager opened on the
                                    // archive.
                                    if ((!validApplicationIcon(draw,apk_bitmap)) && (pi.applicationInfo.icon != 0)) {
                                        final AssetManager am = newAssetManager(apath);
                                        if (am != null)
                                            try {
                                                final Resources res = new Resources(am,cRes.getDisplayMetrics(),cRes.getConfiguration());
                                                draw = res.getDrawable(pi.applicationInfo.icon);
                                            }
                                        finally {
                                            am.close();
                                        }
                                    }
                                    if (validApplicationIcon(draw,apk_bitmap)) {
                                        draw = storeAndNotifyThumb(item,thumb_name,draw);
                                        // Busy is cleared before the slow disk write, so the item
                                        // shows as done once its thumbnail is displayed.
                                        notifyBusy(item,false);
                                        if (has_cache) {
                                            written = saveBitmap(draw,thumb_file);
                                            if (written && (iface != null))
                                                iface.notifyThumbnailStored(item,thumb_name);
                                        }
                                    }
                                }
                            }
                            else if (is_localfile && (fileType == MediaManager.FileType.AUDIO || fileType == MediaManager.FileType.VIDEO)) {
                                byte[] raw = null;
                                Bitmap bitmap = null;
                                if (syst) {
                                    // A system thumbnail, if present, saves opening the media
                                    // file.
                                    final File f = ThumbnailerSystem.get(thumb_name);
                                    if (Thumbnailer.fileExists(f)) {
                                        bmpBaseOptions();
                                        bitmap = loadSystemThumbnail(f);
                                    }
                                }
                                if ((bitmap == null) && !stop.get()) {
                                    final String apath = original.getPathname().toString() + original.getItemname();
                                    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                    try {
                                        if (fileType == MediaManager.FileType.AUDIO) {
                                            // Audio yields encoded album-art bytes in raw; video
                                            // yields a decoded frame in bitmap.
                                            retriever.setMode(retriever.MODE_GET_METADATA_ONLY);
                                            retriever.setDataSource(apath);
                                            raw = retriever.extractAlbumArt();
                                        }
                                        else {
                                            retriever.setMode(retriever.MODE_CAPTURE_FRAME_ONLY);
                                            retriever.setDataSource(apath);
                                            bitmap = retriever.captureFrame();
                                        }
                                    }
                                    catch (Throwable err) {}
                                    finally {
                                        // Release is wrapped separately so that a failure while
                                        // releasing cannot hide the result already extracted.
                                        try { retriever.release(); }
                                        catch (Throwable err) {}
                                    }
                                    if ((bitmap == null) && (raw != null)) {
                                        // The first decode only reads bounds: BitmapFactory fills
                                        // tmp.outWidth and tmp.outHeight and normally returns
                                        // null. The second decode then samples the art down to
                                        // about thumbnail size.
                                        final BitmapFactory.Options tmp = bmpQueryOptions();
                                        bitmap = loadBitmap(raw);
                                        if (bitmap == null)
                                            if ((tmp.outWidth > 0) && (tmp.outHeight > 0)) {
                                                bmpScaleOptions(tmp.outWidth,tmp.outHeight);
                                                bitmap = loadBitmap(raw);
                                            }
                                    }
                                }
                                if (bitmap != null) {
                                    final int w = bitmap.getWidth(), h = bitmap.getHeight();
                                    if ((w > 0) && (h > 0)) {
                                        // Original and loaded sizes are equal here, so
                                        // calculateCropAndScale never crops and the frame or art
                                        // is only shrunk when larger than ThumbnailDimension.
                                        bitmap = scaleBitmap(bitmap,w,h,w,h);
                                        draw = storeAndNotifyThumb(item,thumb_name,bitmap);
                                        notifyBusy(item,false);
                                        if (has_cache) {
                                            written = saveBitmap(bitmap,thumb_file);
                                            if (written && (iface != null))
                                                iface.notifyThumbnailStored(item,thumb_name);
                                        }
                                    }
                                }
                            }
                            else if (fileType == MediaManager.FileType.IMAGE) {
                                // Bounds-only pass: bitmap stays null and tmp receives the real
                                // image size, which later drives both the system-thumbnail test
                                // and the sample size.
                                final BitmapFactory.Options tmp = bmpQueryOptions();
                                Bitmap bitmap = loadBitmap(item);
                                if ((tmp.outWidth > 0) && (tmp.outHeight > 0)) {
                                    // Example: a 640x480 image gives 307200 pixels, meeting
                                    // MIN_SYS_PIXELS, so an existing system thumbnail is used,
                                    // while a 320x240 image is always decoded from the file.
                                    if (syst && (bitmap == null) && ((tmp.outWidth * tmp.outHeight) >= MIN_SYS_PIXELS)) {
                                        final File f = ThumbnailerSystem.get(thumb_name);
                                        if (Thumbnailer.fileExists(f)) {
                                            bmpBaseOptions();
                                            bitmap = loadSystemThumbnail(f);
                                        }
                                    }
                                    if ((bitmap == null) && !stop.get()) {
                                        bmpScaleOptions(tmp.outWidth,tmp.outHeight);
                                        bitmap = loadBitmap(item);
                                    }
                                    if (bitmap != null) {
                                        final int w = bitmap.getWidth(), h = bitmap.getHeight();
                                        if ((w > 0) && (h > 0)) {
                                            // Passes the true image size so calculateCropAndScale
                                            // can keep the original aspect ratio even when the
                                            // bitmap came from a system thumbnail with a different
                                            // shape.
                                            bitmap = scaleBitmap(bitmap,tmp.outWidth,tmp.outHeight,w,h);
                                            draw = storeAndNotifyThumb(item,thumb_name,bitmap);
                                            notifyBusy(item,false);
                                            if (has_cache) {
                                                written = saveBitmap(bitmap,thumb_file);
                                                if (written && (iface != null))
                                                    iface.notifyThumbnailStored(item,thumb_name);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        finally {
                            // Removes the thumbnail file whenever nothing was saved, covering
                            // failed builds, unsupported types and exceptions.
                            if (has_cache && !written)
                                deleteThumb(thumb_file);
                            // Always releases the lock, passing the Drawable (null on failure) so
                            // the Thumbnailer can resolve anyone waiting on this name.
                            Thumbnailer.unlockThumbnail(thumb_name,draw);
                            notifyBusy(item,false);
                        }
                    }
                }
                catch (Throwable err) {}
            }
        // Marks the thread as finished once the queue is empty or a stop was requested.
        run.set(false);
    }

    public final synchronized void startThumbs() {
        // compareAndSet makes start() run at most once while the worker is marked running.
        if (run.compareAndSet(false,true)) {
            stop.set(false);
            start();
        }
    }

    public final synchronized void stopThumbs() {
        if (run.get()) {
            clearQueue();
            // Aborts a decode in progress on the current options, so the worker does not finish a
            // large image after the stop.
            opts.get().requestCancelDecode();
            // Setting stop under the `input` lock pairs with the loaders, which check stop under
            // the same lock before opening a stream. Either the loader sees stop and opens
            // nothing, or the stream it opened is closed here.
            synchronized (input) {
                stop.set(true);
                closeInput();
            }
            // Clears the busy state of whatever item was being processed, since the worker may not
            // reach its own notifyBusy(false).
            notifyBusy(processing.get(),false);
        }
    }

    public final boolean isRunning() {
        return run.get();
    }

    public static final boolean isWriting(String thumbName) {
        synchronized (writing) {
            return writing.contains(thumbName);
        }
    }

    public final boolean hasQueue() {
        synchronized (list) {
            return ((list_count > 0) && !list.isEmpty());
        }
    }

    /**
     * Makes the next nextQueue call start scanning at position. Example: poleQueue(5) sets
     * list_pos to 4, so slot 5 is taken next if it still holds an item.
     */
    public final void poleQueue(int position) {
        synchronized (list) {
            if ((position >= 0) && (position < list.size()))
                list_pos = (position - 1);
        }
    }

    private final void clearQueue() {
        synchronized (list) {
            list.clear();
            list_pos = -1;
            list_count = 0;
        }
    }

    /**
     * Scans the list circularly from the slot after list_pos, wrapping to 0. It takes the first
     * non-null entry, nulls the slot and decrements list_count. The loop only ends on a non-null
     * entry, so list_count must match the number of non-null slots.
     */
    private final FileItem nextQueue() {
        synchronized (list) {
            if (list_count <= 0)
                return null;
            final int list_size = list.size();
            FileItem ret = null;
            while (!false) {
                if (++list_pos >= list_size)
                    list_pos = 0;
                ret = list.get(list_pos);
                if (ret != null) {
                    list_count--;
                    list.set(list_pos,null);
                    return ret;
                }
            }
        }
    }

    /**
     * Returns the options so the caller can read outWidth and outHeight after the decode.
     */
    private final BitmapFactory.Options bmpQueryOptions() {
        final BitmapFactory.Options ret = new BitmapFactory.Options();
        ret.inJustDecodeBounds = true;
        opts.set(ret);
        return ret;
    }

    /**
     * inSampleSize is 2^shift_factor. A factor of 0 or less leaves the default, which means
     * full-size decoding.
     */
    private final void bmpScaleOptions(int shift_factor) {
        final BitmapFactory.Options temp = new BitmapFactory.Options();
        if (shift_factor > 0)
            temp.inSampleSize = (1 << shift_factor);
        opts.set(temp);
    }

    private final void bmpScaleOptions(int width, int height) {
        // The cast truncates, so the sample never shrinks below the thumbnail. Example: an image 6
        // times wider than Wd gives log2 6 ≈ 2.58, truncated to 2, so inSampleSize is 4.
        bmpScaleOptions((int) calculateShiftFactor(width,height));
    }

    private final void bmpBaseOptions() {
        bmpScaleOptions(0);
    }

    /**
     * Returns log base 2 of the larger of the width and height ratios to the thumbnail size.
     * Example: a source 8 times the width and 4 times the height of the thumbnail gives max(3, 2)
     * = 3. Sources smaller than the thumbnail give negative values.
     */
    private static final double calculateShiftFactor(int width, int height) {
        final double div_w = (width / ThumbnailDimension.Wd);
        final double div_h = (height / ThumbnailDimension.Hd);
        final double shift_w = (Math.log(div_w) * LOG2);
        final double shift_h = (Math.log(div_h) * LOG2);
        return Math.max(shift_w,shift_h);
    }

    /**
     * Fills m with a scale and returns the top-left region of the loaded bitmap to keep. Example:
     * original 400x300 (factor 0.75), loaded 200x200, so th = 150 < 200 and the region becomes
     * 200x150. For a 100x100 target, ret_w = 100 and ret_h = 75, so sx = sy = 0.5.
     */
    private static final Point calculateCropAndScale(final Matrix m, int originalW, int originalH, int loadedW, int loadedH, double targetW, double targetH) {
        final double factor = (double) originalH / (double) originalW;
        final int th = (int)(((double) loadedW * factor) + 0.5d);
        if ((th > 0) && (th < loadedH))
            loadedH = th;
        double ret_w = targetW;
        double ret_h = targetW * factor;
        // When the width-fitted height overflows the target, it fits by height instead, so the
        // result always lies inside targetW x targetH.
        if (ret_h > targetH) {
            ret_w = targetH / factor;
            ret_h = targetH;
        }
        final float sx = (float)(ret_w / (double) loadedW);
        final float sy = (float)(ret_h / (double) loadedH);
        m.setScale(sx,sy);
        return new Point(loadedW,loadedH);
    }

    private static final Bitmap scaleBitmap(Bitmap bitmap, int originalW, int originalH, int loadedW, int loadedH) {
        // Bitmaps already inside the integer thumbnail bounds are returned unchanged. Otherwise
        // the source is replaced and recycled, so callers must use only the returned bitmap.
        if ((loadedW > ThumbnailDimension.Wi) || (loadedH > ThumbnailDimension.Hi)) {
            final Matrix m = new Matrix();
            final Point p = calculateCropAndScale(m,originalW,originalH,loadedW,loadedH,ThumbnailDimension.Wd,ThumbnailDimension.Hd);
            final Bitmap old_bitmap = bitmap;
            bitmap = Bitmap.createBitmap(old_bitmap,0,0,p.x,p.y,m,true);
            old_bitmap.recycle();
        }
        return bitmap;
    }

    private final Bitmap loadSystemThumbnail(File file) {
        // Tries the ".raw" pixel format first. Files that queryRAW rejects fall back to ordinary
        // decoding.
        Bitmap ret = loadRAW(file);
        if (ret == null)
            ret = loadBitmap(file);
        return ret;
    }

    private final Bitmap loadBitmap(byte[] data) {
        Bitmap bitmap = null;
        try { bitmap = BitmapFactory.decodeByteArray(data,0,data.length,opts.get()); }
        catch (Throwable err) {}
        return bitmap;
    }

    private final Bitmap loadBitmap(FileItem item) {
        Bitmap ret = null;
        try {
            synchronized (input) {
                // stop is checked under the `input` lock so that stopThumbs cannot miss a stream
                // opened after it ran.
                input.set(stop.get() ? null : item.getFileSystem().openInputStream(item.getPathname(),item.getFilename(),item.getSize()));
            }
            ret = loadBitmap();
        }
        catch (Throwable err) {}
        return ret;
    }

    private final Bitmap loadBitmap(File file) {
        Bitmap ret = null;
        try {
            synchronized (input) {
                input.set(stop.get() ? null : new FileInputStream(file));
            }
            ret = loadBitmap();
        }
        catch (Throwable err) {}
        return ret;
    }

    /**
     * Decodes the stream last stored in `input`. The finally block closes it in every case,
     * including cancellation and null streams.
     */
    private final Bitmap loadBitmap() {
        Bitmap ret = null;
        try { ret = BitmapFactory.decodeStream(input.get(),null,opts.get()); }
        catch (Throwable err) {}
        finally {
            closeInput();
        }
        return ret;
    }

    /**
     * Only BitmapDrawables can be saved; any other Drawable counts as not written.
     */
    private final static boolean saveBitmap(Drawable draw, File file) {
        return ((draw instanceof BitmapDrawable) ? saveBitmap(((BitmapDrawable) draw).getBitmap(),file) : false);
    }

    private final static boolean saveBitmap(Bitmap bitmap, File file) {
        OutputStream out = null;
        boolean ret = false;
        try {
            final boolean has_alpha = bitmap.hasAlpha();
            final Bitmap.Config bmp_cfg = bitmap.getConfig();
            // Bitmaps with alpha are saved as PNG to keep transparency; the rest are saved as
            // JPEG.
            final Bitmap.CompressFormat bmp_format = (has_alpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
            synchronized (writing) {
                writing.add(file.getName());
            }
            out = new FileOutputStream(file);
            // A bitmap with no known config is first copied into a concrete config so that
            // compress gets pixels it can encode.
            if (bmp_cfg == null) {
                final Bitmap temp = bitmap.copy(has_alpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565,false);
                ret = temp.compress(bmp_format,SAVE_QUALITY,out);
                temp.recycle();
            }
            else
                ret = bitmap.compress(bmp_format,SAVE_QUALITY,out);
        }
        catch (Throwable err) {
            ret = false;
        }
        finally {
            if (out != null) {
                try { out.flush(); }
                catch (Throwable err) {}
                try { out.close(); }
                catch (Throwable err) {}
            }
            // Always unregisters the name, even after a failure, so isWriting cannot report a
            // stale write.
            synchronized (writing) {
                writing.remove(file.getName());
            }
        }
        return ret;
    }

    /**
     * Accepts only names ending ".raw" that carry both "-gH=" and "-mode=" integers and describe a
     * file with a positive size and width; everything else gives null.
     */
    private static final RAWFileInfo queryRAW(File file) {
        RAWFileInfo ret = null;
        if (file != null)
            try {
                final String fn = file.getName();
                if (fn.endsWith(RAW_EXT)) {
                    final int h = queryRAWparameter(fn,RAW_HEIGHT), mode = queryRAWparameter(fn,RAW_MODE);
                    if ((h != -1) && (mode != -1)) {
                        final int size = (int) file.length();
                        if (size > 0) {
                            final int w = queryRAWcalculateW(size,h,mode);
                            if (w > 0)
                                ret = new RAWFileInfo(w,h,size,mode);
                        }
                    }
                }
            }
        catch (Throwable err) {
            ret = null;
        }
        return ret;
    }

    /**
     * Reads the integer after field up to the next '-' or, failing that, the next '.'. Example: in
     * "a-mode=10-gH=96.raw", "-mode=" gives 10 (ends at '-') and "-gH=" gives 96 (ends at '.').
     * Missing or non-numeric values give -1.
     */
    private static final int queryRAWparameter(String filename, String field) {
        int ret = -1;
        try {
            int index1 = filename.indexOf(field);
            if (index1 >= 0) {
                index1 += field.length();
                if (index1 < filename.length()) {
                    int index2 = filename.indexOf(RAW_SEPARE,index1);
                    if (index2 < 0)
                        index2 = filename.indexOf('.',index1);
                    if (index2 > index1)
                        ret = Integer.parseInt(filename.substring(index1,index2));
                }
            }
        }
        catch (Throwable err) {}
        return ret;
    }

    // Raw thumbnails use two bytes per pixel.
    private static final int queryRAWcalculateW(int size, int h, int mode) {
        // Example: an 18432-byte file with h = 96 gives 18432 / 96 = 192 bytes per row, shifted
        // right once to 96 pixels.
        return (((size / h) >>> 1));
    }

    private final Bitmap loadRAW(File file) {
        final RAWFileInfo info = queryRAW(file);
        Bitmap ret = null;
        if (info != null)
            try {
                synchronized (input) {
                    // Same stop check under the lock as the other loaders, so a stop blocks
                    // opening a new raw stream.
                    input.set(stop.get() ? null : new FileInputStream(file));
                }
                ret = loadRAW(info);
            }
        catch (Throwable err) {}
        return ret;
    }

    /**
     * Reads info.size bytes from the stream in `input` and closes it. The bytes are then copied
     * directly into a new bitmap of info.w x info.h in the config chosen by the mode.
     */
    private final Bitmap loadRAW(RAWFileInfo info) {
        byte[] data = null;
        try {
            data = new byte[info.size];
            input.get().read(data);
        }
        catch (Throwable err) {}
        finally {
            closeInput();
        }
        Bitmap ret = null;
        if (data != null)
            try {
                final Bitmap temp = Bitmap.createBitmap(info.w,info.h,loadRAWconfig(info.mode));
                temp.copyPixelsFromBuffer(ByteBuffer.wrap(data));
                ret = temp;
            }
        catch (Throwable err) {}
        return ret;
    }

    /**
     * Mode 10 maps to RGB_565; every other mode value maps to ARGB_4444.
     */
    private static final Bitmap.Config loadRAWconfig(int mode) {
        switch (mode) {
            case 10:
                return Bitmap.Config.RGB_565;
            default:
                return Bitmap.Config.ARGB_4444;
        }
    }

    private static final Constructor<?> asset_constructor;
    private static final Method asset_addAssetPath;
    static {
        Constructor<?> asset_constructor_temp = null;
        Method asset_addAssetPath_temp = null;
        try {
            final Class<?> c = Class.forName("android.content.res.AssetManager");
            asset_constructor_temp = c.getConstructor();
            asset_constructor_temp.setAccessible(true);
            asset_addAssetPath_temp = c.getMethod("addAssetPath",String.class);
            asset_addAssetPath_temp.setAccessible(true);
        }
        catch (Throwable err) {}
        finally {
            // Assigning in finally gives the static finals exactly one value even when the lookup
            // throws.
            asset_constructor = asset_constructor_temp;
            asset_addAssetPath = asset_addAssetPath_temp;
        }
    }

    /**
     * Returns an AssetManager that reads resources from the archive at pathname, or null when
     * reflection is unavailable or fails. The caller must close it.
     */
    private static final AssetManager newAssetManager(String pathname) {
        if (asset_constructor != null && asset_addAssetPath != null)
            try {
                final AssetManager ret = (AssetManager) asset_constructor.newInstance();
                asset_addAssetPath.invoke(ret,pathname);
                return ret;
            }
        catch (Throwable err) {}
        return null;
    }

    private static final boolean validApplicationIcon(final Drawable loadedIcon, final Bitmap defaultIcon) {
        // Compares by identity: an icon is rejected when it is not a BitmapDrawable or when it
        // shares the exact Bitmap object of the default activity icon.
        return ((loadedIcon instanceof BitmapDrawable) && ((BitmapDrawable) loadedIcon).getBitmap() != defaultIcon);
    }

    private final void closeInput() {
        // getAndSet hands each stream to exactly one caller, so the worker and stopThumbs never
        // both close the same stream.
        final InputStream in = input.getAndSet(null);
        if (in != null)
            try { in.close(); }
        catch (Throwable err) {}
    }

    private static final void deleteThumb(File file) {
        try {
            // Falls back to deletion at VM exit when the file cannot be removed now.
            if (!file.delete())
                file.deleteOnExit();
        }
        catch (Throwable err) {}
    }

    private final Drawable storeAndNotifyThumb(final FileItem item, final String thumb_name, final Bitmap bitmap) {
        return storeAndNotifyThumb(item,thumb_name,(bitmap != null ? new BitmapDrawable(bitmap) : null));
    }

    /**
     * Caches and announces only non-null Drawables and returns the argument, so callers can keep
     * it for unlockThumbnail.
     */
    private final Drawable storeAndNotifyThumb(final FileItem item, final String thumb_name, final Drawable draw) {
        if (draw != null) {
            Thumbnailer.thumbnailCache.put(thumb_name,draw);
            notifyThumb(item,draw);
        }
        return draw;
    }

    final void notifyThumb(final FileItem item, final Drawable draw) {
        // Results are suppressed after a stop so that no thumbnail arrives for a cleared queue.
        if ((iface != null) && !stop.get())
            iface.notifyThumbnailLoaded(item,draw);
    }

    private final void notifyBusy(final FileItem item, final boolean busy) {
        // The compareAndSet only lets null become item when busy, and item become null when not
        // busy, so each change is reported once. The repeated notifyBusy(false) calls in run are
        // then harmless no-ops.
        if ((item != null) && processing.compareAndSet(busy ? null : item, busy ? item : null) && (iface != null))
            iface.notifyThumbnailState(item,busy);
    }
}
