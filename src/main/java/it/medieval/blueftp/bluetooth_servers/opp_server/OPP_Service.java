/*
 * Android service hosting the OPP server: BaseService drives the lifecycle and obtains its worker
 * through createTransferThread, which here is an OPP_Acceptor given the service's bluetooth
 * object. The static start, stop, restart and listener helpers delegate to BaseService keyed by
 * this class. The static running flag lets callers query state without an instance.
 * showStatusMessage builds text and routes it to showTextStatus, which picks its outputs from
 * OppPreferences.
 */
package it.medieval.blueftp.bluetooth_servers.opp_server;

import android.app.Notification;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import app.bluetooth2.BtConstants;
import app.opp.server.OppPreferences;
import app.support.PermissionDeniedException;
import app.support.ResourceUtils;
import app.transfer.BaseService;
import app.transfer.ForegroundPolicy;
import app.transfer.NotificationActivity;
import app.transfer.TransferThread;

import it.medieval.blueftp.R;
import it.medieval.blueftp.SdkVersion;
import it.medieval.blueftp.bluetooth_servers.ftp_server.FTP_Service;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class OPP_Service extends BaseService {

	/**
	 * Static so that every instance and the static isRunning share one flag; both atomics are
	 * handed to BaseService in the constructor.
	 */
	private static final AtomicBoolean running = new AtomicBoolean();
	private static final AtomicReference<Boolean> pendingFlag = new AtomicReference<Boolean>();

	public OPP_Service() {
		super(running, pendingFlag);
	}

	public static boolean addListener(final ServiceListener listener) {
		return BaseService.addListener(OPP_Service.class, listener);
	}

	public static boolean removeListener(final ServiceListener listener) {
		return BaseService.removeListener(OPP_Service.class, listener);
	}

	public static final boolean isRunning() {
		return running.get();
	}

	/**
	 * Returns false without doing anything when the preferences do not record the service as
	 * running.
	 */
	public static final boolean restart(final Context context) {
		// if OPP was running restart it
		if (OppPreferences.isServiceRunning())
			return BaseService.restartService(context, OPP_Service.class);

		return false;
	}

	// serve ad avviare ed interrompere il servizio
	public static final boolean start(final Context context, final boolean foreground, final ForegroundPolicy policy) {
		return BaseService.startServiceCompat(context, OPP_Service.class, foreground, policy);
	}

	// serve ad interrompere il servizio
	public static final boolean stop(final Context context) {
		return BaseService.stopServiceCompat(context, OPP_Service.class);
	}

	@Override
	public final void onCreate() {
		// inizializzo il gestore delle preferenze
		// deve essere fatto prima della call-super
		OppPreferences.init(this);

		// call-super
		super.onCreate();
	}

	/**
	 * After the base handling, calls FTP_Service.restart as the last step.
	 */
	@Override
	public final void onPermissionsGranted() {
		// call-super
		super.onPermissionsGranted();

		// last called
		FTP_Service.restart(this);
	}

	@Override
	protected final UUID getServiceUuid() {
		return BtConstants.OBEX_OBJECT_PUSH_UUID;
	}

	@Override
	protected final short getRequestCode() {
		// The same value is passed to buildNotification in createNotification.
		return 4357;
	}

	@Override
	protected final Notification createNotification()
	{
		return NotificationActivity.buildNotification(this, getRequestCode(),
				forceStopIntent(OPP_Service.class), R.string.opp_name, R.string.foreground_service,
				R.drawable.pref_opp, R.drawable.bt_opp);
	}

	@Override
	protected final TransferThread createTransferThread()
		throws IllegalAccessException {
		return new OPP_Acceptor(this, bluetooth);
	}

	@Override
	public final void showStatusMessage(final int resId, final NotificationActivity.NotifyStyle style, final Throwable e) {
		CharSequence prefix = "";
		String text;

		// The hint is prepended only for the start failure, only where isAtLeastApi14 with AFTER
		// holds, and never when the cause is a PermissionDeniedException.
		if ((resId == R.string.opp_tp_start) && SdkVersion.isAtLeastApi14(SdkVersion.SdkComparison.AFTER) && !(e instanceof PermissionDeniedException))
			prefix = "Solution:\n<u><b>Turn Bluetooth OFF</b></u> before launching this application.\n\nProblem:\n";

		// correctly load the string and show
		// notification, text or both the info
		text = prefix + ResourceUtils.getString2(resId);
		showTextStatus(text, style, e);
	}


	@Override
	public final void showTextStatus(final String text, final NotificationActivity.NotifyStyle style, final Throwable e) {
		final boolean ns = OppPreferences.isNotificationEnabled();
		final boolean tn = OppPreferences.isMessagesEnabled();

		// With both preferences off nothing is shown, and any failure while building or posting is
		// swallowed.
		if (ns || tn) {
			try {
				String extra = text;
				final String title = ResourceUtils.getString2(R.string.opp_name);
				// The exception message is appended right after the text with no separator.
				// Newlines then become <br> because Html.fromHtml treats them as whitespace, so
				// "Problem:\nX" renders on two lines.
				if (e != null) extra = extra + e.getMessage();

				// fix html
				final Spanned spanned = Html.fromHtml(extra.replaceAll("\n", "<br>"));

				// tn follows the messages preference and uses postNotification; ns follows the
				// notification preference and opens NotifyMexOPP.
				if (tn)
					postNotification(this, title, spanned, style.getIcon());
				if (ns)
					NotificationActivity.showNotification(this, NotifyMexOPP.class, title, spanned, style, R.drawable.pref_opp);
			}
			catch (Throwable t) {}
		}
	}
}
