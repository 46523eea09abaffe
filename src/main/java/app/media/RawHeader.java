package app.media;

/**
 * Size and pixel mode of a raw pixel dump, read from its file name and length.
 */
final class RawHeader {
    final int width;
    final int height;
    final int length;
    final int format;

    /**
     * A plain holder; the values are stored as given, without checks.
     */
    RawHeader(final int width, final int height, final int length, final int format) {
        this.width = width;
        this.height = height;
        this.length = length;
        this.format = format;
    }
}
