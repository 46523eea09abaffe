/*
 * Progress dialog for delete operations built on OperationDialog: it inflates the delete layout,
 * sets title and icon, and keeps the path and file text views. updateState shows the current path
 * and file name, or the start-up text while no file name is known.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import it.medieval.library.file_operation.OperationState;

public final class DeleteOperationDialog extends OperationDialog
{
	public DeleteOperationDialog(Context context, DialogInterface.OnClickListener listener)
	{
		super(context, listener);
		
		final View v;
		final TextView t_path, t_file;

		v = this.setView(R.layout.delete_dialog);
		
		this.builder.setTitle(R.string.worker_delete_status);
		this.builder.setIcon(R.drawable.menu_cancel);
		t_path = (TextView) v.findViewById(R.id.dialog_delete_id_path);
		t_file = (TextView) v.findViewById(R.id.dialog_delete_id_file);

		this.t_path = t_path;
		this.t_file = t_file;
	}
	
	@Override
	public final void updateState(OperationState state)
	{
		// Updates that arrive after the dialog is dismissed are ignored.
		if(!this.isDismissed()) {
			this.t_path.setText(state.source_path != null ? state.source_path.toString() : "");
			// An empty file name is treated like a missing one and shows the transfer_init text.
			if(state.source_file != null && !state.source_file.equals(""))
				this.t_file.setText(state.source_file.toString());
			else
				this.t_file.setText(R.string.transfer_init);
		}
	}
	
	private final TextView t_path, t_file;
}
