/*
 * Keeps global display density values and the memory-cache byte limit. MAX_CACHE_BYTES is a
 * quarter of the VM's maximum heap, or 16 MiB when that value is zero or less, so a 256 MiB heap
 * gives 64 MiB.
 */
package app.media;

import android.util.DisplayMetrics;

public final class CacheSizing {
    public static double displayScale;
    // densities
    public static int displayDpi;
    public static double scale;
    public static int dpi;
    // maximum bytes cache limit
    public static final long MAX_CACHE_BYTES;

    static {
        setDensity(1.0D);
        final long mm = Runtime.getRuntime().maxMemory();
        MAX_CACHE_BYTES = mm > 0 ? (mm / 4) : (1024 * 1024 * 16 /* 16MB */);
    }

    private static final void setDensity(double s) {
        if (s > 0) {
            // DENSITY_DEFAULT is 160, so density 1.5 gives 240 dpi; densities of zero or less keep
            // the previous values.
            int dpi = (int) (DisplayMetrics.DENSITY_DEFAULT * s);
            displayDpi = dpi;
            CacheSizing.dpi = dpi;
            scale = (1.0D * dpi);
            displayScale = scale;
            scale = dpi;
        }
    }

    public static final void updateDensity(final DisplayMetrics dm) {
        if (dm != null) setDensity(dm.density);
    }
}
