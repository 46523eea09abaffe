/*
 * Abstract base for a non-cancelable operation dialog with a Cancel button. Subclasses fill in the
 * protected builder or call setView, and implement updateState. show creates the dialog once and
 * reuses it, while dismissing it or clicking a button clears the reference. After that isDismissed
 * returns true, and the next show builds a fresh dialog from the same builder, and button clicks
 * are passed on to the listener.
 */
package it.medieval.blueftp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import it.medieval.library.file_operation.OperationState;

public abstract class OperationDialog implements DialogInterface.OnClickListener {
	
	protected final AlertDialog.Builder builder;
	
	private final Context						context;
	private final DialogInterface.OnClickListener 	listener;
	private AlertDialog 						dialog;
	
	
	public OperationDialog( Context context, DialogInterface.OnClickListener listener ) {
		this.context = context;
		this.listener = listener;
		
		builder = new AlertDialog.Builder( context );
		// With this off the Back key cannot close the dialog, so only its buttons end it.
		builder.setCancelable( false );
		builder.setNegativeButton( R.string.common_cancel, this );
	}
	
	
	public final void onClick( DialogInterface dialog, int which ) {
		// Cleared first so isDismissed already returns true when the listener runs.
		dismissed();
		if( listener != null ) {
			listener.onClick( dialog, which );
		}
	}
	
	
	protected final View setView( int resourceID ) {
		LayoutInflater factory = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View view = factory.inflate( resourceID, null );
		builder.setView( view );
		return view;
	}
	
	
	public final synchronized void show() {
		try {
			if( dialog == null ) {
				dialog = builder.create();
			}
			dialog.show();
		} catch( Throwable e ) {
			// Do nothing
		}
	}
	
	
	public final synchronized void dismiss() {
		try {
			// Any failure, including having no dialog at all, is ignored; the reference is cleared
			// either way.
			dialog.dismiss();
		} catch( Throwable e ) {
			// Do nothing
		} finally {
			dialog = null;
		}
	}
	
	
	protected final synchronized boolean isDismissed() {
		return dialog == null;
	}
	
	
	private final synchronized void dismissed() {
		dialog = null;
	}
	
	
	public abstract void updateState( OperationState state );
}
