package bluetooth.obex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.filesystem.ArchiveType;
import app.filesystem.DottedName;
import app.filesystem.FileItem;
import app.filesystem.FileListing;
import app.filesystem.FilePath;
import bluetooth.obex2.BluetoothFileClient;
import bluetooth.obex2.PipedObex;
import it.medieval.library.bt_api.obex.IPacketInput;
import it.medieval.library.bt_api.obex.IPacketOutput;
import it.medieval.library.bt_api.obex.OBEX_HeaderIn;
import it.medieval.library.bt_api.obex_servers.GOEP_Server;
import util.HexUtils;

@RunWith(RobolectricTestRunner.class)
public class FolderListingFileSystemTest {

    /** A small in-memory folder-browsing server on the in-tree GOEP server base. */
    static final class FtpServer extends GOEP_Server {
        final Set<String> dirs = new HashSet<>();
        final Map<String, byte[]> files = new TreeMap<>();
        final Map<String, String> times = new TreeMap<>();
        byte[] listing;          // a fixed listing reply, when set
        String cwd = "";
        private ByteArrayInputStream sending;
        private ByteArrayOutputStream receiving;
        private String receivingName;

        FtpServer(final InputStream is, final OutputStream os) {
            super(is, os);
            dirs.add("/Docs");
        }

        @Override
        protected byte[] getTarget() {
            return HexUtils.hexToBytes("F9EC7BC4953C11D2984E525400DC9E09");
        }

        @Override
        protected int onSetpath(final IPacketInput in, final IPacketOutput out, final boolean up, final boolean create) {
            try {
                final OBEX_HeaderIn h = findHeader(in, 1);
                final String name = h != null ? h.getValueAsString() : null;
                if (up) cwd = cwd.substring(0, Math.max(0, cwd.lastIndexOf('/')));
                else if (name == null || name.isEmpty()) cwd = "";
                else {
                    final String p = cwd + "/" + name;
                    if (!dirs.contains(p) && !(create && dirs.add(p))) return 196;
                    cwd = p;
                }
                return 160;
            } catch (final Exception e) {
                return 208;
            }
        }

        @Override
        protected int onGet(final IPacketInput in, final IPacketOutput out, final boolean fin) {
            try {
                if (sending == null) {
                    final byte[] data = findHeader(in, 66) != null ? listing() : files.get(cwd + "/" + findHeader(in, 1).getValueAsString());
                    if (data == null) return 196;
                    sending = new ByteArrayInputStream(data);
                }
                final boolean last = sending.available() <= out.availableHeaderData();
                out.addHeader(last ? 73 : 72, sending);
                if (last) sending = null;
                return last ? 160 : 144;
            } catch (final Exception e) {
                return 208;
            }
        }

        @Override
        protected int onPut(final IPacketInput in, final IPacketOutput out, final boolean fin) {
            try {
                final OBEX_HeaderIn name = findHeader(in, 1);
                OBEX_HeaderIn body = findHeader(in, 72);
                if (body == null) body = findHeader(in, 73);
                if (name != null) {
                    receivingName = cwd + "/" + name.getValueAsString();
                    if (body == null) {
                        // a final PUT without a body deletes
                        return files.remove(receivingName) != null ? 160 : 196;
                    }
                    final OBEX_HeaderIn time = findHeader(in, 68);
                    if (time != null) times.put(receivingName, new String(time.getValueAsData()));
                    receiving = new ByteArrayOutputStream();
                }
                if (body != null) body.writeValue(receiving);
                if (fin) files.put(receivingName, receiving.toByteArray());
                return fin ? 160 : 144;
            } catch (final Exception e) {
                return 208;
            }
        }

        private byte[] listing() {
            if (listing != null) return listing;
            final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<!DOCTYPE folder-listing SYSTEM \"obex-folder-listing.dtd\">\n<folder-listing version=\"1.0\">\n");
            for (final String d : dirs)
                if (d.startsWith(cwd + "/") && d.lastIndexOf('/') == cwd.length()) sb.append("<folder name=\"").append(d.substring(cwd.length() + 1)).append("\"/>\n");
            for (final Map.Entry<String, byte[]> f : files.entrySet())
                if (f.getKey().startsWith(cwd + "/") && f.getKey().lastIndexOf('/') == cwd.length())
                    sb.append("<file name=\"").append(f.getKey().substring(cwd.length() + 1)).append("\" size=\"").append(f.getValue().length)
                      .append("\" modified=\"").append(times.get(f.getKey())).append("\" user-perm=\"RWD\"/>\n");
            return sb.append("</folder-listing>").toString().getBytes();
        }
    }

    private FtpServer server;
    private FolderListingFileSystem fs;

    @Before
    public void connect() throws Exception {
        final BluetoothFileClient client = new BluetoothFileClient();
        client.connect(new PipedObex((i, o) -> server = new FtpServer(i, o)));
        fs = new FolderListingFileSystem(client);
    }

    @Test
    public void putListGetAndDelete() throws Exception {
        final byte[] data = new byte[50000];
        new Random(2).nextBytes(data);
        final long time = 1700000000000L;
        final FilePath docs = new FilePath("Docs");
        try (OutputStream os = fs.openOutput(docs, new DottedName("note.txt"), ArchiveType.DEFAULT, data.length, time)) {
            os.write(data);
        }
        assertArrayEquals(data, server.files.get("/Docs/note.txt"));

        final FileListing root = fs.listFolder(new FilePath());
        assertEquals(1, root.getItems().size());
        assertTrue(root.getItems().get(0).isDirectory());
        assertEquals("Docs", root.getItems().get(0).getName());

        final FileListing list = fs.listFolder(docs);
        final FileItem item = list.getItems().get(0);
        assertEquals("note.txt", item.getName());
        assertFalse(item.isDirectory());
        // main-line meanings: getLastModified is the size, getSize the time
        assertEquals(data.length, item.getLastModified());
        assertEquals(time, item.getSize());

        final ByteArrayOutputStream got = new ByteArrayOutputStream();
        try (InputStream is = fs.openStream(docs, new DottedName("note.txt"), data.length)) {
            final byte[] b = new byte[4096];
            for (int n; (n = is.read(b)) > 0; ) got.write(b, 0, n);
        }
        assertArrayEquals(data, got.toByteArray());

        // FileSource.rename is the delete of the main line
        assertTrue(fs.rename(docs, "note.txt"));
        assertTrue(server.files.isEmpty());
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
