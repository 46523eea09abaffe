/*
 * Shows transfer progress in two places: a dialog built through BaseDialog's builder with path,
 * file and size texts plus a progress bar, and an ongoing notification whose custom RemoteViews
 * holds the file name, a progress bar and a percent text. The constructor builds both, and the one
 * Notification object is returned by createNotification on each call. getNotificationId uses this
 * instance's hash code, so each dialog has its own notification slot. onPrepare fills the
 * RemoteViews from a ProgressInfo, while bind fills the dialog widgets and stops doing so once the
 * dialog is dismissed.
 */
package app.support;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.archive.ProgressInfo;
import it.medieval.blueftp.utily.Utily;
import it.medieval.blueftp.AMain;
import it.medieval.blueftp.R;

/**
 * <p>
 * The Class TransferDialog.
 * </p>
 */
public final class TransferDialog extends BaseDialog {
	// ***********************************************
	// FIELDS
	// ***********************************************

	/** The path text. */
	private final TextView pathText;

	/** The file text. */
	private final TextView fileText;

	/** The data text. */
	private final TextView dataText;

	/** The progress bar. */
	private final ProgressBar progressBar;

	/** The remote views. */
	private final RemoteViews remoteViews;

	/** The notification. */
	private final Notification notification;

	// ***********************************************
	// CTOR
	// ***********************************************

	/**
	 * Instantiates a new transfer dialog.
	 *
	 * @param context the context
	 * @param listener the listener
	 * @param upload the upload
	 */
	public TransferDialog(final Context context, final DialogInterface.OnClickListener listener, final boolean upload) {
		super(context, listener);

		// Variables
		final Intent intent;
		final View view;

		// Inflate view
		view = this.inflateView(R.layout.transfer_dialog);
		this.dialogBuilder.setTitle(R.string.worker_transfer_status);
		this.dialogBuilder.setIcon(R.drawable.icon_transfer);

		// Find controls
		this.pathText = (TextView) view.findViewById(R.id.dialog_transfer_id_path);
		this.fileText = (TextView) view.findViewById(R.id.dialog_transfer_id_file);
		this.dataText = (TextView) view.findViewById(R.id.dialog_transfer_id_data);
		this.progressBar = (ProgressBar) view.findViewById(R.id.dialog_transfer_id_pro);

		// Prepare main intent
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(context, AMain.class));
		// This launcher-style intent makes a tap on the notification open AMain the way the home
		// screen would, in a new task or one brought to the front.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// Init remote views
		this.remoteViews = new RemoteViews(context.getPackageName(), R.layout.nop_transfer);

		// Prepare notification object
		this.notification =
				new Notification(upload ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_download,
						ResourceUtils.getString2(R.string.worker_transfer_status), System.currentTimeMillis());
		// An ongoing, no-clear notification cannot be swiped away by the user, so only code can
		// remove it.
		this.notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		// FLAG_IMMUTABLE means whoever holds the pending intent cannot fill in or change its
		// contents.
		this.notification.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		this.notification.contentView = this.remoteViews;

		// Only uploads swap the icon in the custom layout; downloads keep the icon the layout
		// defines.
		if (upload) {
			try {
				this.remoteViews.setImageViewResource(R.id.nop_transfer_id_icon, android.R.drawable.stat_sys_upload);
			}
			catch (final Throwable t) {
				// Ignore
			}
		}
	}

	// ***********************************************
	// PROTECTED METHODS
	// ***********************************************

	/**
	 * Gets the notification id.
	 *
	 * @return the notification id
	 */
	@Override
	protected final int getNotificationId() {
		// Return notification id
		return this.hashCode();
	}

	/**
	 * Creates the notification.
	 *
	 * @return the notification
	 */
	@Override
	protected final Notification createNotification() {
		// Return notification object
		return this.notification;
	}

	/**
	 * On prepare.
	 *
	 * @param info the info
	 */
	@Override
	protected final void onPrepare(final ProgressInfo info) {
		try {
			// Bind notification icon progress
			this.remoteViews.setTextViewText(R.id.nop_transfer_id_file, info.item != null ? info.item.toString() : "");
			// A total of zero or less covers both an unknown size and the Long.MIN_VALUE start
			// marker that bind checks, so the bar spins and the percent text is blank.
			if (info.bytesTotal <= 0L) {
				this.remoteViews.setProgressBar(R.id.nop_transfer_id_progress, 0, 0, true);
				this.remoteViews.setTextViewText(R.id.nop_transfer_id_percent, "");
			}
			else {
				// The percent is truncated, not rounded: 250 of 1000 bytes gives 0.25 * 100 =
				// "25%", and 999 of 1000 gives "99%".
				this.remoteViews.setProgressBar(R.id.nop_transfer_id_progress, (int) info.bytesTotal, (int) info.bytesDone, false);
				this.remoteViews.setTextViewText(R.id.nop_transfer_id_percent,
						new StringBuilder().append(Integer.toString((int) (((double) info.bytesDone / (double) info.bytesTotal) * 100.0)))
								.append("%").toString());
			}
		}
		catch (final Throwable e) {
			// Ignore
		}
	}

	/**
	 * Bind.
	 *
	 * @param info the info
	 */
	@Override
	public final void bind(final ProgressInfo info) {
		// Check for dismiss
		if (this.isDismissed()) {
			// After dismissal, widget updates are skipped.
			return;
		}

		// Process operation
		this.pathText.setText(info.dir != null ? info.dir.toString() : "");
		this.fileText.setText(info.item != null ? info.item.toString() : "");
		// Long.MIN_VALUE in bytesTotal marks the start phase, before any size is known, and shows
		// the init text.
		if (info.bytesTotal == Long.MIN_VALUE) {
			// Initialization
			this.progressBar.setMax(0);
			this.progressBar.setProgress(0);
			this.progressBar.setIndeterminate(true);
			this.dataText.setText(R.string.transfer_init);
		}
		else if (info.bytesTotal > 0L) {
			// Percent mode
			this.progressBar.setIndeterminate(false);
			this.progressBar.setMax((int) info.bytesTotal);
			this.progressBar.setProgress((int) info.bytesDone);
			// With 0 bytes done of a total of exactly 1, the size text is left empty instead of
			// showing sizes.
			if ((info.bytesDone == 0L) && (info.bytesTotal == 1L)) {
				this.dataText.setText("");
			}
			else {
				this.dataText.setText(Utily.sizeString(info.bytesDone) + " / " + Utily.sizeString(info.bytesTotal));
			}
		}
		else {
			// Indeterminate mode
			this.progressBar.setMax(0);
			// This branch handles a total of zero or a negative total other than Long.MIN_VALUE,
			// so only the bytes done so far can be shown.
			this.progressBar.setProgress(0);
			this.progressBar.setIndeterminate(true);
			this.dataText.setText(Utily.sizeString(info.bytesDone));
		}
	}
}
