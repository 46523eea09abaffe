package bluetooth.obex2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import app.filesystem.ArchiveType;
import it.medieval.blueftp.bluetooth_servers.opp_server.OPP_Configuration;
import it.medieval.library.bt_api.obex.OBEX_ServerSession;

@RunWith(RobolectricTestRunner.class)
public class PlainObexConnectionTest {

    @Test
    public void pushesFileToObjectPushServer() throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        final File dir = Files.createTempDirectory("opp").toFile();
        ctx.getSharedPreferences("it.medieval.blueftp_preferences", Context.MODE_PRIVATE).edit().putString("opp_path", dir.getPath()).commit();
        OPP_Configuration.initialize(ctx);
        // the in-tree Object Push server (package-private)
        final Constructor<?> c = Class.forName("it.medieval.blueftp.bluetooth_servers.opp_server.OPP_Server").getDeclaredConstructor(InputStream.class, OutputStream.class);
        c.setAccessible(true);
        final PipedObex socket = new PipedObex((i, o) -> {
            try {
                return (OBEX_ServerSession) c.newInstance(i, o);
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        });

        final byte[] data = new byte[30000];
        new Random(1).nextBytes(data);
        final long time = 1700000000000L;
        final PlainObexConnection opp = new PlainObexConnection();
        opp.connect(socket);
        assertTrue(opp.isConnected());
        try (OutputStream os = opp.openOutputStreamWithPath("photo.jpg", null, ArchiveType.DEFAULT, data.length, time)) {
            os.write(data);
        }
        opp.disconnect();

        final File got = new File(dir, "photo.jpg");
        assertArrayEquals(data, Files.readAllBytes(got.toPath()));
        assertEquals(time, got.lastModified());
    }
}
