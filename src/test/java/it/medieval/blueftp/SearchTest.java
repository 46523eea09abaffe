/*
 * Robolectric tests that drive the Search dialog of AMain over a fresh temporary folder. Each test
 * builds files under home, then open() starts the activity there and menu() clicks SEARCH and
 * keeps the dialog in search. sub() clicks a field of that dialog to reach its size, type or date
 * sub-dialog, and find() submits the text and returns the listed names separated by spaces. The
 * last test runs SearchOperation directly, with no activity.
 */
package it.medieval.blueftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.medieval.blueftp.FileIcons.FileType;
import it.medieval.library.file.Pathname;
import it.medieval.library.file.local.LocalFileSystem;
import it.medieval.library.file_operation.SearchOperation;

/** Find (FileAction SEARCH) from the main screen: the dialog, its sub-dialogs and the result level. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * TemporaryFolder creates a new root for each test and deletes it afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File home;
	private AMain main;
	/**
	 * This holds the latest search dialog. After Start.back, menu() must run again before sub() or
	 * find() are used.
	 */
	private AlertDialog search;

	/**
	 * The helper creates any missing parent folders and fills the file with size zero bytes, so
	 * size filters see exact lengths.
	 */
	private static File file(final File home, final String name, final int size) throws Exception {
		final File f = new File(home, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[size]);
		return f;
	}

	/**
	 * home must already be set, because the activity starts at its path.
	 */
	private void open() throws Exception {
		main = Start.start(home.getPath());
		menu();
	}

	private void menu() {
		shadowOf(main).clickMenuItem(AMain.SEARCH);
		search = (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The cast is unchecked: the caller picks the dialog type, and the result is whatever dialog
	 * the click showed last.
	 */
	private <T extends android.app.Dialog> T sub(final int id) {
		search.findViewById(id).performClick();
		return (T) ShadowDialog.getLatestDialog();
	}

	private String find(final String text) throws Exception {
		((EditText) search.findViewById(R.id.dialog_search_id_search_value)).setText(text);
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Start.settle waits for the search to finish before the names are read.
		Start.settle(main);
		return Start.names(main);
	}

	private void onlyImages() {
		final AlertDialog types = sub(R.id.dialog_search_id_type_value);
		// The helper clears every type first and then checks only the box tagged IMAGE.
		types.findViewById(R.id.dialog_type_id_select_none).performClick();
		((CheckBox) types.getWindow().getDecorView().findViewWithTag(FileType.IMAGE)).setChecked(true);
		types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void patternAndSize() throws Exception {
		home = tmp.newFolder();
		file(home, "small.txt", 500);
		file(home, "big.txt", 4000);
		file(home, "big.log", 4000);
		file(home, "docs/deep/big2.txt", 8000);
		open();
		final AlertDialog size = sub(R.id.dialog_search_id_greater_value);
		final SeekBar bar = (SeekBar) size.findViewById(R.id.dialog_size_id_seek);
		// the first step of the slider: about 1.7 KB
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1, true);
		size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// small.txt has 500 bytes, below the threshold. big.log fails the *.txt pattern. big.txt
		// (4000) and docs/deep/big2.txt (8000) pass, the second one found two folders down.
		assertEquals("big.txt big2.txt", find("*.txt"));
		assertEquals("Search 1: /", main.getTitle().toString());
	}

	@Test
	public void tapOnAFoundFileGoesToItsFolder() throws Exception {
		home = tmp.newFolder();
		file(home, "pics/deep/dog.jpeg", 10);
		file(home, "pics/deep/bird.png", 10);
		file(home, "photo.jpg", 10);
		open();
		assertEquals("dog.jpeg", find("dog*"));
		// Opening a found file goes to its folder, so the listing shows its sibling bird.png and
		// the title is that folder's path with a trailing slash.
		Start.open(main, "dog.jpeg");
		assertEquals("bird.png dog.jpeg", Start.names(main));
		assertEquals(new File(home, "pics/deep").getPath() + "/", main.getTitle().toString());
	}

	@Test
	public void imagesWithEmptyTextAndNewerThanADate() throws Exception {
		home = tmp.newFolder();
		file(home, "a.png", 10);
		// b.jpg is backdated to well before the date picked later, while a.png keeps the time it
		// was written.
		file(home, "pics/b.jpg", 10).setLastModified(new GregorianCalendar(2020, 0, 1).getTimeInMillis());
		file(home, "pics/c.txt", 10);
		open();
		onlyImages();
		// Empty text matches every name, so only the type filter applies: c.txt is dropped, and
		// b.jpg is found inside pics.
		assertEquals("a.png b.jpg", find(""));

		Start.back(main);
		menu();
		final DatePickerDialog date = sub(R.id.dialog_search_id_newer_value);
		date.updateDate(2024, 0, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only a.png is newer than the picked date, so b.jpg is now excluded.
		assertEquals("a.png", find(""));
	}

	@Test
	public void insideZipAndNothingFound() throws Exception {
		home = tmp.newFolder();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(home, "pack.zip")))) {
			zip.putNextEntry(new ZipEntry("inner/readme.txt"));
			zip.write("inside".getBytes("UTF-8"));
			zip.closeEntry();
		}
		file(home, "outer.txt", 5);
		open();
		((CheckBox) search.findViewById(R.id.dialog_search_id_chk_archive)).setChecked(true);
		assertEquals("outer.txt readme.txt", find(".txt"));

		Start.back(main);
		menu();
		// the pane stays on the folder
		assertEquals("outer.txt pack.zip", find("nothing-like-this"));
		assertFalse(main.getTitle().toString().startsWith("Search"));
	}

	/** The old line's search runs again on the same operation and finds each match once. */
	@Test
	public void oldSearchOperationRunsAgain() throws Exception {
		file(tmp.getRoot(), "a/one.txt", 1);
		final SearchOperation op = new SearchOperation(LocalFileSystem.getInstance(), new Pathname(tmp.getRoot().getPath()),
				item -> item.getItemname().endsWith(".txt"));
		// Both runs use the same operation. Finding one item after the second run shows that
		// results are not added twice.
		assertTrue(op.execute(null));
		assertTrue(op.execute(null));
		assertEquals(1, op.getResult().getItems().size());
	}
}
