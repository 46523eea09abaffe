/*
 * Runs the OBEX Object Push listener thread for OPP_Service. The constructor opens a server
 * socket, trying the push UUID first and then a channel chosen by getChannel. run binds and
 * listens on that socket, registers an SDP record and accepts connections in a loop, starting one
 * OPP_Session thread per connection. Each session stays in sessions until it calls removeSession
 * on exit. cancel clears the running flag, closes the socket and force-closes every tracked
 * session.
 */
package it.medieval.blueftp.bluetooth_servers.opp_server;

import app.bluetooth2.BluetoothService;
import app.bluetooth2.BtConnection;
import app.bluetooth2.BtConstants;
import app.bluetooth2.BtServerSocket;
import app.opp.server.OppPreferences;
import app.support.ResourceUtils;
import app.support.WakeLockManager;
import app.transfer.NotificationActivity;
import app.transfer.TransferThread;

import it.medieval.blueftp.R;
import it.medieval.blueftp.Settings2;

import java.util.Vector;

final class OPP_Acceptor extends TransferThread {

	/**
	 * Guarded by the synchronized accessors so that a change made by cancel is seen by the accept
	 * loop.
	 */
	private boolean running;
	/**
	 * Vector is synchronized because the accept loop adds sessions here while session threads
	 * remove themselves through removeSession.
	 */
	private final Vector<OPP_Session> sessions;
	private final BtServerSocket serverSocket;
	private final OPP_Service service;
	private final BluetoothService owner;

	public OPP_Acceptor(final OPP_Service service, final BluetoothService owner)
		throws IllegalAccessException {
		BtServerSocket socket = null;
		this.owner = owner;
		this.service = service;

		WakeLockManager.initialize(service);

		sessions = new Vector<OPP_Session>();

		// Any failure of the UUID listen, including a null result turned into an exception, falls
		// back to a plain listen on the channel from getChannel.
		try {
			socket = owner.listenWithUuid(false, "OBEX OPP", BtConstants.OBEX_OBJECT_PUSH_UUID);
			if (socket == null)
				throw new NullPointerException();
		}
		catch (Throwable t) {
			socket = this.owner.listen(false, this.getChannel());
		}

		serverSocket = socket;
	}

	public final synchronized boolean isRunning() {
		return running;
	}

	private final synchronized void setRunning(final boolean running) {
		this.running = running;
	}

	@Override
	public final void cancel() {
		setRunning(false);

		// Closing the socket first stops new accepts. Sessions are then closed over an array
		// snapshot, because each closed session calls removeSession from its own thread.
		try { serverSocket.close(); }
		catch (Throwable t) {}

		// chiusura forzata sessioni
		for (OPP_Session session : sessions.toArray(new OPP_Session[0]))
			session.closeSession();

		// pulisco i riferimenti di comodo
		sessions.clear();
	}

	/**
	 * SYS_PORT is used if the SDP service can be enabled, otherwise OPP_PORT.
	 */
	private final int getChannel() {
		int channelToRegister = OPP_Configuration.OPP_PORT;

		// Any exception from the SDP manager is ignored and leaves OPP_PORT as the result.
		try {
			final boolean success;
			success = owner.getSdpManager().isRegistered(BtConstants.OBEX_OBJECT_PUSH_UUID, true);

			if (success)
				channelToRegister = OPP_Configuration.SYS_PORT;
		}
		catch (Throwable t) {}

		return channelToRegister;
	}

	// quando il Client si chiude
	final void removeSession(final OPP_Session session) {
		sessions.remove(session);
	}

	@Override
	public final void run() {
		// Read once so that the release in the finally block matches the acquire, even if the
		// setting changes meanwhile.
		final boolean wakeLock = Settings2.isWakeLockEnabled();

		try {
			if (wakeLock)
				WakeLockManager.acquireLock();

			// something got wrong ?
			if (serverSocket == null) {
				service.stopSelf();
				return;
			}

			// apertura portale
			try { serverSocket.bind(owner); } catch (Throwable e) { service.showStatusMessage(R.string.opp_tp_bind, NotificationActivity.NotifyStyle.Error, e); service.stopSelf(); return; }
			try { serverSocket.listen(OppPreferences.getListenPort()); } catch (Throwable e) { service.showStatusMessage(R.string.opp_tp_listen, NotificationActivity.NotifyStyle.Error, e); service.stopSelf(); return; }

			// abilito il servizio OPP sul SDP server
			try {
				owner.getSdpManager().isRegistered(BtConstants.OBEX_OBJECT_PUSH_UUID, true);
			}
			catch (Throwable t) {}

			int channelToRegister = this.getChannel();
			// -1 marks that no SDP record was registered, which skips the unregister step after
			// the loop.
			int handleToUnregister = -1;

			// registro dati sul SDP server
			try {
				// The socket's own channel replaces the getChannel value. If getChannelId throws,
				// the earlier value stays and is what the start message shows.
				channelToRegister = serverSocket.getChannelId();
				handleToUnregister = owner.getSdpManager().registerService("OBEX OPP", BtConstants.OBEX_OBJECT_PUSH_UUID, channelToRegister);
			}
			catch (Throwable e) {
			}

			// notifica stato
			try {
				// format message
				CharSequence message = ResourceUtils.getString2(R.string.opp_tp_started);
				message = String.format(message.toString(), channelToRegister);

				service.showTextNotification(message.toString(), NotificationActivity.NotifyStyle.Info);
			}
			catch (Throwable t) {}

			// setto il flag
			setRunning(true);

			// attendo connessione dal client
			while (this.isRunning()) {
				BtConnection session = null;

				// Accept errors are swallowed and leave session null, so the loop simply tries
				// again. accept(5000) bounds each wait so that isRunning is rechecked when no
				// client connects.
				try {
					// wait abort
					if (!serverSocket.isListening()) {
						cancel();
						break;
					}

					// check for pending connection
					if (serverSocket.isAcceptCloseable())
						session = serverSocket.acceptNext();
					else
						session = serverSocket.accept(5000);
				}
				catch (Throwable t) {}

				if (session != null) {
					// cancel may have run while accept was waiting; a connection that arrives
					// after that is closed instead of served.
					if (isRunning()) {
						try
						{
							// genero la session al servizio
							final Thread thread;
							// The session is added to the list before start, so cancel can reach
							// it and its removeSession always follows the add.
							thread = new OPP_Session(service, this, session);

							// configuro e parto
							sessions.add((OPP_Session)thread);
							thread.start();
						}
						catch (Throwable e)
						{ // close connection
							try { session.close(); } catch (Throwable t) {}
							service.showStatusMessage(R.string.opp_tp_session, NotificationActivity.NotifyStyle.Error, e);
						}
					}
					else {
						try { session.close(); } catch (Throwable t) {}
					}
				}
			}

			// rimuovo i dati dal SDP server
			if (handleToUnregister != -1) {
				try {
					owner.getSdpManager().unregisterService(handleToUnregister);
				}
				catch (Throwable e) {
				}
			}
		}
		finally {
			// lock cpu = OFF
			if (wakeLock)
				WakeLockManager.releaseLock();
		}
	}
}
