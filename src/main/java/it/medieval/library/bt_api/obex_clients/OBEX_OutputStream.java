/*
 * Streams a PUT body to an OBEX session in packets of a fixed payload size. Writes are copied into
 * a buffer of exactly payload bytes, and each time it fills, flush sends it with putNext. close
 * sends the remaining bytes, ends the PUT with putEnd and then stops the session, once only.
 */
package it.medieval.library.bt_api.obex_clients;

import it.medieval.library.bt_api.obex.OBEX_ClientSession;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class OBEX_OutputStream extends OutputStream {
	private static final String		NULL_OBEX			= "OBEX client instance is null.";
	private static final String		NULL_PAYLOAD		= "Payload stock data is too low.";
	private static final String		CANT_CLOSE			= "Can't close this OBEX_OutputStream.\nReason:\n\n";
	private static final String		CANT_FLUSH			= "Can't flush this OBEX_OutputStream.\nReason:\n\n";
	private static final String		NO_NEXT_DATA		= "Can't send additional bytes to Bluetooth layer.\nReason:\n\n";

	private final OBEX_ClientSession	obex;
	private final AtomicBoolean			closed;
	private final byte[]				buf;
	private final int					payload;
	private int							pos;

	public OBEX_OutputStream(OBEX_ClientSession obex, int payload)
			throws NullPointerException {
		if (obex == null) {
			throw new NullPointerException(NULL_OBEX);
		} else if (payload <= 0) {
			throw new NullPointerException(NULL_PAYLOAD);
		}

		this.closed = new AtomicBoolean();
		this.obex = obex;
		this.payload = payload;
		this.buf = new byte[payload];
	}

	@Override
	public final void close() throws IOException {
		super.close();
		if (!closed.getAndSet(true)) {
			try {
				flush();
				obex.putEnd();
			} catch (Exception t) {
				throw new IOException(CANT_CLOSE + t.getMessage());
			} finally {
				// Failures of stopRunning are swallowed, so an error from flush or putEnd is the
				// one reported.
				try {
					obex.stopRunning();
				} catch (Throwable tw) {
				}
			}
		}
	}

	@Override
	public final void flush() throws IOException {
		if (pos > 0) {
			try {
				// A false result means the transfer was aborted or cancelled, and it is turned
				// into an exception.
				if (!obex.putNext(buf, 0, pos)) {
					throw new Exception("PUT operation aborted by user or cancelled by server.");
				}
			} catch (Exception t) {
				throw new IOException(CANT_FLUSH + t.getMessage());
			} finally {
				// pos is reset even when sending fails, so the unsent bytes are dropped.
				pos = 0;
			}
		}
	}

	@Override
	public final void write(int oneByte) throws IOException {
		write(new byte[] { (byte) oneByte });
	}

	@Override
	public final void write(byte[] buffer) throws IOException {
		if (buffer != null) {
			write(buffer, 0, buffer.length);
		}
	}

	@Override
	public final void write(byte[] buffer, int offset, int len) throws IOException {
		try {
			while (len > 0) {
				// The room left in the buffer. For example, with payload 512, pos 500 and len 100,
				// 12 bytes are copied and flushed, then 88 are buffered.
				int amount = payload - pos;
				if (len <= amount) {
					amount = len;
				}
				System.arraycopy(buffer, offset, this.buf, this.pos, amount);
				this.pos += amount;
				len -= amount;
				offset += amount;
				if (this.pos >= this.payload) {
					flush();
				}
			}
		} catch (Throwable t) {
			throw new IOException(NO_NEXT_DATA + t.getMessage());
		}
	}
}
