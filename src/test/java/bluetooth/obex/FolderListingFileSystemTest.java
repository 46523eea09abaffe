/*
 * connect joins a BluetoothFileClient to an FtpServer through PipedObex, and the
 * FolderListingFileSystem under test lists folders through that client. Each test sets the
 * server's listing bytes before asking for the root folder. The first gives a reply whose closing
 * tag does not match its opening one and expects a one-item listing. The second gives a reply too
 * short to repair and expects the parser's error.
 */
package bluetooth.obex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.filesystem.FileListing;
import app.filesystem.FilePath;
import bluetooth.obex2.BluetoothFileClient;
import it.medieval.library.bt_api.obex.IPacketInput;
import it.medieval.library.bt_api.obex.IPacketOutput;
import it.medieval.library.bt_api.obex_servers.GOEP_Server;
import util.HexUtils;

@RunWith(RobolectricTestRunner.class)
public class FolderListingFileSystemTest {

    /** A folder-browsing server on the in-tree GOEP server base that answers each listing with the set reply. */
    static final class FtpServer extends GOEP_Server {
        /**
         * Set by each test before listFolder; every GET answers with these bytes.
         */
        byte[] listing;

        FtpServer(final InputStream is, final OutputStream os) {
            super(is, os);
        }

        @Override
        protected byte[] getTarget() {
            // A fixed 16-byte value, written as 32 hex digits.
            return HexUtils.hexToBytes("F9EC7BC4953C11D2984E525400DC9E09");
        }

        @Override
        protected int onSetpath(final IPacketInput in, final IPacketOutput out, final boolean up, final boolean create) {
            // Every setpath is answered with 160, whatever the direction or create flag.
            return 160;
        }

        @Override
        protected int onGet(final IPacketInput in, final IPacketOutput out, final boolean fin) {
            try {
                // The whole listing goes into one header of id 73 in a single reply; if adding it
                // fails, 208 is returned instead.
                out.addHeader(73, new ByteArrayInputStream(listing));
                return 160;
            } catch (final Exception e) {
                return 208;
            }
        }
    }

    private FtpServer server;
    private FolderListingFileSystem fs;

    @Before
    public void connect() throws Exception {
        final BluetoothFileClient client = new BluetoothFileClient();
        // PipedObex calls the lambda in its constructor, so server is assigned before connect goes
        // on and before any test body runs.
        client.connect(new PipedObex((i, o) -> server = new FtpServer(i, o)));
        fs = new FolderListingFileSystem(client);
    }

    @Test
    public void brokenListingTailIsRepaired() throws Exception {
        server.listing = "<folder-listing version=\"1.0\"><file name=\"a.txt\" size=\"3\"/></folder_listing>".getBytes();
        final FileListing list = fs.listFolder(new FilePath());
        assertEquals(1, list.getItems().size());
        assertEquals("a.txt", list.getItems().get(0).getName());
    }

    @Test
    public void shortListingReplyFailsWithParseError() {
        server.listing = "<a/>".getBytes();
        try {
            fs.listFolder(new FilePath());
            fail();
        } catch (final Exception e) {
            // the reply reaches the parser instead of failing in the tail fix
            assertTrue(e.getMessage(), e.getMessage().contains("Can't parse XML data at line 1"));
        }
    }
}
