/*
 * Shows the accept-or-decline prompt for an incoming OPP push. createSession looks up the pending
 * OppServerSession prompt by connection id. Pressing the first or third button passes yes or no,
 * with the check box state, to that flag through updateState and closes the activity. The middle
 * button is hidden because only two answers exist.
 */
package it.medieval.blueftp.bluetooth_servers.opp_server;

import android.os.Bundle;
import android.view.View;

import app.opp.server.OppServerSession;
import app.opp.server.OppTransferFlag;

import app.transfer.NotifyActivity;
import app.transfer.SignalLock;

import it.medieval.blueftp.R;

public final class OPP_ActivityPrompt extends NotifyActivity<OppTransferFlag> {

	@Override
	public final void onClick(final View view) {
		super.onClick(view);

		// premuto bottone ?
		if ((view != null) && (session instanceof OppTransferFlag)) {
			final OppTransferFlag flag = (OppTransferFlag)session;

			// rispondi si alla richiesta
			if (view.getId() == R.id.bb_button1) {
				flag.updateState(true, checkBox.isChecked());
				finish();
			}

			// rispondi no alla richiesta
			if (view.getId() == R.id.bb_button3) {
				flag.updateState(false, checkBox.isChecked());
				finish();
			}
		}
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		icon.setImageResource(R.drawable.bt_opp);
		title.setText(R.string.prompt_opp_title);

		button2.setVisibility(View.GONE);
	}

	@Override
	protected final int getMessageResId() {
		return R.string.prompt_opp_message;
	}

	@Override
	protected final SignalLock createSession(final int connId) {
		return OppServerSession.getPromptById(connId);
	}
}
