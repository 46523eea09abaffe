package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import it.medieval.blueftp.R;

/**
 * Posts and cancels the application's notifications. From API 26 every notification goes through
 * the application's channel, which is created on first use; a notification built without a
 * channel is moved onto it.
 */
public final class NotificationHelper
{
	/**
	 * Channels persist on the device, so changing this id creates a new channel and leaves the old
	 * one behind.
	 */
	private static final String CHANNEL_ID = "it.medieval.blueftp";
	
	private final Context context;
	
	public NotificationHelper(final Context context)
	{
		this.context = context;
	}
	
	public final void show(final int id, final Notification notification)
	{
		show(context, id, notification);
	}
	
	public final void cancel(final int id)
	{
		cancel(context, id);
	}
	
	/**
	 * Creates the channel when missing (API 26+) and returns its id.
	 */
	public static final String getChannelId(final Context ctx)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			// Created only when missing, so the channel is made once per install.
			if (manager.getNotificationChannel(CHANNEL_ID) == null)
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		return CHANNEL_ID;
	}
	
	public static final void show(final Context ctx, final int id, Notification notification)
	{
		// From API 26, a notification without a channel is not shown, so it is rebuilt onto ours.
		// Otherwise the channel is still ensured.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (notification.getChannelId() == null))
			notification = Notification.Builder.recoverBuilder(ctx, notification).setChannelId(getChannelId(ctx)).build();
		else
			getChannelId(ctx);
		
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
	
	/**
	 * A server message for the user; posted like {@link #show(Context, int, Notification)}.
	 */
	public static final void notifyUser(final Context ctx, final int id, final Notification notification)
	{
		show(ctx, id, notification);
	}
	
	/**
	 * Cancelling needs no channel.
	 */
	public static final void cancel(final Context ctx, final int id)
	{
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}
}
