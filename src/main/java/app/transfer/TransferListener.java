package app.transfer;

/**
 * Receives the start and end of each transfer with both checksums and the compressed and original
 * sizes.
 */
public interface TransferListener
{
    /**
     * Called when a transfer starts.
     */
    public void onTransferStarted(String filename, String deviceAddress, byte[] local_checksum, byte[] remote_checksum, long csize, long osize);

    /**
     * Called when a transfer finishes.
     */
    public void onTransferFinished(String filename, String deviceAddress, byte[] local_checksum, byte[] remote_checksum, long csize, long osize);
}
