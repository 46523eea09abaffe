// Stands in for the ads SDK's built request (what ads.AdRequest wraps): it only holds the
// parameters, since the stand-in AdView loads nothing.
package sdk;

public final class AdRequestConfig {
	public final RequestParams params;

	public AdRequestConfig(final RequestParams params, final Object extra) {
		this.params = params;
	}
}
