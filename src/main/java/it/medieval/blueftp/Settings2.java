package it.medieval.blueftp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Static access to the application settings: the default SharedPreferences that ASettings edits
 * (R.xml.settings). Every getter reads the stored value live and falls back to its default when
 * the store is not loaded yet or the read fails.
 */
public final class Settings2
{
	/**
	 * This stays null until applySettings succeeds. Until then every getter fails inside its try
	 * and returns its default, and every setter does nothing.
	 */
	private static SharedPreferences prefs;
	
	/**
	 * Synchronized so that a reader on another thread sees the store set by applySettings.
	 */
	private static final synchronized SharedPreferences getPrefs()
	{
		return prefs;
	}
	
	private static final boolean getBoolean(final String key, final boolean def)
	{
		try
		{
			return getPrefs().getBoolean(key, def);
		}
		catch (final Throwable t) { }
		return def;
	}
	
	private static final void putBoolean(final String key, final boolean value)
	{
		try
		{
			getPrefs().edit().putBoolean(key, value).apply();
		}
		catch (final Throwable t) { }
	}
	
	/**
	 * List preferences store their numbers as strings.
	 */
	private static final int getInt(final String key, final int def)
	{
		try
		{
			// The default is turned into a string, so a missing key parses back to def; text that
			// is not a number also falls back to def.
			return Integer.parseInt(getPrefs().getString(key, Integer.toString(def)));
		}
		catch (final Throwable t) { }
		return def;
	}
	
	/**
	 * Loads the store once; later calls do nothing.
	 */
	public static final synchronized void applySettings(final Context ctx)
	{
		if (prefs == null)
			try
			{
				// The application context is used so the store does not keep the calling Activity.
				prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
			}
			catch (final Throwable t) { }
	}
	
	/**
	 * On a first launch the defaults of R.xml.settings are written for the keys not set yet.
	 */
	public static final void init(final Context ctx, final boolean firstLaunch)
	{
		applySettings(ctx);
		if (firstLaunch)
			try
			{
				// With readAgain false, the defaults are written only if they have never been
				// applied before, and keys already set are not overwritten.
				PreferenceManager.setDefaultValues(ctx, R.xml.settings, false);
			}
			catch (final Throwable t) { }
	}
	
	/**
	 * Writes the pending changes to disk before the caller goes away.
	 */
	public static final void save(final Context ctx)
	{
		applySettings(ctx);
		try
		{
			getPrefs().edit().commit();
		}
		catch (final Throwable t) { }
	}
	
	public static final String getString(final String key)
	{
		try
		{
			// A missing key, or a store that is not loaded, gives the external storage root.
			return getPrefs().getString(key, Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		catch (final Throwable t) { }
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	public static final void putString(final String key, final String value)
	{
		try
		{
			getPrefs().edit().putString(key, value).apply();
		}
		catch (final Throwable t) { }
	}
	
	/**
	 * The stored override locale ("language_COUNTRY"), or null to follow the system.
	 */
	public static final Locale getLocale()
	{
		try
		{
			final String value = getPrefs().getString("ui_locale", null);
			if (value != null)
			{
				final int split = value.indexOf('_');
				// "it_IT" gives language "it" and country "IT"; "it" gives a Locale with language
				// only.
				return (split < 0) ? new Locale(value) : new Locale(value.substring(0, split), value.substring(split + 1));
			}
		}
		catch (final Throwable t) { }
		return null;
	}
	
	public static final void storeLocale(final Locale locale)
	{
		// The underscore is always written, so an empty country stores "en_"; getLocale reads that
		// back as "en" with an empty country.
		putString("ui_locale", locale.getLanguage() + "_" + locale.getCountry());
	}
	
	public static final void clearStoredLocale()
	{
		try
		{
			getPrefs().edit().remove("ui_locale").apply();
		}
		catch (final Throwable t) { }
	}
	
	/**
	 * A ThemeUtils.ThemeMode value; 0 is automatic.
	 */
	public static final int getThemeValue(final Context ctx)
	{
		applySettings(ctx);
		return getInt("ui_theme", 0);
	}
	
	/**
	 * 0 follows the theme, above 0 shows the in-layout menu button, below 0 hides it.
	 */
	public static final int getActionBarMode()
	{
		return getInt("ui_smenu", 0);
	}
	
	public static final boolean useCompactMenus()
	{
		return getBoolean("ui_smallmmenu", false);
	}
	
	public static final boolean useCompactContextMenus()
	{
		return getBoolean("ui_smallcmenu", false);
	}
	
	public static final float getTsPercent()
	{
		try
		{
			// This is stored as a float, not as a string like the list preferences.
			return getPrefs().getFloat("ui_tsperc", 0.8f);
		}
		catch (final Throwable t) { }
		return 0.8f;
	}
	
	public static final void setTsPercent(final float value)
	{
		try
		{
			getPrefs().edit().putFloat("ui_tsperc", value).apply();
		}
		catch (final Throwable t) { }
	}
	
	public static final boolean quickExit()
	{
		return getBoolean("ui_quickexit", false);
	}
	
	public static final boolean isFastScrollEnabled()
	{
		return getBoolean("ui_fastscroll", true);
	}
	
	/**
	 * Whether a finished file operation is announced.
	 */
	public static final boolean isNotifyEnabled()
	{
		return getBoolean("ui_notify", true);
	}
	
	/**
	 * Whether the screen is woken up when a prompt needs the user.
	 */
	public static final boolean isWakeUpEnabled()
	{
		return getBoolean("sys_wakeup", false);
	}
	
	/**
	 * Whether the CPU is kept running during transfers and while the servers listen.
	 */
	public static final boolean isWakeLockEnabled()
	{
		return getBoolean("sys_wakelock", true);
	}
	
	/**
	 * Whether the system thumbnails are used by the thumbnail loader.
	 */
	public static final boolean useSystemThumbnails()
	{
		return getBoolean("thumb_system", true);
	}
	
	/**
	 * A per-pane flag stored under the pane's key (e.g. "fsys_lhidden": show hidden files).
	 */
	public static final boolean getPathFlag(final String key, final boolean def)
	{
		return getBoolean(key, def);
	}
	
	/**
	 * Whether an incoming FTP connection is asked to the user.
	 */
	public static final boolean isFtpConfirmationEnabled()
	{
		return getBoolean("ftp_confirm", true);
	}
	
	/**
	 * Whether an incoming Object Push connection is asked to the user.
	 */
	public static final boolean isOppConfirmationEnabled()
	{
		return getBoolean("opp_confirm", true);
	}
	
	/**
	 * PBAP vCard version: 0 = 2.1, 1 = 3.0, other values leave it to the device.
	 */
	public static final int getPhonebookOption()
	{
		// The default of -1 leaves the vCard version to the device.
		return getInt("pbap_vcard", -1);
	}
	
	/**
	 * PBAP listing name order.
	 */
	public static final int getPhonebookFilter()
	{
		return getInt("pbap_fname", 0);
	}
	
	public static final boolean getSpotCheck()
	{
		return getBoolean("spot_check", false);
	}
	
	public static final void setSpotCheck(final boolean value)
	{
		putBoolean("spot_check", value);
	}
	
	public static final boolean isReportSent()
	{
		return getBoolean("bug_reported", false);
	}
	
	public static final void setReportSent(final boolean value)
	{
		putBoolean("bug_reported", value);
	}
	
	public static final void setShowBugsMessage(final boolean value)
	{
		putBoolean("bugs_message", value);
	}
}
