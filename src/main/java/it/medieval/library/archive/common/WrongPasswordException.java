/*
 * Final checked exception with an optional message; the no-argument constructor leaves the message
 * null.
 */
package it.medieval.library.archive.common;

public final class WrongPasswordException extends Exception {
	
	public WrongPasswordException() {
		super();
	}
	
	public WrongPasswordException(final String msg) {
		super(msg);
	}
	
}
