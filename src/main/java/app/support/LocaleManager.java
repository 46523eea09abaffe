package app.support;

import android.content.Context;
import android.content.res.Configuration;

import it.medieval.blueftp.Settings2;

import java.util.Locale;

/**
 * <p>
 * The Class LocaleManager.
 * </p>
 */
public final class LocaleManager {
	// ***********************************************
	// FIELDS
	// ***********************************************

	/** The locale. */
	private Locale locale;

	// ***********************************************
	// CTOR
	// ***********************************************

	/**
	 * Instantiates a new locale manager.
	 *
	 * @param context the context
	 */
	public LocaleManager(final Context context) {
		// Init settings
		Settings2.applySettings(context);

		// Override locale
		this.locale = Settings2.getLocale();
		// An override is applied only when a stored locale exists. Otherwise the system locale
		// stays in effect.
		if (this.locale != null) {
			LocaleUtils.setOverrideLocale(this.locale);
			LocaleUtils.applyLocale(context, this.locale);
		}

		// Update current locale
		this.locale = LocaleUtils.getLocale(context != null ? context.getApplicationContext() : null);
		LocaleUtils.updateResources(context, this.locale);
	}

	// ***********************************************
	// STATIC METHODS
	// ***********************************************

	/**
	 * Wrap context.
	 *
	 * @param context the context
	 * @return the context
	 */
	public static final Context wrapContext(final Context context) {
		// Variables
		final Locale locale;
		Configuration config;

		// Process context
		if (context != null) {
			// Check locale
			locale = LocaleUtils.getLocale(context.getApplicationContext());
			// No wrapping is done when the resolved locale matches the system locale, and the
			// original context is returned.
			if (!locale.equals(LocaleUtils.getSystemLocale())) {
				// Create wrapped context
				config = new Configuration(context.getResources().getConfiguration());
				// Both the deprecated field and setLocale are set, so code reading either one sees
				// the new locale.
				config.locale = locale;
				config.setLocale(locale);
				return context.createConfigurationContext(config);
			}
		}
		return context;
	}

	// ***********************************************
	// PUBLIC METHODS
	// ***********************************************

	/**
	 * Apply locale.
	 *
	 * @param context the context
	 * @param callback the callback
	 * @return true, if successful
	 */
	public final synchronized boolean applyLocale(final Context context, final ActionCallback callback) {
		// Variables
		Locale sys;
		final Locale cnf;

		// Check context
		if (context == null) {
			return false;
		}

		// Get overridden locale
		sys = LocaleUtils.getOverrideLocale();
		if (sys == null) {
			// Fall back to system locale
			sys = LocaleUtils.getSystemLocale();
		}

		// Check current locale
		cnf = LocaleUtils.getLocale(context);
		// Nothing changes when the configuration already matches both the target locale and the
		// last one applied. In that case false is returned and the callback is skipped.
		if (sys.equals(cnf) && this.locale.equals(cnf)) {
			if (LocaleUtils.getOverrideLocale() != null) {
				// When an override is active, the JVM default is reasserted even though resources
				// need no change.
				LocaleUtils.setDefaultLocale(sys);
			}
			return false;
		}

		// Update resources
		LocaleUtils.applyLocale(context, sys);
		LocaleUtils.updateResources(context, sys);
		// The callback runs after resources are updated, and any exception it throws is ignored.
		if (callback != null) {
			try {
				callback.onComplete();
			}
			catch (final Throwable t) {
				// Ignore
			}
		}

		// Update current locale
		this.locale = LocaleUtils.getLocale(context.getApplicationContext());
		// A true result means resources were changed and the callback was invoked.
		return true;
	}
}
