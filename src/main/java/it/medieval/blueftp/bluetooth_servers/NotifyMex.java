/*
 * Posts a status-bar notification that opens the given activity when tapped, carrying the title,
 * message and icon as extras; as an activity, it shows those extras in a dialog. showNotification
 * holds a wake lock while posting and releases it in finally, whether or not posting succeeds.
 * onCreate reads the same three extras back and shows a non-cancelable alert whose OK button uses
 * DismissListener; any failure while building the dialog is discarded.
 */
package it.medieval.blueftp.bluetooth_servers;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import it.medieval.blueftp.R;
import it.medieval.blueftp.SafeActivity;
import it.medieval.blueftp.WakeLock;

public abstract class NotifyMex extends SafeActivity {

    //***********************************************
    // Public methods
    //***********************************************

	public static final void showNotification(final Context context, final Class<?> activity, final int id,
											  final String title, final String mex, final int icon) {
		WakeLock.acquire(context);
		final Intent intent = new Intent(context, activity);
		// Needed because the context may not be an activity, and starting an activity from outside
		// one requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("title", title);
		intent.putExtra("mex", mex);
		intent.putExtra("icon", icon);
		// The notification id is used as the request code, so each id has its own pending
		// intent; FLAG_UPDATE_CURRENT replaces its extras when that id is posted again.
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		final NotificationManager    manager       = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification           notification  = new Notification(icon, title, System.currentTimeMillis());
		notification.setLatestEventInfo(context, title, mex, pendingIntent);
		// Replacing the flags with FLAG_AUTO_CANCEL removes the notification once it is tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		try {
			try {
				// A SecurityException here leads to one second attempt with vibration cleared from
				// the defaults; any failure of that attempt is discarded by the outer catch.
				manager.notify(id, notification);
			} catch (final SecurityException ex) {
				// retry without vibration
				notification.defaults &= ~Notification.DEFAULT_VIBRATE;
				manager.notify(id, notification);
			}
		} catch (final Throwable ex) {
			// do nothing
		} finally {
			WakeLock.release();
		}
	}
	
    //***********************************************
    // Protected methods
    //***********************************************

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(4, 4);
		setContentView(R.layout.notifymex);
		final Intent intent = getIntent();
		if (intent != null) {
			try {
				final AlertDialog.Builder building = new AlertDialog.Builder(this);
				building.setMessage(intent.getStringExtra("mex"));
				building.setTitle(intent.getStringExtra("title"));
				building.setIcon(intent.getIntExtra("icon", 0));
				building.setCancelable(false);
				building.setPositiveButton(R.string.common_ok, new DismissListener(this));
				building.show();
			} catch (final Throwable ex) {
				// do nothing
			}
		}
	}
}
