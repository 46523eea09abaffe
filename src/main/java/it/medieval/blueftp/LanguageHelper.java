package it.medieval.blueftp;

import android.content.Context;

import java.util.Locale;

//
// ************  Language Helper
//

public final class LanguageHelper
{
	private Locale instance_locale;			// current locale for application (instance)
	
	//
	// constructor
	//
	
	public LanguageHelper(Context context)
	{
		Locale	saved_locale;
		
		//
		// load settings
		//
		
		Settings2.applySettings(context);
		
		// A saved locale is applied before the application locale is read, so instance_locale
		// starts out matching it.
		saved_locale = Settings2.getLocale();
		
		if (saved_locale != null)
		{
			LocaleManager.setUserLocale(saved_locale);
			LocaleManager.setApplicationLocale(context, saved_locale);
		}
		
		//
		// get the current application locale
		//
		
		instance_locale = LocaleManager.getApplicationLocale(context);
	}
	
	//
	// check language change, if language is changed
	// update current application config for a wanted
	// locale (user or system)
	//
	
	public final synchronized boolean languageChanged(Context context, ILanguageChange callback)
	{
		Locale	wanted_locale, app_locale;
		
		if (context == null)
		{
			// With no context nothing is checked or changed.
			return false;
		}
		
		//
		// get the locale wanted by the used, if none use sytem locale
		//
		
		wanted_locale = LocaleManager.getUserLocale();
		
		if (wanted_locale == null)
		{
			wanted_locale = LocaleManager.getSystemLocale();
		}
		
		//
		// get the current application locale
		//
		
		app_locale = LocaleManager.getApplicationLocale(context);
		
		//
		// if the locale for the application is the same for the user use this, 
		// and same for application instance, if not already similar
		//
		
		if (!wanted_locale.equals(app_locale) || !instance_locale.equals(app_locale))
		{
			LocaleManager.setApplicationLocale(context, wanted_locale);
			
			if (callback != null)
			{
				try
				{
					// Callback errors are swallowed so instance_locale is still refreshed.
					callback.onLanguageChanged();
				}
				catch (Throwable e) { }
			}
			
			instance_locale = LocaleManager.getApplicationLocale(context);
			
			return true;
		}
		
		// With no change and a user-chosen locale, the default locale is set to it as well.
		if (LocaleManager.getUserLocale() != null)
		{
			LocaleManager.setDefaultLocale(wanted_locale);
		}
		
		return false;
	}
}
