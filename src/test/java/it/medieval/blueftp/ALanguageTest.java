/*
 * Robolectric tests that pick a language on the Language screen and check three effects: the
 * choice is stored in Settings2, it is applied to the application's configuration, and it shows in
 * strings of the main and Settings screens. pick() opens ALanguage, finds the flag position whose
 * locale matches and taps that row's button. texts() joins five visible strings with "|" so one
 * assertion checks a whole language. The test picks Italian first and then automatic, so the
 * second half also proves that automatic undoes the Italian strings.
 */
package it.medieval.blueftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.ListPreference;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.support.LocaleUtils;
import app.support.ProfileAdapter;

/** Picking a flag stores the language and applies it to the app's configuration and screens. */
@RunWith(RobolectricTestRunner.class)
public class ALanguageTest
{
	/** Taps the flag of the locale (null: automatic) on the Language screen. */
	private static ALanguage pick(final Locale locale)
	{
		// setupActivity takes the screen through create, start and resume, so the grid already has
		// its adapter.
		final ALanguage screen = Robolectric.setupActivity(ALanguage.class);
		final GridView grid = screen.findViewById(R.id.language_id_grid);
		final ListAdapter flags = grid.getAdapter();
		// Scans LocaleUtils positions until one equals the wanted locale; for null (automatic) it
		// stops at the first position whose locale is null.
		int index = 0;
		while (locale == null ? LocaleUtils.getLocaleAt(index) != null : !locale.equals(LocaleUtils.getLocaleAt(index)))
			index++;

		final View row = flags.getView(index, null, grid);
		// Passing the row back as convertView must return the same view, so the adapter reuses
		// rows instead of inflating new ones.
		assertSame(row, flags.getView(index, row, grid));
		// The click goes to the button inside the row, not to the grid item.
		row.findViewById(R.id.language_item_button).performClick();
		return screen;
	}

	/** The main screen's Refresh option and first device profile, then the first Settings category, menu button title and entry. */
	private static String texts() throws InterruptedException
	{
		final AMain main = Start.start(System.getProperty("java.io.tmpdir"));
		// The builder collects the items onCreateOptionsMenu adds, so the Refresh title can be
		// read without showing a menu.
		final ContextMenuBuilder menu = new ContextMenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		// The device profile name is read before Start.stop closes the main screen.
		final String title = menu.findItem(AMain.REFRESH).getTitle() + "|" + new ProfileAdapter(main).getItem(0);
		Start.stop();
		final ASettings settings = Robolectric.setupActivity(ASettings.class);
		final ListPreference button = (ListPreference) settings.findPreference("ui_smenu");
		// Entry 1 is the second choice of the Menu button list.
		return title + "|" + settings.getPreferenceScreen().getPreference(0).getTitle() + "|" + button.getTitle() + "|" + button.getEntries()[1];
	}

	@Test
	public void picksItalianThenAutomatic() throws InterruptedException
	{
		final ALanguage screen = pick(new Locale("it"));

		assertEquals(new Locale("it"), Settings2.getLocale());
		assertEquals("it", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
		// Besides storing the locale, the screen reports RESULT_OK and finishes itself.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		assertEquals("Aggiorna|Esplorazione dei file (FTP)|Interfaccia|Pulsante Menu|Mostra il pulsante Menu", texts());

		// The second pick starts a new ALanguage screen; the English texts below show the strings
		// falling back once no locale is stored.
		pick(null);
		assertEquals(null, Settings2.getLocale());
		assertEquals("Refresh|File browsing (FTP)|Interface|Menu button|Show menu button", texts());
	}
}
