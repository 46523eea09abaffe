/*
 * Robolectric tests of AMain opened on a fresh temporary folder and driven through Start's helpers
 * as a user would tap. Each test writes files with file(), opens the screen, runs menu or context
 * actions, and compares names(main), a space-joined listing, with the expected order, then checks
 * the disk. The expected strings list folders before files and include hidden entries such as
 * ".secret". Covered are navigation, bookmarks, sorting, new folders and renames, copy, move and
 * delete, the paste conflict choices and the checksums of the info dialog.
 */
package it.medieval.blueftp;

import static it.medieval.blueftp.Start.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen on a storage folder: navigation and the file jobs of its menus. */
@RunWith(RobolectricTestRunner.class)
public class AMainTest {
	/**
	 * TemporaryFolder removes the folder and its contents after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File home;
	private AMain main;

	@Before
	public void setUp() throws Exception {
		// Every test gets a new empty home, so a listing holds only what that test wrote.
		home = tmp.newFolder();
	}

	private File file(final String name, final String text) throws Exception {
		// Names with a slash such as "pics/red.png" land in subfolders, which the next line
		// creates first.
		final File f = new File(home, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private static String read(final File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void listsEntersAndGoesBack() throws Exception {
		file("notes.txt", "hi");
		// A real PNG from the app resources replaces the empty file that file() made;
		// REPLACE_EXISTING is needed because that file already exists.
		Files.copy(new File("src/main/res/drawable/icon.png").toPath(), file("pics/red.png", "").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		file(".secret/key", "x");
		new File(home, "docs").mkdir();
		main = start(home.getPath());
		assertEquals(".secret docs pics notes.txt", names(main));
		open(main, "pics");
		assertEquals("red.png", names(main));
		back(main);
		assertEquals(".secret docs pics notes.txt", names(main));
	}

	@Test
	public void bookmarkAndComeBack() throws Exception {
		file("docs/a.txt", "a");
		main = start(home.getPath());
		// The bookmark is taken on home, before entering docs, so jumping to it must leave docs.
		menu(main, AMain.ADD_BOOKMARK);
		open(main, "docs");
		menu(main, AMain.BOOKMARKS);
		final AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks the bookmark row whose text names the home folder; home now lists only "docs".
		for (int i = 0; i < list.getListView().getCount(); i++)
			if (new File(list.getListView().getItemAtPosition(i).toString()).equals(home))
				list.getListView().performItemClick(null, i, 0);
		settle(main);
		assertEquals("docs", names(main));
	}

	@Test
	public void sortsBySizeThenName() throws Exception {
		file("a.txt", "aaa");
		file("b.txt", "b");
		file("c.txt", "cc");
		main = start(home.getPath());
		// One block sorting by Size: with sizes 3, 1 and 2 bytes the order becomes b.txt c.txt
		// a.txt.
		main.onSortChosen(0, new SortConfig(new SortConfig.Block[] { new SortConfig.Block(SortConfig.SortKey.Size, true) }, false));
		settle(main);
		assertEquals("b.txt c.txt a.txt", names(main));
		// The chosen order is saved under "fsys_lsort" and reads back with Size as its first key.
		assertEquals(SortConfig.SortKey.Size, SortConfig.load(main, "fsys_lsort").getBlocks()[0].key);
		// The default config brings back the order by name.
		main.onSortChosen(0, SortConfig.defaultConfig());
		settle(main);
		assertEquals("a.txt b.txt c.txt", names(main));
	}

	@Test
	public void makesFoldersAndRenames() throws Exception {
		file("a.txt", "a");
		main = start(home.getPath());
		menu(main, AMain.NEW_FOLDER);
		answer("made");
		settle(main);
		assertTrue(new File(home, "made").isDirectory());
		// The rename runs from the long-press menu of a.txt, and answer() gives the new name to
		// the prompt.
		context(main, "a.txt", AMain.RENAME);
		answer("z.txt");
		settle(main);
		assertEquals("made z.txt", names(main));
		// an empty name names the folder itself, which is there already
		menu(main, AMain.NEW_FOLDER);
		answer("");
		settle(main);
		assertEquals("made z.txt", names(main));
	}

	@Test
	public void copiesMovesAndDeletes() throws Exception {
		file("a.txt", "a");
		file("b.txt", "b");
		file("docs/c.txt", "c");
		main = start(home.getPath());
		// Marks the two files; COPY remembers them and PASTE writes them into docs.
		check(main, "a.txt", "b.txt");
		menu(main, AMain.COPY);
		open(main, "docs");
		menu(main, AMain.PASTE);
		assertEquals("a.txt b.txt c.txt", names(main));
		check(main, "c.txt");
		// MOVE then PASTE in home must also remove c.txt from docs.
		menu(main, AMain.MOVE);
		back(main);
		menu(main, AMain.PASTE);
		assertEquals("docs a.txt b.txt c.txt", names(main));
		assertFalse(new File(home, "docs/c.txt").exists());
		// DELETE removes docs even though it still holds the copied a.txt and b.txt.
		check(main, "a.txt", "docs");
		menu(main, AMain.DELETE);
		assertEquals("b.txt c.txt", names(main));
		assertFalse(new File(home, "docs").exists());
	}

	@Test
	public void conflictChoices() throws Exception {
		// Each name exists both in home ("new") and in docs ("old"), so pasting meets one conflict
		// per file.
		for (final String n : new String[] { "x.txt", "y.txt", "z.txt" }) {
			file(n, "new " + n);
			file("docs/" + n, "old " + n);
		}
		main = start(home.getPath());
		check(main, "x.txt", "y.txt", "z.txt");
		menu(main, AMain.COPY);
		open(main, "docs");
		// PASTE is clicked directly, without settling, so the three conflict dialogs can be
		// answered one at a time.
		shadowOf(main).clickMenuItem(AMain.PASTE);
		for (int n = 0; n < 3; n++) {
			final AlertDialog d = dialog(R.id.dialog_collision_id_src_name);
			final String name = ((TextView) d.findViewById(R.id.dialog_collision_id_src_name)).getText().toString();
			// The dialogs may come in any order, so the button is picked by file name: x gets
			// positive, y neutral, z negative. The checks below show x kept both copies as "[1]
			// x.txt", y skipped and z overwritten.
			d.getButton(name.startsWith("x") ? DialogInterface.BUTTON_POSITIVE : name.startsWith("y") ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		settle(main);
		final File docs = new File(home, "docs");
		assertEquals("old x.txt", read(new File(docs, "x.txt")));
		assertEquals("new x.txt", read(new File(docs, "[1] x.txt")));
		assertEquals("old y.txt", read(new File(docs, "y.txt")));
		assertEquals("new z.txt", read(new File(docs, "z.txt")));
	}

	@Test
	public void infoShowsChecksums() throws Exception {
		// The bytes are read back from disk, so the hashes cover exactly what is stored.
		final byte[] data = read(file("a.txt", "checksum me")).getBytes("UTF-8");
		main = start(home.getPath());
		context(main, "a.txt", AMain.INFO);
		settle(main);
		final AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		// BigInteger with signum 1 reads the digest as unsigned, and %032x keeps leading zeros,
		// matching a 32-digit hex MD5; SHA-1 likewise uses 40 digits.
		assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))), ((TextView) info.findViewById(R.id.file_info_id_md5)).getText().toString());
		assertEquals(String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data))), ((TextView) info.findViewById(R.id.file_info_id_sha1)).getText().toString());
		// "checksum me" is 11 bytes in UTF-8.
		assertEquals("11 bytes", ((TextView) info.findViewById(R.id.file_info_id_size)).getText().toString());
	}
}
