package it.medieval.blueftp.bluetooth_servers.ftp_server;

import app.support.WakeLockManager;
import app.support.ResourceUtils;

import app.transfer.NotificationActivity;
import app.transfer.TransferThread;

import app.bluetooth2.BluetoothService;
import app.bluetooth2.BtConnection;
import app.bluetooth2.BtConstants;
import app.bluetooth2.BtServerSocket;

import app.ftp.FtpSettings;

import it.medieval.blueftp.R;
import it.medieval.blueftp.Settings2;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

final class FtpServerThread extends TransferThread {

	// Local data
	private boolean running;
	private final boolean primaryListen;
	private final FTP_Service service;
	private final BluetoothService bluetooth;
	private final AtomicBoolean starting;
	/**
	 * Vector because sessions remove themselves from their own threads while the server thread
	 * adds and iterates.
	 */
	private final Vector<FtpSessionThread> sessions;
	private final BtServerSocket serverSocket;

	// Constructor
	public FtpServerThread(final FTP_Service service, final BluetoothService bluetooth) throws IllegalAccessException {
		this.bluetooth = bluetooth;
		this.service = service;
		this.starting = new AtomicBoolean();
		WakeLockManager.initialize(service);
		this.sessions = new Vector<FtpSessionThread>();

		// First try a SDP socket and fallback on a fixed-channel socket
		BtServerSocket srvSocket = null;
		boolean primaryListen = false;
		try {
			// A null socket from the SDP listen is forced into the fixed-channel fallback below.
			srvSocket = bluetooth.listenWithUuid(false, "OBEX FTP", BtConstants.OBEX_FILE_TRANSFER_UUID);
			if (srvSocket == null) {
				throw new NullPointerException();
			}
			// Set only when the SDP listen succeeded.
			primaryListen = true;
		}
		catch (final Throwable ex) {
			srvSocket = this.bluetooth.listen(false, FTP_Configuration.FTP_PORT);
		}
		this.serverSocket = srvSocket;
		this.primaryListen = primaryListen;
	}

	// Set running status
	private final synchronized void setRunning(final boolean running) {
		this.running = running;
	}

	@Override
	public final void cancel() {
		// Stop running flag
		setRunning(false);

		// Close server socket
		try {
			serverSocket.close();
		}
		catch (final Throwable e) {
		}

		// Close each active session
		for (final FtpSessionThread session : new Vector<FtpSessionThread>(sessions)) {
			session.stopSession();
		}
		sessions.clear();
	}

	// Check if the thread is running
	public final synchronized boolean isRunning() {
		return running;
	}

	// Called by sessions when stopping
	final void removeSession(FtpSessionThread session) {
		sessions.remove(session);
	}

	@Override
	public final void run() {
		// Check whether the wakelock must be held
		final boolean wakeLock = Settings2.isWakeLockEnabled();
		try {
			// Get the wakelock
			if (wakeLock) {
				WakeLockManager.acquireLock();
			}

			// Bind the server socket
			try {
				// A bind or listen failure is reported and stops the whole service, since no
				// connection could be accepted.
				serverSocket.bind(bluetooth);
			}
			catch (final Throwable e) {
				service.showStatusMessage(R.string.opp_tp_bind, NotificationActivity.NotifyStyle.Error, e);
				service.stopSelf();
				return;
			}
			// Kept as the reported port if reading the real port fails below.
			int port = FTP_Configuration.FTP_PORT;
			try {
				serverSocket.listen(FtpSettings.getListenPort());
			}
			catch (final Throwable e) {
				service.showStatusMessage(R.string.opp_tp_listen, NotificationActivity.NotifyStyle.Error, e);
				service.stopSelf();
				return;
			}

			// Register service into SDP database
			int sdpHandle = -1;
			try {
				port = serverSocket.getChannelId();
				sdpHandle = bluetooth.getSdpManager().registerService("OBEX FTP", BtConstants.OBEX_FILE_TRANSFER_UUID, port);
			}
			catch (final Throwable e) {
			}

			// Signal server is started correctly
			if (!starting.getAndSet(false)) {
				try {
					final String message = String.format(ResourceUtils.getString(R.string.opp_tp_started), port);
					service.showTextNotification(message, NotificationActivity.NotifyStyle.Info);
				}
				catch (final Throwable e) {
				}
			}
			setRunning(true);

			// Accept incoming connections
			while (isRunning()) {
				BtConnection socket = null;
				try {
					// A server socket closed from elsewhere ends the loop through cancel, which
					// also stops the sessions.
					if (!serverSocket.isListening()) {
						cancel();
						break;
					}
					if (serverSocket.isAcceptCloseable()) {
						socket = serverSocket.acceptNext();
					}
					else {
						// The timeout lets the loop check isRunning again even when no peer
						// connects.
						socket = serverSocket.accept(5000);
					}
				}
				catch (final Throwable ioe) {
				}
				if (socket != null) {
					// Check to see if the server is still running
					if (!isRunning()) {
						// The server isn't running, try to close the connection
						// and continue
						try {
							socket.close();
						}
						catch (final Throwable ioe) {
						}
						continue;
					}

					// Create the new session object
					try {
						final FtpSessionThread session = new FtpSessionThread(service, this, socket);
						sessions.add(session);
						session.start();
					}
					catch (final Throwable e) {
						// If this fails, we still have to go back to listening
						try {
							socket.close();
						}
						catch (final Throwable e1) {
						}
						service.showStatusMessage(R.string.opp_tp_session, NotificationActivity.NotifyStyle.Error, e);
					}
				}
			}

			// Unregister service
			if (sdpHandle != -1) {
				try {
					bluetooth.getSdpManager().unregisterService(sdpHandle);
				}
				catch (final Throwable e) {
				}
			}
		}
		finally {
			// Runs on every exit path, including early returns, so the flag and wakelock never
			// stay held.
			starting.set(false);
			if (wakeLock) {
				WakeLockManager.releaseLock();
			}
		}
	}
}
