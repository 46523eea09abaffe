/*
 * Row view for one Bluetooth device: inflates a layout with name, info, class-icon and
 * pairing-icon views, and bindDevice fills them from a device. The device itself is kept in the
 * view tag through setDevice and getDevice, so refresh rebinds whatever device was last stored
 * there. The three pairing icons are static and shared by every row, loaded lazily by
 * constructors.
 */
package app.devices;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.support.ResourceUtils;

import it.medieval.blueftp.R;

import java.util.concurrent.atomic.AtomicReference;

import app.bluetooth2.BluetoothDevice;
import app.bluetooth2.DeviceClass;

public final class DeviceItemView extends FrameLayout
{
	private final static AtomicReference<Drawable> pairOkIcon      = new AtomicReference<Drawable>();
	private final static AtomicReference<Drawable> pairKoIcon      = new AtomicReference<Drawable>();
	private final static AtomicReference<Drawable> pairUnknownIcon = new AtomicReference<Drawable>();
	//
	private final TextView             nameView;
	private final TextView             infoView;
	private final ImageView            codIcon;
	private final ImageView            pairIcon;
	
	public DeviceItemView(final Context ctx)
	{
		super(ctx);
		
		final LayoutInflater inflater;
		
		loadIcons();
		
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (inflater != null)
		{
			inflater.inflate(R.layout.device_item, this, true);
		}
		
		nameView = ((TextView)  findViewById(R.id.device_item_id_Name));
		infoView = ((TextView)  findViewById(R.id.device_item_id_Info));
		codIcon  = ((ImageView) findViewById(R.id.device_item_id_COD));
		pairIcon = ((ImageView) findViewById(R.id.device_item_id_Pair));
	}
	
	/**
	 * Synchronized so concurrent constructors do not load an icon twice; an icon already set is
	 * kept, and one still null is tried again on the next call.
	 */
	private final static synchronized void loadIcons()
	{
		if (pairOkIcon.get() == null)
		{
			pairOkIcon.set(ResourceUtils.getDrawable2 (R.drawable.pair_ok));
		}
		
		if (pairKoIcon.get() == null)
		{
			pairKoIcon.set(ResourceUtils.getDrawable2(R.drawable.pair_ko));
		}
		
		if (pairUnknownIcon.get() == null)
		{
			pairUnknownIcon.set(ResourceUtils.getDrawable2(R.drawable.pair_xx));
		}
	}
	
	public final void refresh()
	{
		// Rebinds the device stored in the tag; with no device stored, bindDevice returns without
		// touching the views.
		bindDevice(getDevice());
	}
	
	public final void bindDevice(final BluetoothDevice dev)
	{
		DeviceClass c;
		String        n;
		String        i;
		
		// checks
		if (dev == null) return;
		
		try
		{
			c = dev.getDeviceClass(true);
		}
		catch (Throwable th)
		{
			// If the class cannot be read, a fixed class value is used so the icon and info text
			// can still be built.
			c = new DeviceClass(0xFF000000);
		}
		
		codIcon.setImageDrawable(CodDisplay.getIcon(c));
		
		try
		{
			n = dev.getDisplayName(true);
			n = ((n != null) ? n : dev.getAddress());
			
			nameView.setText(n);
		}
		catch (Throwable th)
		{
			nameView.setText(ResourceUtils.getString2(R.string.common_unknown));
		}
		
		try
		{
			String alias = dev.getAlias();
			
			i = CodDisplay.getFullName(c);
			i+= ((alias != null) ? ("  [" + alias + "]") : "");
			
			infoView.setText(i);
		}
		catch (Throwable th)
		{
			infoView.setText(ResourceUtils.getString2(R.string.common_unknown));
		}
		
		try
		{
			// Bond state 0 shows the not-paired icon, 1 the paired icon, and any other value the
			// unknown icon; a failure also shows the not-paired icon.
			switch (dev.getBondState())
			{
				case 0:
				{
					pairIcon.setImageDrawable(pairKoIcon.get());
					break;
				}
				
				case 1:
				{
					pairIcon.setImageDrawable(pairOkIcon.get());
					break;
				}
				
				default:
				{
					pairIcon.setImageDrawable(pairUnknownIcon.get());
					break;
				}
			}
		}
		catch (Throwable th)
		{
			pairIcon.setImageDrawable(pairKoIcon.get());
		}
	}
	
	public final BluetoothDevice getDevice()
	{
		return (BluetoothDevice) getTag();
	}
	
	public final void setDevice(final BluetoothDevice dev)
	{
		setTag(dev);
	}
}
