/*
 * Holds a square thumbnail side length and a memory budget, both scaled from a screen density;
 * class loading applies density 1.0.
 */
package it.medieval.blueftp.files;

import android.util.DisplayMetrics;

public final class ThumbnailDimension
{
    public  static int    Wi;
    public  static int    Hi;
    public  static double Wd;
    public  static double Hd;
    public  static long   Ram;

    private static final double BASE_DENSITY = 160.0;
    private static final int    BASE_RAM_MB  = 32;

    static
    {
        init(1.0);
    }

    public static final void init(final DisplayMetrics dm)
    {
        if (dm != null)
            ThumbnailDimension.init(dm.density);
    }

    private static final void init(final double density)
    {
        // A zero or negative density leaves the previous values unchanged.
        if (density > 0.0)
        {
            // For example, density 1.5 gives (long) 48 << 20, a 48 MiB budget.
            ThumbnailDimension.Ram = (long) (ThumbnailDimension.BASE_RAM_MB * density) << 20;
            // Density 1.5 gives 240-pixel sides.
            ThumbnailDimension.Wi  = ThumbnailDimension.Hi = (int) (ThumbnailDimension.BASE_DENSITY * density);
            ThumbnailDimension.Wd  = ThumbnailDimension.Hd = (double) ThumbnailDimension.Wi;
        }
    }

}
