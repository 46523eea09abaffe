package archive;

import java.io.IOException;

/**
 * Access refused: a missing or wrong password.
 */
public class AccessException extends IOException {
	/**
	 * A subclass of IOException, so code catching IOException also catches a refused password.
	 */
	public AccessException(String message) {
		super(message);
	}
}
