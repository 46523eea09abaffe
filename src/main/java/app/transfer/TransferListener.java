package app.transfer;

/**
 * Receives each file received or sent, with its folder, name, type and time headers, the bytes
 * moved and the announced length.
 */
public interface TransferListener
{
    public void onFileReceived(String folder, String name, byte[] type, byte[] time, long bytes, long length);

    public void onFileSent(String folder, String name, byte[] type, byte[] time, long bytes, long length);
}
