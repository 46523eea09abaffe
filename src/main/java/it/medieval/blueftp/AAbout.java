/*
 * Shows the about screen, with the translator credit, a link to the online license and the
 * installed version. It applies the saved settings, theme and locale first. Each time the screen
 * resumes, it walks the view tree and turns off link handling in any text view that holds a URL no
 * installed app can open.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import app.support.BaseActivity;
import app.support.LocaleManager;
import app.support.LocaleUtils;
import app.support.ResourceUtils;

public final class AAbout extends BaseActivity
{
	// -------------------------- VARIABLES --------------------------
	
	private PackageManager	packageManager;
	/**
	 * Its layout text is replaced only when a translator credit exists for the current locale.
	 */
	private TextView topTextView;
	/**
	 * Created in attachBaseContext, which runs before onCreate, so it is ready for
	 * onConfigurationChanged and onResume.
	 */
	private LocaleManager localeManager;
	
	// -------------------------- METHODS --------------------------
	
	// Links stay active only if every URL in the view can be opened
	private final void updateLinkViews(final View root) {
	    // A TextView with no URLs keeps canTap true and ends up enabled and clickable.
	    if (root instanceof TextView) {
	        final TextView tv = (TextView) root;
	        boolean canTap=true;
	        final URLSpan[] urls = tv.getUrls();
	        if (urls != null) {
	            for (final URLSpan us : urls) {
	                // One URL that cannot be opened disables the whole view, not just that link.
	                if (us != null && !canOpenUrl(us.getURL())) { canTap=false; break; }
	            }
	        }
	        // A null movement method stops taps on the text from following links.
	        tv.setMovementMethod(canTap ? LinkMovementMethod.getInstance() : null);
	        tv.setFocusableInTouchMode(canTap);
	        tv.setFocusable(canTap);
	        tv.setClickable(canTap);
	        tv.setEnabled(canTap);
	    }
	    // Recurses depth-first through every child, so nested text views are checked too.
	    if (root instanceof ViewGroup) {
	        final ViewGroup vg = (ViewGroup) root;
	        for (int i=0; i<vg.getChildCount(); i++) updateLinkViews(vg.getChildAt(i));
	    }
	}

	private final boolean canOpenUrl(final String url) {
	    try {
	        final Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
	        // A URL is openable when some activity resolves an ACTION_VIEW intent for it; any
	        // exception, such as a parse failure, counts as not openable.
	        return i.resolveActivity(getPackageManager()) != null;
	    } catch(Throwable ignored) { return false; }
	}
		  
    
	
	@Override
	protected final void	attachBaseContext(Context base) {
		localeManager = new LocaleManager(base);
		// The context is wrapped before it reaches the superclass, so the activity's resources use
		// the chosen locale.
		base = LocaleManager.wrapContext(base);
		super.attachBaseContext(base);
	}
	
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		localeManager.applyLocale(this, null);
	}
	
	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		// Settings and theme are applied before super.onCreate, and the no-title feature is
		// requested before any content is set, as the window requires.
		Settings2.applySettings(this);
		ThemeUtils.applySavedTheme(this); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		packageManager	= getPackageManager();
		
		ResourceUtils.init(this);
		setContentView(R.layout.about);
		
		topTextView = (TextView) findViewById(R.id.about_id_top_text);
		final String creditic = LocaleUtils.getTranslatorCredit(LocaleUtils.getLocale(getApplicationContext()));
		// When there is no credit or the view is missing, the layout's own text stays.
		if(topTextView!=null && creditic!=null) topTextView.setText(creditic);
		
		final TextView tv;
		
		tv = (TextView) findViewById(R.id.about_id_bottom_text);
		// This makes the license anchor clickable; onResume may turn it off again if no app can
		// open the link.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(Html.fromHtml("By installing and using this software, you agree to be bound by the terms of this <a href=\"http://www.vendor.example/freeware-eula/menu-id-96.html\">freeware license (online)</a>."));
				
		try
		{
			final TextView tvVersion = (TextView) findViewById(R.id.about_id_version_text);
			final PackageInfo	info = getPackageManager().getPackageInfo(getPackageName(), 0);
			
			// For example, versionName "1.2" and versionCode 34 display as "v1.2 (34)".
			tvVersion.setText(String.format("v%s (%d)", info.versionName, info.versionCode));
		}
		catch (Throwable ignored) { }
	}
	
	@Override
	protected final void onResume() {
	    super.onResume();
	    localeManager.applyLocale(this, null);
	    // Runs on every resume, so link state follows the apps installed at that moment.
	    updateLinkViews(getWindow().getDecorView().findViewById(android.R.id.content));
	}
}
