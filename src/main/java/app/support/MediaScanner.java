package app.support;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * <p>
 * The Class MediaScanner.
 * </p>
 */
public final class MediaScanner {
	// ***********************************************
	// FIELDS
	// ***********************************************

	/** The scanner. */
	private static MediaScannerConnection scanner;

	// ***********************************************
	// PUBLIC METHODS
	// ***********************************************

	/**
	 * Disconnect.
	 */
	public static final void disconnect() {
		// Disconnect scanner
		try {
			// Before connect has run, the scanner is null. The resulting exception is swallowed.
			MediaScanner.scanner.disconnect();
		}
		catch (final Throwable t) {
			// Ignore
		}
	}

	/**
	 * Connect2.
	 *
	 * @param context the context
	 */
	public static final void connect(final Context context) {
		// Connect scanner
		try {
			// Each call replaces the previous connection without disconnecting it.
			MediaScanner.scanner = new MediaScannerConnection(context, null);
			MediaScanner.scanner.connect();
		}
		catch (final Throwable t) {
			// Ignore
		}
	}

	/**
	 * Scan file.
	 *
	 * @param path the path
	 */
	public static final void scanFile(final String path) {
		// Scan media
		try {
			// Scans requested before the connection is established may fail, and the failure is
			// silently ignored.
			MediaScanner.scanner.scanFile(path, null);
		}
		catch (final Throwable t) {
			// Ignore
		}
	}
}
