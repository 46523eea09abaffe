/*
 * Shows at most one Bluetooth pairing prompt per remote device and routes the user's answer back
 * to that device. The static show method inflates a layout chosen by the pairing mode, builds the
 * matching subclass as the dialog's button and cancel listener, records the dialog in a shared
 * per-device table, and shows it. OK calls the subclass's doPairing, while any other button or a
 * cancel aborts the pending input; both first clear the table entry so a later request can open a
 * new dialog. hide cancels a listed dialog from outside, which runs the same cancel path.
 */
package it.medieval.blueftp.pair;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import app.support.ResourceUtils;

import it.medieval.blueftp.Bugs;
import it.medieval.blueftp.R;
import it.medieval.blueftp.devices.DeviceCache;
import it.medieval.library.bt_api.DeviceClass;
import it.medieval.library.bt_api.IRemoteDevice;

import java.util.Hashtable;

public abstract class PairingDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
	{
	/**
	 * Open dialogs keyed by device; an entry means a prompt is showing, and show refuses to open a
	 * second one for that device.
	 */
	private static final Hashtable<IRemoteDevice, AlertDialog> table = new Hashtable<IRemoteDevice, AlertDialog>();
	protected final IRemoteDevice device;
	
	/**
	 * PAIRING_PASSKEY_CONFIRMATION gives the passkey confirmation layout and handler; any other
	 * pairingMode gives PIN entry.
	 */
	public static final void show (final Context context, final IRemoteDevice target, final int pairingMode, final int passkey)
		{
		// A device that already has an entry is skipped, so repeated pairing requests do not stack
		// dialogs.
		if (context != null && target != null && ! hasDialog(target))
			{
			String	name = null;
			DeviceClass devClass = null;
			
			try
				{
				// Falls back to the address when the name is null; any failure while reading the
				// name uses the generic unknown label.
				if ((name = target.getName(true)) == null) name = target.getAddress();
				}
			catch (final Throwable e) { name = ResourceUtils.getString2(R.string.common_unknown); }
			// A failed class lookup uses an empty class of device, so DeviceCache still gets an
			// input for the icon.
			try { devClass = target.getDeviceClass(true); } catch (final Throwable e) { devClass = new DeviceClass(DeviceClass.EMPTY_COD); }
			
			final LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = li.inflate(getLayoutID(pairingMode), null);
			// The same pairingMode picks both layout and handler, so the handler finds the views
			// it expects in the inflated layout.
			final PairingDialog hinst = instanceFactory(pairingMode, target, name, view, passkey);
			
			try
				{
				final android.app.AlertDialog.Builder d = new android.app.AlertDialog.Builder(context);
				
				d.setIcon(DeviceCache.imageFromDevice(devClass));
				// One instance serves both buttons and cancel, telling the buttons apart by the
				// which code in onClick.
				d.setNegativeButton(R.string.common_cancel, hinst);
				d.setPositiveButton(R.string.common_ok, hinst);
				d.setOnCancelListener(hinst);
				d.setTitle(name);
				d.setView(view);
				
				final AlertDialog dialog = d.create();
				
				// The entry is added before showing so hide can reach the dialog at once; if show
				// throws, the entry is removed so the device is not blocked, and the outer catch
				// then swallows the exception.
				addDialog(target, dialog);
				try { dialog.show(); } catch (final RuntimeException e) { delDialog(target); throw e; }
				// The dialog's buttons exist only after show, so initButton has to follow it.
				hinst.initButton(dialog);
				}
			catch (final Throwable e) { }
			}
		}
	
	public static final boolean hide (final IRemoteDevice device)
		{
		final AlertDialog dialog = getDialog(device);
		
		// cancel fires onCancel, which removes the table entry and aborts pairing; the result
		// tells whether a dialog was found.
		if (dialog != null) dialog.cancel();
		return (dialog != null);
		}
	
	@Override
	public final void onClick (final DialogInterface dialog, final int which)
		{
		// Cleared before acting, so a failure below still frees the device for a new prompt.
		delDialog(device);
		try
			{
			// Before Eclair the pairing state is not checked; on later versions the answer is sent
			// only while the device is still pairing.
			if (Bugs.isBeforeEclair() || device.getPairingState() == IRemoteDevice.PAIR_PAIRING)
				{
				// BUTTON1 is the positive OK button; any other button cancels the pending user
				// input.
				if (which != DialogInterface.BUTTON1) device.cancelPairingUserInput(); else doPairing();
				}
			}
		catch (final Throwable e) { }
		}
	
	@Override
	public final void onCancel (final DialogInterface dialog)
		{
		delDialog(device);
		try
			{
			if (Bugs.isBeforeEclair() || device.getPairingState() == IRemoteDevice.PAIR_PAIRING)
				{
				// Dismissal cancels both the pairing process and the pending input.
				device.cancelPairingProcess();
				device.cancelPairingUserInput();
				}
			}
		catch (final Throwable e) { }
		}
	
	/**
	 * The base keeps only the device; subclasses read name, view and passkey in their own
	 * constructors.
	 */
	protected PairingDialog (final IRemoteDevice target, final String name, final View view, final int passkey)
		{
		super();
		device = target;
		}
	
	/**
	 * Sends the positive answer to the device; anything thrown is caught in onClick.
	 */
	protected abstract void doPairing () throws Throwable;
	
	/**
	 * Called after the dialog is shown, to adjust its buttons.
	 */
	protected abstract void initButton (final Dialog dialog);
	
	private static final boolean hasDialog (final IRemoteDevice device)
		{
		return (getDialog(device) != null);
		}
	
	private static final AlertDialog getDialog (final IRemoteDevice device)
		{
		return (table.get(device));
		}
	
	private static final void addDialog (final IRemoteDevice device, final AlertDialog dialog)
		{
		table.put(device, dialog);
		}
	
	private static final AlertDialog delDialog (final IRemoteDevice device)
		{
		return (table.remove(device));
		}
	
	private static final int getLayoutID (final int pairingMode)
		{
		switch (pairingMode)
			{
			case IRemoteDevice.PAIRING_PASSKEY_CONFIRMATION: return (R.layout.pairing_passkey_confirmation);
			default: return (R.layout.pairing_pin);
			}
		}
	
	private static final PairingDialog instanceFactory (final int pairingMode, final IRemoteDevice device, final String name, final View view, final int passkey)
		{
		final PairingDialog ret;
		switch (pairingMode)
			{
			case IRemoteDevice.PAIRING_PASSKEY_CONFIRMATION:
				{
				ret = new PairingDialogPasskeyConfirmation(device, name, view, passkey);
				break;
				}
			default:
				{
				ret = new PairingDialogPIN(device, name, view, passkey);
				break;
				}
			}
		return (ret);
		}
	}
