package it.medieval.blueftp;

import android.app.Application;
import android.content.res.Configuration;

import it.medieval.library.core.config.ConfigurationManager;

public class AAApplication extends Application {
	private ConfigurationManager configHandler;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Each change passes a fresh ConfigurationCallback to the manager.
		configHandler.onConfigurationChanged(this, new ConfigurationCallback());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created once per process before any component runs; onConfigurationChanged relies on
		// this field being set here.
		configHandler = new ConfigurationManager(this);
	}
}
