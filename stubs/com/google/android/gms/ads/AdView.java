// Stands in for the ads SDK banner view (com.google.android.gms.ads.AdView) that the send screen
// shows: a plain visible placeholder bar that loads nothing; loadAd reports a load failure to the
// listener, as the SDK does when it has no ad to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import ads.AdRequest;

public class AdView extends TextView {
	private AdListener listener;

	public AdView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setPadding(0, 24, 0, 24);
		setBackgroundColor(0xFFE0E0E0);
		setTextColor(0xFF404040);
	}

	public void setAdListener(final AdListener l) {
		listener = l;
	}

	/**
	 * Always reports a failure; the SDK view requests a real ad instead.
	 */
	public void loadAd(final AdRequest request) {
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onAdFailedToLoad(new LoadAdError(3, "No ad to show"));
			}
		});
	}

	public void pause() {}

	public void resume() {}

	public void destroy() {}
}
