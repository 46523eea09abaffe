package it.medieval.blueftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.bluetooth2.BtConnection;
import app.bluetooth2.BtConstants;
import app.content.ContentType;
import app.devices.DeviceRegistry;
import app.filesystem.FileItem;
import app.ftp.FtpSession;
import app.ftp.FtpSettings;
import it.medieval.blueftp.files.FileAdapter;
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
@Config(shadows = RemoteBrowseTest.ChannelSockets.class)
public class RemoteBrowseTest {
	/** A socket on an RFCOMM channel is the same fake socket as one by service UUID. */
	@Implements(android.bluetooth.BluetoothDevice.class)
	public static class ChannelSockets extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocket(final int channel) throws IOException {
			return createRfcommSocketToServiceRecord(null);
		}
	}

	private static final String[] CARDS = { "Ann", "Bob", "Cy" };

	private static String card(final int i) {
		return "BEGIN:VCARD\r\nVERSION:2.1\r\nN:" + CARDS[i] + "\r\nEND:VCARD\r\n";
	}

	/** A phonebook peer: three vCards in telecom/pb, as a listing, one whole phonebook or single cards. */
	static final class Pbap extends ObexServer {
		private String path = "";

		Pbap(final InputStream in, final OutputStream out) {
			super(in, out);
		}

		@Override
		protected byte[] getTargetUuid() {
			return HexUtils.hexToBytes("796135F0F0C511D809660800200C9A66");
		}

		@Override
		protected int onSetPath(final PacketReader in, final PacketWriter out, final boolean up, final boolean create) {
			try {
				final Header h = ObexHeaderFinder.find(in, 0x01);
				final String name = (h != null) ? h.getString() : null;
				path = up ? path.substring(0, Math.max(0, path.lastIndexOf('/'))) : (name == null) ? "" : path + "/" + name;
				return 0xA0;
			} catch (final Exception e) {
				return 0xD0;
			}
		}

		@Override
		protected int onGet(final PacketReader in, final PacketWriter out, final boolean fin) {
			try {
				final String name = ObexHeaderFinder.find(in, 0x01).getString();
				final String type = new String(ObexHeaderFinder.find(in, 0x42).getBytes(), StandardCharsets.US_ASCII).trim();
				final StringBuilder body = new StringBuilder();
				if (type.equals("x-bt/vcard-listing") && path.equals("/telecom") && name.equals("pb")) {
					body.append("<vcard-listing version=\"1.0\">");
					for (int i = 0; i < CARDS.length; i++)
						body.append("<card handle=\"").append(i + 1).append(".vcf\" name=\"").append(CARDS[i]).append("\"/>");
					body.append("</vcard-listing>");
				} else if (type.equals("x-bt/phonebook") && name.equals("telecom/pb.vcf")) {
					for (int i = 0; i < CARDS.length; i++)
						body.append(card(i));
				} else if (type.equals("x-bt/vcard") && path.equals("/telecom/pb")) {
					body.append(card(Integer.parseInt(name.replace(".vcf", "")) - 1));
				} else
					return 0xC4;
				out.writeBytes(0x49, body.toString().getBytes(StandardCharsets.UTF_8));
				return 0xA0;
			} catch (final Exception e) {
				return 0xD0;
			}
		}
	}

	private static final String ADDR = "AA:BB:CC:DD:EE:02";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Context ctx;
	private android.bluetooth.BluetoothDevice phone;
	private File home;
	private AMain main;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		phone = ShadowBluetoothDevice.newInstance(ADDR);
		shadowOf(phone).setName("Phone");
		shadowOf(phone).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(phone));
		ReflectionHelpers.setStaticField(DeviceRegistry.class, "instance", null);
		ReflectionHelpers.setStaticField(DeviceRegistry.class, "loaded", false);
		home = tmp.newFolder();
	}

	@After
	public void tearDown() {
		Start.stop();
	}

	private static void waitFor(final BooleanSupplier done) throws InterruptedException {
		for (int i = 0; (i < 400) && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Serves the far end of the fake socket on its own thread. */
	private ObexServer serve(final BiFunction<InputStream, OutputStream, ObexServer> server) throws Exception {
		final BluetoothSocket socket = phone.createRfcommSocketToServiceRecord(null);
		final InputStream sink = shadowOf(socket).getOutputStreamSink();
		final OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		// The app uses the socket from several threads: a pipe whose last thread has ended is not a
		// closed socket here, so wait for the next one.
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
					} catch (final IOException e) {
						retry(e);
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
					} catch (final IOException e) {
						retry(e);
					}
			}

			@Override
			public void flush() throws IOException {
				feeder.flush();
			}
		};
		final ObexServer s = server.apply(in, out);
		final Thread t = new Thread(() -> {
			try {
				do
					s.readCommand();
				while (s.handleCommand());
			} catch (final Exception ended) {
			}
		});
		t.setDaemon(true);
		t.start();
		return s;
	}

	private static void retry(final IOException e) throws IOException {
		if (!String.valueOf(e.getMessage()).matches("Write end dead|Read end dead|Pipe broken"))
			throw e;
		try {
			Thread.sleep(5);
		} catch (final InterruptedException i) {
			throw new IOException(i);
		}
	}

	/** Connects as a user: the menu, the phone in the device list, the profile, and channel 5 as the search's answer. */
	private void connect(final int profile) throws Exception {
		main = Start.start(home.getPath());
		shadowOf(main).clickMenuItem(AMain.CONNECT);
		final AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Phone", devices.getListView().getItemAtPosition(0).toString());
		shadowOf(devices).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(profile);
		main.connect.onRead(DeviceRegistry.getInstance().getDevice(2, 0), profile == 0 ? BtConstants.OBEX_FILE_TRANSFER_UUID : BtConstants.PHONEBOOK_ACCESS_UUID, 5);
		waitFor(() -> !main.isBusy(0) && !local());
	}

	/** The file view shows the phone's storage. */
	private boolean local() {
		return (grid().getCount() == 0) || (((FileItem) grid().getItemAtPosition(0)).getSource() instanceof ContentType);
	}

	private GridView grid() {
		return (GridView) main.findViewById(R.id.main_id_files);
	}

	private int indexOf(final String name) {
		for (int i = 0; i < grid().getCount(); i++)
			if (grid().getItemAtPosition(i).toString().equals(name)) return i;
		throw new AssertionError(name + " not listed in " + Start.names(main));
	}

	private void click(final String name) throws Exception {
		grid().performItemClick(null, indexOf(name), 0);
		Start.settle(main);
	}

	private void menu(final int id) throws Exception {
		shadowOf(main).clickMenuItem(id);
		Start.settle(main);
	}

	private void check(final String... names) {
		for (final String name : names) {
			final CheckBox box = new CheckBox(main);
			box.setTag(grid().getItemAtPosition(indexOf(name)));
			((FileAdapter) grid().getAdapter()).onCheckedChanged(box, true);
		}
	}

	private static byte[] random(final int size) {
		final byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		return b;
	}

	@Test
	public void ftpBrowseCopyBothWaysMakeAndDeleteFolder() throws Exception {
		ctx.getSharedPreferences("it.medieval.blueftp_preferences", 0).edit().putString("ftp_path", tmp.newFolder("share").getPath()).commit();
		FtpSettings.init(ctx);
		ctx.getSharedPreferences("ftp_device_bank", 0).edit().putInt(ADDR, 1).commit();
		// the share folder is the first one FtpSettings saw in this process
		final File docs = new File(FtpSettings.getPath(), "Docs");
		docs.mkdirs();
		for (final File f : docs.listFiles())
			f.delete();
		final byte[] there = random(30000), here = random(20000);
		Files.write(new File(docs, "there.bin").toPath(), there);
		Files.write(new File(home, "here.bin").toPath(), here);
		final BtConnection peer = (BtConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BtConnection.class },
				(p, m, a) -> "getRemoteAddress".equals(m.getName()) ? ADDR : null);
		final ObexServer server = serve((in, out) -> new FtpSession(ctx, peer, in, out, null));

		connect(0);
		assertTrue(Start.names(main).contains("Docs"));
		click("Docs");
		assertEquals("there.bin", Start.names(main));

		// device -> phone
		check("there.bin");
		menu(AMain.COPY);
		menu(AMain.SWITCH);
		assertEquals("here.bin", Start.names(main));
		menu(AMain.PASTE);
		assertEquals("here.bin there.bin", Start.names(main));
		assertArrayEquals(there, Files.readAllBytes(new File(home, "there.bin").toPath()));

		// phone -> device
		check("here.bin");
		menu(AMain.COPY);
		menu(AMain.SWITCH);
		menu(AMain.PASTE);
		assertEquals("here.bin there.bin", Start.names(main));
		assertArrayEquals(here, Files.readAllBytes(new File(docs, "here.bin").toPath()));

		menu(AMain.NEW_FOLDER);
		final AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) input.findViewById(R.id.inputbox_id_value)).setText("made");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.settle(main);
		assertTrue(new File(docs, "made").isDirectory());
		assertEquals("made here.bin there.bin", Start.names(main));
		check("made");
		menu(AMain.DELETE);
		assertFalse(new File(docs, "made").exists());
		assertEquals("here.bin there.bin", Start.names(main));

		menu(AMain.DISCONNECT);
		assertFalse(server.isConnected());
		assertTrue(local());
	}

	@Test
	public void pbapListsAndCopiesCardsAndPhonebook() throws Exception {
		serve(Pbap::new);
		connect(2);
		assertEquals("Internal memory SIM card 1 SIM card 2", Start.names(main));
		click("Internal memory");
		click("Phone Book (PB)");
		assertEquals("Ann [0001].vcf Bob [0002].vcf Cy [0003].vcf", Start.names(main));

		check("Ann [0001].vcf", "Bob [0002].vcf", "Cy [0003].vcf");
		menu(AMain.COPY);
		menu(AMain.SWITCH);
		menu(AMain.PASTE);
		for (int i = 0; i < CARDS.length; i++)
			assertEquals(card(i), new String(Files.readAllBytes(new File(home, CARDS[i] + " [000" + (i + 1) + "].vcf").toPath()), StandardCharsets.UTF_8));

		menu(AMain.SWITCH);
		main.onBackPressed();
		Start.settle(main);
		check("[FULL] Phone Book (PB).vcf");
		menu(AMain.COPY);
		menu(AMain.SWITCH);
		menu(AMain.PASTE);
		assertEquals(card(0) + card(1) + card(2), new String(Files.readAllBytes(new File(home, "[FULL] Phone Book (PB).vcf").toPath()), StandardCharsets.UTF_8));
	}
}
