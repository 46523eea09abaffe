/*
 * Settings screen that builds its preferences from R.xml.settings, keeps each summary showing the
 * current choice, and writes file-chooser and percent-dialog results back to storage. Toggling the
 * OPP or FTP checkbox starts or stops that service, and the checkboxes follow the real service
 * state through the BaseService listener, which is registered in onStart and removed in onStop and
 * onDestroy. Locale handling runs through localeHelper: attachBaseContext wraps the context,
 * applyLocale is called on resume, on configuration change and after the language screen returns
 * OK, and onComplete restarts the activity.
 */
package it.medieval.blueftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;

import app.filesystem.FilePath;
import app.ftp.FtpSettings;
import app.media.ThumbnailManager;
import app.opp.server.OppPreferences;
import app.support.ActionCallback;
import app.support.LocaleManager;
import app.support.ResourceUtils;
import app.transfer.BaseService;
import app.transfer.ForegroundPolicy;

import app.content.ContentType;

import it.medieval.blueftp.utily.ActivityHelper;

import it.medieval.blueftp.ThemeUtils.ThemeMode;
import it.medieval.blueftp.bluetooth_servers.ftp_server.FTP_Service;
import it.medieval.blueftp.bluetooth_servers.opp_server.OPP_Service;

import java.util.ArrayList;

public final class ASettings
		extends
			PreferenceActivity
		implements
			Preference.OnPreferenceChangeListener,
			Preference.OnPreferenceClickListener,
			ActionCallback,
			BaseService.ServiceListener
{
	private CheckBoxPreference oppStatePref;
	private CheckBoxPreference ftpStatePref;
	private ListPreference oppForegroundPref;
	private ListPreference ftpForegroundPref;
	private ListPreference oppListenPref;
	private ListPreference ftpListenPref;
	private ListPreference pbapVcardPref;
	private ListPreference pbapFnamePref;
	private ListPreference themeList;
	private ListPreference uiMenuPref;
	private Preference localHomePref;
	private Preference oppPathPref;
	private Preference ftpPathPref;
	private Preference cacheClearPref;
	private Preference tsPercPref;
	private Preference chooseLangPref;
	private Preference permissionsPref;
	/**
	 * Set in attachBaseContext, which Android calls before onCreate, so every lifecycle method
	 * that uses it finds it non-null.
	 */
	private LocaleManager localeHelper;
	
	@Override
	public final void onServiceStateChanged(final Class<? extends BaseService> service, final boolean started)
	{
		// Maps the notifying service class to its checkbox; a service of any other class leaves
		// evt null and changes nothing.
		TwoStatePreference evt = null;
		
		if (service.equals(OPP_Service.class))
			evt = oppStatePref;
		else if (service.equals(FTP_Service.class))
			evt = ftpStatePref;
		
		if (evt != null)
			evt.setChecked(started);
	}
	
	@Override
	protected final void attachBaseContext(final Context baseContext)
	{
		localeHelper = new LocaleManager(baseContext);
		super.attachBaseContext(LocaleManager.wrapContext(baseContext));
	}
	
	// Restarts this activity so that the new locale takes effect.
	@Override
	public final void onComplete()
	{
		ActivityHelper.startActivity(this, getIntent());
		finish();
	}
	
	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 1 is the one onPreferenceClick uses to open ALanguage, so only a confirmed
		// language choice reapplies the locale.
		if (requestCode == 1 && resultCode == RESULT_OK)
			localeHelper.applyLocale(this, this);
	}
	
	@Override
	public final void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		localeHelper.applyLocale(this, this);
	}
	
	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		// Settings and theme are applied before super.onCreate so the saved theme is already set
		// when the preference views are inflated.
		Settings2.applySettings(this);
		ThemeUtils.applySavedTheme(this);
		
		super.onCreate(savedInstanceState);
		
		// These initialisers must run before the summary setters below, which read ResourceUtils,
		// OppPreferences and FtpSettings.
		ResourceUtils.init(this);
		OppPreferences.init(this);
		FtpSettings.init(this);
		
		addPreferencesFromResource(R.xml.settings);
		
		setTitle(getResources().getString(R.string.settings_title));
		
		themeList = (ListPreference) findPreference("ui_theme");
		uiMenuPref = (ListPreference) findPreference("ui_smenu");
		localHomePref = findPreference("fsys_lhome");
		oppStatePref = (CheckBoxPreference) findPreference("opp_state");
		oppForegroundPref = (ListPreference) findPreference("opp_foreground");
		oppListenPref = (ListPreference) findPreference("opp_listen");
		oppPathPref = findPreference("opp_path");
		ftpForegroundPref = (ListPreference) findPreference("ftp_foreground");
		ftpStatePref = (CheckBoxPreference) findPreference("ftp_state");
		ftpListenPref = (ListPreference) findPreference("ftp_listen");
		ftpPathPref = findPreference("ftp_path");
		pbapVcardPref = (ListPreference) findPreference("pbap_vcard");
		pbapFnamePref = (ListPreference) findPreference("pbap_fname");
		tsPercPref = findPreference("ui_tsperc");
		cacheClearPref = findPreference("cache_clear");
		chooseLangPref = findPreference("choose_lang");
		permissionsPref = findPreference("permissions");
		
		// The theme list is filled in code before any summary is read, because its entries depend
		// on the API level.
		populateThemeEntries(themeList);
		
		themeList.setOnPreferenceChangeListener(this);
		uiMenuPref.setOnPreferenceChangeListener(this);
		localHomePref.setOnPreferenceClickListener(this);
		oppStatePref.setOnPreferenceChangeListener(this);
		oppForegroundPref.setOnPreferenceChangeListener(this);
		oppListenPref.setOnPreferenceChangeListener(this);
		oppPathPref.setOnPreferenceClickListener(this);
		ftpStatePref.setOnPreferenceChangeListener(this);
		ftpForegroundPref.setOnPreferenceChangeListener(this);
		ftpListenPref.setOnPreferenceChangeListener(this);
		ftpPathPref.setOnPreferenceClickListener(this);
		pbapVcardPref.setOnPreferenceChangeListener(this);
		pbapFnamePref.setOnPreferenceChangeListener(this);
		tsPercPref.setOnPreferenceClickListener(this);
		cacheClearPref.setOnPreferenceClickListener(this);
		chooseLangPref.setOnPreferenceClickListener(this);
		
		// The permissions screen only gets a click handler from API 23 on; on older devices the
		// entry is removed from the screen.
		if (SdkVersion.isAtLeastApi23())
			permissionsPref.setOnPreferenceClickListener(this);
		else
			getPreferenceScreen().removePreference(permissionsPref);
		
		refreshSummary(themeList);
		refreshSummary(uiMenuPref);
		
		setSummaryText(localHomePref, Settings2.getString("home_local"));
		
		refreshSummary(oppListenPref);
		
		// Path and port summaries are built by the dedicated setters, which put a fixed label in
		// front of the stored value.
		setOppPathSummary(OppPreferences.getSharePath());
		setOppListenSummary(oppListenPref.getEntry());
		
		setFtpPathSummary(FtpSettings.getPath());
		setFtpListenSummary(ftpListenPref.getEntry());
		
		refreshSummary(pbapVcardPref);
		refreshSummary(pbapFnamePref);
		
		updateTsPercSummary();
		
		setForegroundSummary(oppForegroundPref, R.string.cfg_foreground_summary, null);
		setForegroundSummary(ftpForegroundPref, R.string.cfg_foreground_summary, null);
		
		// From API 11 these two preferences are shown but disabled.
		if (SdkVersion.isAtLeastApi11())
		{
			findPreference("ui_smallmmenu").setEnabled(false);
			findPreference("ui_smallcmenu").setEnabled(false);
		}
	}
	
	@Override
	protected final void onDestroy()
	{
		// Listeners are also removed here, because onStop is not guaranteed to run before every
		// destroy.
		OPP_Service.removeListener(this);
		FTP_Service.removeListener(this);
		super.onDestroy();
	}
	
	@Override
	public final boolean onPreferenceChange(final Preference preference, final Object newValue)
	{
		boolean res = true;
		final String pKey = preference.getKey();
		
		// For each handled key the new label is found by looking up the value's index in the
		// entries, so entries and values must share the same order.
		if ("ui_theme".equals(pKey) && newValue != null)
		{
			try
			{
				final CharSequence[] entries = themeList.getEntries();
				final String key = newValue.toString();
				final int idx = themeList.findIndexOfValue(key);
				
				// An unknown value or missing entries skips this branch and falls through to the
				// final return.
				if (entries != null && idx >= 0 && idx < entries.length)
				{
					// The theme is only applied in onCreate, so the user is told to restart;
					// returning true still lets the new value be stored.
					MessageBox.showDialog(this, R.string.cfg_ui_theme_title, R.string.please_restart, R.drawable.mbox_info);
					setSummaryText(themeList, entries[idx]);
					return true;
				}
			}
			catch (Throwable ignored) { }
		}
		
		if ("ui_smenu".equals(pKey))
		{
			try
			{
				final String key = newValue.toString();
				final int idx = uiMenuPref.findIndexOfValue(key);
				setSummaryText(uiMenuPref, uiMenuPref.getEntries()[idx]);
				return true;
			}
			catch (Throwable ignored) { }
		}
		
		// The foreground summary is rebuilt from the chosen entry's label rather than from the
		// stored value.
		if ("opp_foreground".equals(pKey))
		{
			final String key = newValue.toString();
			final int idx = oppForegroundPref.findIndexOfValue(key);
			
			setForegroundSummary(oppForegroundPref, R.string.cfg_foreground_summary, oppForegroundPref.getEntries()[idx]);
			
			// While the OPP service runs, start is called again with the parsed policy; an OFF
			// policy makes no call here.
			if (OppPreferences.isServiceRunning())
			{
				final ForegroundPolicy policy = ForegroundPolicy.parse(key);
				
				if (policy != ForegroundPolicy.OFF)
					OPP_Service.start(this, false, policy);
			}
		}
		else
		{
			// The toggle follows whether the service actually runs, not newValue; the checkbox is
			// then set through onServiceStateChanged.
			if ("opp_state".equals(pKey))
			{
				if (OPP_Service.isRunning())
					OPP_Service.stop(this);
				else
					OPP_Service.start(this, false, OppPreferences.getForegroundMode());
			}
			else if ("opp_listen".equals(pKey))
				setOppListenSummary((CharSequence) newValue);
			else if ("ftp_foreground".equals(pKey))
			{
				final String key = newValue.toString();
				final int idx = ftpForegroundPref.findIndexOfValue(key);
				
				setForegroundSummary(ftpForegroundPref, R.string.cfg_foreground_summary, ftpForegroundPref.getEntries()[idx]);
				
				if (FtpSettings.isServerRunning())
				{
					final ForegroundPolicy policy = ForegroundPolicy.parse(key);
					
					if (policy != ForegroundPolicy.OFF)
						FTP_Service.start(this, false, policy);
				}
			}
			else if ("ftp_state".equals(pKey))
			{
				if (FTP_Service.isRunning())
					FTP_Service.stop(this);
				else
					FTP_Service.start(this, false, FtpSettings.getForegroundMode());
			}
			else if ("ftp_listen".equals(pKey))
				setFtpListenSummary((CharSequence) newValue);
			else if ("pbap_vcard".equals(pKey))
			{
				try
				{
					final String key = newValue.toString();
					final int idx = pbapVcardPref.findIndexOfValue(key);
					setSummaryText(pbapVcardPref, pbapVcardPref.getEntries()[idx]);
					return true;
				}
				catch (Throwable ignored) { }
			}
			else if ("pbap_fname".equals(pKey))
			{
				try
				{
					final String key = newValue.toString();
					final int idx = pbapFnamePref.findIndexOfValue(key);
					setSummaryText(pbapFnamePref, pbapFnamePref.getEntries()[idx]);
				}
				catch (Throwable ignored) { }
			}
		}
		
		return res;
	}
	
	@Override
	public final boolean onPreferenceClick(final Preference preference)
	{
		final String pKey = preference.getKey();
		
		if ("fsys_lhome".equals(pKey))
		{
			// Each chooser callback stores the picked path and updates the matching summary;
			// exceptions in the callback are swallowed, so a failed save leaves the old summary.
			FileChooserDialog.show(this, R.string.cfg_fsys_bhome_title, R.drawable.path_home, ContentType.getInstance(), new FilePath(Settings2.getString("home_local")), "fsys_lhidden", false, new InputBoxHelper.InputCallback() {
					@Override
					public void onInput(final String text)
					{
						try
						{
							Settings2.putString("home_local", text);
							setSummaryText(localHomePref, text);
						}
						catch (Throwable ignored) { }
					}
				});
			return true;
		}
		else if ("opp_path".equals(pKey))
		{
			FileChooserDialog.show(this, R.string.cfg_opp_path_title, R.drawable.pref_opp, ContentType.getInstance(), new FilePath(OppPreferences.getSharePath()), "fsys_lhidden", true, new InputBoxHelper.InputCallback() {
					@Override
					public void onInput(final String text)
					{
						try
						{
							// The path is written with the preference's own editor under its own
							// key, the same entry OppPreferences.getSharePath reads in onCreate;
							// commit writes synchronously.
							final SharedPreferences.Editor editor = oppPathPref.getEditor();
							editor.putString(oppPathPref.getKey(), text);
							editor.commit();
							setOppPathSummary(text);
						}
						catch (Throwable ignored) { }
					}
				});
			return true;
		}
		else if ("ftp_path".equals(pKey))
		{
			FileChooserDialog.show(this, R.string.cfg_ftp_path_title, R.drawable.path_share, ContentType.getInstance(), new FilePath(FtpSettings.getPath()), "fsys_lhidden", false, new InputBoxHelper.InputCallback() {
					@Override
					public void onInput(final String text)
					{
						try
						{
							final SharedPreferences.Editor editor = ftpPathPref.getEditor();
							editor.putString(ftpPathPref.getKey(), text);
							editor.commit();
							setFtpPathSummary(text);
						}
						catch (Throwable ignored) { }
					}
				});
			return true;
		}
		else if ("cache_clear".equals(pKey))
		{
			// Clearing the cache asks for confirmation first; Cancel has no listener and only
			// closes the dialog.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setNegativeButton(R.string.common_cancel, null);
			builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which)
					{
						// The entry is disabled before clearing so the action cannot be started
						// twice from this screen.
						cacheClearPref.setEnabled(false);
						
						try
						{
							ThumbnailManager.clearCache();
						}
						catch (Throwable ignored) { }
					}
				});
			builder.setIcon(R.drawable.mbox_warn);
			builder.setTitle(R.string.cfg_cache_clear_title);
			builder.setMessage(R.string.cfg_cache_clear_message);
			builder.show();
			return true;
		}
		else if ("ui_tsperc".equals(pKey))
			PercentDialog.show(this, R.string.cfg_ui_tsperc_title, 0.4f, 1f, Settings2.getTsPercent(), new PercentDialog.OnPercentSetListener() {
					@Override
					public void onPercentSet(final float val, final boolean canceled)
					{
						// The dialog limits the value to 0.4 through 1.0; a NaN result is stored
						// as 0.8.
						if (!canceled)
						{
							Settings2.setTsPercent(Float.isNaN(val) ? 0.8f : val);
							updateTsPercSummary();
						}
					}
				});
		
		if ("choose_lang".equals(pKey))
		{
			// Request code 1 is matched in onActivityResult.
			ActivityHelper.startActivityForResult(this, new Intent(this, ALanguage.class), 1);
			return true;
		}
		
		if ("permissions".equals(pKey))
		{
			final Intent intent = new Intent(this, APermission.class);
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
			return true;
		}
		
		return false;
	}
	
	@Override
	protected final void onResume()
	{
		super.onResume();
		// Reapplied on each resume so a locale changed elsewhere takes effect when returning here.
		localeHelper.applyLocale(this, this);
	}
	
	@Override
	protected final void onStart()
	{
		super.onStart();
		// Checkboxes are synced to the current state before listening, so a change made while the
		// screen was stopped still shows.
		oppStatePref.setChecked(OPP_Service.isRunning());
		ftpStatePref.setChecked(FTP_Service.isRunning());
		OPP_Service.addListener(this);
		FTP_Service.addListener(this);
	}
	
	@Override
	protected final void onStop()
	{
		// Removing the listeners while stopped keeps services from updating a screen that is not
		// visible.
		OPP_Service.removeListener(this);
		FTP_Service.removeListener(this);
		super.onStop();
	}
	
	/**
	 * A null value falls back to a list preference's current entry label, or to the text "(null)"
	 * for other preferences; a null preference is ignored.
	 */
	private final static void setSummaryText(final Preference preference, final CharSequence value)
	{
		if (preference != null)
		{
			CharSequence text = value;
			
			if (text == null)
			{
				if (preference instanceof ListPreference)
					text = ((ListPreference) preference).getEntry();
				else
					text = "(null)";
			}
			
			preference.setSummary(text);
		}
	}
	
	/**
	 * Shows the list preference's currently selected entry label, through the null fallback of
	 * setSummaryText.
	 */
	private final static void refreshSummary(final ListPreference preference)
	{
		setSummaryText(preference, null);
	}
	
	/**
	 * The summary is the entry label, a blank line, then the string summyId; with newEntry null
	 * the current entry is used, as onCreate does.
	 */
	private final void setForegroundSummary(final ListPreference prefs, final int summyId, final CharSequence newEntry)
	{
		if (prefs != null)
			prefs.setSummary((newEntry == null ? prefs.getEntry() : newEntry) + "\n\n" + getString(summyId));
	}
	
	/**
	 * The listen summaries append the port after a space, the path summaries put the path on a new
	 * line.
	 */
	private final void setFtpListenSummary(final CharSequence newPort)
	{
		setSummaryText(ftpListenPref, ResourceUtils.getText2(R.string.cfg_ftp_listen_summary) + " " + newPort);
	}
	
	private final void setFtpPathSummary(final CharSequence newPath)
	{
		setSummaryText(ftpPathPref, ResourceUtils.getText2(R.string.cfg_ftp_path_summary) + "\n" + newPath);
	}
	
	private final void setOppListenSummary(final CharSequence newPort)
	{
		setSummaryText(oppListenPref, ResourceUtils.getText2(R.string.cfg_opp_listen_summary) + " " + newPort);
	}
	
	private final void setOppPathSummary(final CharSequence newPath)
	{
		setSummaryText(oppPathPref, ResourceUtils.getText2(R.string.cfg_opp_path_summary) + "\n" + newPath);
	}
	
	private final void updateTsPercSummary()
	{
		// Shown as a percentage with one decimal: a stored 0.8 becomes 80.0 followed by a percent
		// sign.
		setSummaryText(tsPercPref, String.format("%3.1f%%", Settings2.getTsPercent() * 100f));
	}
	
	/**
	 * Modes are added in tiers by API level: three always, two more from API 11, two from 14 and
	 * two from 21, so an API 19 device lists seven.
	 */
	private final static void populateThemeEntries(final ListPreference list)
	{
		final ArrayList<ThemeMode> modes = new ArrayList<ThemeMode>();
		
		modes.add(ThemeMode.AUTOMATIC);
		modes.add(ThemeMode.CLASSIC_DARK);
		modes.add(ThemeMode.CLASSIC_LIGHT);
		
		if (SdkVersion.isAtLeastApi11())
		{
			modes.add(ThemeMode.HOLO_DARK);
			modes.add(ThemeMode.HOLO_LIGHT);
			
			if (SdkVersion.isAtLeastApi14())
			{
				modes.add(ThemeMode.DEVICEDEFAULT_DARK);
				modes.add(ThemeMode.DEVICEDEFAULT_LIGHT);
				
				if (SdkVersion.isAtLeastApi21())
				{
					modes.add(ThemeMode.MATERIAL_DARK);
					modes.add(ThemeMode.MATERIAL_LIGHT);
				}
			}
		}
		
		final ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
		final ArrayList<CharSequence> values = new ArrayList<CharSequence>();
		
		// Entries and values are filled in the same loop so each index pairs a label with its
		// numeric value, which onPreferenceChange relies on.
		for (final ThemeMode mode : modes)
		{
			entries.add(mode == ThemeMode.AUTOMATIC ? list.getContext().getString(R.string.common_autodetect) : mode.getLabel());
			values.add(Integer.toString(mode.getValue()));
		}
		
		list.setEntries(entries.toArray(new CharSequence[0]));
		list.setEntryValues(values.toArray(new CharSequence[0]));
	}
}
