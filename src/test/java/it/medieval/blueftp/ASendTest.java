/*
 * Robolectric tests of ASend from intent to delivered file. An intent with files, text or contact
 * ids opens the screen; allow() answers the startup permission request (code 4098) and the one
 * after a device tap (code 4100). sendTo() then reports channel 5 for the Object Push service.
 * serve() runs an OppServerSession at the far end of FakePeer's socket, after storing the peer as
 * trusted or not, so a good send shows as files in INBOX and a finishing screen. The tests share
 * ROOT, the OPP preferences and DeviceRegistry, whose groups they address by number: the
 * assertions find the bonded phone in group 2, recent devices in 1 and search results in 3. setUp
 * empties the inbox and clears the pending transfer entry before each test.
 */
package it.medieval.blueftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import app.bluetooth2.BluetoothDevice;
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
@Config(shadows = FakePeer.ChannelSockets.class)
public class ASendTest {
	// OppPreferences keeps the first store it sees, so the inbox stays the same for all tests
	private static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "asend-" + System.nanoTime());
	/**
	 * ROOT carries nanoTime in its name, so each run starts from a new folder.
	 */
	private static final File INBOX = new File(ROOT, "inbox");
	private Application app;
	private android.bluetooth.BluetoothDevice phone;
	/**
	 * Kept so tearDown can close the screen a test opened.
	 */
	private ActivityController<ASend> controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		phone = FakePeer.phone();
		// the list to send is kept for the process too, when a screen closed without sending
		TransferRegistry.clearEntry(12816);
		// Emptying the inbox lets each waitFor count only this test's files.
		INBOX.mkdirs();
		for (final File f : INBOX.listFiles())
			f.delete();
		// opp_path sends the server side's received files to INBOX; it is committed before
		// OppPreferences.init reads it.
		app.getSharedPreferences("it.medieval.blueftp_preferences", 0).edit().putString("opp_path", INBOX.getPath()).commit();
		OppPreferences.init(app);
	}

	@After
	public void tearDown() {
		// Null when the test failed before opening a screen.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private static void idle() {
		// Runs every task posted to the main looper, so broadcasts and posted work are handled
		// before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers a permission request as a user who allows all. */
	private static void allow(final ASend s, final int code) {
		final ShadowActivity.PermissionsRequest r = shadowOf(s).getLastRequestedPermission();
		// When the last request used this code, its permissions are answered; otherwise an empty
		// list is.
		final String[] p = (r.requestCode == code) ? r.requestedPermissions : new String[0];
		// new int[] is all zeros and PERMISSION_GRANTED is 0, so every permission counts as
		// granted.
		s.onRequestPermissionsResult(code, p, new int[p.length]);
		idle();
	}

	private ASend open(final Intent intent) {
		// setup() runs create, start and resume; the startup permission request is then answered
		// with code 4098.
		controller = Robolectric.buildActivity(ASend.class, intent).setup();
		idle();
		allow(controller.get(), 4098);
		return controller.get();
	}

	/** The phone's Object Push server side, on the far end of the fake socket; refuses when not trusted. */
	private void serve(final boolean trusted) throws Exception {
		// The bank stores 1 for a trusted device and 0 for an untrusted one, keyed by the device
		// address.
		app.getSharedPreferences("opp_device_bank", 0).edit().putInt(FakePeer.ADDRESS, trusted ? 1 : 0).commit();
		// Each connection to the fake phone gets an Object Push server session over that
		// connection's streams.
		FakePeer.serve(phone, (in, out) -> new OppServerSession(app, FakePeer.peer(FakePeer.ADDRESS), in, out, null));
	}

	/** Taps a device of the list, allows the permissions, and answers the service search with channel 5. */
	private void sendTo(final ASend s, final int group, final int child) {
		final ExpandableListView list = s.findViewById(R.id.send_id_devices);
		// Turns group and child into a flat row; getChildAt counts from the first visible row, so
		// that offset is subtracted.
		final int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		final View row = list.getChildAt(flat - list.getFirstVisiblePosition());
		// performItemClick returns true only when a listener took the click, so a tap nobody
		// handles fails here.
		assertTrue(list.performItemClick(row, flat, list.getItemIdAtPosition(flat)));
		allow(s, 4100);
		// The test delivers the search result itself: the device at that group and child, the
		// Object Push UUID and channel 5.
		s.onServiceFound(DeviceRegistry.getInstance().getDevice(group, child), BtConstants.OBEX_OBJECT_PUSH_UUID, 5);
	}

	private static File write(final File f, final byte[] b) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return f;
	}

	@Test
	public void sharedFilesAndTextArrive() throws Exception {
		// i * 13 cast to byte gives a repeating pattern, e.g. i = 20 gives 260, stored as 4, so
		// every byte of the 20000 is checked on arrival.
		final byte[] photo = new byte[20000];
		for (int i = 0; i < photo.length; i++)
			photo[i] = (byte) (i * 13);
		final File a = write(new File(ROOT, "out/notes.txt"), "first file".getBytes(StandardCharsets.UTF_8));
		final File b = write(new File(ROOT, "out/photo.jpg"), photo);
		// Two file URIs plus one text sent as a string list in EXTRA_TEXT; three inbox entries are
		// awaited below.
		final Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b))))
				.putStringArrayListExtra(Intent.EXTRA_TEXT, new ArrayList<>(Collections.singletonList("a shared text")));
		final ASend s = open(share);
		// the licence check refuses: the ad banner stays
		assertEquals(View.VISIBLE, s.findViewById(R.id.send_id_ad_normal).getVisibility());
		// the bonded phone is listed
		final BluetoothDevice listed = DeviceRegistry.getInstance().getDevice(2, 0);
		assertEquals(FakePeer.ADDRESS, listed.getAddress());
		assertEquals("Phone", listed.getDisplayName(true));

		serve(true);
		sendTo(s, 2, 0);
		// waitFor polls until the screen finishes and all three files are in the inbox.
		Start.waitFor(() -> s.isFinishing() && (INBOX.list().length == 3));

		assertEquals("first file", new String(Files.readAllBytes(new File(INBOX, "notes.txt").toPath()), StandardCharsets.UTF_8));
		assertArrayEquals(photo, Files.readAllBytes(new File(INBOX, "photo.jpg").toPath()));
		// The text's file name is not known in advance, so it is found as the .txt that is not
		// notes.txt.
		final File[] text = INBOX.listFiles((d, n) -> n.endsWith(".txt") && !n.equals("notes.txt"));
		assertEquals("a shared text", new String(Files.readAllBytes(text[0].toPath()), StandardCharsets.UTF_8));
		// the phone is now in the recent group
		assertTrue(DeviceRegistry.getInstance().containsDevice(1, listed));
	}

	@Test
	public void parsedFileAndShortContentUrisArrive() throws Exception {
		final File a = write(new File(ROOT, "out/parsed.txt"), "parsed".getBytes(StandardCharsets.UTF_8));
		// A content URI whose data comes from a stream registered on the resolver.
		final Uri doc = Uri.parse("content://docs/12");
		shadowOf(app.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream("document".getBytes(StandardCharsets.UTF_8)));
		final ASend s = open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.parse("file://" + a.getPath()), doc))));
		serve(true);
		sendTo(s, 2, 0);
		// Two files arrive; only parsed.txt is checked by name.
		Start.waitFor(() -> s.isFinishing() && (INBOX.list().length == 2));
		assertEquals("parsed", new String(Files.readAllBytes(new File(INBOX, "parsed.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void contactsGoAsOneVcardEach() throws Exception {
		// The contacts provider is registered under the "com.android.contacts" authority; each
		// contact's vCard is served from the vcardUri path ending in that contact's name.
		Robolectric.setupContentProvider(AContactPickerTest.Contacts.class, "com.android.contacts");
		for (final String who : new String[] { "ann", "bob" })
			shadowOf(app.getContentResolver()).registerInputStream(Uri.withAppendedPath(ContactsUris.vcardUri, who), new ByteArrayInputStream(
					("BEGIN:VCARD\r\nVERSION:2.1\r\nFN:" + who + "\r\nTEL;CELL:+39 06 1234\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8)));
		final Intent contacts = new Intent().putExtra("it.medieval.contacts.EXTRA_CONTACT_IDS", new int[] { 3, 5 })
				.putExtra("it.medieval.contacts.EXTRA_CONTACT_1OX", false)
				.putExtra("it.medieval.contacts.EXTRA_CONTACT_CHR", false)
				.putExtra("it.medieval.contacts.EXTRA_CONTACT_REP", true);
		final ASend s = open(contacts);
		serve(true);
		sendTo(s, 2, 0);
		// Two contact ids give two inbox files.
		Start.waitFor(() -> s.isFinishing() && (INBOX.list().length == 2));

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
		// A single file sent with ACTION_SEND and a single EXTRA_STREAM.
		final File a = write(new File(ROOT, "out/refused.txt"), "x".getBytes(StandardCharsets.UTF_8));
		final ASend s = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a)));
		serve(false);
		sendTo(s, 2, 0);
		// The error comes asynchronously, so the test polls until a dialog is showing with the
		// "service lacks" message.
		Start.waitFor(() -> {
			final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return (d != null) && d.isShowing() && shadowOf(d).getMessage().toString().equals(s.getString(R.string.connect_service_olacks));
		});
		// Nothing reached the inbox, and the screen stays open after the refusal.
		assertEquals(0, INBOX.list().length);
		assertFalse(s.isFinishing());
	}

	@Test
	public void searchListsFoundDevicesAndCancels() throws Exception {
		// No bonded devices, so the list starts empty.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
		final File a = write(new File(ROOT, "out/any.txt"), "x".getBytes(StandardCharsets.UTF_8));
		final ASend s = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a)));
		// nothing is known yet: granting the startup permissions starts a search, with no error
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		// The test sends the adapter's broadcasts itself: search started, then one device found
		// with the name "Laptop".
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		final android.bluetooth.BluetoothDevice laptop = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:02");
		app.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND)
				.putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, laptop)
				.putExtra(android.bluetooth.BluetoothDevice.EXTRA_NAME, "Laptop"));
		idle();
		final BluetoothDevice found = DeviceRegistry.getInstance().getDevice(3, 0);
		assertEquals("Laptop", found.getDisplayName(true));
		final ExpandableListView list = s.findViewById(R.id.send_id_devices);
		// Group 3 holds exactly the one device found.
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(3));

		// Stop search: the search ends with the "cancelled" notice
		s.onOptionsItemSelected(findItem(s, R.string.menu_device_cancel));
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// The count is taken before the finish broadcast, so +1 below is exactly the notice of the
		// cancelled search.
		final int toasts = ShadowToast.shownToastCount();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		// When the search ends the window title goes back to the send title.
		assertEquals(s.getString(R.string.send_window_title), s.getTitle().toString());
	}

	/**
	 * Finds an options menu item by its title text; an AssertionError makes a missing item fail
	 * with its name.
	 */
	private static android.view.MenuItem findItem(final ASend s, final int title) {
		final android.view.Menu menu = shadowOf(s).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if (s.getString(title).contentEquals(menu.getItem(i).getTitle()))
				return menu.getItem(i);
		throw new AssertionError("no menu item " + s.getString(title));
	}

	@Test
	public void pairingRequestAsksForPin() throws Exception {
		final File a = write(new File(ROOT, "out/pair.txt"), "x".getBytes(StandardCharsets.UTF_8));
		open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a)));
		// The phone is set to BONDING so the pairing request fits a bonding in progress.
		shadowOf(phone).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDING);
		// A PIN pairing request for the phone must open a dialog titled with the phone's name.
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
		// The typed PIN reaches the device as its UTF-8 bytes.
		assertArrayEquals("4321".getBytes(StandardCharsets.UTF_8), shadowOf(phone).getPin());
	}
}
