/*
 * Runs the FTP and OPP server sessions on their own threads over pairs of piped streams and drives
 * them with the older FTP_Client and OPP_Client from the other end. setUp points both
 * shared-folder preferences into a fresh temporary root, initialises the settings classes and
 * reads the folders back from them. The FTP tests answer the session's connection prompt in one of
 * two ways, from a notification action or from the prompt activity, and check whether the answer
 * is stored in ftp_device_bank. The OPP test stores the peer as allowed beforehand and pushes the
 * same name twice to see how the name clash is resolved.
 */
package obex.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import app.bluetooth2.BtConnection;
import app.ftp.FtpSession;
import app.ftp.FtpSettings;
import app.opp.server.OppPreferences;
import app.opp.server.OppServerSession;
import app.transfer.TransferListener;

import it.medieval.blueftp.FakePeer;
import it.medieval.blueftp.R;
import it.medieval.blueftp.bluetooth_servers.SecurityBroadcastReceiver;
import it.medieval.blueftp.bluetooth_servers.ftp_server.FTP_ActivityPrompt;
import it.medieval.library.bt_api.IRfcommClientSocket;
import it.medieval.library.bt_api.obex_clients.FTP_Client;
import it.medieval.library.bt_api.obex_clients.OPP_Client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The FTP and OPP sessions on the ObexServer base, driven over pipes by the older OBEX clients.
 */
@RunWith(RobolectricTestRunner.class)
public class ObexServerTest {
	private static final String PEER = "00:11:22:33:44:55";
	/**
	 * The nanoTime suffix gives each run its own root, so files left by earlier runs do not affect
	 * these checks.
	 */
	private static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "obexserver-" + System.nanoTime());
	private Context ctx;
	// the shared folders; the settings classes keep the first store they see, so they are read back
	private File ftp, opp;
	/**
	 * Filled with (i * 7) cut to a byte, so position 37 holds 259 mod 256 = 3; the contents depend
	 * on position, so a reordered or shortened transfer fails the array comparison.
	 */
	private final byte[] body = new byte[20000];

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		ctx.getSharedPreferences("it.medieval.blueftp_preferences", 0).edit()
				.putString("ftp_path", new File(ROOT, "ftp").getPath()).putString("opp_path", new File(ROOT, "opp").getPath()).commit();
		FtpSettings.init(ctx);
		OppPreferences.init(ctx);
		(ftp = new File(FtpSettings.getPath())).mkdirs();
		(opp = new File(OppPreferences.getSharePath())).mkdirs();
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) (i * 7);
	}

	/** Pipes a client socket to a session that serves on its own thread. */
	private IRfcommClientSocket serve(final boolean ftp, final TransferListener l) throws Exception {
		// Each direction gets a 64 KiB buffer instead of the 1024-byte default, so a writer blocks
		// far less often while the other side is busy.
		final PipedInputStream serverIn = new PipedInputStream(65536), clientIn = new PipedInputStream(65536);
		final OutputStream clientOut = new PipedOutputStream(serverIn), serverOut = new PipedOutputStream(clientIn);
		final BtConnection peer = FakePeer.peer(PEER);
		FakePeer.run(ftp ? new FtpSession(ctx, peer, serverIn, serverOut, l) : new OppServerSession(ctx, peer, serverIn, serverOut, l));
		return FakePeer.client(clientIn, clientOut);
	}

	/** The session's prompt, once its notification is posted. */
	private Notification prompt() throws InterruptedException {
		final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Checks up to 100 times with 50 ms between checks (about 5 seconds); if nothing is posted
		// by then, get(0) throws and the test fails.
		for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().isEmpty(); i++)
			Thread.sleep(50);
		return shadowOf(nm).getAllNotifications().get(0);
	}

	@Test
	public void ftpReadOnlyAnswerFromTheNotificationRefusesWrites() throws Exception {
		Files.write(new File(ftp, "ro.txt").toPath(), body);
		final IRfcommClientSocket socket = serve(true, null);
		// the session waits for the prompt: answer "allow read-only" from its notification
		final Thread answer = new Thread(() -> {
			try {
				// Sends the second action's saved intent straight to the receiver, as tapping that
				// action would.
				new SecurityBroadcastReceiver().onReceive(ctx, shadowOf(prompt().actions[1].actionIntent).getSavedIntent());
			} catch (InterruptedException ignored) {
			}
		});
		// Started before connect because connect does not return until the prompt has been
		// answered, so the answer has to come from another thread.
		answer.start();
		final FTP_Client c = new FTP_Client();
		c.connect(socket);

		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		assertTrue(c.download(got, "ro.txt", -1));
		assertArrayEquals(body, got.toByteArray());
		// writes are refused, and a file that is not there is not served
		for (final String op : new String[] { "put", "mkdir", "delete", "get" })
			try {
				// Each operation must throw; fail throws an AssertionError, which is not an
				// Exception, so the catch below lets it through and the test fails.
				if (op.equals("put"))
					c.upload(new ByteArrayInputStream(body), "new.txt", body.length);
				else if (op.equals("mkdir"))
					c.createFolder("nope");
				else if (op.equals("delete"))
					c.delete("ro.txt");
				else
					c.download(new ByteArrayOutputStream(), "gone.txt", -1);
				fail(op + " did not fail");
			} catch (Exception expected) {
			}
		assertFalse(new File(ftp, "new.txt").exists());
		assertFalse(new File(ftp, "nope").exists());
		// ro.txt must still exist, which shows the delete was refused as well.
		assertTrue(new File(ftp, "ro.txt").exists());
		// a notification answer is not remembered
		assertFalse(ctx.getSharedPreferences("ftp_device_bank", 0).contains(PEER));
	}

	@Test
	public void ftpPromptScreenAllowIsRemembered() throws Exception {
		final IRfcommClientSocket socket = serve(true, null);
		final FTP_Client c = new FTP_Client();
		final AtomicReference<Exception> error = new AtomicReference<>();
		// the client runs on its own thread (the pipes belong to it); the prompt screen on this one
		final Thread client = new Thread(() -> {
			try {
				c.connect(socket);
				c.createFolder("made");
				c.disconnect();
			} catch (Exception e) {
				error.set(e);
			}
		});
		client.start();
		// The notification's content intent opens the prompt activity, which is built here on the
		// test thread.
		final Intent open = shadowOf(prompt().contentIntent).getSavedIntent();
		final FTP_ActivityPrompt prompt = Robolectric.buildActivity(FTP_ActivityPrompt.class, open).setup().get();
		((CheckBox) prompt.findViewById(R.id.notify_check)).setChecked(true);
		// Clicking allow with the checkbox ticked is what makes the answer get stored for this
		// peer.
		prompt.findViewById(R.id.bb_button1).performClick();
		// Waits at most 5 seconds; if the client has not finished, the assertions below report
		// what the session actually did.
		client.join(5000);
		assertEquals(null, error.get());
		assertTrue(new File(ftp, "made").isDirectory());
		assertEquals(1, ctx.getSharedPreferences("ftp_device_bank", 0).getInt(PEER, -1));
	}

	@Test
	public void oppPushArrives() throws Exception {
		// Storing the peer with value 1 beforehand lets the push run without a prompt.
		ctx.getSharedPreferences("opp_device_bank", 0).edit().putInt(PEER, 1).commit();
		final String[] received = new String[2];
		final IRfcommClientSocket socket = serve(false, new TransferListener() {
			@Override
			public void onFileReceived(String path, String name, byte[] a, byte[] b, long size, long total) {
				received[0] = path;
				received[1] = name;
			}

			@Override
			public void onFileSent(String path, String name, byte[] a, byte[] b, long size, long total) {
			}
		});
		final OPP_Client c = new OPP_Client();
		c.connect(socket);
		final String name = "push" + System.nanoTime() + ".bin";
		assertTrue(c.send(new ByteArrayInputStream(body), name, body.length));
		// Same name a second time: the first file keeps the name and the second is stored under
		// "(1) " plus the name.
		assertTrue(c.send(new ByteArrayInputStream(body), name, body.length));
		c.disconnect();
		assertArrayEquals(body, Files.readAllBytes(new File(opp, name).toPath()));
		// a taken name gets a "(n) " prefix
		assertArrayEquals(body, Files.readAllBytes(new File(opp, "(1) " + name).toPath()));
		// The listener's array is overwritten on each file, so it holds the second push, the
		// renamed one.
		assertEquals("(1) " + name, received[1]);
		assertEquals(opp.getPath(), received[0]);
	}
}
