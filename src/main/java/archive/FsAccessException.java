package archive;

import java.io.IOException;

/**
 * A file source or archive that cannot be read as asked (bad format, unknown entry).
 */
public class FsAccessException extends IOException {
	/**
	 * Kept apart from AccessException so callers can tell a bad archive from a bad password.
	 */
	public FsAccessException(String message) {
		super(message);
	}
}
