/*
 * Callback for a finished file transfer, received or sent, carrying name, MIME, type and hash
 * bytes, and both sizes.
 */
package it.medieval.blueftp.bluetooth_servers;

public interface IFileTransfer
{
    public void onFileReceived(final String name, final String mime, final byte[] type, final byte[] hash, final long in_size, final long out_size);
    public void onFileSent(final String name, final String mime, final byte[] type, final byte[] hash, final long in_size, final long out_size);
}
