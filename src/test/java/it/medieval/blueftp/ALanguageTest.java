package it.medieval.blueftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.support.LocaleUtils;

/** Picking a flag stores the language and applies it to the app's configuration. */
@RunWith(RobolectricTestRunner.class)
public class ALanguageTest
{
	@Test
	public void picksGerman()
	{
		final ALanguage screen = Robolectric.setupActivity(ALanguage.class);
		final GridView grid = screen.findViewById(R.id.language_id_grid);
		final ListAdapter flags = grid.getAdapter();
		int german = 0;
		while (!new Locale("de").equals(LocaleUtils.getLocaleAt(german)))
			german++;

		final View row = flags.getView(german, null, grid);
		assertSame(row, flags.getView(german, row, grid));
		row.findViewById(R.id.language_item_button).performClick();

		assertEquals(new Locale("de"), Settings2.getLocale());
		assertEquals("de", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}
}
