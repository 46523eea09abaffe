/*
 * Group header row that inflates its layout into itself and shows the group name with its selected
 * and total counts. When its button is clicked, it opens the host Activity's context menu.
 */
package it.medieval.blueftp.contacts2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.medieval.blueftp.R;

final class GroupRowView extends LinearLayout implements View.OnClickListener {
	private final TextView nameView;
	private final Button button;
	private ContactGroup group;
	
	public GroupRowView(final Context context) {
		super(context);
		
		setOrientation(HORIZONTAL);
		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_group, this);
		nameView = (TextView)findViewById(R.id.contact_group_id_name);
		button = (Button)findViewById(R.id.contact_group_id_button);
		button.setOnClickListener(this);
	}
	
	/**
	 * A null group returns early and leaves the previous text; with 2 of 5 selected, a group named
	 * Family shows as "Family (2/5)".
	 */
	public final void bind(final ContactGroup group, final SelectionCount counts) {
		if(group == null)
			return;

		this.group = group;
		nameView.setText(this.group.name + " ("+Integer.toString(counts.selectedCount)+"/"+Integer.toString(counts.totalCount)+")");
	}

	@Override public final void onClick(final View view) {
		final Context context;
		
		// Only an Activity context can open a context menu; with any other context the click does
		// nothing.
		if(((context = getContext()) instanceof Activity))
			((Activity)context).openContextMenu(this);
	}
}
