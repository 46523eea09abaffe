package it.medieval.blueftp.utily;

import android.graphics.Point;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * This class is used to store the system utility methods used in the tool.
 */
public final class Utily {
 /*CONSTRAINTS*/
    /**
     * Length names for size of the files in the directory tree!
     */
    private static final String[] SIZEPOSTFIX = {
        //Used in sizeString
        "bytes","KiB","MiB","GiB","TiB","PiB","EiB","ZiB","YiB"
    };

 /*HELPERS*/
    /**
     * Separators of the digits from the fraction digits.
     */
    private static final char DECIMAL_SEPARATOR;
    /**
     * These are read once from the default locale when the class loads; a later locale change is
     * not picked up.
     */
    private static final char GROUP_SEPARATOR;

 /*INITIALIZATION*/
    static {
        //Retrieve the decimal separator and digit group separator
        final DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance();
        final DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
        DECIMAL_SEPARATOR = dfs.getDecimalSeparator();
        GROUP_SEPARATOR = dfs.getGroupingSeparator();
    }

 /*ACCESSORS*/
    public static final String sizeString(final long size) {
        final StringBuilder sb;
        long t = size;
        long s = t;
        int c = 0;

        //Searches the right postfix for the string
        while (t > 1024) {
            ++c;
            s = t;
            t >>>= 10;
        }
        //Build the output string
        if (c > 0) { //Put fraction digits!
            // This is two fraction digits, truncated. For 1536, s=1536 and s&0x3ff=512, so m=50
            // and the result is "1.50 KiB".
            final long m = (long)(100.0*((double)(s&0x3ff)/1024));
            sb = new StringBuilder(Long.toString(t)).append(DECIMAL_SEPARATOR).append((m < 10) ? "0" : "").append(Long.toString(m));
        }
        else {
            sb = new StringBuilder(Long.toString(t));
        }
        // A long tops out near 8 EiB, so c never goes past 6 and the index stays inside
        // SIZEPOSTFIX.
        return sb.append(" ").append(SIZEPOSTFIX[c]).toString();
    }

    /**
     * This groups digits by threes from the right, e.g. 1234567 becomes "1,234,567" with a ','
     * separator. A minus sign counts as a digit here, so -123 becomes "-,123".
     */
    public static final String dotString(final long size) {
        final String temp = Long.toString(size);
        final StringBuffer sb = new StringBuffer();

        int old = 0;
        // Starting at length%3 makes the first group hold the leftover 1 or 2 digits. When the
        // length is a multiple of 3 the start is 0, and the i != old test then skips writing an
        // empty leading group.
        for (int i = temp.length()%3; i < temp.length(); i += 3) {
            if (i != old) {
                sb.append(temp.substring(old,i));
                sb.append(GROUP_SEPARATOR);
            }
            old = i;
        }
        sb.append(temp.substring(old,temp.length()));
        return sb.toString();
    }

    public static final String byteString(final long size) {
        return new StringBuilder(dotString(size)).append(" ").append(SIZEPOSTFIX[0]).toString();
    }

    public static final String blankString() {
        return blankString(128);
    }

    /**
     * The loop runs to sb.capacity() rather than size, so the result has capacity() blanks. A
     * negative size throws NegativeArraySizeException.
     */
    public static final String blankString(final int size) {
        final StringBuffer sb = new StringBuffer(size);
        for (int i = 0; i < sb.capacity(); i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * This scales to the destination width first and, if the height then overflows, scales to the
     * height instead, keeping the aspect ratio. With src_w 0 the ratio is infinite or NaN.
     */
    public static final Point fitToSize(final int src_w, final int src_h, final int dst_w, final int dst_h) {
        final double ratio = ((double)src_h/(double)src_w);
        final Point ret = new Point();

        ret.x = dst_w;
        ret.y = (int)(dst_w*ratio +0.5);
        if (ret.y > dst_h) {
            ret.y = dst_h;
            ret.x = (int)((double)dst_h/ratio +0.5);
        }
        return ret;
    }
}
