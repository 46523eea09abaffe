/*
 * File output stream that, when closed, stamps the file with a given last-modified time.
 */
package it.medieval.library.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DateFileOutputStream extends FileOutputStream {
	private final File file;
	private final long datetime;

	public DateFileOutputStream(final File file, final long datetime) throws FileNotFoundException {
		super(file);
		this.file = file;
		this.datetime = datetime;
	}
	
	@Override
	public final void close() throws IOException {
		try {
			super.close();
		} finally {
			// Runs even when closing fails; a datetime of zero or less keeps the time the file
			// system set.
			if (datetime > 0L) {
				try {
					file.setLastModified(datetime);
				} catch (Throwable t) {
					// ignore any error
				}
			}
		}
	}
}
