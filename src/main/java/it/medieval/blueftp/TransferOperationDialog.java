/*
 * Progress dialog for file transfers that shows the current source path, the file name and byte
 * counts. The constructor inflates the transfer layout through setView and keeps the views it
 * finds; updateState then refreshes them from each OperationState. Updates arriving after the
 * dialog is dismissed are ignored.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.medieval.blueftp.utily.Utily;
import it.medieval.library.file_operation.OperationState;

public final class TransferOperationDialog extends OperationDialog
{
	private final TextView    t_path;
	private final TextView    t_file;
	private final TextView    t_data;
	private final ProgressBar p_progress;
	
	public TransferOperationDialog(final Context context,final DialogInterface.OnClickListener onclick)
	{
		super(context, onclick);
		
		final View v = setView(R.layout.transfer_dialog);
		builder.setTitle(R.string.worker_transfer_status);
		builder.setIcon(R.drawable.icon_transfer);
		
		t_path     = (TextView)    v.findViewById(R.id.dialog_transfer_id_path);
		t_file     = (TextView)    v.findViewById(R.id.dialog_transfer_id_file);
		t_data     = (TextView)    v.findViewById(R.id.dialog_transfer_id_data);
		p_progress = (ProgressBar) v.findViewById(R.id.dialog_transfer_id_pro);
	}
	
	@Override
	public final void updateState(final OperationState status)
	{
		if(isDismissed() == false)
		{
			final long     cur_part_size;
			final long     tot_part_size;

			t_path.setText(status.source_path != null ? status.source_path.toString() : "");
			t_file.setText(status.source_file != null ? status.source_file.toString() : "");

			// When the total size is known, the bar is determinate and the text reads "current /
			// total" formatted by Utily.sizeString. Otherwise the bar spins indeterminately and
			// only the bytes done so far are shown.
			if(status.progress_total > 0)
			{
				cur_part_size = status.progress_current;
				tot_part_size = status.progress_total;
				
				p_progress.setIndeterminate(false);
				p_progress.setMax((int) tot_part_size);
				p_progress.setProgress((int) cur_part_size);
				t_data.setText(new StringBuilder(String.valueOf(Utily.sizeString(cur_part_size))).append(" / ").append(Utily.sizeString(tot_part_size)).toString());
			}
			else
			{
				p_progress.setIndeterminate(true);
				t_data.setText(Utily.sizeString(status.progress_current));
			}
		}
	}
}
