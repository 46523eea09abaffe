/*
 * Builds a file browser for an OBEX connection. It picks the file source from the connection's
 * runtime class and wraps it in a FileBrowser rooted at a new FilePath. That browser feeds a
 * FileAdapter whose sort order is loaded from the settings named by file, and the assembled
 * FileBrowserBase is returned.
 */
package app.support;

import android.content.Context;

import app.filesystem.FileBrowser;
import app.filesystem.FilePath;
import app.filesystem.FileSource;
import it.medieval.blueftp.FileBrowserBase;
import it.medieval.blueftp.Settings2;
import it.medieval.blueftp.SortConfig;
import it.medieval.blueftp.files.FileAdapter;
import it.medieval.blueftp.files.ViewFile;
import bluetooth.obex2.AlternateObexClient;
import bluetooth.obex2.BluetoothFileClient;
import bluetooth.obex2.ObexConnection;
import bluetooth.obex2.PlainObexConnection;
import bluetooth.obex.FolderListingFileSystem;
import bluetooth.obex.ObexOutboundFileSystem;
import bluetooth.obex.PhonebookFileSystem;

public final class FileViewFactory {

    public static final FileBrowserBase create(final Context c, final ViewFile vf, final ObexConnection conn, final String file) {
        FileSource fs = null;

        // The three checks are not exclusive: a connection matching several types gets the source
        // of the last match. One matching none leaves fs null, and that null is passed to
        // FileBrowser.
        if (conn instanceof AlternateObexClient) {
            fs = new PhonebookFileSystem((AlternateObexClient) conn, Settings2.getPhonebookOption(), Settings2.getPhonebookFilter());
        }
        if (conn instanceof BluetoothFileClient) {
            fs = new FolderListingFileSystem((BluetoothFileClient) conn);
        }
        if (conn instanceof PlainObexConnection) {
            fs = new ObexOutboundFileSystem((PlainObexConnection) conn);
        }
        final FileBrowser fl = new FileBrowser(fs, new FilePath());
        final FileAdapter fa = new FileAdapter(c, fl, vf, null);
        fa.setSortOrder(SortConfig.load(c, file));

        return new FileBrowserBase(c, vf, fa, fl, null);
    }

}
