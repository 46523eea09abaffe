/*
 * Group header row for the expandable device list: a text view that centres its text vertically,
 * left-aligned and indented by a dimension resource.
 */
package app.devices;

import android.content.Context;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.TextView;

import it.medieval.blueftp.R;

public final class DeviceGroupView extends TextView
{
	public DeviceGroupView(final Context ctx)
	{
		super(ctx);
		
		setGravity (Gravity.CENTER_VERTICAL | Gravity.LEFT);
		setPadding (ctx.getResources().getDimensionPixelSize(R.dimen.device_group_pad_left), 0, 0, 0);
		// Width -1 fills the parent; the height comes from a dimension resource.
		setLayoutParams(new AbsListView.LayoutParams(-1, ctx.getResources().getDimensionPixelSize(R.dimen.device_group_height)));
	}
}
