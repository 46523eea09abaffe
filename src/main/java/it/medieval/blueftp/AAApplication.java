package it.medieval.blueftp;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;

import app.support.LocaleManager;

public class AAApplication extends Application {
	private static AAApplication instance;
	private LocaleManager configHandler;
	
	/**
	 * The running application, set in onCreate.
	 */
	public static AAApplication getInstance() {
		return instance;
	}
	
	/**
	 * From API 30 a toast with a custom view is not shown while the app is in the background, so an
	 * application targeting API 30 or later uses plain-text toasts.
	 */
	public boolean prefersPlainToasts() {
		return getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The stored locale is applied again, since a configuration change brings back the
		// system one.
		configHandler.applyLocale(this, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Created once per process before any component runs; onConfigurationChanged relies on
		// this field being set here.
		configHandler = new LocaleManager(this);
	}
}
