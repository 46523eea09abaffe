/*
 * Streams the body of an OBEX GET. The first block, fetched by the caller, is placed in the buf,
 * buf_pos and buf_len fields inherited from ACachedInputStream. nextData refills those fields from
 * the session's next block until getNext returns null. Closing aborts the transfer and stops the
 * session once, guarded by the closed flag.
 */
package it.medieval.library.bt_api.obex_clients;

import it.medieval.library.bt_api.obex.OBEX_ClientSession;
import it.medieval.library.io.ACachedInputStream;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class OBEX_InputStream extends ACachedInputStream {
	private static final String		NULL_OBEX			= "OBEX client instance is null.";
	private static final String		NULL_DATA			= "First data buffer is null.";
	private static final String		CANT_CLOSE			= "Can't close this OBEX_InputStream.\nReason:\n\n";
	private static final String		NO_NEXT_DATA		= "Can't consume additional bytes from Bluetooth layer.\nReason:\n\n";

	private final OBEX_ClientSession	obex;
	private final AtomicBoolean			closed;

	private final int					total;

	public OBEX_InputStream(OBEX_ClientSession obex, byte[] data)
			throws NullPointerException {
		if (obex == null) {
			throw new NullPointerException(NULL_OBEX);
		} else if (data == null) {
			throw new NullPointerException(NULL_DATA);
		}

		this.closed = new AtomicBoolean();
		this.obex = obex;
		// Negative when the session does not know the length. available relies on that.
		this.total = obex.getTransferLength();
		this.buf = data;
		this.buf_len = data.length;
	}

	private final synchronized void __close() throws IOException {
		super.close();

		this.buf = null;
		try {
			obex.stopRunning();
		} catch (Exception t) {
			throw new IOException(CANT_CLOSE + t.getMessage());
		}
	}

	@Override
	public final void close() throws IOException {
		// getAndSet makes repeated close calls no-ops. The abort is sent even when the body was
		// fully read.
		if (!closed.getAndSet(true)) {
			obex.doAbort();
			__close();
		}
	}

	@Override
	public final int available() throws IOException {
		// The bytes left are total minus bytes consumed. For example, a total of 1000 with 300
		// read gives 700.
		return (total < 0 || eos() ? -1 : (total - getCurrent()));
	}

	@Override
	protected final boolean nextData() throws IOException {
		if (eos()) {
			return false;
		}

		try {
			buf_pos = 0;

			if ((buf = obex.getNext()) == null) {
				// A null block ends the body: finished is set and buf_len becomes -1.
				finished = true;
				buf_len = -1;
				return false;
			} else {
				buf_len = buf.length;
				return true;
			}
		} catch (Exception t) {
			throw new IOException(NO_NEXT_DATA + t.getMessage());
		}
	}
}
