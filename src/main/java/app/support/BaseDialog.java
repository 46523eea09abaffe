/*
 * Shows a modal progress dialog with an optional paired notification. The instance monitor guards
 * the dialog reference, and the notificationShown monitor guards the notification state. A
 * notification appears only when a subclass returns an id other than -1 and a non-null
 * notification, which the defaults here never do.
 */
package app.support;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import app.archive.ProgressInfo;

import it.medieval.blueftp.R;
import it.medieval.blueftp.ThemedDialogBuilder;

import app.notification.NotificationHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wrapper around a {@link ThemedDialogBuilder} whose {@link AlertDialog} is paired
 * with a notification: the notification is pushed by {@link #show()}, removed by
 * {@link #dismiss()} or on button click, and refreshed by {@link #update(ProgressInfo)}
 */
public abstract class BaseDialog implements DialogInterface.OnClickListener
{
	protected final ThemedDialogBuilder dialogBuilder;
	
	private final DialogInterface.OnClickListener listener;
	private final NotificationHelper notifier;
	/**
	 * True from a successful show until a successful cancel, so each step runs at most once per
	 * cycle.
	 */
	private final AtomicBoolean notificationShown;
	private AlertDialog dialog;
	
	public abstract void bind(ProgressInfo msg);
	
	protected void onPrepare(ProgressInfo msg)
	{
	}
	
	protected int getNotificationId()
	{
		return -1;
	}
	
	protected Notification createNotification()
	{
		return null;
	}
	
	/**
	 * The dialog is built from the builder only when show finds none, so views must be set before
	 * the first show in order to appear.
	 */
	protected final View inflateView(int layoutId)
	{
		final View view = dialogBuilder.getInflater().inflate(layoutId, null);
		dialogBuilder.setView(view);
		
		return view;
	}
	
	/**
	 * Drops the dialog reference
	 */
	private final synchronized void clearDialog()
	{
		dialog = null;
	}
	
	/**
	 * createNotification is called here only to check that notifications are supported; if cancel
	 * throws, the flag stays set.
	 */
	private final void hideNotification()
	{
		synchronized (notificationShown)
		{
			final int id = getNotificationId();
			final Notification notification = createNotification();
			
			if ((id != -1) && (notification != null) && notificationShown.get())
			{
				try
				{
					notifier.cancel(id);
					notificationShown.set(false);
				}
				catch (Throwable exc)
				{
				}
			}
		}
	}
	
	private final void showNotification()
	{
		synchronized (notificationShown)
		{
			final int id = getNotificationId();
			final Notification notification = createNotification();
			
			if ((id != -1) && (notification != null) && !notificationShown.get())
			{
				try
				{
					notifier.show(id, notification);
					notificationShown.set(true);
				}
				catch (Throwable exc)
				{
				}
			}
		}
	}
	
	protected final synchronized boolean isDismissed()
	{
		return dialog == null;
	}
	
	/**
	 * Back presses and outside touches cannot cancel the dialog; the Cancel button is routed to
	 * onClick here.
	 */
	public BaseDialog(Context context, DialogInterface.OnClickListener listener)
	{
		this.listener = listener;
		
		dialogBuilder = new ThemedDialogBuilder(context);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setNegativeButton(R.string.common_cancel, this);
		
		notifier = new NotificationHelper(context);
		notificationShown = new AtomicBoolean();
	}
	
	/**
	 * Dismisses modal dialog, if displayed
	 */
	public final synchronized void dismiss()
	{
		// Before any show the dialog is null; that failure is swallowed and the notification is
		// still hidden.
		try
		{
			dialog.dismiss();
		}
		catch (Throwable exc)
		{
		}
		
		dialog = null;
		
		hideNotification();
	}
	
	/**
	 * Pushes the notification and shows the dialog, creating it if needed
	 */
	public final synchronized void show()
	{
		// The notification goes up before the dialog and stays up even if creating or showing the
		// dialog fails.
		showNotification();
		
		try
		{
			if (dialog == null)
			{
				dialog = dialogBuilder.create();
			}
			
			dialog.show();
		}
		catch (Throwable exc)
		{
		}
	}
	
	/**
	 * Refreshes the notification with the given progress, only while it is shown
	 */
	public final void update(ProgressInfo msg)
	{
		synchronized (notificationShown)
		{
			if (notificationShown.get())
			{
				// onPrepare runs first so a subclass can put the progress into the notification
				// built next.
				onPrepare(msg);
				notifier.show(getNotificationId(), createNotification());
			}
		}
	}
	
	@Override
	public final void onClick(DialogInterface dlg, int which)
	{
		// Clearing the reference first means isDismissed is already true inside the listener.
		clearDialog();
		hideNotification();
		
		if (listener != null)
		{
			listener.onClick(dlg, which);
		}
	}
}
