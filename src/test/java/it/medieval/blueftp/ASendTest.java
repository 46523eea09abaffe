package it.medieval.blueftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.bluetooth2.BluetoothDevice;
import app.bluetooth2.BtConnection;
import app.bluetooth2.BtConstants;
import app.contacts.ContactsUris;
import app.devices.DeviceRegistry;
import app.opp.server.OppPreferences;
import app.opp.server.OppServerSession;

/**
 * The send screen as a user meets it: shared files, text and contacts are pushed over the fake
 * Bluetooth socket to the app's own Object Push server side. Robolectric has no SDP, so each test
 * answers the service search itself with the channel of the device's Object Push record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ASendTest.ChannelSockets.class)
public class ASendTest {
	/** A socket on an RFCOMM channel is the same fake socket as one by service UUID, so the test can serve it. */
	@Implements(android.bluetooth.BluetoothDevice.class)
	public static class ChannelSockets extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocket(final int channel) throws IOException {
			return createRfcommSocketToServiceRecord(null);
		}
	}

	/** The contacts provider: two people (their vCards are the resolver's streams). */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			final MatrixCursor c = new MatrixCursor(new String[] { "lookup" });
			c.addRow(new Object[] { "ann" });
			c.addRow(new Object[] { "bob" });
			return c;
		}

		@Override
		public String getType(Uri uri) { return null; }

		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static final String ADDR = "AA:BB:CC:DD:EE:01";
	// OppPreferences keeps the first store it sees, so the inbox stays the same for all tests
	private static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "asend-" + System.nanoTime());
	private static final File INBOX = new File(ROOT, "inbox");
	private Application app;
	private android.bluetooth.BluetoothDevice phone;
	private ActivityController<ASend> controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.READ_CONTACTS);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		phone = ShadowBluetoothDevice.newInstance(ADDR);
		shadowOf(phone).setName("Phone");
		shadowOf(phone).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED);
		// the device lists are kept for the process: start each test from the stored ones,
		ReflectionHelpers.setStaticField(DeviceRegistry.class, "instance", null);
		ReflectionHelpers.setStaticField(DeviceRegistry.class, "loaded", false);
		// so is the list to send, when a screen closed without sending
		TransferRegistry.clearEntry(12816);
		INBOX.mkdirs();
		for (final File f : INBOX.listFiles())
			f.delete();
		app.getSharedPreferences("it.medieval.blueftp_preferences", 0).edit().putString("opp_path", INBOX.getPath()).commit();
		OppPreferences.init(app);
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(final BooleanSupplier done) throws InterruptedException {
		for (int i = 0; (i < 600) && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Answers a permission request as a user who allows all. */
	private static void allow(final ASend s, final int code) {
		final ShadowActivity.PermissionsRequest r = shadowOf(s).getLastRequestedPermission();
		final String[] p = (r.requestCode == code) ? r.requestedPermissions : new String[0];
		s.onRequestPermissionsResult(code, p, new int[p.length]);
		idle();
	}

	private ASend open(final Intent intent) {
		controller = Robolectric.buildActivity(ASend.class, intent).setup();
		idle();
		allow(controller.get(), 4098);
		return controller.get();
	}

	/** The phone's Object Push server side, on the far end of the fake socket; refuses when not trusted. */
	private void serve(final boolean trusted) throws Exception {
		app.getSharedPreferences("opp_device_bank", 0).edit().putInt(ADDR, trusted ? 1 : 0).commit();
		final BluetoothSocket socket = phone.createRfcommSocketToServiceRecord(BtConstants.OBEX_OBJECT_PUSH_UUID);
		final InputStream sink = shadowOf(socket).getOutputStreamSink();
		final OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		// The app connects on one thread and pushes on another: a pipe end whose thread has ended is
		// not a closed socket here, so wait for the next thread instead.
		final InputStream in = new InputStream() {
			@Override
			public int read() throws IOException {
				final byte[] b = new byte[1];
				return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xFF);
			}

			@Override
			public int read(final byte[] b, final int off, final int len) throws IOException {
				while (true)
					try {
						return sink.read(b, off, len);
					} catch (IOException e) {
						if (!"Write end dead".equals(e.getMessage()) && !"Pipe broken".equals(e.getMessage()))
							throw e;
						pause();
					}
			}
		};
		final OutputStream out = new OutputStream() {
			@Override
			public void write(final int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(final byte[] b, final int off, final int len) throws IOException {
				while (true)
					try {
						feeder.write(b, off, len);
						return;
					} catch (IOException e) {
						if (!"Read end dead".equals(e.getMessage()))
							throw e;
						pause();
					}
			}
		};
		final BtConnection peer = (BtConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BtConnection.class },
				(p, m, a) -> "getRemoteAddress".equals(m.getName()) ? ADDR : null);
		final OppServerSession server = new OppServerSession(app, peer, in, out, null);
		final Thread t = new Thread(() -> {
			try {
				do
					server.readCommand();
				while (server.handleCommand());
			} catch (Exception ignored) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static void pause() throws IOException {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** Taps a device of the list, allows the permissions, and answers the service search with channel 5. */
	private void sendTo(final ASend s, final int group, final int child) {
		final ExpandableListView list = s.findViewById(R.id.send_id_devices);
		final int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		final View row = list.getChildAt(flat - list.getFirstVisiblePosition());
		assertTrue(list.performItemClick(row, flat, list.getItemIdAtPosition(flat)));
		allow(s, 4100);
		s.onRead(DeviceRegistry.getInstance().getDevice(group, child), BtConstants.OBEX_OBJECT_PUSH_UUID, 5);
	}

	private static File write(final File f, final byte[] b) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return f;
	}

	@Test
	public void sharedFilesAndTextArrive() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(phone));
		final byte[] photo = new byte[20000];
		for (int i = 0; i < photo.length; i++)
			photo[i] = (byte) (i * 13);
		final File a = write(new File(ROOT, "out/notes.txt"), "first file".getBytes(StandardCharsets.UTF_8));
		final File b = write(new File(ROOT, "out/photo.jpg"), photo);
		final Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b))))
				.putStringArrayListExtra(Intent.EXTRA_TEXT, new ArrayList<>(Collections.singletonList("a shared text")));
		final ASend s = open(share);
		// the licence check refuses: the ad banner stays
		assertEquals(View.VISIBLE, s.findViewById(R.id.send_id_ad_normal).getVisibility());
		// the bonded phone is listed
		final BluetoothDevice listed = DeviceRegistry.getInstance().getDevice(2, 0);
		assertEquals(ADDR, listed.getAddress());
		assertEquals("Phone", listed.getDisplayName(true));

		serve(true);
		sendTo(s, 2, 0);
		waitFor(() -> s.isFinishing() && (INBOX.list().length == 3));

		assertEquals("first file", new String(Files.readAllBytes(new File(INBOX, "notes.txt").toPath()), StandardCharsets.UTF_8));
		assertArrayEquals(photo, Files.readAllBytes(new File(INBOX, "photo.jpg").toPath()));
		final File[] text = INBOX.listFiles((d, n) -> n.endsWith(".txt") && !n.equals("notes.txt"));
		assertEquals("a shared text", new String(Files.readAllBytes(text[0].toPath()), StandardCharsets.UTF_8));
		// the phone is now in the recent group
		assertTrue(DeviceRegistry.getInstance().containsDevice(1, listed));
	}

	@Test
	public void contactsGoAsOneVcardEach() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(phone));
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		for (final String who : new String[] { "ann", "bob" })
			shadowOf(app.getContentResolver()).registerInputStream(Uri.withAppendedPath(ContactsUris.vcardUri, who), new ByteArrayInputStream(
					("BEGIN:VCARD\r\nVERSION:2.1\r\nFN:" + who + "\r\nTEL;CELL:+39 06 1234\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8)));
		final Intent contacts = new Intent().putExtra("it.medieval.contacts.EXTRA_CONTACT_IDS", new int[] { 7, 9 })
				.putExtra("it.medieval.contacts.EXTRA_CONTACT_1OX", false)
				.putExtra("it.medieval.contacts.EXTRA_CONTACT_CHR", false)
				.putExtra("it.medieval.contacts.EXTRA_CONTACT_REP", true);
		final ASend s = open(contacts);
		serve(true);
		sendTo(s, 2, 0);
		waitFor(() -> s.isFinishing() && (INBOX.list().length == 2));

		final StringBuilder all = new StringBuilder();
		for (final File f : INBOX.listFiles()) {
			assertTrue(f.getName().endsWith(".vcf"));
			all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		}
		// one card per file; numbers filtered to digits with '+' as "00"
		assertTrue(all.toString().contains("FN:ann\r\nTEL;CELL:0039061234\r\n"));
		assertTrue(all.toString().contains("FN:bob\r\n"));
	}

	@Test
	public void refusingDeviceGivesError() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(phone));
		final File a = write(new File(ROOT, "out/refused.txt"), "x".getBytes(StandardCharsets.UTF_8));
		final ASend s = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a)));
		serve(false);
		sendTo(s, 2, 0);
		waitFor(() -> {
			final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return (d != null) && d.isShowing() && shadowOf(d).getMessage().toString().equals(s.getString(R.string.connect_service_olacks));
		});
		assertEquals(0, INBOX.list().length);
		assertFalse(s.isFinishing());
	}

	@Test
	public void searchListsFoundDevicesAndCancels() throws Exception {
		final File a = write(new File(ROOT, "out/any.txt"), "x".getBytes(StandardCharsets.UTF_8));
		final ASend s = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a)));
		// nothing is known yet: the screen starts a search (after the permission asked for it)
		allow(s, 4097);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		final android.bluetooth.BluetoothDevice laptop = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:02");
		app.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND)
				.putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, laptop)
				.putExtra(android.bluetooth.BluetoothDevice.EXTRA_NAME, "Laptop"));
		idle();
		final BluetoothDevice found = DeviceRegistry.getInstance().getDevice(3, 0);
		assertEquals("Laptop", found.getDisplayName(true));
		final ExpandableListView list = s.findViewById(R.id.send_id_devices);
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(3));

		// Stop search: the search ends with the "cancelled" notice
		s.onOptionsItemSelected(findItem(s, R.string.menu_device_cancel));
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		final int toasts = ShadowToast.shownToastCount();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(s.getString(R.string.send_window_title), s.getTitle().toString());
	}

	private static android.view.MenuItem findItem(final ASend s, final int title) {
		final android.view.Menu menu = shadowOf(s).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if (s.getString(title).contentEquals(menu.getItem(i).getTitle()))
				return menu.getItem(i);
		throw new AssertionError("no menu item " + s.getString(title));
	}

	@Test
	public void pairingRequestAsksForPin() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(phone));
		final File a = write(new File(ROOT, "out/pair.txt"), "x".getBytes(StandardCharsets.UTF_8));
		open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a)));
		shadowOf(phone).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDING);
		app.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_PAIRING_REQUEST)
				.putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, phone)
				.putExtra(android.bluetooth.BluetoothDevice.EXTRA_PAIRING_VARIANT, android.bluetooth.BluetoothDevice.PAIRING_VARIANT_PIN));
		idle();

		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		assertEquals("Phone", shadowOf(d).getTitle().toString());
		final EditText pin = d.findViewById(R.id.pairing_id_PIN);
		pin.setText("4321");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertArrayEquals("4321".getBytes(StandardCharsets.UTF_8), shadowOf(phone).getPin());
	}
}
