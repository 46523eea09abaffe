/*
 * Final checked exception with an optional message, so any method that throws it must declare or
 * catch it.
 */
package it.medieval.library.archive.common;

public final class DataFormatException extends Exception {
	
	public DataFormatException() {
		super();
	}
	
	public DataFormatException(final String msg) {
		super(msg);
	}
	
}
