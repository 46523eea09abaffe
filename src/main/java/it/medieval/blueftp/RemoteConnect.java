package it.medieval.blueftp;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.UUID;
import java.util.Vector;

import app.bluetooth2.BluetoothController;
import app.bluetooth2.BluetoothDevice;
import app.bluetooth2.BluetoothService;
import app.bluetooth2.BtConnection;
import app.bluetooth2.HexCodec;
import app.bluetooth2.ReadCallback;
import app.devices.DeviceRegistry;
import app.support.FileViewFactory;
import app.support.FillerThread;
import app.support.PortMappingStore;
import app.support.ProfileAdapter;
import app.support.ResourceUtils;
import app.support.ServiceRecord;
import app.support.TransferQueue;
import bluetooth.obex2.AlternateObexClient;
import bluetooth.obex2.BluetoothFileClient;
import bluetooth.obex2.ObexConnection;
import bluetooth.obex2.PlainObexConnection;
import it.medieval.blueftp.files.ViewFile;

/**
 * Connects AMain to a known device for browsing. The device and then the profile are picked from
 * lists; the connect runs off the UI thread as ASend's export does: service search, RFCOMM
 * channel, socket, OBEX connect. The connected device becomes a pane of AMain.
 */
final class RemoteConnect implements ReadCallback, Runnable
{
	// The services in the order of ProfileAdapter: file browsing, object push, phonebook.
	private static final short[] SERVICES = { 0x1106, 0x1105, 0x112F };
	
	private final AMain main;
	private final PortMappingStore ports;
	private BluetoothService bt;
	private TransferQueue transfer;
	private int profile;
	/**
	 * Only the first matching answer of a search starts a connect; later answers are dropped.
	 */
	private boolean searched;
	
	RemoteConnect(final AMain main)
	{
		this.main = main;
		this.ports = new PortMappingStore(main);
	}
	
	/**
	 * Lists the known devices (bookmarks, recent, paired and seen, found), then the profiles of
	 * the one picked.
	 */
	final void pick()
	{
		final Vector<BluetoothDevice> devices = new Vector<BluetoothDevice>();
		final Vector<String> names = new Vector<String>();
		try
		{
			BluetoothController.register(main);
			bt = BluetoothController.getHardware();
			DeviceRegistry.load(main, bt);
			DeviceRegistry.refreshDevices(bt);
			// Lists 0 to 3 are read in order; a device in several lists keeps the place of its
			// first list and appears once.
			for (int list = 0; list < 4; list++)
				for (final BluetoothDevice device : DeviceRegistry.getInstance().getList(list))
					if (!devices.contains(device))
					{
						devices.add(device);
						names.add(device.getDisplayName(true));
					}
		}
		catch (final Throwable e)
		{
			MessageBox.showDialogText(main, ResourceUtils.getString(R.string.connect_service_etitle), ResourceUtils.getString(R.string.connect_service_oerror) + e.getMessage(), R.drawable.mbox_error);
			return;
		}
		if (devices.isEmpty())
		{
			MessageBox.showDialog(main, R.string.device_nofound_title, R.string.device_nofound_message, R.drawable.mbox_warn);
			return;
		}
		// names and devices are filled together, so the same index picks the label and its device.
		new AlertDialog.Builder(main).setTitle(R.string.menu_remote_connect).setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
			@Override public final void onClick(final DialogInterface dialog, final int which)
			{
				new AlertDialog.Builder(main).setTitle(names.get(which)).setAdapter(new ProfileAdapter(main), new DialogInterface.OnClickListener() {
					// which indexes devices; chosen indexes SERVICES and picks the OBEX client in
					// run.
					@Override public final void onClick(final DialogInterface dialog, final int chosen) { search(devices.get(which), chosen); }
				}).show();
			}
		}).show();
	}
	
	/**
	 * Asks the device for the RFCOMM channel of the chosen service; onRead gets the answer.
	 */
	private final synchronized void search(final BluetoothDevice device, final int chosen)
	{
		profile = chosen;
		searched = false;
		// A new queue replaces any earlier one; onServiceFound compares the device with it by
		// reference, so answers meant for an earlier search are ignored.
		transfer = new TransferQueue(device);
		ThemeUtils.setBusy(main, true);
		try
		{
			// A false return is thrown so that it takes the same error path as an exception.
			if (!bt.searchService(device, SERVICES[chosen], this))
				throw new Exception("Return value is \"false\".");
		}
		catch (final Throwable e)
		{
			// With no queue, answers that still arrive for this search are ignored.
			transfer = null;
			ThemeUtils.setBusy(main, false);
			MessageBox.showDialogText(main, ResourceUtils.getString(R.string.connect_service_etitle), ResourceUtils.getString(R.string.connect_service_oerror) + e.getMessage(), R.drawable.mbox_error);
		}
	}
	
	/**
	 * The first answer for the device being connected starts the connect: on the channel found,
	 * then on the one that worked last time, then by the service's UUID.
	 */
	@Override
	public final synchronized void onServiceFound(final BluetoothDevice device, final UUID uuid, final int channel)
	{
		if (transfer == null || transfer.device != device || searched || HexCodec.uuidToShort(uuid) != SERVICES[profile]) return;
		searched = true;
		// Records are tried in this order: the channel just found, the cached channel if it
		// differs, then -1, which makes run connect by UUID.
		if (HexCodec.isValidChannel(channel))
			transfer.items.add(new ServiceRecord(uuid, channel, false));
		final int cached = ports.getPort(device, uuid);
		if (HexCodec.isValidChannel(cached) && cached != channel)
			transfer.items.add(new ServiceRecord(uuid, cached, true));
		transfer.items.add(new ServiceRecord(uuid, -1, true));
		// The connect runs on its own thread, so this callback returns at once and releases the
		// lock.
		new Thread(this).start();
	}
	
	/**
	 * Starts the socket or the OBEX layer on FillerThread and waits for it, at most 20 seconds.
	 */
	private static final void connect(final BtConnection socket, final ObexConnection obex) throws Throwable
	{
		final FillerThread thread = new FillerThread(socket, obex);
		synchronized (thread)
		{
			thread.start();
			thread.wait(20000L);
		}
		if (!thread.finished.get())
			throw new Exception("Socket is hanged...");
		if (!thread.done.get())
			throw (thread.error.get() != null) ? thread.error.get() : new Exception("False!");
	}
	
	@Override
	public final void run()
	{
		final TransferQueue t;
		synchronized (this)
		{
			// The queue is copied under the lock; the attempt keeps working on its own queue even
			// if a new search replaces transfer.
			t = transfer;
		}
		for (final ServiceRecord record : t.items)
		{
			BtConnection socket = null;
			try
			{
				socket = HexCodec.isValidChannel(record.channel) ? bt.createSocket(t.device, false, record.channel) : bt.connectSocket(t.device, record.uuid);
				final ObexConnection obex = (profile == 0) ? new BluetoothFileClient() : (profile == 1) ? new PlainObexConnection() : new AlternateObexClient();
				// The first call opens the socket alone; the second runs the OBEX connect over
				// that socket.
				connect(socket, null);
				connect(socket, obex);
				// Only a newly found channel is remembered for the next time.
				if (!record.cached)
					ports.putPort(t.device, record.uuid, record.channel);
				t.task = socket;
				t.transport = obex;
				break;
			}
			catch (final Throwable e)
			{
				try { socket.close(); } catch (final Throwable ignored) { }
			}
		}
		// The result is shown on the UI thread; transport is still null only when every record
		// failed.
		main.runOnUiThread(new Runnable() {
			@Override public final void run()
			{
				ThemeUtils.setBusy(main, false);
				if (t.transport != null)
					main.connected(FileViewFactory.create(main, (ViewFile) main.findViewById(R.id.main_id_files), t.transport, "fsys_lsort"));
				else
					MessageBox.showDialog(main, R.string.connect_service_etitle, R.string.connect_service_unreach, R.drawable.mbox_error);
			}
		});
	}
	
	/**
	 * Releases the Bluetooth layer taken by pick.
	 */
	final void close()
	{
		// bt is only set after pick registered, so a close without a pick does nothing.
		if (bt != null)
			BluetoothController.unregister(main);
	}
}
