/*
 * Notification activity for OPP messages: after the base setup, it replaces the notify_icon image
 * with the OPP drawable, but only when the layout contains that view.
 */
package it.medieval.blueftp.bluetooth_servers.opp_server;

import android.os.Bundle;
import android.widget.ImageView;

import app.transfer.NotificationActivity;

import it.medieval.blueftp.R;

public final class NotifyMexOPP extends NotificationActivity {

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ImageView icon = (ImageView)findViewById(R.id.notify_icon);
		if (icon != null)
			icon.setImageResource(R.drawable.bt_opp);
	}
}
