package it.medieval.blueftp;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The About screen opens with its version line and licence link. */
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
		assertTrue(licence.getUrls().length == 1);
	}
}
