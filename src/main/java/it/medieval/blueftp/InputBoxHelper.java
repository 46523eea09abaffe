/*
 * Shows a text prompt dialog and reports the entered text through an InputCallback.
 * createInputDialog builds the view and creates one helper that serves as button, cancel, dismiss
 * and key listener. It then preselects the text and posts a message so the soft keyboard opens
 * after the dialog shows. OK and the Enter key deliver the text, and cancelling reaches
 * onInputCancelled only for cancelable callbacks. For file values, a third button returns the name
 * with a leading dot added or removed, and dismissal always hides the keyboard.
 */
package it.medieval.blueftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.filesystem.DottedName;
import app.filesystem.FileItem;

/**
 * A text input box.
 */
public final class InputBoxHelper
	implements DialogInterface.OnClickListener, 
			   DialogInterface.OnCancelListener,
			   DialogInterface.OnDismissListener,
			   View.OnKeyListener {
	/**
	 * Receives the final text from OK, from Enter, or from the hide/unhide button.
	 */
	public interface InputCallback {
		void onInput(final String result);
	}
	/**
	 * Also told when the box is cancelled, either by the Cancel button or by cancelling the
	 * dialog.
	 */
	public interface CancelableInputCallback extends InputCallback {
		void onInputCancelled();
	}

	/**
	 * The parent dialog.
	 */
	private AlertDialog dialog;
	/**
	 * The editor box.
	 */
	private final EditText editText;
	private final InputCallback callback;
	/**
	 * The keyboard manager.
	 */
	private final InputMethodManager inputMethods;	
	/**
	 * Set only for file values, so the hide/unhide branch of onClick runs only for them.
	 */
	private String currentValue;
	public static final void showInputDialog(final Context context, final int title, final int iconRes, final int messageRes, final Object value, final InputCallback callback)  {
		createInputDialog(context, title, iconRes, messageRes, value, false, callback);
	}
	private InputBoxHelper(final Context context, final EditText editText, final InputCallback callback) {
  		this.editText = editText;
   		this.callback = callback;
   		editText.setOnKeyListener(this);
		inputMethods = (InputMethodManager)(context).getSystemService(Context.INPUT_METHOD_SERVICE);			
	}
	private final void hideKeyboard() {
 		if (inputMethods != null)
  			inputMethods.hideSoftInputFromWindow(editText.getWindowToken(), 0);
 	}
	public static final void createInputDialog(final Context context, final int title, final int iconRes, final int messageRes, final Object value, boolean passwordField, final InputCallback callback)  {
			final ThemedDialogBuilder builder = new ThemedDialogBuilder(context);
			final View dialogView = builder.getInflater().inflate(R.layout.inputbox, null);	
    		final EditText editText = (EditText)dialogView.findViewById(R.id.inputbox_id_value);
    		final InputBoxHelper helper = new InputBoxHelper(builder.getContext(), editText, callback);
            // An Integer is used as a string resource id, not as a number to display.
            if (value instanceof Integer)
           		editText.setText(((Integer)value).intValue());
            else
            	editText.setText(value != null ? value.toString() : null);
    		((TextView)dialogView.findViewById(R.id.inputbox_id_prompt)).setText(messageRes);
    		if (passwordField) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    		}
    		final boolean isFile = value instanceof FileItem;
    		// For a file that is not a directory, the selection ends the extension's length before
    		// the end of the dotted name, so typing replaces the base name.
    		if (isFile && !((FileItem)value).isDirectory()) {
    			// select the name without its extension
    			final FileItem file = (FileItem)value;
    	    	final DottedName parts = file.getDottedName();
    	    	final String ext = parts.getExtension();
    	    	editText.setSelection(0, parts.toString().length() - ext.length());
    		} else
        		editText.selectAll();    			
			try {
	    		builder.setNegativeButton(R.string.common_cancel, helper);
	    		builder.setPositiveButton(R.string.common_ok, helper);
	    		builder.setOnCancelListener(helper);
	       		builder.setTitle(title);    		
	    		builder.setIcon(iconRes);
	    		builder.setView(dialogView);	
	    		if (isFile) {
	    			final String val = helper.currentValue = value != null ? value.toString() : "";
	    			// A name starting with a dot gets the unhide label, and any other name gets
	    			// the hide label.
	    			final int neutralStringId = val.startsWith(".") ? R.string.common_unhide : R.string.common_hide;
	    			builder.setNeutralButton(neutralStringId, helper);
	    		}
		    	helper.dialog = builder.create();
	    		helper.dialog.setOnDismissListener(helper);
          		// The message is sent after show, so handleMessage runs later on this thread's
          		// looper and opens the keyboard once the dialog is on screen; Message.obtain sends
          		// a copy of the message.
          		final KeyboardHandler keyboardHandler = new KeyboardHandler();
          		final Message keyboardMsg = keyboardHandler.obtainMessage(KeyboardHandler.HANDLER_MSG, helper);
	    		helper.dialog.show();
	    		Message.obtain(keyboardMsg).sendToTarget();
	       } catch (Throwable ignored) { }			
  	}
	private static final class KeyboardHandler extends Handler {
		private static final int HANDLER_MSG = 987700;
		public KeyboardHandler() { }
		@Override
		public final void handleMessage(final Message msg) {
			if (msg.what == HANDLER_MSG)
				((InputBoxHelper)msg.obj).showKeyboard();
		}		
	}	
 	private final void showKeyboard() {
 		if (inputMethods != null)
  			inputMethods.showSoftInput(editText, 0);
 	}
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cancelling the dialog is handled exactly like pressing Cancel.
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		if (which == DialogInterface.BUTTON_POSITIVE && callback != null && editText != null) {
			callback.onInput(editText.getText().toString());
		}
		if (which == DialogInterface.BUTTON_NEGATIVE && callback instanceof CancelableInputCallback) {
			final CancelableInputCallback cb = (CancelableInputCallback)callback;
			cb.onInputCancelled();
		}
		// Toggles the leading dot: all leading dots are stripped, e.g. "..cfg" gives "cfg", while
		// "notes" gives ".notes". The result goes through onInput like typed text.
		if (which == DialogInterface.BUTTON_NEUTRAL && callback != null && currentValue != null) {
			String result = null;
			if (currentValue.startsWith(".")) {
				int start = 0;
				for (; this.currentValue.charAt(start) == '.'; ++start)
					;
				result = this.currentValue.substring(start);
			}
			else
				result = "." + currentValue;
			callback.onInput(result);
		}
  	}	
	@Override
	public final boolean onKey(final View view, final int keyCode, final KeyEvent event) {
        // Enter on key down submits the text and dismisses the box; dismiss does not fire the
        // cancel listener, so no cancel callback follows. Returning true keeps the key out of the
        // editor.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            	onClick(null, DialogInterface.BUTTON_POSITIVE);
               	try {
               		dialog.dismiss();
               	} catch (Throwable ignored) { }
                // self-consume
                return true;
            default:
            	break;            		
            }
        }
        return false;
   	}
	@Override
	public final void onDismiss(DialogInterface dialog) {
	    hideKeyboard();		
	}
 }
