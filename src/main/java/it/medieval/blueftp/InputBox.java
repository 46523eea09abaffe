/*
 * Shows a modal text prompt built from the inputbox layout: show() inflates the view, prefills the
 * field and the prompt, and wires one InputBox instance as the listener for both buttons. Only the
 * OK button passes the edited text to the OnAcceptListener; Cancel just closes the dialog.
 */
package it.medieval.blueftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

//
// ************  Custom InputBox
//

public final class InputBox implements DialogInterface.OnClickListener
{
	private final EditText			edit;
	private final OnAcceptListener	listener;
	
	public static final void show(Context	context,	int title,	int icon, int prompt, Object value,	OnAcceptListener listener)
	{
		//
		// load view
		//
		
		LayoutInflater	cnt		= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View			ret		= cnt.inflate(R.layout.inputbox, null);
		EditText		edit	= (EditText)ret.findViewById(R.id.inputbox_id_value);
		InputBox		hinst	= new InputBox(edit, listener);
		
		//
		// setup value
		//
		
		if (value instanceof Integer)
		{
			// TextView.setText(int) treats the Integer as a string resource id, so the field shows
			// that resource's text, not the number.
			edit.setText(((Integer)value)
				.intValue());
		}
		else
		{
			// Any other value is cast to CharSequence; a non-null value of another type throws
			// here, before the try, so no dialog appears.
			edit.setText((CharSequence)value);
		}
		
		((TextView)ret.findViewById(R.id.inputbox_id_prompt)).setText(prompt);
		
		//
		// setup builder
		//
		
		try
		{
			// Failures while building or showing the dialog are swallowed, so no dialog appears
			// and the listener is never called.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setNegativeButton(R.string.common_cancel,	hinst);
			builder.setPositiveButton(R.string.common_ok,		hinst);
			
			builder.setTitle(title);
			builder.setIcon(icon);
			builder.setView(ret);
			
			builder.show();
		}
		catch (Throwable e)	{ }
	}
	
	private InputBox(EditText edit, OnAcceptListener listener)
	{
		this.edit		= edit;
		this.listener	= listener;
	}
	
	//
	// dialog listener
	//
	
	public final void onClick(DialogInterface dialog, int which)
	{
		// Only the positive button forwards the text; the negative button and a missing listener
		// do nothing.
		if (which == DialogInterface.BUTTON_POSITIVE && listener != null && edit != null)
		{
			listener.onAccept(edit.getText().toString());
		}
	}
	
	//
	// accept listener
	//
	
	public interface OnAcceptListener
	{
		public void onAccept(String value);
	}
}
