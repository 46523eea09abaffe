package it.medieval.blueftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.filesystem.FileItem;
import it.medieval.blueftp.files.FileAdapter;

/** The main screen on a storage folder: navigation and the file jobs of its menus. */
@RunWith(RobolectricTestRunner.class)
public class AMainTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File home;
	private AMain main;

	private File file(final String name, final String text) throws Exception {
		final File f = new File(home, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private void start() throws Exception {
		main = Start.start(home.getPath());
	}

	private GridView grid() {
		return (GridView) main.findViewById(R.id.main_id_files);
	}

	private int indexOf(final String name) {
		for (int i = 0; i < grid().getCount(); i++)
			if (grid().getItemAtPosition(i).toString().equals(name)) return i;
		throw new AssertionError(name + " not listed");
	}

	private void click(final String name) throws Exception {
		grid().performItemClick(null, indexOf(name), 0);
		Start.settle(main);
	}

	private void menu(final int id) throws Exception {
		shadowOf(main).clickMenuItem(id);
		Start.settle(main);
	}

	private void context(final String name, final int id) throws Exception {
		final ContextMenuBuilder menu = new ContextMenuBuilder(main);
		main.onCreateContextMenu(menu, grid(), new AdapterContextMenuInfo(null, indexOf(name), 0));
		main.onContextItemSelected(menu.findItem(id));
		Start.settle(main);
	}

	private void check(final String... names) {
		for (final String name : names) {
			final CheckBox box = new CheckBox(main);
			box.setTag(grid().getItemAtPosition(indexOf(name)));
			((FileAdapter) grid().getAdapter()).onCheckedChanged(box, true);
		}
	}

	private void input(final String text) throws Exception {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.inputbox_id_value)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.settle(main);
	}

	private static String read(final File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void listsEntersAndGoesBack() throws Exception {
		home = tmp.newFolder();
		file("notes.txt", "hi");
		Files.copy(new File("src/main/res/drawable/icon.png").toPath(), file("pics/red.png", "").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		file(".secret/key", "x");
		new File(home, "docs").mkdir();
		start();
		assertEquals(".secret docs pics notes.txt", Start.names(main));
		click("pics");
		assertEquals("red.png", Start.names(main));
		main.onBackPressed();
		Start.settle(main);
		assertEquals(".secret docs pics notes.txt", Start.names(main));
	}

	@Test
	public void bookmarkAndComeBack() throws Exception {
		home = tmp.newFolder();
		file("docs/a.txt", "a");
		start();
		menu(AMain.ADD_BOOKMARK);
		click("docs");
		menu(AMain.BOOKMARKS);
		final AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < list.getListView().getCount(); i++)
			if (new File(list.getListView().getItemAtPosition(i).toString()).equals(home))
				list.getListView().performItemClick(null, i, 0);
		Start.settle(main);
		assertEquals("docs", Start.names(main));
	}

	@Test
	public void sortsBySizeThenName() throws Exception {
		home = tmp.newFolder();
		file("a.txt", "aaa");
		file("b.txt", "b");
		file("c.txt", "cc");
		start();
		main.onSortChosen(0, new SortConfig(new SortConfig.Block[] { new SortConfig.Block(SortConfig.SortKey.Size, true) }, false));
		Start.settle(main);
		assertEquals("b.txt c.txt a.txt", Start.names(main));
		assertEquals(SortConfig.SortKey.Size, SortConfig.load(main, "fsys_lsort").getBlocks()[0].key);
		main.onSortChosen(0, SortConfig.defaultConfig());
		Start.settle(main);
		assertEquals("a.txt b.txt c.txt", Start.names(main));
	}

	@Test
	public void makesFoldersAndRenames() throws Exception {
		home = tmp.newFolder();
		file("a.txt", "a");
		start();
		menu(AMain.NEW_FOLDER);
		input("made");
		assertTrue(new File(home, "made").isDirectory());
		context("a.txt", AMain.RENAME);
		input("z.txt");
		assertEquals("made z.txt", Start.names(main));
		// an empty name names the folder itself, which is there already
		menu(AMain.NEW_FOLDER);
		input("");
		assertEquals("made z.txt", Start.names(main));
	}

	@Test
	public void copiesMovesAndDeletes() throws Exception {
		home = tmp.newFolder();
		file("a.txt", "a");
		file("b.txt", "b");
		file("docs/c.txt", "c");
		start();
		check("a.txt", "b.txt");
		menu(AMain.COPY);
		click("docs");
		menu(AMain.PASTE);
		assertEquals("a.txt b.txt c.txt", Start.names(main));
		check("c.txt");
		menu(AMain.MOVE);
		main.onBackPressed();
		Start.settle(main);
		menu(AMain.PASTE);
		assertEquals("docs a.txt b.txt c.txt", Start.names(main));
		assertFalse(new File(home, "docs/c.txt").exists());
		check("a.txt", "docs");
		menu(AMain.DELETE);
		assertEquals("b.txt c.txt", Start.names(main));
		assertFalse(new File(home, "docs").exists());
	}

	@Test
	public void conflictChoices() throws Exception {
		home = tmp.newFolder();
		for (final String n : new String[] { "x.txt", "y.txt", "z.txt" }) {
			file(n, "new " + n);
			file("docs/" + n, "old " + n);
		}
		start();
		check("x.txt", "y.txt", "z.txt");
		menu(AMain.COPY);
		click("docs");
		shadowOf(main).clickMenuItem(AMain.PASTE);
		AlertDialog last = null;
		for (int n = 0; n < 3; n++) {
			AlertDialog d;
			do {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
				d = ShadowAlertDialog.getLatestAlertDialog();
			} while (d == last || d.findViewById(R.id.dialog_collision_id_src_name) == null);
			last = d;
			final String name = ((TextView) d.findViewById(R.id.dialog_collision_id_src_name)).getText().toString();
			d.getButton(name.startsWith("x") ? DialogInterface.BUTTON_POSITIVE : name.startsWith("y") ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		Start.settle(main);
		final File docs = new File(home, "docs");
		assertEquals("old x.txt", read(new File(docs, "x.txt")));
		assertEquals("new x.txt", read(new File(docs, "[1] x.txt")));
		assertEquals("old y.txt", read(new File(docs, "y.txt")));
		assertEquals("new z.txt", read(new File(docs, "z.txt")));
	}

	@Test
	public void infoShowsChecksums() throws Exception {
		home = tmp.newFolder();
		final byte[] data = read(file("a.txt", "checksum me")).getBytes("UTF-8");
		start();
		context("a.txt", AMain.INFO);
		ShadowLooper.idleMainLooper();
		final AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))), ((TextView) info.findViewById(R.id.file_info_id_md5)).getText().toString());
		assertEquals(String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data))), ((TextView) info.findViewById(R.id.file_info_id_sha1)).getText().toString());
		assertEquals("11 bytes", ((TextView) info.findViewById(R.id.file_info_id_size)).getText().toString());
	}
}
