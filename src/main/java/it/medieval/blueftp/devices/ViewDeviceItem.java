/*
 * Row view for one remote device, showing its class icon, name, class description and pairing
 * state. setDevice only stores the device in the tag; refresh then redraws from that tag through
 * updateDevice, so both are needed for the row to show a device. Each field is read in its own try
 * block, so a failure in one leaves the others updated and falls back to an unknown text or the ko
 * icon.
 */
package it.medieval.blueftp.devices;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.support.ResourceUtils;

import it.medieval.blueftp.R;
import it.medieval.library.bt_api.DeviceClass;
import it.medieval.library.bt_api.IRemoteDevice;

public final class ViewDeviceItem extends FrameLayout {
	
	//***********************************************
	// Static members
	//***********************************************
	
	private static Drawable	pairOkIcon	= null,	pairKoIcon = null, pairXxIcon = null;
	
	//***********************************************
	// Fields
	//***********************************************
	
	private final TextView  nameView;
	private final TextView  infoView;
	private final ImageView codView;
	private final ImageView pairView;
	
	//***********************************************
	// Constructor
	//***********************************************
	
	public ViewDeviceItem(final Context context) {
		super(context);
		loadIcons();
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    if (inflater != null) inflater.inflate(R.layout.device_item, this, true);
	    nameView = (TextView)findViewById(R.id.device_item_id_Name);
	    infoView = (TextView)findViewById(R.id.device_item_id_Info);
	    codView  = (ImageView)findViewById(R.id.device_item_id_COD);
	    pairView = (ImageView)findViewById(R.id.device_item_id_Pair);
	}
	
	/**
	 * The three pairing icons are static and shared by all rows; the null checks under the lock
	 * load each one only once.
	 */
	private static final synchronized void loadIcons() {
		if (pairOkIcon == null) // pair ok icon
			pairOkIcon = ResourceUtils.getDrawable2(R.drawable.pair_ok);
		if (pairKoIcon == null) // pair ko icon
			pairKoIcon = ResourceUtils.getDrawable2(R.drawable.pair_ko);
		if (pairXxIcon == null) // pair xx icon
			pairXxIcon = ResourceUtils.getDrawable2(R.drawable.pair_xx);
	}
	
	//***********************************************
	// Public Methods
	//***********************************************
	
	public final IRemoteDevice getDevice() {
		// Returns whatever setDevice stored; a tag of another type would fail the cast.
		return (IRemoteDevice)getTag();
	}
	
	public final void updateDevice(final IRemoteDevice bd) {
		// A null device leaves the row showing whatever it showed before.
		if (bd != null) {
			DeviceClass cod = null;
			try {
				cod = bd.getDeviceClass();
			} catch (final Throwable ex) {
				// If the class cannot be read, an empty class is used so the icon and the info
				// text below still get a value.
				cod = new DeviceClass(DeviceClass.EMPTY_COD);
			}
			codView.setImageDrawable(DeviceCache.imageFromDevice(cod));
			try {
				String name = bd.getName(true);
				// With no name available, the device address is shown instead.
				if (name == null) name = bd.getAddress();
				nameView.setText(name);
			} catch (final Throwable ex) {
				nameView.setText(ResourceUtils.getString2(R.string.common_unknown));
			}
			try {
				infoView.setText(DeviceCache.textFromDevice(cod));
			} catch (final Throwable ex) {
				infoView.setText(ResourceUtils.getString2(R.string.common_unknown));
			}
			try {
				// Paired shows the ok icon, not paired the ko icon and any other value the xx icon; a
				// read failure shows ko.
				switch (bd.getPairingState()) {
					case IRemoteDevice.PAIR_PAIRED:
						pairView.setImageDrawable(pairOkIcon);
						break;
					default:
						pairView.setImageDrawable(pairXxIcon);
						break;
					case IRemoteDevice.PAIR_NOT_PAIRED:
						pairView.setImageDrawable(pairKoIcon);
						break;
				}
			} catch (final Throwable ex) {
				pairView.setImageDrawable(pairKoIcon);
			}
		}
	}
	
	public final void refresh() {
		updateDevice((IRemoteDevice)getTag());
	}
	
	public final void setDevice(final IRemoteDevice bd) {
		setTag(bd);
	}
}
