/*
 * Holds a single shared MediaScannerConnection: init creates and connects it with no client
 * callback, free disconnects and drops it, and scanFile hands paths to it but does nothing before
 * init or after free.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.media.MediaScannerConnection;

public final class MediaScanner {

	private static MediaScannerConnection msc = null;
	
	
	public final static void init( final Context context ) {
		msc = new MediaScannerConnection( context, null );
		msc.connect();
	}
	
	
	public final static void free() {
		if( msc != null ) {
			msc.disconnect();
			msc = null;
		}
	}
	
	
	public final static void scanFile( String filename ) {
		if( msc != null ) {
			msc.scanFile( filename, null );
		}
	}
}
