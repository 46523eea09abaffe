/*
 * Holds the state of one file in an OBEX exchange: folder, file, name, its streams, raw type and
 * time bytes, a byte count and a length. Only owner is final; every other field can be set freely.
 */
package app.transfer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import obex.server.ObexServer;

public final class TransferItem
{
    // - public fields -----------------------------------------------------------------------------------------------------------------------------------

    public String folder;
    public File file;
    public String name;
    public InputStream inputStream;
    public OutputStream outputStream;
    public byte[] type;
    public byte[] time;

    public long bytes;
    public long length;

    // - public constructors -----------------------------------------------------------------------------------------------------------------------------

    public TransferItem(final ObexServer.AccessState owner)
    {
        this.owner = owner;
    }

    // - public final fields -----------------------------------------------------------------------------------------------------------------------------

    public final ObexServer.AccessState owner;
}
