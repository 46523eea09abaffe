/*
 * Holds the thumbnail edge length in pixels, 160 scaled by display density, as both int and
 * double, plus a memory budget of a quarter of the heap.
 */
package it.medieval.blueftp.thumbs;

import android.util.DisplayMetrics;

public final class ThumbnailDimension
{
    private static final double BASE_DENSITY = 160.0;
    public static double Wd;
    public static double Hd;
    public static int Wi;
    public static int Hi;
    public static final long MAX_RAM;

    static
    {
        init(1.0);

        long max = Runtime.getRuntime().maxMemory();
        // A maxMemory of 64 MiB gives 16 MiB; a non-positive value falls back to 16 MiB.
        MAX_RAM = max > 0L ? max / 4L : 16L * 1048576L;
    }

    public static final void init(DisplayMetrics dm)
    {
        if (dm != null)
            init(dm.density);
    }

    /**
     * A density of 1.5 gives 240; zero or less keeps the previous values.
     */
    private static final void init(double density)
    {
        if (density > 0.0)
            Hi = Wi = (int)(BASE_DENSITY * density);
        else
            return;

        Hd = Wd = (double)Wi;
    }
}
