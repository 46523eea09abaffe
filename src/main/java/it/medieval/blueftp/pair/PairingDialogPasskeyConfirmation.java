/*
 * Shows the passkey a device asks to confirm and, on OK, confirms the pairing; cancelling goes
 * through the base class's abort path. There are no buttons to adjust, so initButton does nothing.
 */
package it.medieval.blueftp.pair;

import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.support.ResourceUtils;

import it.medieval.blueftp.R;
import it.medieval.library.bt_api.BluetoothUtils;
import it.medieval.library.bt_api.IRemoteDevice;

final class PairingDialogPasskeyConfirmation extends PairingDialog
	{
	protected PairingDialogPasskeyConfirmation (final IRemoteDevice target, final String name, final View view, final int passkey)
		{
		super(target, name, view, passkey);
		
		final TextView tv = (TextView)view.findViewById(R.id.pairing_id_confirmation);
		// A valid passkey picks the label that shows it; otherwise a label without it is used,
		// though the passkey is still passed to format.
		final String	ss = ResourceUtils.getString2(BluetoothUtils.validPasskeyNumber(passkey) ?
										R.string.pairing_label_confirm_with : R.string.pairing_label_confirm_wout);
		
		// The formatted result is parsed as HTML, so the chosen strings may carry markup, with the
		// device name inserted as it is.
		String html_string = String.format(ss, name, passkey);
		tv.setText(Html.fromHtml(html_string));
		}
	
	@Override
	protected final void doPairing () throws Throwable
		{
		device.notifyConfirmation(true);
		}
	
	@Override
	protected final synchronized void initButton (final Dialog dialog)
		{
		/* Nothing to do */
		}
	}
