package discoverable;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import app.bluetooth2.BluetoothController;

import it.medieval.blueftp.utily.ActivityHelper;

/**
 * Switches Bluetooth on and the device discoverable through the system's own request screens (the
 * way left to apps from API 33), and back to not discoverable through the Bluetooth layer, since
 * the system has no request screen for that.
 */
public final class DiscoverableController
{
	public static final void enable(final Context context)
	{
		// The system shows its own prompt, and the user's answer is not reported back here.
		ActivityHelper.startActivity(context, new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
	}
	
	/**
	 * Off leaves the adapter connectable (scan mode 1) for the devices that already know it.
	 */
	public static final void setDiscoverable(final Context context, final boolean discoverable) throws IllegalAccessException
	{
		if (discoverable)
			ActivityHelper.startActivity(context, new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE));
		else
			try
			{
				BluetoothController.getHardware().setScanMode(1);
			}
			catch (final IllegalAccessException | RuntimeException e) { throw e; }
			catch (final Exception e) { throw new IllegalStateException(e.getMessage()); }
	}
}
