package app.transfer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import obex.server.ObexServer;

/**
 * Mutable record of one file in a transfer, bound to the access state of the server that accepted
 * it.
 */
public final class TransferItem
{
    // - public fields -----------------------------------------------------------------------------------------------------------------------------------

    public String name;
    public File file;
    public String deviceAddress;
    public InputStream inputStream;
    public OutputStream outputStream;
    public byte[] localChecksum;
    public byte[] remoteChecksum;

    /**
     * Stored as given; nothing here checks that the compressed size is not larger than the
     * original.
     */
    public long compressedSize;
    public long originalSize;

    // - public constructors -----------------------------------------------------------------------------------------------------------------------------

    public TransferItem(final ObexServer.AccessState owner)
    {
        // The owner is fixed at construction; every other field is public and may be set later.
        this.owner = owner;
    }

    // - public final fields -----------------------------------------------------------------------------------------------------------------------------

    public final ObexServer.AccessState owner;
}
