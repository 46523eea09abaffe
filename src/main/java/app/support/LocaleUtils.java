package app.support;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import it.medieval.blueftp.R;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>
 * The Class LocaleUtils.
 * </p>
 */
public final class LocaleUtils {
	// ***********************************************
	// CONSTANTS
	// ***********************************************

	/** The Constant DEFAULT_LOCALE. */
	private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

	/** The Constant overrideLocale. */
	private static final AtomicReference<Locale> overrideLocale = new AtomicReference<Locale>();

	/** The Constant SUPPORTED_LOCALES. */
	private static final LocaleEntry[] SUPPORTED_LOCALES = new LocaleEntry[] {
			new LocaleEntry(null, R.drawable.flag_xx, null),
			new LocaleEntry(new Locale("en"), R.drawable.flag_en, null),
			new LocaleEntry(new Locale("it"), R.drawable.flag_it, "Developer: Alex Example (http://www.developer.example)"),
			new LocaleEntry(new Locale("fr"), R.drawable.flag_fr, "Translator: Claire Sample (www.translations.example)"),
			new LocaleEntry(new Locale("es"), R.drawable.flag_es, "Translator: Pablo Ruiz (pablo.ruiz@mail.example)"),
			new LocaleEntry(new Locale("ru"), R.drawable.flag_ru, "Translator: Ivan Petrov (http://cv.translator.example)"),
			new LocaleEntry(new Locale("de"), R.drawable.flag_de, "Translation by http://www.translations.example/"),
			new LocaleEntry(new Locale("pt"), R.drawable.flag_pt, "Translator: Joao Silva (joao.silva@mail.example)"),
			new LocaleEntry(new Locale("zh", "CN"), R.drawable.flag_zh_cn, "Translator: Mei Chen (mei.chen@mail.example)"),
			new LocaleEntry(new Locale("pl"), R.drawable.flag_pl, null),
			new LocaleEntry(new Locale("nl"), R.drawable.flag_nl, "Translator: Jan Visser (jan.visser@mail.example)"),
			new LocaleEntry(new Locale("zh"), R.drawable.flag_zh_tw, "Translator: Mei Chen (mei.chen@mail.example)"),
			new LocaleEntry(new Locale("el"), R.drawable.flag_el, "Translator: Nikos Pappas (nikos.pappas@mail.example)"),
			new LocaleEntry(new Locale("cs"), R.drawable.flag_cs, "Translator: Petr Novak (petr.novak@mail.example)"),
			new LocaleEntry(new Locale("tr"), R.drawable.flag_tr, "Translator: Emre Demir (emre.demir@mail.example)"),
			new LocaleEntry(new Locale("nb"), R.drawable.flag_nb, "Translator: Ola Hansen (ola.hansen@mail.example)"),
			new LocaleEntry(new Locale("sv"), R.drawable.flag_sv, "Translator: Erik Lund (erik.lund@mail.example)"),
			new LocaleEntry(new Locale("ja"), R.drawable.flag_ja, "i18n: Yuki Tanaka (yuki.tanaka@mail.example)"),
			new LocaleEntry(new Locale("hu"), R.drawable.flag_hu, "Translator: Anna Kovacs (anna.kovacs@mail.example)"),
			new LocaleEntry(new Locale("iw"), R.drawable.flag_iw, "Translator: Noam Levi (noam.levi@mail.example)"),
			new LocaleEntry(new Locale("ar"), R.drawable.flag_ar, "Translator: Omar Haddad (http://www.translator-ar.example)"),
			new LocaleEntry(new Locale("ko"), R.drawable.flag_ko, null), };

	// ***********************************************
	// PRIVATE METHODS
	// ***********************************************

	/**
	 * Checks for country.
	 *
	 * @param locale the locale
	 * @return true, if successful
	 */
	private static final boolean hasCountry(final Locale locale) {
		// Variables
		String c;

		// Check parameter
		if (locale == null) {
			return false;
		}

		// Check country
		c = locale.getCountry();
		// Only countries of two or more characters count, so an empty country means the match is
		// on language alone.
		return c != null && c.length() >= 2;
	}

	/**
	 * Resolve locale.
	 *
	 * @param locale the locale
	 * @return the locale
	 */
	private static final Locale resolveLocale(final Locale locale) {
		// Variables
		LocaleEntry entry;

		// Search for locale
		if (locale != null) {
			// An unsupported locale resolves to English, never to null.
			entry = LocaleUtils.findEntry(locale);
			if (entry != null) {
				return entry.locale;
			}
		}
		return LocaleUtils.DEFAULT_LOCALE;
	}

	/**
	 * Checks if is same locale.
	 *
	 * @param locale1 the locale1
	 * @param locale2 the locale2
	 * @return true, if is same locale
	 */
	private static final boolean isSameLocale(final Locale locale1, final Locale locale2) {
		// Check locales
		if (locale1 == null || locale2 == null) {
			// Two nulls compare as equal. This is why the first, null entry in the table never
			// matches a real locale.
			return locale1 == locale2;
		}

		// Check country
		if (LocaleUtils.hasCountry(locale1)) {
			// The country is compared only when the table entry has one. For example, zh_CN
			// matches only Chinese for China, while the plain "zh" entry matches any Chinese
			// locale.
			return locale1.getLanguage().equals(locale2.getLanguage()) && locale1.getCountry().equals(locale2.getCountry());
		}
		return locale1.getLanguage().equals(locale2.getLanguage());
	}

	/**
	 * Find entry.
	 *
	 * @param locale the locale
	 * @return the locale entry
	 */
	private static final LocaleEntry findEntry(final Locale locale) {
		// Search for entry
		if (locale != null) {
			for (final LocaleEntry entry : LocaleUtils.SUPPORTED_LOCALES) {
				// The first match wins, so the table order matters. zh_CN must stay ahead of plain
				// zh, or China would map to the other entry.
				if (LocaleUtils.isSameLocale(entry.locale, locale)) {
					return entry;
				}
			}
		}
		return null;
	}

	// ***********************************************
	// STATIC METHODS
	// ***********************************************

	/**
	 * Parses the locale.
	 *
	 * @param string the string
	 * @return the locale
	 */
	public static final Locale parseLocale(final String string) {
		// Process string
		if (string != null) {
			// Parse locale
			try {
				// The string is split on "_". For example, "pt_BR" gives language "pt" and country
				// "BR".
				final String[] elements = string.split("_");
				if (elements != null) {
					switch (elements.length) {
					// An input of "_" alone splits to zero elements and returns null.
					case 0:
						break;

					case 1:
						return new Locale(elements[0]);

					case 2:
						return new Locale(elements[0], elements[1]);

					default:
						// Elements after the third are ignored. For example, "a_b_c_d" uses "a",
						// "b" and "c".
						return new Locale(elements[0], elements[1], elements[2]);
					}
				}
			}
			catch (final Throwable t) {
				// Ignore
			}
		}
		return null;
	}

	/**
	 * Gets the locale.
	 *
	 * @param context the context
	 * @return the locale
	 */
	public static final Locale getLocale(final Context context) {
		// Variables
		Configuration c;
		Locale locale;

		// Try to get locale
		if (context != null) {
			try {
				c = context.getResources().getConfiguration();
				locale = c.locale;
				// The locale is always mapped to a supported entry. Exceptions fall back to
				// English.
				return LocaleUtils.resolveLocale(locale);
			}
			catch (final Throwable t) {
				// Ignore
			}
		}
		return LocaleUtils.DEFAULT_LOCALE;
	}

	/**
	 * Gets the locale count.
	 *
	 * @return the locale count
	 */
	public static final int getLocaleCount() {
		// Return locale count
		return LocaleUtils.SUPPORTED_LOCALES.length;
	}

	/**
	 * Gets the flag resource.
	 *
	 * @param index the index
	 * @return the flag resource
	 */
	public static final int getFlagResource(final int index) {
		// Return flag
		return index < 0 || index >= LocaleUtils.getLocaleCount() ? 0 : LocaleUtils.SUPPORTED_LOCALES[index].flagResource;
	}

	/**
	 * Gets the locale at.
	 *
	 * @param index the index
	 * @return the locale at
	 */
	public static final Locale getLocaleAt(final int index) {
		// Return locale
		return index < 0 || index >= LocaleUtils.getLocaleCount() ? null : LocaleUtils.SUPPORTED_LOCALES[index].locale;
	}

	/**
	 * Gets the translator credit.
	 *
	 * @param locale the locale
	 * @return the translator credit
	 */
	public static final String getTranslatorCredit(final Locale locale) {
		// Variables
		final LocaleEntry entry;

		// Search entry
		entry = LocaleUtils.findEntry(locale);
		return entry != null ? entry.credit : null;
	}

	/**
	 * Gets the system locale.
	 *
	 * @return the system locale
	 */
	public static final Locale getSystemLocale() {
		// Variables
		Configuration c;
		Locale locale;

		// Try to get locale
		try {
			c = Resources.getSystem().getConfiguration();
			locale = c.locale;
			// This reads the device configuration, not the app's, so in-app overrides do not
			// affect the result.
			return LocaleUtils.resolveLocale(locale);
		}
		catch (final Throwable t) {
			// Ignore
		}
		return LocaleUtils.DEFAULT_LOCALE;
	}

	/**
	 * Gets the override locale.
	 *
	 * @return the override locale
	 */
	public static final Locale getOverrideLocale() {
		// Get specific locale
		return LocaleUtils.overrideLocale.get();
	}

	/**
	 * Checks if is supported.
	 *
	 * @param locale the locale
	 * @return true, if is supported
	 */
	public static final boolean isSupported(final Locale locale) {
		// Check for supported locale
		return LocaleUtils.findEntry(locale) != null;
	}

	/**
	 * Apply locale.
	 *
	 * @param context the context
	 * @param locale the locale
	 */
	@SuppressWarnings("deprecation")
	public static final void applyLocale(final Context context, final Locale locale) {
		// Process parameters
		if (context != null) {
			// Resources
			Locale l = locale;
			if (l == null) {
				l = LocaleUtils.getSystemLocale();
			}
			// Unsupported locales are ignored and leave the resources unchanged.
			if (LocaleUtils.isSupported(l)) {
				// Set default and update resources
				if (LocaleUtils.getOverrideLocale() != null) {
					// The JVM default locale is changed only when an override is active.
					LocaleUtils.setDefaultLocale(l);
				}
				// Resources are updated on the application context, not on the given context.
				LocaleUtils.updateResources(context.getApplicationContext(), l);
			}
		}
	}

	/**
	 * Update resources.
	 *
	 * @param context the context
	 * @param locale the locale
	 */
	@SuppressWarnings("deprecation")
	public static final void updateResources(final Context context, final Locale locale) {
		// Variables
		final Resources res;
		Configuration conf;
		Locale lc;

		// Update resources locale
		res = context.getResources();
		lc = LocaleUtils.resolveLocale(locale);
		conf = new Configuration(res.getConfiguration());
		// The configuration is updated only when the resolved locales differ, which avoids
		// needless configuration changes.
		if (!lc.equals(LocaleUtils.resolveLocale(conf.locale))) {
			conf.locale = lc;
			conf.setLocale(lc);
			res.updateConfiguration(conf, res.getDisplayMetrics());
		}
	}

	/**
	 * Sets the default locale.
	 *
	 * @param locale the new default locale
	 */
	@SuppressWarnings("deprecation")
	public static final void setDefaultLocale(Locale locale) {
		// Variables
		final Locale l;

		// Set default locale
		if (locale == null) {
			locale = LocaleUtils.getSystemLocale();
		}
		l = LocaleUtils.resolveLocale(locale);
		// When the target matches the device language, the device's full locale is used so that
		// its country and variant are kept. Otherwise the caller's locale is set unresolved.
		Locale.setDefault(LocaleUtils.isSameLocale(l, Resources.getSystem().getConfiguration().locale) ? Resources.getSystem().getConfiguration().locale
				: locale);
	}

	/**
	 * Sets the override locale.
	 *
	 * @param locale the new override locale
	 */
	public static final void setOverrideLocale(final Locale locale) {
		// Set locale
		LocaleUtils.overrideLocale.set(locale != null ? LocaleUtils.resolveLocale(locale) : null);
	}

	// ***********************************************
	// INTERNAL CLASSES
	// ***********************************************

	/**
	 * <p>
	 * The Class LocaleEntry.
	 * </p>
	 */
	private static final class LocaleEntry {
		// ***********************************************
		// FIELDS
		// ***********************************************

		/** The locale. */
		public final Locale locale;

		/** The flag resource. */
		public final int flagResource;

		/** The credit. */
		public final String credit;

		// ***********************************************
		// CTOR
		// ***********************************************

		/**
		 * Instantiates a new locale entry.
		 *
		 * @param locale the locale
		 * @param flagResource the flag resource
		 * @param credit the credit
		 */
		public LocaleEntry(final Locale locale, final int flagResource, final String credit) {
			// Init object
			this.locale = locale;
			this.flagResource = flagResource;
			this.credit = credit;
		}
	}
}
