package it.medieval.blueftp.devices;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import it.medieval.blueftp.R;
import it.medieval.blueftp.ResourceUtils;
import it.medieval.library.bluetooth.DeviceClass;
import it.medieval.library.bluetooth.RemoteDevice;

/**
 * List row for one remote device showing its class icon, name, class info and pairing state.
 */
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
	 * Synchronized and null-checked so the three shared icons load once per process, whatever
	 * number of rows is created.
	 */
	private static final synchronized void loadIcons() {
		if (pairOkIcon == null) // pair ok icon
			pairOkIcon = ResourceUtils.loadDrawable(R.drawable.pair_ok);
		if (pairKoIcon == null) // pair ko icon
			pairKoIcon = ResourceUtils.loadDrawable(R.drawable.pair_ko);
		if (pairXxIcon == null) // pair xx icon
			pairXxIcon = ResourceUtils.loadDrawable(R.drawable.pair_xx);
	}
	
	//***********************************************
	// Public Methods
	//***********************************************
	
	public final RemoteDevice getDevice() {
		return (RemoteDevice)getTag();
	}
	
	public final void updateDevice(final RemoteDevice bd) {
		if (bd != null) {
			DeviceClass cod = null;
			try {
				cod = bd.getDeviceClass();
			} catch (final Throwable ex) {
				// Fallback class used when the device class cannot be read, so the icon and info
				// still have a value.
				cod = new DeviceClass(0xFF000000);
			}
			codView.setImageDrawable(DeviceFormat.toIcon(cod));
			try {
				String name = bd.getName(true);
				// Falls back to the address when no name is available.
				if (name == null) name = bd.getAddress();
				nameView.setText(name);
			} catch (final Throwable ex) {
				nameView.setText(ResourceUtils.loadString(R.string.common_unknown));
			}
			try {
				infoView.setText(DeviceFormat.toInfo(cod));
			} catch (final Throwable ex) {
				infoView.setText(ResourceUtils.loadString(R.string.common_unknown));
			}
			try {
				// Pair state 1 shows the ok icon, 0 the ko icon and any other value the xx icon; a
				// read failure shows ko.
				switch (bd.getPairState()) {
					case 1:
						pairView.setImageDrawable(pairOkIcon);
						break;
					default:
						pairView.setImageDrawable(pairXxIcon);
						break;
					case 0:
						pairView.setImageDrawable(pairKoIcon);
						break;
				}
			} catch (final Throwable ex) {
				pairView.setImageDrawable(pairKoIcon);
			}
		}
	}
	
	public final void refresh() {
		// Re-renders from the device stored by setDevice; updateDevice ignores a null device.
		updateDevice((RemoteDevice)getTag());
	}
	
	public final void setDevice(final RemoteDevice bd) {
		setTag(bd);
	}
}
