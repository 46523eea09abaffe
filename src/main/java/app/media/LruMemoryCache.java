/*
 * Holds up to 30 bitmap drawables in an access-ordered LinkedHashMap and falls back to the
 * ThumbnailCache file decode on a miss. Because the base loadDrawable calls putDrawable after
 * decoding, a loaded thumbnail enters the map, and adding a 31st entry evicts the one used least
 * recently.
 */
package app.media;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.LinkedHashMap;
import java.util.Map;

final class LruMemoryCache extends ThumbnailCache {
    private final LruDrawableMap lru = new LruDrawableMap();

    protected LruMemoryCache() {
        super();
    }

    @Override
    public final synchronized Drawable loadDrawable(final String key, final boolean load) {
        final BitmapDrawable drawable = lru.get(key);
        return drawable != null ? drawable : super.loadDrawable(key, load);
    }

    @Override
    public final synchronized void putDrawable(final String key, final Drawable drawable) {
        // Drawables of any other type are not cached, and no error is raised.
        if (drawable instanceof BitmapDrawable) lru.put(key, (BitmapDrawable) drawable);
    }

    /** Simple LRU map of bounded size. */
    private static final class LruDrawableMap extends LinkedHashMap<String, BitmapDrawable> {
        private static final int maxSize = 0x1E; /* 30 */

        /**
         * Access order makes get move an entry to the end, so eviction drops whichever entry was
         * read or written longest ago.
         */
        public LruDrawableMap() { super(maxSize, 0.75f, true /* access order */); }

        @Override
        public final synchronized BitmapDrawable get(Object key) { return super.get(key); }

        @Override
        public final synchronized BitmapDrawable put(String key, BitmapDrawable value) { return super.put(key, value); }

        @Override
        public final synchronized void clear() { super.clear(); }

        @Override
        protected final boolean removeEldestEntry(final Map.Entry<String, BitmapDrawable> eldest) { return (size() > maxSize); }
    }
}
