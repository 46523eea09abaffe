/*
 * Caches drawables in an unbounded map and tracks their approximate total byte size. When a put
 * pushes that total past CacheSizing.MAX_CACHE_BYTES, the whole map is swept. Entries whose bitmap
 * is still held in the shared bitmapRefs registry are kept and counted again; the others have
 * their bitmap recycled and are dropped.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class RecyclingMemoryCache extends ThumbnailCache {
    private HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();
    private long cacheSize;

    protected RecyclingMemoryCache() {
        super();
    }

    /** Remove bitmaps that aren't registered in bitmapRefs anymore. */
    private final synchronized void evictUnreferenced() {
        final HashMap<String, Drawable> oldDrawables = drawables;
        drawables = new HashMap<String, Drawable>();
        // The total is rebuilt from the surviving entries only, as they are copied back below.
        cacheSize = 0L;

        final Iterator<Map.Entry<String, Drawable>> it = oldDrawables.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<String, Drawable> ent = it.next();
            Drawable dr = ent.getValue();
            if (dr != null) {
                // The cast requires every stored drawable to be a BitmapDrawable.
                final Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
                boolean notGarbage;
                synchronized (bitmapRefs) {
                    notGarbage = bitmapRefs.containsValue(bitmap);
                }

                if (notGarbage) {
                    drawables.put(ent.getKey(), dr);
                    cacheSize += sizeOf(dr);
                } else {
                    // not referenced anymore
                    bitmap.recycle();
                }
            }
        }
        oldDrawables.clear();
        System.gc();
    }

    /** Approximate bitmap byte size. */
    private static final long sizeOf(final Drawable value) {
        // Width times height, shifted left by 2, so each pixel counts 4 bytes: a 100 by 50
        // drawable counts as 20000. The long cast keeps the product from overflowing int.
        return ((long) value.getIntrinsicWidth() * value.getIntrinsicHeight()) << 2;
    }

    @Override
    public final synchronized Drawable loadDrawable(final String key, final boolean load) {
        final Drawable drawable = drawables.get(key);
        return drawable != null ? drawable : super.loadDrawable(key, load);
    }

    @Override
    public final synchronized void putDrawable(final String key, final Drawable drawable) {
        cacheSize += sizeOf(drawable);

        // The new drawable is stored after the sweep, so that sweep can never recycle the drawable
        // being added.
        if (cacheSize > CacheSizing.MAX_CACHE_BYTES) evictUnreferenced();

        drawables.put(key, drawable);
    }
}
