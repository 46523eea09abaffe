/*
 * Builds its page in code, under the saved theme and with the base context wrapped by
 * LocaleManager.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import app.support.BaseActivity;
import app.support.LocaleManager;

/** The FAQ page of the help menu: one text that scrolls. */
public final class AFaq extends BaseActivity
{
	@Override
	protected final void attachBaseContext(final Context base) {
		super.attachBaseContext(LocaleManager.wrapContext(base));
	}
	
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		// Applied before super.onCreate so the theme holds when the window is made.
		ThemeUtils.applySavedTheme(this);
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_common_faq);
		
		final TextView text = new TextView(this);
		// 16 density-independent pixels converted to pixels, e.g. 32 at density 2.0.
		final int pad = (int)(16 * getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setText(R.string.faq_text);
		
		final ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
