/*
 * FTP notification activity that, after the base setup, replaces the notify_icon image with the
 * FTP icon when the layout has that view.
 */
package it.medieval.blueftp.bluetooth_servers.ftp_server;

import android.os.Bundle;
import android.widget.ImageView;

import app.transfer.NotificationActivity;

import it.medieval.blueftp.R;

public final class NotifyMexFTP extends NotificationActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ImageView icon = (ImageView) findViewById(R.id.notify_icon);
		if (icon != null) {
			icon.setImageResource(R.drawable.bt_ftp);
		}
	}
}
