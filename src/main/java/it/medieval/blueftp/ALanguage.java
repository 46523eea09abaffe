/*
 * Shows a grid of the locales listed by LocaleUtils, each as a flag button tagged with its Locale,
 * where a null Locale is the automatic entry. The entry matching the current override locale is
 * tinted. Tapping a flag stores or clears the choice in Settings2, installs it as the override,
 * applies it and finishes. The result is RESULT_OK only when the choice differs from the stored
 * one. The base context is wrapped through LocaleManager, and the locale is applied again on
 * resume and on configuration changes.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.support.BaseActivity;
import app.support.LocaleManager;
import app.support.LocaleUtils;
import app.support.ResourceUtils;

import java.util.Locale;

// ==============================================================================================

public final class ALanguage
extends
	BaseActivity
implements
	View.OnClickListener
{
// =================
// private constants
// =================

	private static final PorterDuff.Mode SELECTED_MODE = PorterDuff.Mode.DST_OVER;
	/**
	 * With colour 0, which is fully transparent, SRC_ATOP leaves the flag unchanged. DST_OVER
	 * paints the selection tint behind the image, so it shows only through the image's transparent
	 * areas.
	 */
	private static final PorterDuff.Mode UNSELECTED_MODE = PorterDuff.Mode.SRC_ATOP;

// =================
// private variables
// =================

	private GridView languageGrid;
	/**
	 * Built in attachBaseContext, which runs before onCreate, so it is ready for onResume and
	 * onConfigurationChanged.
	 */
	private LocaleManager localeManager;

// ====================
// private inner-classes
// ====================

	private final class LanguageAdapter
	extends
		BaseAdapter
	{
	// private variables
		private final Context context;

	// constructor
		public LanguageAdapter(final Context context)
		{
			super();
			this.context = context;
		}

	// public methods of BaseAdapter
		@Override
		public final int getCount()
		{
			// LocaleUtils supplies the count and, through getLocaleAt and getFlagResource, each
			// locale and its flag by the same position index.
			return LocaleUtils.getLocaleCount();
		}

		@Override
		public final Object getItem(final int position)
		{
			return LocaleUtils.getLocaleAt(position);
		}

		@Override
		public final long getItemId(final int position)
		{
			// Positions are stable because the list comes from LocaleUtils, so the position serves
			// as the id.
			return position;
		}

		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent)
		{
			// recycle existing view if passed to us, else create a new one
			final View myConvertView = (LinearLayout)(((convertView instanceof LinearLayout) == false)?
				((LayoutInflater)parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.language_item, null, false) : convertView);

			// set-up the item
			final Locale locale = (Locale)getItem(position);
			// flag button
			final ImageButton button = (ImageButton)myConvertView.findViewById(R.id.language_item_button);
			button.setImageResource(LocaleUtils.getFlagResource(position));
			// This is an identity comparison, not equals. When no override is set, both sides are
			// null, so the automatic entry is the one highlighted.
			if (locale == LocaleUtils.getOverrideLocale())
				button.setColorFilter(0xFFAAEEAA, SELECTED_MODE);
			else
				button.setColorFilter(0, UNSELECTED_MODE);
			// The activity handles every flag click, and the tag is how onClick learns which
			// Locale was picked.
			button.setOnClickListener(ALanguage.this);
			button.setTag(locale);
			// locale name
			final TextView name = (TextView)myConvertView.findViewById(R.id.language_item_name);
			if (locale != null)
			{
				// The language is named in its own language, for example Locale "de" gives its
				// German name.
				String language = locale.getDisplayLanguage(locale);
				// Names with one character or fewer are shown unchanged. Longer ones get their
				// first character upper-cased, so "français" becomes "Français".
				if (language != null && language.length() > 1)
				{
					language = Character.toUpperCase(language.charAt(0)) + language.substring(1);
					// Chinese entries get one of two suffixes, chosen by whether the locale has a
					// country set.
					if ("zh".equals(locale.getLanguage()) == true)
					{
						final String country = locale.getCountry();
						language = language + ((country == null || country.length() == 0)? "(繁體)" : "(簡体)");
					}
				}

				name.setText(language);
			}
			else
				name.setText("(auto)");

			// all done
			return myConvertView;
		}
	}

// =====================
// private implementations of base support-classes
// =====================

	@Override
	protected final void attachBaseContext(final Context context)
	{
		// The manager keeps the unwrapped context, and only the wrapped one is passed up to the
		// base class.
		localeManager = new LocaleManager(context);
		super.attachBaseContext(LocaleManager.wrapContext(context));
	}

// ==============================
// implementations of view.OnClickListeners
// ==============================

	@Override
	public final void onClick(final View v)
	{
		// Stays RESULT_CANCELED when the tapped locale equals the stored one, for example tapping
		// auto while auto is already active.
		int result = RESULT_CANCELED;
		if ((v instanceof ImageButton) == true)
		{
			// language change request detected
			final Locale oldLocale = Settings2.getLocale();
			final Locale newLocale = (Locale)((ImageButton)v).getTag();
			// This counts as a change when going from a locale to auto, or when a non-null choice
			// differs from the stored one. Going from null to null, or from "fr" to "fr", does
			// nothing.
			if (   (newLocale == null && oldLocale != null)
				|| (newLocale != null && newLocale.equals(oldLocale) == false))
			{
				if (newLocale != null)
					Settings2.storeLocale(newLocale);
				else
					Settings2.clearStoredLocale();
				
				// The override is set before applyLocale, so the adapter and later lookups already
				// see the new choice.
				LocaleUtils.setOverrideLocale(newLocale);
				LocaleUtils.applyLocale(this, newLocale);
				// back to automatic, so restore the process level locale to the system one
				if (newLocale == null)
					Locale.setDefault(Resources.getSystem().getConfiguration().locale);
				
				result = RESULT_OK;
			}

			// we finish whatever language is chosen
			setResult(result);
			// The activity closes on any flag tap, whether or not the locale changed.
			finish();
		}
	}

// ================================
// implementations of Activity methods
// ================================

	@Override
	public final void onConfigurationChanged(final Configuration config)
	{
		super.onConfigurationChanged(config);
		// The locale is re-applied because the platform has just handed over a new configuration.
		localeManager.applyLocale(this, null);
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		// apply preferences
		Settings2.applySettings(this);
		// Settings, theme and window feature are set before super.onCreate and setContentView. A
		// window feature can only be requested before content is added.
		ThemeUtils.applySavedTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// create and setup base activity
		super.onCreate(savedInstanceState);
		// Resource helpers are initialised after the base activity is created and before the
		// layout is inflated.
		ResourceUtils.init(this);
		setContentView(R.layout.language_layout);
		// initialize activity
		languageGrid = (GridView)findViewById(R.id.language_id_grid);
		languageGrid.setAdapter(new LanguageAdapter(this));
	}

	@Override
	protected final void onResume()
	{
		super.onResume();
		// The locale is applied again each time the activity returns to the foreground.
		localeManager.applyLocale(this, null);
	}
}

// ==============================================================================================
