/*
 * Tests the archive jobs on AMain's main screen, driving it through the Start helpers on a fresh
 * temporary home folder. Compressing works on the ticked files: the COMPRESS menu asks for a name
 * and, for some formats, a password. The tests then open the archives as folders, extract and test
 * them from the context menu, answer password prompts until one fits, and check that a broken
 * archive shows an error. The private helpers read the latest dialog's message, compare two files
 * byte for byte, and run one whole compress.
 */
package it.medieval.blueftp;

import static it.medieval.blueftp.Start.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.archive.ArchiveJobsTest;
import archive.io.ArchiveType;

/** The archive jobs of the main screen: compress, open as a folder, extract, test, passwords, a broken archive. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveMenuTest {
	/**
	 * Gives each test its own folders, removed after the test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File home;
	/**
	 * The screen under test. Start.start destroys the one started before it.
	 */
	private AMain main;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder();
	}

	/**
	 * Reads the most recent alert dialog, so it belongs after a step that shows one.
	 */
	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Compares the whole contents, using the actual file's path as the failure message.
	 */
	private static void same(final File expected, final File actual) throws Exception {
		assertArrayEquals(actual.getPath(), Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
	}

	private void compress(final String name, final String password) throws Exception {
		shadowOf(main).clickMenuItem(AMain.COMPRESS);
		answer(name);
		// Only the zip format is given a password box here. The tar and gzip calls pass null and
		// leave nothing to answer.
		if (password != null) answer(password);
		settle(main);
	}

	@Test
	public void compressesIntoZipTarAndGzipThatOpenAsFolders() throws Exception {
		Files.write(new File(home, "a.txt").toPath(), "first".getBytes("UTF-8"));
		Files.write(new File(home, "b.txt").toPath(), "second".getBytes("UTF-8"));
		Files.write(new File(home, "c.bin").toPath(), new byte[5000]);
		main = start(home.getPath());
		// A plain file's context menu has no EXTRACT item.
		assertNull(context(main, "a.txt").findItem(AMain.EXTRACT));
		check(main, "a.txt", "b.txt", "c.bin");
		// A name with no extension and an empty password give three.zip, as the listing below
		// shows.
		compress("three", "");
		// The files are ticked again before each compress.
		check(main, "a.txt", "b.txt", "c.bin");
		compress("three.tar", null);
		check(main, "a.txt");
		// gzip packs the single ticked file, so the name keeps a.txt in front of .gz.
		compress("a.txt.gz", null);
		assertEquals("a.txt a.txt.gz b.txt c.bin three.tar three.zip", names(main));

		for (final String archive : new String[] { "three.zip", "three.tar", "a.txt.gz" }) {
			open(main, archive);
			// The gzip archive lists just its one file. The zip and tar archives list all three
			// files.
			assertEquals(archive, archive.endsWith(".gz") ? "a.txt" : "a.txt b.txt c.bin", names(main));
			assertTrue(main.getTitle().toString().startsWith("Archive: "));
			back(main);
			// Going back leaves the archive and restores the home folder's title, which ends with
			// a slash.
			assertEquals(home.getPath() + "/", main.getTitle().toString());
		}
		// the information on a packed entry tells how much packing saved
		open(main, "three.zip");
		context(main, "c.bin", AMain.INFO);
		settle(main);
		// c.bin is 5000 zero bytes, which pack to under 1% of their size, so the ratio field reads
		// 99 point something.
		assertTrue(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.file_info_id_aratio)).getText().toString().startsWith("99."));
	}

	@Test
	public void gzipOfSeveralItemsIsAnError() throws Exception {
		Files.write(new File(home, "a.txt").toPath(), "first".getBytes("UTF-8"));
		new File(home, "d").mkdir();
		Files.write(new File(home, "d/b.txt").toPath(), "second".getBytes("UTF-8"));
		main = start(home.getPath());
		check(main, "a.txt", "d");
		// Taken before the job, so only toasts shown by this compress would count.
		final int toasts = ShadowToast.shownToastCount();
		compress("both.tar.gz", null);
		assertTrue(message(), message().contains("supports the compression of 1 file only"));
		// The error is a dialog only: no toast is added.
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void extractsAndTestsEachFormat() throws Exception {
		final File src = ArchiveJobsTest.sampleTree(tmp.newFolder());
		// Each archive gets its own folder, so what it extracts lands beside it without meeting
		// another archive's files.
		for (final String dir : new String[] { "zip", "tar", "gz" }) new File(home, dir).mkdir();
		// Written directly with java.util.zip, holding only the two file entries.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(home, "zip/t.zip")))) {
			for (final String name : new String[] { "a.txt", "sub/b.bin" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(Files.readAllBytes(new File(src, name).toPath()));
			}
		}
		ArchiveJobsTest.pack(src, new File(home, "tar"), ArchiveType.Tar, "t.tar", null, 0);
		// Only the sub folder is packed, so the gzip holds b.bin alone.
		ArchiveJobsTest.pack(new File(src, "sub"), new File(home, "gz"), ArchiveType.GZip, "b.bin.gz", null, 0);
		main = start(home.getPath());

		for (final String archive : new String[] { "zip/t.zip", "tar/t.tar", "gz/b.bin.gz" }) {
			final File folder = new File(home, archive).getParentFile();
			open(main, folder.getName());
			// Extracts into the folder that holds the archive.
			context(main, new File(archive).getName(), AMain.EXTRACT);
			settle(main);
			if (archive.endsWith(".gz")) {
				// The gzip gives b.bin at the folder's top, without the sub path.
				same(new File(src, "sub/b.bin"), new File(folder, "b.bin"));
			} else {
				same(new File(src, "a.txt"), new File(folder, "a.txt"));
				same(new File(src, "sub/b.bin"), new File(folder, "sub/b.bin"));
			}
			context(main, new File(archive).getName(), AMain.TEST);
			settle(main);
			// TEST reports in a dialog. The archive name is the failure message.
			assertEquals(archive, "No errors were found.", message());
			back(main);
		}
	}

	@Test
	public void asksForThePasswordUntilItFits() throws Exception {
		final File src = ArchiveJobsTest.sampleTree(tmp.newFolder());
		ArchiveJobsTest.pack(src, home, ArchiveType.Zip, "crypto.zip", "secret", 0);
		ArchiveJobsTest.pack(src, home, ArchiveType.Zip, "aes.zip", "secret", 3);
		main = start(home.getPath());
		// Tapping an encrypted zip asks for the password before anything is listed.
		click(grid(main), "crypto.zip");
		answer("secret");
		settle(main);
		// The top level of the sample tree as the pane lists it.
		assertEquals("empty sub a.txt", names(main));
		back(main);

		// a wrong AES password is asked again
		click(grid(main), "aes.zip");
		answer("wrong");
		answer("secret");
		settle(main);
		assertEquals("empty sub a.txt", names(main));
		back(main);
		// Extracting asks too, and it asks again after a wrong answer. The files land in the home
		// folder.
		context(main, "aes.zip", AMain.EXTRACT);
		answer("wrong");
		answer("secret");
		settle(main);
		same(new File(src, "sub/b.bin"), new File(home, "sub/b.bin"));
		context(main, "aes.zip", AMain.TEST);
		// TEST shows a new prompt; one right answer is enough.
		answer("secret");
		settle(main);
		assertEquals("No errors were found.", message());
	}

	@Test
	public void aBrokenArchiveShowsTheError() throws Exception {
		// 300 zero bytes, which the reader rejects as a ZIP.
		Files.write(new File(home, "bad.zip").toPath(), new byte[300]);
		main = start(home.getPath());
		open(main, "bad.zip");
		final AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message(), message().contains("not a ZIP archive"));
		// Opening fails, so the pane stays on the home folder with the listing unchanged.
		assertEquals(home.getPath() + "/", main.getTitle().toString());
		assertEquals("bad.zip", names(main));
		context(main, "bad.zip", AMain.TEST);
		// TEST raises a dialog of its own rather than leaving the earlier one as the latest.
		assertTrue(error != ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(message(), message().contains("not a ZIP archive"));
	}
}
