package it.medieval.blueftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

/** Picking a flag stores the language and applies it to the app's configuration and screens. */
@RunWith(RobolectricTestRunner.class)
public class ALanguageTest
{
	/** Taps the flag of the locale (null: automatic) on the Language screen. */
	private static ALanguage pick(final Locale locale)
	{
		final ALanguage screen = Robolectric.setupActivity(ALanguage.class);
		final GridView grid = screen.findViewById(R.id.language_id_grid);
		final ListAdapter flags = grid.getAdapter();
		int index = 0;
		while (locale == null ? LocaleUtils.getLocaleAt(index) != null : !locale.equals(LocaleUtils.getLocaleAt(index)))
			index++;

		final View row = flags.getView(index, null, grid);
		assertSame(row, flags.getView(index, row, grid));
		row.findViewById(R.id.language_item_button).performClick();
		return screen;
	}

	/** The main screen's Refresh option, as a newly started AMain shows it. */
	private static String refresh() throws InterruptedException
	{
		final AMain main = Start.start(System.getProperty("java.io.tmpdir"));
		final ContextMenuBuilder menu = new ContextMenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		final String title = menu.findItem(AMain.REFRESH).getTitle().toString();
		Start.stop();
		return title;
	}

	@Test
	public void picksGermanThenAutomatic() throws InterruptedException
	{
		final ALanguage screen = pick(new Locale("de"));

		assertEquals(new Locale("de"), Settings2.getLocale());
		assertEquals("de", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		assertEquals("Aktualisieren", refresh());

		pick(null);
		assertEquals(null, Settings2.getLocale());
		assertEquals("Refresh", refresh());
	}
}
