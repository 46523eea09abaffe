/*
 * Base for OBEX clients over an RFCOMM socket. connect opens the socket's streams, builds an
 * OBEX_ClientSession and runs the OBEX connect with the subclass's target. Only after that
 * succeeds does it publish the socket and session to the fields used by subclasses and the stream
 * factories. disconnect clears both fields even when the OBEX disconnect fails. openInputStream
 * and openOutputStream start a GET or PUT and hand the session to a stream wrapper that carries
 * the rest of the transfer.
 */
package it.medieval.library.bt_api.obex_clients;

import it.medieval.library.bt_api.IRfcommClientSocket;
import it.medieval.library.bt_api.obex.OBEX_ClientSession;
import it.medieval.library.bt_api.obex.OBEX_Utils;
import it.medieval.library.common.Utily;
import it.medieval.library.file.FileFormat;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class GOEP_Client {
	private static final String	O_CONNECT			= "Can't establish OBEX connection.\n\nReason:\n";
	private static final String	O_DISCONNECT		= "Can't close OBEX connection.\n\nReason:\n";
	private static final String	ON_CONNECT			= "Connection already established.";
	private static final String	ON_DISCONNECT		= "Connection already closed.";
	private static final String	INPUTSTREAM			= "Can't open an OBEX_InputStream for file \"%1\".\n\nReason:\n";
	private static final String	OUTPUTSTREAM		= "Can't open an OBEX_OutputStream for file \"%1\".\n\nReason:\n";
	private static final String	NO_DATA				= "No data available on the OBEX_InputStream.";
	private static final String	NO_PAYLOAD			= "No payload stock available on the OBEX_OutputStream.";
	private IRfcommClientSocket	conn;
	/**
	 * Subclasses read this field directly rather than through the synchronized getter.
	 */
	protected OBEX_ClientSession	obex;

	public final synchronized IRfcommClientSocket getConn() {
		return conn;
	}

	public final synchronized OBEX_ClientSession getOBEX() {
		return obex;
	}

	public final synchronized boolean isConnected() {
		// Both fields must be set and the session itself must still report a connection.
		return conn != null && obex != null && obex.isConnected();
	}

	// abstract interface

	abstract public byte[] getTarget();

	// public interface

	public final void connect(IRfcommClientSocket socket) throws Exception {
		if (isConnected()) {
			throw new Exception(ON_CONNECT);
		}

		OBEX_ClientSession temp_obex;

		try {
			temp_obex = new OBEX_ClientSession(socket.openInputStream(), socket
					.openOutputStream());
			// Any Throwable, Errors included, becomes an Exception here. The fields are left as
			// they were.
			temp_obex.connect(getTarget());
		} catch (Throwable t) {
			throw new Exception(O_CONNECT + t.getMessage());
		}

		// The fields are assigned only after the OBEX connect has succeeded.
		setConn(socket);
		setOBEX(temp_obex);
	}

	public final void disconnect() throws Exception {
		if (!isConnected()) {
			throw new Exception(ON_DISCONNECT);
		}

		try {
			getOBEX().disconnect();
		} catch (Exception t) {
			throw new Exception(O_DISCONNECT + t.getMessage());
		} finally {
			// Clearing in finally lets a later connect proceed even after a failed disconnect.
			setOBEX(null);
			setConn(null);
		}
	}

	public final InputStream openInputStream(String filter, int maxsize) throws Exception {
		try {
			final OBEX_ClientSession obex;
			byte[] data;

			// A null first block means the object has no body (an empty file): the GET is over and
			// an empty stream is returned.
			if ((data = (obex = getOBEX()).getStart(filter, maxsize, null)) == null) {
				return new ByteArrayInputStream(new byte[0]);
			}

			// The wrapper serves this first block, then pulls the rest from the session.
			return new OBEX_InputStream(obex, data);
		} catch (Exception t) {
			throw new Exception(Utily.printf(INPUTSTREAM, filter) + t.getMessage());
		}
	}

	public final OutputStream openOutputStream(String name, FileFormat fmt,
			int maxsize, long datetime) throws Exception {
		try {
			byte[] type;
			int payload;

			// Only VCARD gets a MIME type. Every other format, or null, is sent without one.
			if (fmt != null && fmt == FileFormat.VCARD) {
				type = "text/x-vcard".getBytes();
			} else {
				type = null;
			}

			// putStart returns the payload size per packet. A datetime of zero or less becomes no
			// time value.
			if ((payload = getOBEX().putStart(name, maxsize, OBEX_Utils.convertBytes(datetime),
					type, null)) <= 0) {
				throw new Exception(NO_PAYLOAD);
			}

			return new OBEX_OutputStream(getOBEX(), payload);
		} catch (Exception t) {
			// The NO_PAYLOAD failure is also wrapped here, behind the file-name prefix.
			throw new Exception(Utily.printf(OUTPUTSTREAM, name) + t.getMessage());
		}
	}

	// private interface

	private final synchronized void setOBEX(OBEX_ClientSession instance) {
		obex = instance;
	}

	private final synchronized void setConn(IRfcommClientSocket instance) {
		conn = instance;
	}
}
