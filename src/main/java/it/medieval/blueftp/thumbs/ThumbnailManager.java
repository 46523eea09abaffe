/*
 * Caches thumbnail drawables in memory, keyed by thumbnail file name, filling misses by decoding
 * files from the thumbnail directory and bounding the total by an estimated byte size. When an
 * insertion would pass the budget the cache is cleared, except for entries whose bitmap appears in
 * the static cold map; those survive and all other bitmaps are recycled. Instance methods lock the
 * manager, and the cold map is guarded by its own monitor.
 */
package it.medieval.blueftp.thumbs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public final class ThumbnailManager
{
    private static final HashMap<Object, Bitmap> cold;
    private HashMap<String, Drawable> thumb;
    private long current_size;

    static
    {
        cold = new HashMap<Object, Bitmap>();
    }

    public ThumbnailManager()
    {
        thumb = new HashMap<String, Drawable>();
    }

    public final synchronized Drawable get(String name, boolean fullLoad)
    {
        Drawable ret = thumb.get(name);

        // A miss decodes from disk only when fullLoad is set and the file is not being written;
        // any decode error is swallowed and yields null.
        if (ret == null && fullLoad && !ThumbnailerThread.isWriting(name))
        {
            // Effettua il decoding
            try
            {
                Bitmap bmp = BitmapFactory.decodeFile(Thumbnailer.spath + name);
                if (bmp != null)
                {
                    ret = new BitmapDrawable(bmp);
                    put(name, ret);
                }
            }
            catch (Throwable e)
            {
            }
        }

        return ret;
    }

    public final synchronized void put(String name, Drawable draw)
    {
        // Going over the budget clears the whole cache before the new entry is added. The new
        // entry is always kept, and counted after the clear; a replaced entry stops counting.
        if (current_size + guessSize(draw) > ThumbnailDimension.MAX_RAM)
            clear();

        final Drawable old = thumb.put(name, draw);
        if (old != null)
            current_size -= guessSize(old);
        current_size += guessSize(draw);
    }

    public final synchronized void clear()
    {
        HashMap<String, Drawable> old_thumb = thumb;
        thumb = new HashMap<String, Drawable>();
        current_size = 0L;

        for (Map.Entry<String, Drawable> e : old_thumb.entrySet())
        {
            Drawable d = e.getValue();

            if (d != null)
            {
                // Assumes every cached drawable is a BitmapDrawable; cold-listed bitmaps are kept
                // and recounted, all others are recycled and must not be drawn afterwards.
                Bitmap b = ((BitmapDrawable)d).getBitmap();
                boolean contains;

                synchronized (cold)
                {
                    contains = cold.containsValue(b);
                }

                if (contains)
                {
                    thumb.put(e.getKey(), d);
                    current_size += guessSize(d);

                    continue;
                }

                b.recycle();
            }
        }

        old_thumb.clear();
        System.gc();
    }

    public static final void addColdList(Object key, Bitmap bitmap)
    {
        synchronized (cold)
        {
            cold.put(key, bitmap);
        }
    }

    public static final void delColdList(Object key)
    {
        synchronized (cold)
        {
            cold.remove(key);
        }
    }

    /**
     * Estimates four bytes per pixel, so a 160 by 160 drawable counts as 102400 bytes; the
     * multiply binds tighter than the shift.
     */
    private static final long guessSize(Drawable draw)
    {
        return (long)draw.getIntrinsicWidth() * (long)draw.getIntrinsicHeight() << 2;
    }
}
