package it.medieval.blueftp.bluetooth_servers.ftp_server;

import android.text.TextUtils;

import app.support.WakeLockManager;
import app.support.ResourceUtils;

import app.transfer.NotificationActivity;
import app.transfer.TransferBroadcast;
import app.transfer.TransferListener;

import app.bluetooth2.BtConnection;

import it.medieval.blueftp.utily.Utily;

import app.ftp.FtpSession;
import app.ftp.FtpSettings;

import it.medieval.blueftp.R;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One OBEX session per accepted connection; it runs until the peer closes, a command asks to stop,
 * or stopSession is called.
 */
final class FtpSessionThread extends Thread implements TransferListener {

	// Local data
	private boolean active;
	private final FTP_Service service;
	private final FtpSession session;
	private final BtConnection socket;
	private final InputStream inputStream;
	private final OutputStream outputStream;
	private final FtpServerThread listener;

	// Constructor
	public FtpSessionThread(final FTP_Service service, final FtpServerThread listener, final BtConnection connection)
			throws IllegalAccessException {
		this.service = service;
		this.listener = listener;
		this.socket = connection;
		WakeLockManager.initialize(service);
		this.inputStream = connection.getInputStream();
		this.outputStream = connection.getOutputStream();
		this.session = new FtpSession(service, connection, inputStream, outputStream, this);
	}

	// Set running status
	private final synchronized void setActive(final boolean active) {
		this.active = active;
	}

	@Override
	public final void onFileReceived(final String path, final String name, final byte[] type, final byte[] time,
			final long size, final long totalSize) {
		// Scan new file
		File transferedFile = name != null ? new File(path, name) : new File(path);
		try {
			service.scanMediaFile(transferedFile.toString());
		}
		catch (final Throwable e) {
		}

		// Check if we must display a notify
		if (FtpSettings.isReceiveNotify()) {
			// Notify the user
			final String sizeText = size < totalSize ? ((Utily.sizeString(size) + ' ')
					+ ResourceUtils.getString(R.string.opp_recv_conjunction) + ' ' + Utily.sizeString(totalSize)) : Utily.sizeString(size);
			// Name and path are HTML-encoded because the notification text is parsed as HTML.
			final String finalText = String.format(ResourceUtils.getString(R.string.opp_file_received), TextUtils.htmlEncode(name), sizeText,
					TextUtils.htmlEncode(path));
			service.showTextNotification(finalText, NotificationActivity.NotifyStyle.Info);
		}

		// Broadcast result
		TransferBroadcast.sendTransferBroadcast(service, transferedFile, size, totalSize);
	}

	@Override
	public final void onFileSent(final String path, final String name, final byte[] type, final byte[] time,
			final long size, final long totalSize) {
		// Skip notify for folder listing and check if we must display a notify
		if (!FtpSession.isFolderListing(type) && FtpSettings.isSendNotify()) {
			// Notify the user
			final String sizeText = size > 0L ? ((Utily.sizeString(totalSize - size) + ' ') + ResourceUtils.getString(R.string.opp_send_conjunction) + ' ' + Utily
					.sizeString(totalSize)) : Utily.sizeString(totalSize);
			final String finalText = String.format(ResourceUtils.getString(R.string.opp_file_sent), TextUtils.htmlEncode(name), sizeText,
					TextUtils.htmlEncode(path));
			service.showTextNotification(finalText, NotificationActivity.NotifyStyle.Info);
		}
	}

	// Check if the session is running
	public final synchronized boolean isActive() {
		return active;
	}

	// Stop active session
	public final synchronized void stopSession() {
		// Stop the session
		setActive(false);

		// Close session socket
		try {
			socket.shutdown(3);
		}
		catch (final Throwable e) {
		}
		try {
			inputStream.close();
		}
		catch (final Throwable e) {
		}
		try {
			outputStream.close();
		}
		catch (final Throwable e) {
		}
		try {
			socket.close();
		}
		catch (final Throwable e) {
		}
	}

	@Override
	public final void run() {
		// Signal started status
		setActive(true);

		// Try to read command and handle it
		try {
			WakeLockManager.acquireLock();
			while (true) {
				// Read a command from the OBEX session
				boolean send = true;
				try {
					session.readCommand();
				}
				catch (final Throwable e) {
					// The connection was closed
					send = false;
				}

				// Check if should continue to run
				if (!isActive() || !send || !session.handleCommand()) {
					break;
				}
			}
		}
		finally {
			WakeLockManager.releaseLock();
		}

		// Stop the thread
		if (isActive()) {
			stopSession();
		}

		// Remove the current session from the queue
		listener.removeSession(this);
	}
}
