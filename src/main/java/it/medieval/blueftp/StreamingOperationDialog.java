/*
 * Progress dialog for streaming that sets its layout, title and icon, and deliberately ignores
 * every progress update it receives.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.content.DialogInterface;

import it.medieval.library.file_operation.OperationState;

public final class StreamingOperationDialog extends OperationDialog
{
	public StreamingOperationDialog(final Context context,final DialogInterface.OnClickListener onclick)
	{
		super(context, onclick);
		
		setView(R.layout.streaming_dialog);
		builder.setTitle(R.string.worker_streaming_status);
		builder.setIcon(R.drawable.icon_streaming);
	}
	
	@Override
	public final void updateState(OperationState status)
	{
	}
}
