package it.medieval.blueftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.archive.ArchiveJobsTest;
import archive.io.ArchiveType;
import it.medieval.blueftp.files.FileAdapter;

/** The archive jobs of the main screen: compress, open as a folder, extract, test, passwords, a broken archive. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveMenuTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File home;
	private AMain main;
	private AlertDialog answered;

	private GridView grid() {
		return (GridView) main.findViewById(R.id.main_id_files);
	}

	private int indexOf(final String name) {
		for (int i = 0; i < grid().getCount(); i++)
			if (grid().getItemAtPosition(i).toString().equals(name)) return i;
		throw new AssertionError(name + " not listed");
	}

	private void click(final String name) {
		grid().performItemClick(null, indexOf(name), 0);
	}

	private ContextMenuBuilder context(final String name) {
		final ContextMenuBuilder menu = new ContextMenuBuilder(main);
		main.onCreateContextMenu(menu, grid(), new AdapterContextMenuInfo(null, indexOf(name), 0));
		return menu;
	}

	private void context(final String name, final int id) {
		main.onContextItemSelected(context(name).findItem(id));
	}

	private void check(final boolean on, final String... names) {
		for (final String name : names) {
			final CheckBox box = new CheckBox(main);
			box.setTag(grid().getItemAtPosition(indexOf(name)));
			((FileAdapter) grid().getAdapter()).onCheckedChanged(box, on);
		}
	}

	/** Types into the next input box (a name or a password prompt) and presses OK. */
	private void answer(final String text) throws Exception {
		AlertDialog d;
		final long end = System.currentTimeMillis() + 10000;
		do {
			assertTrue("no input box", System.currentTimeMillis() < end);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			d = ShadowAlertDialog.getLatestAlertDialog();
		} while (d == null || d == answered || !d.isShowing() || d.findViewById(R.id.inputbox_id_value) == null);
		answered = d;
		((EditText) d.findViewById(R.id.inputbox_id_value)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void same(final File expected, final File actual) throws Exception {
		assertArrayEquals(actual.getPath(), Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
	}

	private void compress(final String name, final String password) throws Exception {
		shadowOf(main).clickMenuItem(AMain.COMPRESS);
		answer(name);
		if (password != null) answer(password);
		Start.settle(main);
	}

	@Test
	public void compressesIntoZipTarAndGzipThatOpenAsFolders() throws Exception {
		home = tmp.newFolder();
		Files.write(new File(home, "a.txt").toPath(), "first".getBytes("UTF-8"));
		Files.write(new File(home, "b.txt").toPath(), "second".getBytes("UTF-8"));
		Files.write(new File(home, "c.bin").toPath(), new byte[5000]);
		main = Start.start(home.getPath());
		assertNull(context("a.txt").findItem(AMain.EXTRACT));
		check(true, "a.txt", "b.txt", "c.bin");
		compress("three", "");
		check(true, "a.txt", "b.txt", "c.bin");
		compress("three.tar", null);
		check(false, "b.txt", "c.bin");
		check(true, "a.txt");
		compress("a.txt.gz", null);
		assertEquals("a.txt a.txt.gz b.txt c.bin three.tar three.zip", Start.names(main));

		for (final String archive : new String[] { "three.zip", "three.tar", "a.txt.gz" }) {
			click(archive);
			Start.settle(main);
			assertEquals(archive, archive.endsWith(".gz") ? "a.txt" : "a.txt b.txt c.bin", Start.names(main));
			assertTrue(main.getTitle().toString().startsWith("Archive: "));
			main.onBackPressed();
			Start.settle(main);
			assertEquals(home.getPath() + "/", main.getTitle().toString());
		}
	}

	@Test
	public void extractsAndTestsEachFormat() throws Exception {
		home = tmp.newFolder();
		final File src = ArchiveJobsTest.sampleTree(tmp.newFolder());
		for (final String dir : new String[] { "zip", "tar", "gz" }) new File(home, dir).mkdir();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(home, "zip/t.zip")))) {
			for (final String name : new String[] { "a.txt", "sub/b.bin" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(Files.readAllBytes(new File(src, name).toPath()));
			}
		}
		ArchiveJobsTest.pack(src, new File(home, "tar"), ArchiveType.Tar, "t.tar", null, 0);
		ArchiveJobsTest.pack(new File(src, "sub"), new File(home, "gz"), ArchiveType.GZip, "b.bin.gz", null, 0);
		main = Start.start(home.getPath());

		for (final String archive : new String[] { "zip/t.zip", "tar/t.tar", "gz/b.bin.gz" }) {
			final File folder = new File(home, archive).getParentFile();
			click(folder.getName());
			Start.settle(main);
			context(new File(archive).getName(), AMain.EXTRACT);
			Start.settle(main);
			if (archive.endsWith(".gz")) {
				same(new File(src, "sub/b.bin"), new File(folder, "b.bin"));
			} else {
				same(new File(src, "a.txt"), new File(folder, "a.txt"));
				same(new File(src, "sub/b.bin"), new File(folder, "sub/b.bin"));
			}
			context(new File(archive).getName(), AMain.TEST);
			Start.settle(main);
			assertEquals(archive, "No errors were found.", message());
			main.onBackPressed();
			Start.settle(main);
		}
	}

	@Test
	public void asksForThePasswordUntilItFits() throws Exception {
		home = tmp.newFolder();
		final File src = ArchiveJobsTest.sampleTree(tmp.newFolder());
		ArchiveJobsTest.pack(src, home, ArchiveType.Zip, "crypto.zip", "secret", 0);
		ArchiveJobsTest.pack(src, home, ArchiveType.Zip, "aes.zip", "secret", 3);
		main = Start.start(home.getPath());
		click("crypto.zip");
		answer("secret");
		Start.settle(main);
		assertEquals("empty sub a.txt", Start.names(main));
		main.onBackPressed();
		Start.settle(main);

		// a wrong AES password is asked again
		click("aes.zip");
		answer("wrong");
		answer("secret");
		Start.settle(main);
		assertEquals("empty sub a.txt", Start.names(main));
		main.onBackPressed();
		Start.settle(main);
		context("aes.zip", AMain.EXTRACT);
		answer("wrong");
		answer("secret");
		Start.settle(main);
		same(new File(src, "sub/b.bin"), new File(home, "sub/b.bin"));
		context("aes.zip", AMain.TEST);
		answer("secret");
		Start.settle(main);
		assertEquals("No errors were found.", message());
	}

	@Test
	public void aBrokenArchiveShowsTheError() throws Exception {
		home = tmp.newFolder();
		Files.write(new File(home, "bad.zip").toPath(), new byte[300]);
		main = Start.start(home.getPath());
		click("bad.zip");
		Start.settle(main);
		final AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message(), message().contains("not a ZIP archive"));
		assertEquals(home.getPath() + "/", main.getTitle().toString());
		assertEquals("bad.zip", Start.names(main));
		context("bad.zip", AMain.TEST);
		assertTrue(error != ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(message(), message().contains("not a ZIP archive"));
	}
}
