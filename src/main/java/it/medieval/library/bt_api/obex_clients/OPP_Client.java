/*
 * Pushes a single object over OBEX. send forwards the stream to the session's put and rewraps
 * failures with the object's name. getTarget returns null, so connect passes no target to the
 * session.
 */
package it.medieval.library.bt_api.obex_clients;

import it.medieval.library.common.Utily;

import java.io.InputStream;

public final class OPP_Client extends GOEP_Client {
	private static final String	 SEND = "Can't send \"%1\" file.\n\nReason:\n";

	public final boolean send(InputStream in, String name, int maxsize)
			throws Exception {
		try {
			return obex.put(in, name, maxsize, null, null, null);
		} catch (Exception t) {
			throw new Exception(Utily.printf(SEND, name) + t.getMessage());
		}
	}

	// interface

	@Override
	public final byte[] getTarget() {
		return null;
	}
}
