/*
 * Bluetooth OBEX File Transfer service built on BaseService. It advertises
 * OBEX_FILE_TRANSFER_UUID, supplies an FtpServerThread as its transfer thread, and sends status
 * text to a posted notification, a NotifyMexFTP activity, or both, as FtpSettings decides. The
 * static running flag and startState reference are handed to BaseService through the constructor.
 * This lets the static isRunning, start, stop and restart helpers work on state shared by every
 * instance.
 */
package it.medieval.blueftp.bluetooth_servers.ftp_server;

import android.app.Notification;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import app.support.ResourceUtils;

import app.transfer.BaseService;
import app.transfer.ForegroundPolicy;
import app.transfer.NotificationActivity;
import app.transfer.TransferThread;

import app.bluetooth2.BtConstants;

import app.ftp.FtpSettings;

import it.medieval.blueftp.R;
import it.medieval.blueftp.bluetooth_servers.opp_server.OPP_Service;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class FTP_Service extends BaseService {

	@Override
	protected final UUID getServiceUuid() {
		return BtConstants.OBEX_FILE_TRANSFER_UUID;
	}

	@Override
	protected final Notification createNotification() {
		return NotificationActivity.buildNotification(this, getRequestCode(), forceStopIntent(FTP_Service.class), R.string.ftp_name,
				R.string.foreground_service, R.drawable.path_share, R.drawable.bt_ftp);
	}

	@Override
	public final void onCreate() {
		// Settings are loaded before the base class's creation work.
		FtpSettings.init(this);
		super.onCreate();
	}

	@Override
	protected final TransferThread createTransferThread() throws IllegalAccessException {
		return new FtpServerThread(this, bluetooth);
	}

	@Override
	protected final short getRequestCode() {
		// Fixed request code, also passed to buildNotification when the foreground notification is
		// built.
		return 0x1106;
	}

	@Override
	public final void onPermissionsGranted() {
		super.onPermissionsGranted();
		// Besides the base handling, granting permissions also triggers OPP_Service.restart.
		OPP_Service.restart(this);
	}

	@Override
	public final void showStatusMessage(final int messageId, final NotificationActivity.NotifyStyle style, final Throwable exception) {
		showTextStatus(ResourceUtils.getString(messageId), style, exception);
	}

	@Override
	public final void showTextStatus(final String message, final NotificationActivity.NotifyStyle style, final Throwable exception) {
		boolean postMessage = FtpSettings.isMessageNotify();
		final boolean showNotify = FtpSettings.isNotificationEnabled();
		// Nothing is built unless at least one output is enabled. The two outputs are independent,
		// so both can fire for one message.
		if (postMessage || showNotify) {
			// Any failure while formatting or showing the message is swallowed here, so reporting
			// a status does not throw into the caller.
			try {
				final String title = ResourceUtils.getString(R.string.ftp_name);
				// The exception text is appended right after the message, with no separator.
				// Newlines become br tags so they survive Html.fromHtml; for example, "Bind
				// failed\n" plus "timeout" yields "Bind failed<br>timeout".
				final Spanned text = Html.fromHtml((exception != null ? (message + exception.getMessage()) : message).replaceAll("\n", "<br>"));
				if (postMessage) {
					postNotification(this, title, text, style.getIcon());
				}
				if (showNotify) {
					NotificationActivity.showNotification(this, NotifyMexFTP.class, title, text, style, R.drawable.path_share);
				}
			}
			catch (final Throwable e) {
			}
		}
	}

	/**
	 * Static, so every service instance and the static helpers share one running flag and one
	 * start state.
	 */
	private static final AtomicBoolean running = new AtomicBoolean();
	private static final AtomicReference<Boolean> startState = new AtomicReference<Boolean>();

	public FTP_Service() {
		super(running, startState);
	}

	public static final boolean isRunning() {
		return running.get();
	}

	public static boolean addListener(final BaseService.ServiceListener listener) {
		return BaseService.addListener(FTP_Service.class, listener);
	}

	public static boolean removeListener(final BaseService.ServiceListener listener) {
		return BaseService.removeListener(FTP_Service.class, listener);
	}

	public static final boolean restart(final Context context) {
		// Restarts only when FtpSettings reports the server as running; otherwise it returns false
		// without touching the service.
		return FtpSettings.isServerRunning() ? BaseService.restartService(context, FTP_Service.class) : false;
	}

	public static final boolean start(final Context context, final boolean foreground, final ForegroundPolicy policy) {
		return BaseService.startServiceCompat(context, FTP_Service.class, foreground, policy);
	}

	public static final boolean stop(final Context context) {
		return BaseService.stopServiceCompat(context, FTP_Service.class);
	}
}
