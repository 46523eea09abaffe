package it.medieval.blueftp.bluetooth_servers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ftp.FtpNotifyState;
import app.ftp.FtpSession;
import app.opp.server.OppServerSession;
import app.opp.server.OppTransferFlag;

/**
 * Answers a waiting FTP or OPP connection prompt from the allow / read-only / deny buttons of its
 * notification. The answer is not remembered (the notification has no "remember" box).
 */
public final class SecurityBroadcastReceiver extends BroadcastReceiver {

	private static final String ACTION_FTP = "it.medieval.blueftp.action.FTP_PROMPT";
	private static final String ACTION_OPP = "it.medieval.blueftp.action.OPP_PROMPT";

	/**
	 * Action of an FTP prompt notification.
	 */
	public static final PendingIntent createActionIntent(final Context ctx, final int hid, final boolean allow, final boolean readOnly) {
		return create(ctx, ACTION_FTP, hid, allow, readOnly);
	}

	/**
	 * Action of an OPP prompt notification.
	 */
	public static final PendingIntent createAction(final Context ctx, final int hid, final boolean allow, final boolean readOnly) {
		return create(ctx, ACTION_OPP, hid, allow, readOnly);
	}

	private static PendingIntent create(final Context ctx, final String action, final int hid, final boolean allow, final boolean readOnly) {
		final Intent intent = new Intent(ctx, SecurityBroadcastReceiver.class);
		intent.setAction(action);
		intent.putExtra("server_hid", hid);
		intent.putExtra("allow", allow);
		intent.putExtra("read_only", readOnly);
		// one request code per button, so the buttons of one prompt stay apart
		final int code = (hid << 2) | (allow ? 1 : 0) | (readOnly ? 2 : 0);
		// Example: hid 5 gives code 20 for deny, 21 for allow and 23 for allow read-only.
		// FLAG_UPDATE_CURRENT replaces the extras of a pending intent with the same code.
		return PendingIntent.getBroadcast(ctx, code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		// Missing extras fall back to hid 0 and deny.
		final int hid = intent.getIntExtra("server_hid", 0);
		final boolean allow = intent.getBooleanExtra("allow", false);
		if (ACTION_FTP.equals(intent.getAction())) {
			final FtpNotifyState state = FtpSession.getPrompt(hid);
			// No waiting prompt for this id means the tap does nothing. The last argument is false
			// because nothing is remembered.
			if (state != null)
				state.updateFlags(allow, intent.getBooleanExtra("read_only", false), false);
		}
		else if (ACTION_OPP.equals(intent.getAction())) {
			final OppTransferFlag flag = OppServerSession.getPromptById(hid);
			// Same rule as for FTP: an unknown id is ignored and the answer is not remembered.
			if (flag != null)
				flag.updateState(allow, false);
		}
	}
}
