/*
 * One Robolectric test that walks through ASettings in order on a single screen. It seeds a cached
 * thumbnail and stored server folders, opens the screen and checks the summaries, then changes the
 * theme, the thumbnail percentage, the OPP server state and its folder, and finally clears the
 * cache. change() calls a preference's change listener directly and returns whether the value is
 * accepted; click() calls its click listener, idles the main looper and returns the newest dialog,
 * which ok() confirms.
 */
package it.medieval.blueftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import it.medieval.blueftp.bluetooth_servers.opp_server.OPP_Service;

/** Settings as a user changes them: theme, thumbnail size, the OPP server and its folder, the thumbnail cache. */
@RunWith(RobolectricTestRunner.class)
public class ASettingsTest
{
	/**
	 * Set by the test before click() uses it.
	 */
	private ASettings settings;

	/** What a preference does with the user's choice. */
	private boolean change(final Preference pref, final Object value)
	{
		// Calling the listener directly stores nothing, so the caller sets the value itself when
		// it is accepted.
		return pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
	}

	private AlertDialog click(final String key)
	{
		final Preference pref = settings.findPreference(key);
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		shadowOf(Looper.getMainLooper()).idle();
		// Dialogs may be shown from posted tasks, so the looper is idled before the latest one is
		// read.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void ok(final AlertDialog dialog)
	{
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void changesSettings() throws Exception
	{
		final File thumb = new File(Environment.getExternalStorageDirectory(), ".BlueFTP_cache/0123abcd");
		thumb.getParentFile().mkdirs();
		// createNewFile returning true shows the thumbnail did not exist before; the cache clear
		// below must delete it.
		assertTrue(thumb.createNewFile());
		// The server folders stored before this start are shown, and the chooser starts there.
		final File stored = new File(Environment.getExternalStorageDirectory(), "Stored"), inbox = new File(stored, "Inbox");
		inbox.mkdirs();
		// commit() writes at once, so the screen built next reads these folders.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("opp_path", stored.getPath()).putString("ftp_path", inbox.getPath()).commit();
		final ActivityController<ASettings> screen = Robolectric.buildActivity(ASettings.class).setup();
		settings = screen.get();
		assertTrue(settings.findPreference("ftp_listen").getSummary().toString().startsWith(settings.getString(R.string.cfg_ftp_listen_summary)));
		// The folder summaries end with a newline and the stored path.
		assertTrue(settings.findPreference("opp_path").getSummary().toString().endsWith("\n" + stored.getPath()));
		assertTrue(settings.findPreference("ftp_path").getSummary().toString().endsWith("\n" + inbox.getPath()));

		final ListPreference theme = (ListPreference) settings.findPreference("ui_theme");
		// The fourth theme value; it is stored as the theme number and becomes the summary.
		final String holo = theme.getEntryValues()[3].toString();
		if (change(theme, holo))
			theme.setValue(holo);
		assertEquals(Integer.parseInt(holo), Settings2.getThemeValue(settings));
		assertEquals(theme.getEntries()[3], theme.getSummary());

		AlertDialog dialog = click("ui_tsperc");
		final SeekBar bar = dialog.findViewById(R.id.dialog_perc_id_seek);
		// The slider at its maximum gives a percentage of 1.0.
		bar.setProgress(bar.getMax());
		ok(dialog);
		assertEquals(1f, Settings2.getTsPercent(), 0.001f);

		final CheckBoxPreference opp = (CheckBoxPreference) settings.findPreference("opp_state");
		change(opp, true);
		// Enabling the server starts OPP_Service; the test creates the service from that same
		// intent to check it reports running.
		final Intent start = shadowOf(settings).getNextStartedService();
		assertEquals(OPP_Service.class.getName(), start.getComponent().getClassName());
		final ServiceController<OPP_Service> service = Robolectric.buildService(OPP_Service.class, start).create();
		assertTrue(opp.isChecked());
		assertTrue(OPP_Service.isRunning());
		service.destroy();

		// The received files folder, picked in the folder chooser.
		dialog = click("opp_path");
		// The first child of the dialog's custom view is the folder list; choosing Inbox and
		// confirming stores its absolute path.
		Start.click((ListView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0), "Inbox");
		ok(dialog);
		assertEquals(inbox.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(settings).getString("opp_path", null));

		dialog = click("cache_clear");
		ok(dialog);
		// Clearing disables the preference and deletes the cached thumbnail.
		assertFalse(settings.findPreference("cache_clear").isEnabled());
		assertFalse(thumb.exists());
		screen.pause().stop().destroy();
	}
}
