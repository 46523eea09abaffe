/*
 * Sends an app-wide broadcast carrying a file path and two sizes; any failure, including a null
 * context or file, is swallowed.
 */
package app.transfer;

import android.content.Context;
import android.content.Intent;

import java.io.File;

public final class TransferBroadcast
{
    public static final void sendTransferBroadcast(Context ctx, File file, long csize, long osize)
    {
        try
        {
            final Intent msg = new Intent("it.medieval.bluetooth.broadcast.item");
            msg.putExtra("extra_file", file.toString());
            msg.putExtra("extra_csize", csize);
            msg.putExtra("extra_osize", osize);

            ctx.sendBroadcast(msg);
        }
        catch (final Throwable ignored)
        {
        }
    }

}
