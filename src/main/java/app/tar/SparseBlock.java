/*
 * Holds one sparse region: where it starts in the expanded file, how many data bytes it holds, and
 * that count rounded up to 512.
 */
package app.tar;

final class SparseBlock {
    protected final long offset;

    protected final long numBytes;

    protected final long paddedLength;

    public SparseBlock(final long offset, final long numBytes) {
        this.offset = offset;
        this.numBytes = numBytes;
        this.paddedLength = TarUtils.roundUpToRecord(numBytes);
    }
}
