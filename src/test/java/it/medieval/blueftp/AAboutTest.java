/*
 * Starts the About activity and reads its version text and licence line. It then checks the
 * licence text's contrast against the theme's background colour.
 */
package it.medieval.blueftp;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The About screen opens with its version line and a readable licence link. */
@RunWith(RobolectricTestRunner.class)
public class AAboutTest
{
	@Test
	public void opens()
	{
		final AAbout about = Robolectric.setupActivity(AAbout.class);
		final String version = ((TextView) about.findViewById(R.id.about_id_version_text)).getText().toString();
		final TextView licence = about.findViewById(R.id.about_id_bottom_text);

		assertTrue(version, version.startsWith("v"));
		assertTrue(licence.getText().toString().contains("freeware license"));
		// Exactly one link in the licence line.
		assertTrue(licence.getUrls().length == 1);
		// the licence line reads against the screen's background
		final TypedValue background = new TypedValue();
		about.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		// Adding 0.05 to each luminance gives the usual contrast ratio; the lighter over the
		// darker must reach 4.5.
		final float text = Color.luminance(licence.getCurrentTextColor()) + 0.05f, back = Color.luminance(background.data) + 0.05f;
		assertTrue(Math.max(text, back) / Math.min(text, back) >= 4.5f);
	}
}
