package it.medieval.blueftp.files;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;

final class ThumbnailManager
{
    private ArrayList<String>              key  = new ArrayList<String>();
    private final HashMap<String,Drawable> thumb = new HashMap<String,Drawable>();
    private long current_size;

    public ThumbnailManager()
    {
        super();
    }

    public final synchronized Drawable get(final String name)
    {
        return this.thumb.get(name);
    }

    public final synchronized void put(final String name, final Drawable draw)
    {
        // A replaced name keeps its old size in current_size and is not appended again.
        if (this.thumb.put(name, draw) == null)
        {
            // Mi garantisco di rispettare l'ordine dell'ArrayList e di non avere due coppie
            // con lo stesso nome, quindi uso un'accoppiata put/add piuttosto di che add/put.
            this.key.add(name);

            // Controllo se devo purgare la memoria
            if ((this.current_size += guessSize(draw)) > ThumbnailDimension.Ram)
                this.purgeMemory();
        }
    }

    public final synchronized void clear()
    {
        this.key.clear();
        this.thumb.clear();
        this.current_size = 0L;
    }

    /**
     * PRIVATE.
     */
    private final void purgeMemory()
    {
        int pos, n;

        // Rimuovo i più vecchi finché la memoria scende sotto la metà del limite
        for (pos = 0, n = this.key.size(); ; )
        {
            // Entries are evicted oldest first, in insertion order; a name already replaced in the
            // map may be missing, so null is skipped.
            final Drawable purge = this.thumb.remove(this.key.get(pos++));
            if (purge != null)
                this.current_size -= guessSize(purge);
            // Eviction stops once usage is at most half of Ram (e.g. 16 MiB of 32 MiB), so a purge
            // does not run on every later put.
            if (this.current_size <= (ThumbnailDimension.Ram >>> 1) || pos >= n)
                break;
        }

        // The surviving names are copied into a new list so that evicted names are dropped from
        // the key order.
        if (pos < n) // Non sono finiti!
            this.key = new ArrayList<String>(this.key.subList(pos, n));
        else
            this.key = new ArrayList<String>();
    }

    private static final long guessSize(final Drawable draw)
    {
        // This assumes 4 bytes per pixel: a 160x160 thumbnail counts as 102400 bytes. Negative
        // intrinsic sizes are not guarded.
        return draw.getIntrinsicWidth() * draw.getIntrinsicHeight() << 2;
    }

}
