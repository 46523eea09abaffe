/*
 * Text row used as a group header in the device list, left-aligned and vertically centred, with
 * its left padding and height taken from dimension resources.
 */
package it.medieval.blueftp.devices;

import android.content.Context;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.TextView;

import it.medieval.blueftp.R;

public final class ViewDeviceGroup extends TextView {

	//***********************************************
	// Constructor
	//***********************************************
	
	public ViewDeviceGroup(final Context context) {
		super(context);
		setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		setPadding(context.getResources().getDimensionPixelSize(R.dimen.device_group_pad_left), 0, 0, 0);
		// AbsListView layout params make the row fill the list's width when it is used as an
		// adapter item.
		setLayoutParams(new AbsListView.LayoutParams(
					    		AbsListView.LayoutParams.FILL_PARENT,
					    		context.getResources().getDimensionPixelSize(R.dimen.device_group_height)));
	}
}
