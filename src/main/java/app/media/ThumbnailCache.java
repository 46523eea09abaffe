/*
 * Base for the in-memory thumbnail caches. loadDrawable decodes the file named by the key in the
 * thumbnail directory and hands the result to the subclass's putDrawable. The static bitmapRefs
 * registry records which bitmaps are still held by some waiter object. create picks
 * RecyclingMemoryCache or LruMemoryCache using the same SdkVersion check that controls whether the
 * registry is updated.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import it.medieval.blueftp.SdkVersion;

import java.util.HashMap;

public abstract class ThumbnailCache {
    protected static final HashMap<Object, Bitmap> bitmapRefs = new HashMap<Object, Bitmap>();

    public Drawable loadDrawable(final String key, final boolean load) {
        final Drawable d;
        // Returns null without touching storage when loading is off or ThumbnailLoader reports the
        // key as pending.
        if (!load || ThumbnailLoader.isPending(key)) return null;
        try {
            final Bitmap bitmap = BitmapFactory.decodeFile(ThumbnailManager.thumbnailDirPath + key);
            // A missing or undecodable file gives null, and so does any exception during decoding.
            if (bitmap == null) return null;
            d = new BitmapDrawable(bitmap);
        } catch (Throwable e) {
            return null;
        }
        try {
            // A failure while caching does not stop the decoded drawable from being returned.
            putDrawable(key, d);
        } catch (Throwable e) { /* soft error */ }
        return d;
    }

    public abstract void putDrawable(final String key, final Drawable drawable);

    public static final void removeBitmap(final Object waiter) {
        if (SdkVersion.isAtLeastApi14(SdkVersion.SdkComparison.BEFORE_OR_EQUAL)) {
            synchronized(bitmapRefs) { bitmapRefs.remove(waiter); }
        }
    }

    public static final void addBitmap(final Object waiter, final Bitmap bitmap) {
        if (SdkVersion.isAtLeastApi14(SdkVersion.SdkComparison.BEFORE_OR_EQUAL)) {
            synchronized(bitmapRefs) { bitmapRefs.put(waiter, bitmap); }
        }
    }

    public static final ThumbnailCache create() {
        return (SdkVersion.isAtLeastApi14(SdkVersion.SdkComparison.BEFORE_OR_EQUAL))
               ? (new RecyclingMemoryCache())
               : (new LruMemoryCache());
    }
}
