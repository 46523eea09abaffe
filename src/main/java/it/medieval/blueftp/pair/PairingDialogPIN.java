/*
 * Asks for a PIN during pairing and sends the trimmed text to the device when OK is pressed. The
 * OK button is disabled once the dialog shows, and the text watcher enables it whenever the field
 * is not empty.
 */
package it.medieval.blueftp.pair;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import it.medieval.blueftp.R;
import it.medieval.library.bt_api.IRemoteDevice;

final class PairingDialogPIN extends PairingDialog implements TextWatcher
	{
	private final EditText edit;
	/**
	 * Set by initButton after the dialog is shown and null until then, so text changes before that
	 * leave no button to update.
	 */
	private Button button;
	
	@Override
	public final void beforeTextChanged (final CharSequence s, final int start, final int count, final int after)
		{
		}
	
	@Override
	public final void afterTextChanged (final Editable s)
		{
		}
	
	@Override
	public final synchronized void onTextChanged (final CharSequence s, final int start, final int before, final int count)
		{
		// Enabled for any non-empty text; doPairing trims it before sending.
		if (button != null) button.setEnabled(s.length() > 0);
		}
	
	protected PairingDialogPIN (final IRemoteDevice target, final String name, final View view, final int passkey)
		{
		super(target, name, view, passkey);
		edit = (EditText)view.findViewById(R.id.pairing_id_PIN);
		edit.addTextChangedListener(this);
		}
	
	@Override
	protected final void doPairing () throws Throwable
		{
		final String pin = edit.getText().toString().trim();
		device.notifyPIN(pin);
		}
	
	@Override
	protected final synchronized void initButton (final Dialog dialog)
		{
		if (dialog != null)
			{
			try
				{
				// android.R.id.button1 is the dialog's positive button; it stays disabled until a
				// character is typed.
				if ((button = (Button)dialog.findViewById(android.R.id.button1)) != null) button.setEnabled(false);
				}
			catch (final Throwable e) { }
			}
		}
	}
