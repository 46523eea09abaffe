/*
 * Reads the OPP server's settings from the app's private shared preferences through static
 * getters, and can clear the enabled flag. init must run first, because it opens the preferences
 * file once and loads the default foreground mode from resources. Until then, or if opening
 * failed, prefs is null. In that case each getter catches the resulting exception and returns its
 * built-in default.
 */
package app.opp.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import app.transfer.ForegroundPolicy;

import it.medieval.blueftp.R;
import it.medieval.blueftp.bluetooth_servers.opp_server.OPP_Service;

public final class OppPreferences {

    private static SharedPreferences prefs = null;
    /**
     * Stays "0" if init never ran or the resource lookup threw.
     */
    private static String defaultForeground = "0";

    public static final void init(Context context) {
        synchronized (OppPreferences.class) {
            if (prefs == null) {
                // If getSharedPreferences throws, prefs stays null and a later init can try again.
                // If only getString throws, prefs is kept and the default stays "0".
                try {
                    prefs = context.getSharedPreferences("it.medieval.blueftp_preferences", Context.MODE_PRIVATE);
                    defaultForeground = context.getString(R.string.default_opp_foreground);
                }
                catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Uses the same class lock as init, so other threads see the value init assigned.
     */
    private static final synchronized SharedPreferences getPrefs() {
        return prefs;
    }

    private static final boolean getBooleanPref(String key, boolean defaultValue) {
        try { return getPrefs().getBoolean(key, defaultValue); }
        catch (Throwable t) { return defaultValue; }
    }

    private static final String getStringPref(String key, String defaultValue) {
        try { return getPrefs().getString(key, defaultValue); }
        catch (Throwable t) { return defaultValue; }
    }

    /**
     * Removing the key rather than writing false makes isEnabled fall back to false. Any failure,
     * including a null prefs, is swallowed.
     */
    public static final void resetEnabled() {
        try {
            final SharedPreferences.Editor editor = getPrefs().edit();
            editor.remove("opp_enabled");
            editor.commit();
        }
        catch (Throwable t) {
        }
    }

    public static final boolean isNotificationEnabled() {
        return getBooleanPref("opp_not", false);
    }

    public static final boolean isReceiveMessagesEnabled() {
        return getBooleanPref("opp_recvmex", true);
    }

    public static final boolean isMessagesEnabled() {
        return getBooleanPref("opp_mex", true);
    }

    public static final boolean isCloseOnDisconnect() {
        return getBooleanPref("opp_close", true);
    }

    public static final boolean isEnabled() {
        return getBooleanPref("opp_enabled", false);
    }

    public static final boolean isBootEnabled() {
        return getBooleanPref("opp_boot", false);
    }

    /**
     * Stored as text: "3" gives 3, while a non-numeric value or a null prefs ends in the catch and
     * gives 1.
     */
    public static final int getListenPort() {
        try { return Integer.valueOf(getPrefs().getString("opp_listen", "1")).intValue(); }
        catch (Throwable e) { return 1; }
    }

    /**
     * The external storage path is the fallback, and a stored value is trimmed, so " /sdcard/in "
     * becomes "/sdcard/in".
     */
    public static final String getSharePath() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        try { path = getPrefs().getString("opp_path", path).trim(); }
        catch (Throwable ignored) { }
        return path;
    }

    public static final ForegroundPolicy getForegroundMode() {
        return ForegroundPolicy.parse(getStringPref("opp_foreground", defaultForeground));
    }

    public static final boolean isServiceRunning() {
        return OPP_Service.isRunning();
    }

}
