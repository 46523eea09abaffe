/*
 * Checks the OPEN context action. AMain starts a VIEW intent whose URL points at its local HTTP
 * stream server. A single worker thread fetches that URL the way a player would, while the test
 * thread idles the main looper until the fetch ends. Each open must give status 200, a content
 * type equal to the intent's type, and exactly the file's bytes. This holds for a plain file and
 * for an entry inside a zip. An unknown path gets a 404 with a text error body.
 */
package it.medieval.blueftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Open with another app (FileAction STREAMING): the intent's URL is served by the local stream server. */
@RunWith(RobolectricTestRunner.class)
public class OpenWithTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A separate thread makes the request, so the test thread stays free to run the main looper
	 * during the fetch.
	 */
	private final ExecutorService player = Executors.newSingleThreadExecutor();

	@After
	public void stop() {
		// Interrupts a fetch that is still running when the test ends.
		player.shutdownNow();
	}

	/** What a player gets at the URL, fetched while the screen runs: the status line and the body. */
	private String fetch(final String url, final ByteArrayOutputStream body) throws Exception {
		final Future<String> got = player.submit(() -> {
			final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// HttpURLConnection throws from getInputStream on codes 400 and up, so those bodies
			// come from the error stream.
			try (InputStream in = (c.getResponseCode() < 400) ? c.getInputStream() : c.getErrorStream()) {
				in.transferTo(body);
			}
			// For example "200 text/plain".
			return c.getResponseCode() + " " + c.getContentType();
		});
		// Fails through waitFor's assertion if the fetch takes over 30 s.
		Start.waitFor(got::isDone);
		return got.get();
	}

	private void opens(final AMain main, final String name, final byte[] bytes) throws Exception {
		// The context action must report that it handled the item.
		assertTrue(Start.context(main, name, AMain.OPEN));
		final Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The URL must point at the local server's port.
		assertTrue(view.getDataString(), view.getDataString().startsWith("http://localhost:65215/"));
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		assertEquals("200 " + view.getType(), fetch(view.getDataString(), body));
		assertArrayEquals(bytes, body.toByteArray());
		Start.settle(main);
	}

	@Test
	public void opensTextAndZipEntryAndRefusesAnUnknownUrl() throws Exception {
		final File home = tmp.newFolder();
		final File text = new File(home, "notes.txt");
		Files.write(text.toPath(), "some notes\n".getBytes("UTF-8"));
		// Gives Robolectric's MIME map a type for txt, so the intent carries text/plain.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(home, "pack.zip")))) {
			zip.putNextEntry(new ZipEntry("inside.txt"));
			zip.write("in the zip".getBytes("UTF-8"));
		}
		final AMain main = Start.start(home.getPath());

		opens(main, "notes.txt", Files.readAllBytes(text.toPath()));
		// an archive pane serves its entries too
		Start.open(main, "pack.zip");
		opens(main, "inside.txt", "in the zip".getBytes("UTF-8"));

		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		assertEquals("404 text/plain", fetch("http://localhost:65215/nothing", body));
		// The server's body for a URL that matches nothing.
		assertEquals("Null intent!", body.toString("UTF-8"));
	}
}
