// Stands in for the ads SDK's load error (com.google.android.gms.ads.LoadAdError), handed to the
// listener by the placeholder AdView.
package com.google.android.gms.ads;

public class LoadAdError {
	/**
	 * The SDK's LoadAdError gives these through getCode() and getMessage() instead.
	 */
	public final int code;
	public final String message;

	public LoadAdError(final int code, final String message) {
		this.code = code;
		this.message = message;
	}
}
