package it.medieval.blueftp;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import it.medieval.library.file_operation.OperationState;

/**
 * Progress dialog for search operations, showing the items found, the items visited and the
 * folder being searched.
 */
public final class SearchOperationDialog extends OperationDialog
{
	public SearchOperationDialog(Context context, DialogInterface.OnClickListener listener)
	{
		super(context, listener);
		
		// The text views are looked up in the inflated searching_dialog layout, so setView must
		// come first.
		final View v = this.setView(R.layout.searching_dialog);
		
		this.builder.setTitle(R.string.worker_search_status);
		this.builder.setIcon(R.drawable.menu_find);
		this.t_found = (TextView) v.findViewById(R.id.dialog_searching_id_found);
		this.t_visited = (TextView) v.findViewById(R.id.dialog_searching_id_processed);
		this.t_path = (TextView) v.findViewById(R.id.dialog_searching_id_current);
	}
	
	@Override
	public final void updateState(OperationState state)
	{
		// Updates after dismissal are ignored. SearchOperation counts the matches as the progress
		// position and the visited items as the total.
		if(!this.isDismissed()) {
			this.t_found.setText(Long.toString(state.progress_current));
			this.t_visited.setText(Long.toString(state.progress_total));
			this.t_path.setText(state.source_path.toString());
		}
	}
	
	/**
	 * Each is set once in the constructor; updateState uses all three, so the layout must contain
	 * each id.
	 */
	private final TextView t_found, t_visited, t_path;
}
