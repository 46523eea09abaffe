/*
 * Confirmation prompt for FTP requests. createSession fetches the prompt lock for the intent id
 * from FtpSession. Each of the three buttons writes a pair of flags, plus the checkbox state, into
 * the FtpNotifyState and then closes the activity.
 */
package it.medieval.blueftp.bluetooth_servers.ftp_server;

import android.os.Bundle;
import android.view.View;

import app.ftp.FtpNotifyState;
import app.ftp.FtpSession;

import app.transfer.NotifyActivity;
import app.transfer.SignalLock;

import it.medieval.blueftp.R;

public final class FTP_ActivityPrompt extends NotifyActivity<FtpNotifyState> {

	@Override
	protected SignalLock createSession(final int intentId) {
		return FtpSession.getPrompt(intentId);
	}

	@Override
	protected int getMessageResId() {
		return R.string.prompt_ftp_message;
	}

	@Override
	public final void onClick(final View v) {
		super.onClick(v);
		// Buttons act only when the session is an FtpNotifyState, after super.onClick has run.
		// Button2 (relabelled in onCreate) sets both flags, button1 sets only the first, and
		// button3 clears both.
		if (v != null && (session instanceof FtpNotifyState)) {
			final FtpNotifyState state = (FtpNotifyState) session;
			if (v.getId() == R.id.bb_button2) {
				state.updateFlags(true, true, checkBox.isChecked());
				finish();
			}
			if (v.getId() == R.id.bb_button1) {
				state.updateFlags(true, false, checkBox.isChecked());
				finish();
			}
			if (v.getId() == R.id.bb_button3) {
				state.updateFlags(false, false, checkBox.isChecked());
				finish();
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These views are customised only after super.onCreate returns.
		icon.setImageResource(R.drawable.bt_ftp);
		title.setText(R.string.prompt_ftp_title);
		button2.setText(R.string.common_allow_ro);
	}
}
