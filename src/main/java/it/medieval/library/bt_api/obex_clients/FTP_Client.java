/*
 * Folder-browsing file transfer over the OBEX session inherited from GOEP_Client. Each method
 * forwards to the session's get, put or setpath call. It rewraps any failure as a plain Exception
 * whose message is the action and remote name, followed by the original message. The methods use
 * the obex field directly, so connect must have succeeded first.
 */
package it.medieval.library.bt_api.obex_clients;

import it.medieval.library.common.Utily;

import java.io.InputStream;
import java.io.OutputStream;

public final class FTP_Client extends GOEP_Client {
	/**
	 * %1 is replaced with the remote name or folder passed to the method.
	 */
	private static final String			DOWNLOAD			= "Can't download \"%1\" file.\n\nReason:\n";
	private static final String			UPLOAD				= "Can't upload \"%1\" file.\n\nReason:\n";
	private static final String			DELETE				= "Can't delete \"%1\" item.\n\nReason:\n";
	private static final String			ROOT_FOLDER			= "Can't go to root folder.\n\nReason:\n";
	private static final String			BACK_FOLDER			= "Can't go to parent folder.\n\nReason:\n";
	private static final String			ENTER_FOLDER		= "Can't enter into \"%1\" folder.\n\nReason:\n";
	private static final String			CREATE_FOLDER		= "Can't create \"%1\" folder.\n\nReason:\n";
	/**
	 * The 16-byte target sent in the OBEX connect to select this service.
	 */
	private static final byte[]			FTP_TARGET			= Utily.hexToBytes("F9EC7BC4953C11D2984E525400DC9E09");

	public final boolean download(OutputStream out, String remote, int maxsize)
			throws Exception {
		try {
			// maxsize is handed to the session unchanged, and the result is the session's own
			// success flag.
			return obex.get(out, remote, maxsize, null);
		} catch (Exception t) {
			throw new Exception(Utily.printf(DOWNLOAD, remote) + t.getMessage());
		}
	}

	public final boolean upload(InputStream in, String remote, int maxsize)
			throws Exception {
		try {
			return obex.put(in, remote, maxsize, null, null, null);
		} catch (Exception t) {
			throw new Exception(Utily.printf(UPLOAD, remote) + t.getMessage());
		}
	}

	public final boolean delete(String remote) throws Exception {
		try {
			// A PUT with no body, which OBEX treats as a delete request. maxsize -1 is passed as
			// there is nothing to send.
			return obex.put(null, remote, -1, null, null, null);
		} catch (Exception t) {
			throw new Exception(Utily.printf(DELETE, remote) + t.getMessage());
		}
	}

	public final void rootFolder() throws Exception {
		try {
			// An empty name with both flags false asks SETPATH for the root folder.
			obex.setpath("", false, false);
		} catch (Exception t) {
			throw new Exception(ROOT_FOLDER + t.getMessage());
		}
	}

	public final void backFolder() throws Exception {
		try {
			// A null name with the second flag set asks for the parent folder.
			obex.setpath(null, true, false);
		} catch (Exception t) {
			throw new Exception(BACK_FOLDER + t.getMessage());
		}
	}

	public final void enterFolder(String dir) throws Exception {
		// A null name does nothing and throws nothing.
		if (dir != null) {
			try {
				obex.setpath(dir, false, false);
			} catch (Exception t) {
				throw new Exception(Utily.printf(ENTER_FOLDER, dir) + t.getMessage());
			}
		}
	}

	public final void createFolder(String dir) throws Exception {
		if (dir != null) {
			try {
				// The third flag allows the server to create the named folder.
				obex.setpath(dir, false, true);
			} catch (Exception t) {
				throw new Exception(Utily.printf(CREATE_FOLDER, dir) + t.getMessage());
			}
		}
	}

	// interface

	@Override
	public final byte[] getTarget() {
		return FTP_TARGET;
	}
}
