/*
 * Drives AMain over a fake Bluetooth link. FakePeer.phone bonds one phone, and FakePeer.serve runs
 * an ObexServer on the far end of the phone's fake socket. connect makes the user's choices in the
 * menu and hands channel 5 to the service search callback, then waits until the pane leaves local
 * storage. The FTP test serves the program's own FtpSession on a share folder and copies, creates
 * and deletes files both ways. The PBAP test serves Pbap, which builds its answers from CARDS.
 * tearDown destroys AMain after each test.
 */
package it.medieval.blueftp;

import static it.medieval.blueftp.Start.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.bluetooth2.BtConstants;
import app.content.ContentType;
import app.devices.DeviceRegistry;
import app.filesystem.FileItem;
import app.ftp.FtpSession;
import app.ftp.FtpSettings;
import obex.Header;
import obex.ObexHeaderFinder;
import obex.PacketReader;
import obex.PacketWriter;
import obex.server.ObexServer;
import util.HexUtils;

/**
 * The main screen on a known device: the fake socket's far end is the program's own OBEX FTP
 * server, or a phonebook peer stand-in. Robolectric has no SDP, so each test answers the service
 * search with a channel itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakePeer.ChannelSockets.class)
public class RemoteBrowseTest {
	/**
	 * Card i has the handle i+1, so Ann is 1.vcf.
	 */
	private static final String[] CARDS = { "Ann", "Bob", "Cy" };

	/**
	 * A minimal vCard with CRLF line ends. The copied files must match it byte for byte.
	 */
	private static String card(final int i) {
		return "BEGIN:VCARD\r\nVERSION:2.1\r\nN:" + CARDS[i] + "\r\nEND:VCARD\r\n";
	}

	/** A phonebook peer: three vCards in telecom/pb, as a listing, one whole phonebook or single cards. */
	static final class Pbap extends ObexServer {
		/**
		 * "" is the root. Each forward set path adds "/name", so telecom then pb gives
		 * "/telecom/pb".
		 */
		private String path = "";

		Pbap(final InputStream in, final OutputStream out) {
			super(in, out);
		}

		@Override
		protected byte[] getTargetUuid() {
			// The target the client must name when it connects.
			return HexUtils.hexToBytes("796135F0F0C511D809660800200C9A66");
		}

		@Override
		protected int onSetPath(final PacketReader in, final PacketWriter out, final boolean up, final boolean create) {
			try {
				final Header h = ObexHeaderFinder.find(in, 0x01);
				// With no name header, a forward set path returns to the root.
				final String name = (h != null) ? h.getString() : null;
				// Going up cuts the last segment: "/telecom/pb" becomes "/telecom", and "/telecom"
				// becomes "". At "" lastIndexOf gives -1, which Math.max raises to 0, so it stays
				// "".
				path = up ? path.substring(0, Math.max(0, path.lastIndexOf('/'))) : (name == null) ? "" : path + "/" + name;
				return 0xA0;
			} catch (final Exception e) {
				return 0xD0;
			}
		}

		@Override
		protected int onGet(final PacketReader in, final PacketWriter out, final boolean fin) {
			try {
				// A missing header makes find's result null, and the catch answers 0xD0. trim
				// drops control characters such as a terminating zero byte from the type.
				final String name = ObexHeaderFinder.find(in, 0x01).getString();
				final String type = new String(ObexHeaderFinder.find(in, 0x42).getBytes(), StandardCharsets.US_ASCII).trim();
				final StringBuilder body = new StringBuilder();
				// The listing is served only from /telecom for the name pb, with handles 1.vcf to
				// 3.vcf.
				if (type.equals("x-bt/vcard-listing") && path.equals("/telecom") && name.equals("pb")) {
					body.append("<vcard-listing version=\"1.0\">");
					for (int i = 0; i < CARDS.length; i++)
						body.append("<card handle=\"").append(i + 1).append(".vcf\" name=\"").append(CARDS[i]).append("\"/>");
					body.append("</vcard-listing>");
				} else if (type.equals("x-bt/phonebook") && name.equals("telecom/pb.vcf")) {
					for (int i = 0; i < CARDS.length; i++)
						body.append(card(i));
				} else if (type.equals("x-bt/vcard") && path.equals("/telecom/pb")) {
					// "2.vcf" gives 2, then index 1, which is Bob. A handle that is not a number,
					// or above 3, throws and is answered with 0xD0.
					body.append(card(Integer.parseInt(name.replace(".vcf", "")) - 1));
				} else
					return 0xC4;
				// The whole body goes in one reply, together with the final code.
				out.writeBytes(0x49, body.toString().getBytes(StandardCharsets.UTF_8));
				return 0xA0;
			} catch (final Exception e) {
				return 0xD0;
			}
		}
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Context ctx;
	private android.bluetooth.BluetoothDevice phone;
	private File home;
	private AMain main;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// Also clears DeviceRegistry's process-wide lists, so the bonded phone is the only known
		// device.
		phone = FakePeer.phone();
		home = tmp.newFolder();
	}

	/** The Bluetooth layer's receiver belongs to this test's application: AMain goes with it. */
	@After
	public void tearDown() {
		stop();
	}

	/** Connects as a user: the menu, the phone in the device list, the profile, and channel 5 as the search's answer. */
	private void connect(final int profile) throws Exception {
		main = start(home.getPath());
		shadowOf(main).clickMenuItem(AMain.CONNECT);
		final AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Phone", devices.getListView().getItemAtPosition(0).toString());
		shadowOf(devices).clickOnItem(0);
		// Profile position 0 is file transfer and 2 is phonebook; the UUID below follows the same
		// choice.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(profile);
		// FakePeer.ChannelSockets makes an insecure socket on any channel the same fake socket the
		// test serves.
		main.connect.onServiceFound(DeviceRegistry.getInstance().getDevice(2, 0), profile == 0 ? BtConstants.OBEX_FILE_TRANSFER_UUID : BtConstants.PHONEBOOK_ACCESS_UUID, 5);
		// Done when the pane is idle and shows the device's items rather than the phone's storage.
		waitFor(() -> !main.isBusy(0) && !local());
	}

	/** The file view shows the phone's storage. */
	private boolean local() {
		// An empty grid also counts as local, so connect waits for at least one item from the
		// device.
		return (grid(main).getCount() == 0) || (((FileItem) grid(main).getItemAtPosition(0)).getSource() instanceof ContentType);
	}

	private static byte[] random(final int size) {
		final byte[] b = new byte[size];
		// Seeding with the size makes the bytes the same on every run, and different for the two
		// sizes.
		new Random(size).nextBytes(b);
		return b;
	}

	@Test
	public void ftpBrowseCopyBothWaysMakeAndDeleteFolder() throws Exception {
		// Set before FtpSettings.init reads the preferences.
		ctx.getSharedPreferences("it.medieval.blueftp_preferences", 0).edit().putString("ftp_path", tmp.newFolder("share").getPath()).commit();
		FtpSettings.init(ctx);
		ctx.getSharedPreferences("ftp_device_bank", 0).edit().putInt(FakePeer.ADDRESS, 1).commit();
		// the share folder is the first one FtpSettings saw in this process
		final File docs = new File(FtpSettings.getPath(), "Docs");
		docs.mkdirs();
		final byte[] there = random(30000), here = random(20000);
		Files.write(new File(docs, "there.bin").toPath(), there);
		Files.write(new File(home, "here.bin").toPath(), here);
		// The proxy peer answers only getRemoteAddress, with the phone's address.
		final ObexServer server = FakePeer.serve(phone, (in, out) -> new FtpSession(ctx, FakePeer.peer(FakePeer.ADDRESS), in, out, null));

		connect(0);
		assertTrue(names(main).contains("Docs"));
		open(main, "Docs");
		assertEquals("there.bin", names(main));
		// the OBEX FTP layer has no rename, so the device's pane does not offer it
		assertNull(context(main, "there.bin").findItem(AMain.RENAME));

		// device -> phone
		check(main, "there.bin");
		menu(main, AMain.COPY);
		menu(main, AMain.SWITCH);
		assertEquals("here.bin", names(main));
		// The local pane does offer RENAME.
		assertNotNull(context(main, "here.bin").findItem(AMain.RENAME));
		// Paste pulls there.bin from the device into the home folder.
		menu(main, AMain.PASTE);
		assertEquals("here.bin there.bin", names(main));
		assertArrayEquals(there, Files.readAllBytes(new File(home, "there.bin").toPath()));

		// phone -> device
		check(main, "here.bin");
		menu(main, AMain.COPY);
		menu(main, AMain.SWITCH);
		// Paste on the device's pane pushes here.bin into Docs.
		menu(main, AMain.PASTE);
		assertEquals("here.bin there.bin", names(main));
		assertArrayEquals(here, Files.readAllBytes(new File(docs, "here.bin").toPath()));

		menu(main, AMain.NEW_FOLDER);
		answer("made");
		settle(main);
		assertTrue(new File(docs, "made").isDirectory());
		assertEquals("made here.bin there.bin", names(main));
		check(main, "made");
		// The ticked folder is removed on the device without a prompt, since nothing is answered.
		menu(main, AMain.DELETE);
		assertFalse(new File(docs, "made").exists());
		assertEquals("here.bin there.bin", names(main));

		menu(main, AMain.DISCONNECT);
		// Disconnecting ends the server's session and brings back the local pane.
		assertFalse(server.isConnected());
		assertTrue(local());
	}

	@Test
	public void pbapListsAndCopiesCardsAndPhonebook() throws Exception {
		FakePeer.serve(phone, Pbap::new);
		connect(2);
		// Pbap serves only the Phone Book under Internal memory.
		assertEquals("Internal memory SIM card 1 SIM card 2", names(main));
		open(main, "Internal memory");
		open(main, "Phone Book (PB)");
		// Each listed name is the card's name and its handle padded to four digits.
		assertEquals("Ann [0001].vcf Bob [0002].vcf Cy [0003].vcf", names(main));

		check(main, "Ann [0001].vcf", "Bob [0002].vcf", "Cy [0003].vcf");
		menu(main, AMain.COPY);
		menu(main, AMain.SWITCH);
		menu(main, AMain.PASTE);
		for (int i = 0; i < CARDS.length; i++)
			assertEquals(card(i), new String(Files.readAllBytes(new File(home, CARDS[i] + " [000" + (i + 1) + "].vcf").toPath()), StandardCharsets.UTF_8));

		// Back on the device's pane, going up one level shows the whole-phonebook entry.
		menu(main, AMain.SWITCH);
		back(main);
		check(main, "[FULL] Phone Book (PB).vcf");
		menu(main, AMain.COPY);
		menu(main, AMain.SWITCH);
		menu(main, AMain.PASTE);
		// The whole phonebook is the three cards in order.
		assertEquals(card(0) + card(1) + card(2), new String(Files.readAllBytes(new File(home, "[FULL] Phone Book (PB).vcf").toPath()), StandardCharsets.UTF_8));
	}
}
