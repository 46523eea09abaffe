package it.medieval.blueftp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.function.BiFunction;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import app.bluetooth2.BtConnection;
import app.devices.DeviceRegistry;
import it.medieval.library.bt_api.IRfcommClientSocket;
import obex.server.ObexServer;

/** The far end of a fake Bluetooth link: a bonded phone whose OBEX server runs on its own thread. */
public final class FakePeer {
	public static final String ADDRESS = "AA:BB:CC:DD:EE:01";

	/** A socket on an RFCOMM channel is the same fake socket as one by service UUID, so a test can serve it. */
	@Implements(BluetoothDevice.class)
	public static class ChannelSockets extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocket(final int channel) throws IOException {
			// The channel number is ignored, so every channel gives the one fake socket that
			// serve() feeds.
			return createRfcommSocketToServiceRecord(null);
		}
	}

	/** The phone, bonded to an enabled adapter; no other device is known yet. */
	static BluetoothDevice phone() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.READ_CONTACTS);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		final BluetoothDevice phone = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(phone).setName("Phone");
		shadowOf(phone).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(phone));
		// the device lists are kept for the process: each test starts from the stored ones
		ReflectionHelpers.setStaticField(DeviceRegistry.class, "instance", null);
		ReflectionHelpers.setStaticField(DeviceRegistry.class, "loaded", false);
		return phone;
	}

	/** A connection that only tells the peer's address. */
	public static BtConnection peer(final String address) {
		// Any other method returns null, so only methods with object results may be called; a
		// primitive result would throw a NullPointerException.
		return (BtConnection) Proxy.newProxyInstance(FakePeer.class.getClassLoader(), new Class<?>[] { BtConnection.class },
				(p, m, a) -> "getRemoteAddress".equals(m.getName()) ? address : null);
	}

	/** A client socket on the given streams. */
	public static IRfcommClientSocket client(final InputStream in, final OutputStream out) {
		// Only the two stream getters answer; every other method returns null.
		return (IRfcommClientSocket) Proxy.newProxyInstance(FakePeer.class.getClassLoader(), new Class<?>[] { IRfcommClientSocket.class },
				(p, m, a) -> "openInputStream".equals(m.getName()) ? in : "openOutputStream".equals(m.getName()) ? out : null);
	}

	/** Serves the session's commands on its own thread until the link ends. */
	public static <S extends ObexServer> S run(final S server) {
		final Thread t = new Thread(() -> {
			// Any exception, a closed link included, ends the thread silently.
			try {
				// Each round reads one command and handles it; a false from handleCommand ends the
				// session.
				do
					server.readCommand();
				while (server.handleCommand());
			} catch (final Exception ended) {
			}
		});
		// A daemon thread does not keep the JVM alive while a server is still blocked in a read.
		t.setDaemon(true);
		t.start();
		return server;
	}

	/** Runs the server made on the far end of the device's fake socket. */
	static <S extends ObexServer> S serve(final BluetoothDevice device, final BiFunction<InputStream, OutputStream, S> server) throws IOException {
		final BluetoothSocket socket = device.createRfcommSocketToServiceRecord(null);
		// The app's writes come out of the sink, and the server's writes go into the feeder as the
		// app's input.
		final InputStream sink = shadowOf(socket).getOutputStreamSink();
		final OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		// The app uses the socket from several threads: a pipe whose last thread has ended is not a
		// closed socket here, so wait for the next one.
		final InputStream in = new InputStream() {
			@Override
			public int read() throws IOException {
				final byte[] b = new byte[1];
				// The mask gives 0..255, so a 0xFF byte is not taken for the end-of-stream value
				// -1.
				return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xFF);
			}

			@Override
			public int read(final byte[] b, final int off, final int len) throws IOException {
				// Only the pipe errors that retry() accepts are retried; any other propagates.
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
						// A write that fails on a dead pipe thread is repeated in full.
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
		return run(server.apply(in, out));
	}

	private static void retry(final IOException e) throws IOException {
		// These are the java.io piped-stream messages for an ended peer thread. String.valueOf
		// turns a null message into "null", which does not match and is rethrown.
		if (!String.valueOf(e.getMessage()).matches("Write end dead|Read end dead|Pipe broken"))
			throw e;
		try {
			// A short pause before the caller tries again.
			Thread.sleep(5);
		} catch (final InterruptedException i) {
			// An interrupt ends the retrying as an IOException.
			throw new IOException(i);
		}
	}
}
