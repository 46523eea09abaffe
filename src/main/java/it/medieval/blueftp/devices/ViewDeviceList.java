package it.medieval.blueftp.devices;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * Expandable list of the device groups (bookmarks, recent, paired, found); the owner sets the
 * adapter (app.devices.DeviceListAdapter) and the click listener.
 */
public final class ViewDeviceList extends ExpandableListView {

	/**
	 * The two-argument constructor lets the layout inflate this view.
	 */
	public ViewDeviceList(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
