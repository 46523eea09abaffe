/*
 * setUp grants the Bluetooth runtime permissions, switches Robolectric's default adapter on and
 * registers BluetoothController with the application before taking its hardware service. tearDown
 * unregisters it so each test starts fresh. The tests set state on the shadow adapter or send
 * system broadcasts, then check what the service and DeviceRegistry report. The codes asserted are
 * the controller's own numbers, such as 2 for an enabled adapter and 0 for a disabled one.
 */
package app.bluetooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.devices.DeviceRegistry;

/** The Bluetooth layer as the screens reach it: BluetoothController over Robolectric's adapter. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerTest
{
	private Application app;
	private BluetoothAdapter adapter;
	private ShadowBluetoothAdapter shadow;
	private BluetoothService bt;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Granted before register, so the controller's adapter calls are not refused for missing
		// permissions.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_ADVERTISE);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadow = shadowOf(adapter);
		// The adapter starts enabled; a test that needs it off switches the shadow back.
		shadow.setEnabled(true);
		BluetoothController.register(app);
		bt = BluetoothController.getHardware();
	}

	@After
	public void tearDown()
	{
		BluetoothController.unregister(app);
	}

	/**
	 * Builds a shadow device with a name and a class, so the controller can read both as it would
	 * from hardware.
	 */
	private static android.bluetooth.BluetoothDevice device(final String address, final String name, final int cod)
	{
		final android.bluetooth.BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
		shadowOf(d).setName(name);
		shadowOf(d).setBluetoothClass(deviceClass(cod));
		return d;
	}

	private static BluetoothClass deviceClass(final int cod)
	{
		// The int constructor is reached reflectively, giving a class built from a raw
		// class-of-device value.
		return ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, cod));
	}

	@Test
	public void readsAdapterState() throws Exception
	{
		adapter.setName("Phone");
		shadow.setAddress("00:11:22:33:44:55");
		// This, the name and the address are set on the adapter and must be read back unchanged
		// through the service.
		adapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);

		assertTrue(BluetoothController.isEnabled());
		assertTrue(bt.isEnabled());
		assertEquals(2, bt.getState());
		// The controller reports connectable and discoverable scan mode as 3.
		assertEquals(3, bt.getScanMode());
		assertEquals("Phone", bt.getName());
		assertEquals("00:11:22:33:44:55", bt.getAddress());
	}

	@Test
	public void enablesAndDisablesAdapter() throws Exception
	{
		shadow.setEnabled(false);
		assertEquals(0, bt.getState());

		// The same 2 is passed to setEnabled and then to isEnabledBy, and the shadow adapter's
		// state must follow each change.
		assertTrue(bt.setEnabled(true, 2));
		assertTrue(adapter.isEnabled());
		assertTrue(bt.isEnabledBy(2));

		assertTrue(bt.setEnabled(false, 2));
		assertFalse(adapter.isEnabled());
		assertFalse(bt.isEnabledBy(2));
	}

	@Test
	public void listsBondedDevices() throws Exception
	{
		// 0x240404 holds 4 in bits 8 to 12, the major class the list entry must report.
		shadow.setBondedDevices(Collections.singleton(device("AA:BB:CC:DD:EE:01", "Headset", 0x240404)));

		// Refreshes the registry from the service, so the bonded set above appears in the list
		// read next.
		DeviceRegistry.refreshDevices(bt);
		final List<BluetoothDevice> list = DeviceRegistry.getInstance().getList(2);

		assertEquals(1, list.size());
		assertEquals("AA:BB:CC:DD:EE:01", list.get(0).getAddress());
		assertEquals("Headset", list.get(0).getDisplayName(true));
		assertEquals(4, list.get(0).getDeviceClass(true).getMajorClass());
	}

	@Test
	public void discoveryEventsReachListener() throws Exception
	{
		final List<String> events = new ArrayList<>();
		bt.addStateListener(new AdapterStateListener()
		{
			public void onDiscoveryFinished(final boolean cancelled) { events.add("finished"); }
			public void onDiscoveryStarted() { events.add("started"); }
			public void onDeviceFound(final BluetoothDevice dev)
			{
				// The calls may throw IllegalAccessException; wrapping it in AssertionError fails
				// the test instead of hiding the error.
				try { events.add(dev.getAddress() + " " + dev.getDisplayName(true) + " " + dev.getDeviceClass(true).getMajorClass()); }
				catch (final IllegalAccessException e) { throw new AssertionError(e); }
			}
		});

		// Discovery must report running before the broadcasts arrive.
		assertTrue(bt.startDiscovery());
		assertTrue(bt.isDiscovering());
		// 0x10c holds 1 in bits 8 to 12, so the event line ends with major class 1.
		app.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND)
				.putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device("AA:BB:CC:DD:EE:02", "Laptop", 0x10c))
				.putExtra(android.bluetooth.BluetoothDevice.EXTRA_NAME, "Laptop")
				.putExtra(android.bluetooth.BluetoothDevice.EXTRA_CLASS, deviceClass(0x10c)));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Runs the queued broadcasts on the main looper; without it the receivers would not have
		// run before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("started", "AA:BB:CC:DD:EE:02 Laptop 1", "finished"), events);
		// The found device stays among the service's known devices after discovery ends.
		assertEquals(1, bt.getKnownDevices().length);
	}

	@Test
	public void opensAndClosesServerSocketByUuid() throws Exception
	{
		final BtServerSocket server = bt.listenWithUuid(true, "OBEX Object Push", BtConstants.OBEX_OBJECT_PUSH_UUID);

		// listenWithUuid must return a socket that is already listening, and close must stop it.
		assertTrue(server.isListening());
		server.close();
		assertFalse(server.isListening());
	}
}
