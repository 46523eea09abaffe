/*
 * Checks that the FTP service, once created with Bluetooth on and permissions granted, accepts a
 * peer on its listening socket and serves a file to it. The test prepares a temporary folder
 * holding hello.txt as the shared FTP path and marks the peer as already allowed. It then reaches
 * into the service's private fields to find the listening socket, connects a fake remote device
 * and wires an FTP_Client to that link's streams. The download has to return the file's exact
 * text, and after destroy the service reports that it is not running.
 */
package it.medieval.blueftp.bluetooth_servers.ftp_server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.os.Looper;

import it.medieval.blueftp.FakePeer;
import it.medieval.blueftp.Permissions;
import it.medieval.library.bt_api.obex_clients.FTP_Client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FTP_ServiceTest {
	private static final String PEER = "00:11:22:33:44:55";

	/** The service starts its accept loop once Bluetooth is on and the permissions are granted, and serves a client. */
	@Test
	public void acceptLoopServesAClient() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Permissions.SERVICE_PERMISSIONS);
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		final File root = Files.createTempDirectory("ftpsvc").toFile();
		Files.write(new File(root, "hello.txt").toPath(), "hello".getBytes());
		app.getSharedPreferences("it.medieval.blueftp_preferences", 0).edit().putString("ftp_path", root.getPath()).commit();
		// Value 1 is what an allowed-and-remembered peer is given (ObexServerTest checks this), so
		// this connection goes ahead without any prompt being answered.
		app.getSharedPreferences("ftp_device_bank", 0).edit().putInt(PEER, 1).commit();

		final ServiceController<FTP_Service> service = Robolectric.buildService(FTP_Service.class).create();
		// Running the main looper after create gives the service the chance to open its accept
		// loop before the test looks for the socket.
		shadowOf(Looper.getMainLooper()).idle();
		// the listening socket of the accept loop: a peer connects to it
		final BluetoothServerSocket listening = (BluetoothServerSocket) ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "transferThread"), "serverSocket"), "server");
		final ShadowBluetoothSocket link = Shadow.extract(((ShadowBluetoothServerSocket) Shadow.extract(listening)).deviceConnected(adapter.getRemoteDevice(PEER)));
		final FTP_Client client = new FTP_Client();
		// The sink receives what the service writes and the feeder supplies what it reads, so the
		// client reads from the first and writes to the second.
		client.connect(FakePeer.client(link.getOutputStreamSink(), link.getInputStreamFeeder()));
		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		assertTrue(client.download(got, "hello.txt", -1));
		assertEquals("hello", got.toString());
		client.disconnect();
		service.destroy();
		assertTrue(!FTP_Service.isRunning());
	}
}
