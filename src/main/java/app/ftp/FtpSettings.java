/*
 * Gives static, typed access to the FTP server's stored preferences, each with a built-in default.
 * init must run first to load the preferences; until then, and whenever a read fails, every getter
 * returns its default, because getPrefs returns null and the resulting exception is caught.
 */
package app.ftp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import app.transfer.ForegroundPolicy;

import it.medieval.blueftp.R;
import it.medieval.blueftp.bluetooth_servers.ftp_server.FTP_Service;

public final class FtpSettings {
	/**
	 * Replaced in init by a value from app resources; until then "0" is used.
	 */
	private static String defaultForeground = "0";
	private static SharedPreferences prefs;

	private static final boolean getBooleanPref(String name, boolean def) {
		try {
			return (getPrefs().getBoolean(name, def));
		} catch(Throwable t) {
		}
		return (def);
	}

	public static final int getListenPort() {
		try {
			// The port is stored as a string; a value that is not a number, such as "abc", makes
			// the parse fail and 1 is returned.
			return (Integer.valueOf(getPrefs().getString("ftp_listen", "1")));
		} catch(Throwable t) {
		}
		return (1);
	}

	public static final ForegroundPolicy getForegroundMode() {
		return (ForegroundPolicy.parse(getStringPref("ftp_foreground", defaultForeground)));
	}

	public static final boolean isReceiveNotify() {
		return (getBooleanPref("ftp_recvmex", false));
	}

	public static final boolean isSendNotify() {
		return (getBooleanPref("ftp_sendmex", false));
	}

	private static final synchronized SharedPreferences getPrefs() {
		return (prefs);
	}

	public static final String getPath() {
		// The external storage path is the default both when no path is stored and when reading
		// fails.
		String out = Environment.getExternalStorageDirectory().getAbsolutePath();
		try {
			final SharedPreferences prefs = getPrefs();
			// Stored paths are trimmed, so stray spaces do not change the root.
			return (prefs.getString("ftp_path", out).trim());
		} catch(Throwable t) {
		}
		return (out);
	}

	public static final boolean isMessageNotify() {
		return (getBooleanPref("ftp_mex", true));
	}

	public static final boolean isNotificationEnabled() {
		return (getBooleanPref("ftp_not", false));
	}

	public static final boolean isStartOnBoot() {
		return (getBooleanPref("ftp_boot", false));
	}

	public static final boolean isEnabled() {
		return (getBooleanPref("ftp_enabled", true));
	}

	public static final boolean isServerRunning() {
		return (FTP_Service.isRunning());
	}

	public static final boolean isCloseOnDisconnect() {
		return (getBooleanPref("ftp_close", true));
	}

	private static final String getStringPref(String name, String def) {
		try {
			return (getPrefs().getString(name, def));
		} catch(Throwable t) {
		}
		return (def);
	}

	/**
	 * Synchronized and guarded, so only the first call that succeeds loads the preferences; later
	 * calls keep the first context's values.
	 */
	public static final synchronized void init(Context ctx) {
		if(prefs == null)
			try {
				prefs = ctx.getSharedPreferences("it.medieval.blueftp" + "_preferences", Context.MODE_PRIVATE);
				defaultForeground = ctx.getString(R.string.default_ftp_foreground);
			} catch(Throwable t) {
			}
	}
}
