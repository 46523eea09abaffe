/*
 * Reads a temporary file through the app's content provider. The test queries the file's display
 * name, size, MIME type and modification time, then reads back its bytes.
 */
package it.medieval.blueftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A local file queried and opened through the content URI of the provider the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class FileProviderTest
{
	@Test
	public void queriesAndOpensAFile() throws Exception
	{
		final File file = File.createTempFile("note", ".txt");
		Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		// A whole number of seconds in milliseconds. The DATE_MODIFIED column holds seconds, so
		// 1700000000000 ms must read as 1700000000.
		file.setLastModified(1700000000000L);
		final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The absolute path starts with a slash, so it follows the authority directly as the URI's
		// path.
		final Uri uri = Uri.parse("content://it.medieval.blueftp.fileprovider" + file.getAbsolutePath());

		try (Cursor c = resolver.query(uri, null, null, null, null))
		{
			assertTrue(c.moveToFirst());
			assertEquals(file.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			// 5 is the byte length of "hello".
			assertEquals(5, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
			assertEquals("text/plain", c.getString(c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
			assertEquals(1700000000L, c.getLong(c.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)));
		}
		// Left open: closing a descriptor under Robolectric needs java.io opened to it (Java 17).
		final InputStream in = resolver.openInputStream(uri);
		assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}
}
