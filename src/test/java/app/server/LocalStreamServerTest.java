package app.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.content.ContentType;
import app.content.LocalFileItem;
import app.filesystem.FilePath;
import app.support.LazyStream;

import it.medieval.blueftp.AMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalStreamServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void servesARegisteredEntryAndRefusesAnUnknownUrl() throws Exception {
		final File dir = tmp.newFolder();
		final byte[] body = new byte[70000];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) i;
		Files.write(new File(dir, "clip.mp4").toPath(), body);
		final LocalFileItem item = new LocalFileItem(ContentType.getInstance(), null, new FilePath(dir.getPath()), "clip.mp4", new File(dir, "clip.mp4"));
		final LazyStream stream = new LazyStream(7, "video/mp4", item, null, false, null, null);
		stream.open();

		final LocalStreamServer server = new LocalStreamServer(Robolectric.buildActivity(AMain.class).get());
		try {
			server.register(stream);
			HttpURLConnection c = (HttpURLConnection) new URL(LocalStreamServer.buildUri(item).toString()).openConnection();
			assertEquals(200, c.getResponseCode());
			assertEquals("video/mp4", c.getContentType());
			final ByteArrayOutputStream got = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				final byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;)
					got.write(buf, 0, n);
			}
			assertArrayEquals(body, got.toByteArray());

			c = (HttpURLConnection) new URL("http://localhost:65215/nothing").openConnection();
			assertEquals(404, c.getResponseCode());
		} finally {
			server.stop();
		}
	}
}
