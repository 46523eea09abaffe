/*
 * Keeps the app's language within a fixed table of supported locales, each paired with a flag
 * drawable and an optional credit text. Every incoming locale, whether from the user, the system
 * or the app's resources, is matched against the table by findRecord and mapped by
 * ensureValidLocale onto a table entry, with English as the fallback. The user's choice sits in an
 * atomic reference. setApplicationLocale changes the JVM default locale only while that choice is
 * set, and then rewrites the application context's resource configuration.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public final class LocaleManager {

	/**
	 * Fallback returned whenever a locale is null, unsupported or cannot be read.
	 */
	private final static Locale							DEFAULT_LOCALE	= Locale.ENGLISH;
	/**
	 * Null means the user has made no choice; otherwise it holds a table locale, since
	 * setUserLocale normalizes before storing.
	 */
	private final static AtomicReference<Locale>		USER_LOCALE		= new AtomicReference<Locale>();
	/**
	 * Order matters because findRecord returns the first match: zh_CN meets the country-qualified
	 * entry first, while zh_TW fails that entry's country check and falls through to the plain
	 * "zh" entry. The first row has a null locale that findRecord can never match, so it is
	 * reachable only by index, where getLanguageLocale(0) returns null.
	 */
	private final static Record							SW_LOCALE[]		= {
																				new Record( null,							R.drawable.flag_xx,			null ),
	                                                                            new Record( new Locale( "en"   ),		R.drawable.flag_en,			null ),
																				new Record( new Locale( "it"   ),		R.drawable.flag_it,			"Widget: Marco Bellini (www.widget-author.example)" ),
																				new Record( new Locale( "fr"   ),		R.drawable.flag_fr,			"Translator: Claire Martin (www.translation-agency.example)" ),
																				new Record( new Locale( "es"   ),		R.drawable.flag_es,			"Translator: Pablo Ruiz (pablo.ruiz@mail.example)" ),
																				new Record( new Locale( "ru"   ),		R.drawable.flag_ru,			"Translator: Ivan Petrov (http://ivan-petrov.example)" ),
																				new Record( new Locale( "de"   ),		R.drawable.flag_de,			"Translation by http://www.translation-agency.example/"  ),
																				new Record( new Locale( "pt"   ),		R.drawable.flag_pt,			"Translator: Joao Silva (joao.silva@mail.example)" ),
																				new Record( new Locale( "zh","CN" ),	R.drawable.flag_zh_cn,		"Translator: Mei Chen (mei.chen@mail.example)" ),
																				new Record( new Locale( "pl"   ),		R.drawable.flag_pl,			"Translator: Piotr Nowak (www.piotr-nowak.example)" ),
																				new Record( new Locale( "nl"   ),		R.drawable.flag_nl,			"Translator: Jan de Vries (jan.devries@mail.example)" ),
																				new Record( new Locale( "zh"   ),		R.drawable.flag_zh_tw,		"Translator: Mei Chen (mei.chen@mail.example)" ),
																				new Record( new Locale( "el"   ),		R.drawable.flag_el,			"Translator: Nikos Papadopoulos (nikos.papadopoulos@mail.example)" ),
																				new Record( new Locale( "cs"   ),		R.drawable.flag_cs,			"Translator: Petr Novak (petr.novak@mail.example)" ),
																				new Record( new Locale( "tr"   ),		R.drawable.flag_tr,			"Translator: Mehmet Demir (mehmet.demir@mail.example)" )
																			};

	
	public final static Locale fromString( final String locale ) {
		String[] part;
		try {
			// Splits on underscores: "fr_CH" gives two parts and Locale("fr","CH"), parts past the
			// third are ignored, and a string made only of underscores gives zero parts and null;
			// any exception also ends in null.
			if( locale != null && ( part = locale.split( "_" ) ) != null ) {
				switch( part.length ) {
					case 0: return null;
					case 1: return new Locale( part[0] );
					case 2: return new Locale( part[0], part[1] );
					default: return new Locale( part[0], part[1], part[2] );
				}
			}
		} catch( Throwable e ) {
			// Do nothing
		}
		return null;
	}
	
	
	public final static Locale getUserLocale() {
		return USER_LOCALE.get();
	}
	

	public final static void setUserLocale( final Locale locale ) {
		// An unsupported locale is stored as English rather than rejected; passing null clears the
		// choice.
		USER_LOCALE.set( ( locale != null ) ? ensureValidLocale( locale ) : null );
	}
	

	public final static int getLanguageCount() {
		return SW_LOCALE.length;
	}
	
	
	public final static int getLanguageFlag( final int index ) {
		// Out-of-range indexes give 0 instead of throwing.
		return ( index >= 0 && index < getLanguageCount() ) ? SW_LOCALE[ index ].image_id : 0;
	}
	
	
	public final static Locale getLanguageLocale( final int index ) {
		return ( index >= 0 && index < getLanguageCount() ) ? SW_LOCALE[ index ].locale   : null;
	}
	
	
	public final static String getLanguageMessage( final Locale locale ) {
		final Record rec = findRecord( locale );
		// Null both for unsupported locales and for rows without a credit text.
		return ( rec != null ) ? rec.message : null;
	}
	
	
	public final static boolean isLocaleValid( final Locale locale ) {
		return( findRecord( locale ) != null );
	}
	
	
	public final static Locale getSystemLocale() {
		Locale locale;
		try {
			// Normalized through the table, so a device reporting "fr_CH" yields the table's "fr",
			// and an unsupported one yields English.
			locale = ensureValidLocale( Resources.getSystem().getConfiguration().locale );
		} catch( Throwable t ) {
			locale = DEFAULT_LOCALE;
		}
		return locale;
	}
	

	public final static Locale getApplicationLocale( final Context context ) {
		try {
			// A null context or any failure reading its configuration yields English.
			return( ( context != null ) ? ensureValidLocale( context.getApplicationContext().getResources().getConfiguration().locale ) : DEFAULT_LOCALE );
		} catch( Throwable t ) {
			return DEFAULT_LOCALE;
		}
	}
	

	public final static void setApplicationLocale( final Context context, Locale locale ) {
		if( context != null ) {
			// getSystemLocale already normalizes, so this substitute always passes the check
			// below.
			if( locale == null ) {
				locale = getSystemLocale();
			}
			// Unsupported locales leave both the JVM default and the resources unchanged.
			if( isLocaleValid( locale ) ) {
				// The JVM default locale is touched only once the user has picked a language
				// explicitly.
				if( getUserLocale() != null ) {
					setDefaultLocale( locale );
				}
				setContextLocale( context.getApplicationContext(), locale );
			}
		}
	}
	

	public final static void setDefaultLocale( Locale locale ) {
		// Without a locale, fall back to the system one.
		
		locale = ( locale != null ) ? locale : getSystemLocale();
		
		// Map the locale onto one of the available languages;
		// if the locale is not valid, DEFAULT_LOCALE (English) is used.
		
		final Locale new_locale = ensureValidLocale( locale );
		
		
		// If the current system locale has the same language as the
		// new locale, the system one is preferred, so a more qualified
		// locale like 'fr_CH' is kept instead of a generic one like 'fr'.
		
		final Locale sys_locale  = Resources.getSystem().getConfiguration().locale;
		// When the languages differ, the locale as passed in, not its table mapping, becomes the
		// default: "de_AT" with system "fr_FR" maps to "de", fails the match and sets "de_AT".
		final  Locale new_default = ( equalLanguage( new_locale, sys_locale ) ) ? sys_locale : locale;
		
		Locale.setDefault( new_default );
	}
	 
	
	private final static void setContextLocale( final Context context, final Locale locale ) {
		final Resources res         = context.getResources();
		final Locale    new_locale  = ensureValidLocale( locale );
		// Works on a copy of the current configuration and compares normalized forms, so resources
		// in "fr_CH" and a request for "fr" count as equal and updateConfiguration is skipped.
		final Configuration config  = new Configuration( res.getConfiguration() );
		
		if( !new_locale.equals ( ensureValidLocale( config.locale ) ) ) {
			config.locale = new_locale;
			res.updateConfiguration( config, res.getDisplayMetrics() );
		}
	}
	

	private final static boolean equalLanguage( final Locale master, final Locale slave ) {
		// The master's country decides the rule: with a country of two or more characters, both
		// language and country must match, otherwise only the language. Two nulls are equal and
		// one null is not. Master zh_CN against zh_TW gives false; master zh against zh_TW gives
		// true.
		return( ( master != null && slave != null )
		          ? ( checkValidCountry( master )
		                  ? ( master.getLanguage().equals( slave.getLanguage() ) && master.getCountry().equals( slave.getCountry() ) )
		                  : master.getLanguage().equals( slave.getLanguage() )
		            )
		          : master == slave
				);
	}
	

	private final static Record findRecord( final Locale locale ) {
		if( locale != null ) {
			// Linear scan in table order; the first matching row wins.
			for( Record rec : SW_LOCALE ) {
				if( equalLanguage( rec.locale, locale ) ) {
					return rec;
				}
			}
		}
		return null;
	}
	
	
	private final static Locale ensureValidLocale( final Locale locale ) {
		Record rec;
		// Never returns null: the row's own locale is returned, so fr_CH comes back as the table's
		// "fr".
		if( locale != null && ( rec = findRecord( locale ) ) != null ) {
			return rec.locale;
		}
		return DEFAULT_LOCALE;
		
	}

	
	private final static boolean checkValidCountry( final Locale locale ) {
		
		if( locale != null ) {
			final String country = locale.getCountry();

			// A country code shorter than two characters counts as absent for matching.
			return( country != null && country.length() >= 2 );
		}
		
		return false;
	}
	
	
	/**
	 * One table row: the locale it stands for, its flag drawable id and an optional credit text.
	 */
	private final static class Record {
		public final Locale locale;
		public final int image_id;
		public final String message;
		
		
		public Record( final Locale locale, final int image_id, final String message ) {
			this.locale   = locale;
			this.image_id = image_id;
			this.message  = message;
		}
	}
}
