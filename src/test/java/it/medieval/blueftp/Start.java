package it.medieval.blueftp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import it.medieval.blueftp.files.FileAdapter;

/**
 * The start command (not a test): AMain on the folder named by -Dstart.dir, given as the home
 * folder setting; prints what the pane lists and saves target/start.png. The tests drive AMain
 * with its other methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/** Runs the main looper until the condition holds (at most 30 s). */
	static void waitFor(final BooleanSupplier done) throws InterruptedException {
		// The deadline is 30 s from now; each pass sleeps 20 ms so background threads can move on
		// between runs of the main looper.
		final long end = System.currentTimeMillis() + 30000;
		do {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		} while (!done.getAsBoolean() && (System.currentTimeMillis() < end));
		// The condition is checked once more after the loop, so one that only holds when the
		// deadline passes still counts; otherwise the test fails as "timed out".
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Lets the pane's task finish. */
	static void settle(final AMain main) throws InterruptedException {
		waitFor(() -> !main.isBusy(0));
	}

	private static ActivityController<AMain> controller;

	/** Destroys the last AMain started, so its stream server frees the port. */
	public static void stop() {
		if (controller != null) controller.destroy();
		controller = null;
	}

	static AMain start(final String home) throws InterruptedException {
		// The previous AMain is destroyed first so its stream server frees the port before the new
		// one tries to take it.
		stop();
		Settings2.applySettings(RuntimeEnvironment.getApplication());
		// home_local is written after applySettings and before the activity is built, so AMain
		// starts on this folder.
		Settings2.putString("home_local", home);
		controller = Robolectric.buildActivity(AMain.class).setup();
		settle(controller.get());
		return controller.get();
	}

	static GridView grid(final AMain main) {
		return (GridView) main.findViewById(R.id.main_id_files);
	}

	/**
	 * The names are joined by single spaces in grid order; an empty pane gives "".
	 */
	static String names(final AMain main) {
		final StringBuilder names = new StringBuilder();
		for (int i = 0; i < grid(main).getCount(); i++)
			names.append(i > 0 ? " " : "").append(grid(main).getItemAtPosition(i));
		return names.toString();
	}

	/** The position of the item that reads as the name. */
	static int indexOf(final AdapterView<?> list, final String name) {
		for (int i = 0; i < list.getCount(); i++)
			if (String.valueOf(list.getItemAtPosition(i)).equals(name)) return i;
		throw new AssertionError(name + " not listed");
	}

	/** Taps the item that reads as the name. */
	static void click(final AdapterView<?> list, final String name) {
		final int i = indexOf(list, name);
		// Passing a null view to getView builds a fresh row for the click; the position is also
		// given as the row id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** Taps a file of the pane and lets the task it starts finish. */
	static void open(final AMain main, final String name) throws InterruptedException {
		click(grid(main), name);
		settle(main);
	}

	static void menu(final AMain main, final int id) throws InterruptedException {
		shadowOf(main).clickMenuItem(id);
		settle(main);
	}

	static void back(final AMain main) throws InterruptedException {
		main.onBackPressed();
		settle(main);
	}

	/** The context menu of a file of the pane. */
	static ContextMenuBuilder context(final AMain main, final String name) {
		final ContextMenuBuilder menu = new ContextMenuBuilder(main);
		// Only the position is filled in; the target view is null and the id is 0.
		main.onCreateContextMenu(menu, grid(main), new AdapterContextMenuInfo(null, indexOf(grid(main), name), 0));
		return menu;
	}

	static boolean context(final AMain main, final String name, final int id) {
		return main.onContextItemSelected(context(main, name).findItem(id));
	}

	/** Ticks the files' boxes in the pane. */
	static void check(final AMain main, final String... names) {
		for (final String name : names) {
			// A new CheckBox tagged with the item is passed to the adapter's listener directly, so
			// no row of the grid needs to have been laid out.
			final CheckBox box = new CheckBox(main);
			box.setTag(grid(main).getItemAtPosition(indexOf(grid(main), name)));
			((FileAdapter) grid(main).getAdapter()).onCheckedChanged(box, true);
		}
	}

	/**
	 * The dialog dialog() returned last, so a later call waits for a different one instead of
	 * returning the one already answered.
	 */
	private static AlertDialog seen;

	/** Waits for a shown dialog with the view, other than the one this gave last. */
	static AlertDialog dialog(final int view) throws InterruptedException {
		waitFor(() -> {
			final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog must also be showing and contain the view, so another dialog shown
			// meanwhile is passed over.
			return (d != null) && (d != seen) && d.isShowing() && (d.findViewById(view) != null);
		});
		return seen = ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types into the next input box (a name or a password) and presses OK. */
	static void answer(final String text) throws InterruptedException {
		final AlertDialog d = dialog(R.id.inputbox_id_value);
		((EditText) d.findViewById(R.id.inputbox_id_value)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void start() throws Exception {
		// With no -Dstart.dir the working directory is used.
		final AMain main = start(new File(System.getProperty("start.dir", ".")).getAbsolutePath());
		System.out.println(main.getTitle() + ": " + names(main));

		final View root = main.getWindow().getDecorView();
		// The window is measured and laid out at 480x800, the size of the bitmap it is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		final Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The target folder must already exist in the working directory, or FileOutputStream
		// throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/start.png");
	}
}
