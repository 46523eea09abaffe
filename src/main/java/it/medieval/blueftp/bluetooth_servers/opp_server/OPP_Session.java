/*
 * Serves one accepted Bluetooth connection on its own thread. run keeps handing control to an
 * OppServerSession built over the connection's streams until a request throws, the session is
 * deactivated, or continueSession returns false. As that session's TransferListener, it handles
 * each received file: it requests a media scan, optionally notifies the user and sends a transfer
 * broadcast. closeSession is called by the acceptor's cancel or by run itself, and run finishes by
 * removing itself from the acceptor.
 */
package it.medieval.blueftp.bluetooth_servers.opp_server;

import android.text.TextUtils;

import app.support.ResourceUtils;
import app.support.WakeLockManager;
import it.medieval.blueftp.utily.Utily;
import app.bluetooth2.BtConnection;
import app.opp.server.OppPreferences;
import app.opp.server.OppServerSession;
import app.transfer.NotificationActivity;
import app.transfer.TransferBroadcast;
import app.transfer.TransferListener;

import it.medieval.blueftp.R;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

final class OPP_Session extends Thread implements TransferListener {

	/**
	 * Cleared by closeSession; run checks it both to stop looping and to avoid closing a second
	 * time.
	 */
	private boolean active;
	private final BtConnection socket;
	private final InputStream input;
	private final OutputStream output;
	private final OPP_Acceptor acceptor;
	private final OPP_Service service;
	private final OppServerSession obexSession;

	public OPP_Session(final OPP_Service service, final OPP_Acceptor acceptor, final BtConnection socket)
		throws IllegalAccessException {
		this.service = service;
		this.acceptor = acceptor;
		this.socket = socket;

		WakeLockManager.initialize(service);

		input = socket.getInputStream();
		output = socket.getOutputStream();
		obexSession = new OppServerSession(service, socket, input, output, this);
	}

	public final synchronized boolean isActive() {
		return active;
	}

	private final synchronized void setActive(final boolean active) {
		this.active = active;
	}

	@Override
	public final void onFileReceived(final String folder, final String name, final byte[] type, final byte[] time, final long size, final long total) {
		// controlla se è un file
		final File file = (name != null) ?new File(folder, name) :new File(folder);

		// aggiornamento Media Server
		// fa partire uno use-case: "scan-single-file"
		try { service.scanMediaFile(file.toString()); }
		catch (Throwable t) {}

		// notifica utente se richiesto
		if (OppPreferences.isReceiveMessagesEnabled()) {
			CharSequence extra = Utily.sizeString(size);

			// Only a partial transfer adds the total. For size 100 and total 400, extra holds the
			// size text for 100, the conjunction string, then the size text for 400.
			if (size < total) {
				extra = extra + " " + ResourceUtils.getString2(R.string.opp_recv_conjunction) + " ";
				extra = extra + Utily.sizeString(total);
			}

			CharSequence message = ResourceUtils.getString2(R.string.opp_file_received);
			// Name and folder are HTML-escaped before formatting, and a null name is formatted as
			// an empty string.
			message = String.format(message.toString(), TextUtils.htmlEncode(name != null ? name : ""), extra, TextUtils.htmlEncode(folder));
			service.showTextNotification(message.toString(), NotificationActivity.NotifyStyle.Info);
		}

		// notifica altre activity
		TransferBroadcast.sendTransferBroadcast(service, file, size, total);
	}

	@Override
	public final void onFileSent(final String folder, final String name, final byte[] type, final byte[] time, final long size, final long total) {
		// unused here
	}

	public final synchronized void closeSession() {
		setActive(false);

		// Each step is tried on its own, so a failure in shutdown or a stream close still lets the
		// socket close run.
		try { this.socket.shutdown(3); }
		catch (Throwable t) {}

		try { this.input.close(); }
		catch (Throwable t) {}

		try { this.output.close(); }
		catch (Throwable t) {}

		try { this.socket.close(); }
		catch (Throwable t) {}
	}

	@Override
	public final void run() {
		// attivo il flag
		setActive(true);

		// lock cpu = ON
		try{
			// Taken whatever the wake-lock setting the acceptor checks, and released in the
			// finally block.
			WakeLockManager.acquireLock();

			// A throwing processRequest ends the session like continueSession returning false.
			// Afterwards the session closes itself only if still active, because a cancel has
			// already closed it otherwise.
			do {
				// aspetto comandi dal client
				try { obexSession.processRequest(); }
				catch (Throwable t) { break; }
			} while (this.isActive() && obexSession.continueSession());
		}
		finally {
			// lock cpu = OFF
			WakeLockManager.releaseLock();
		}

		// chiudo lo stream
		if (this.isActive())
			closeSession();

		// mi rimuovo dall'acceptor padre
		acceptor.removeSession(this);
	}
}
