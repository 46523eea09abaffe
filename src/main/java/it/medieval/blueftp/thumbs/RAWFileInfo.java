/*
 * Immutable holder of four integers, w, h, size and mode, set once by the constructor.
 */
package it.medieval.blueftp.thumbs;

final class RAWFileInfo
{
    public final int w;
    public final int h;
    public final int size;
    public final int mode;

    public RAWFileInfo(int w, int h, int size, int mode)
    {
        this.w = w;
        this.h = h;
        this.size = size;
        this.mode = mode;
    }
}
