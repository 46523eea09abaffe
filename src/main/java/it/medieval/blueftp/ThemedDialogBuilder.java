/*
 * Builds AlertDialogs whose getContext returns a theme wrapper when ThemeUtils reports a legacy
 * theme, and otherwise the builder's own context. When SdkVersion.isAtLeastApi11() is false, that
 * own context is read by reflection from the builder's parameter object, using fields that the
 * static block looks up once.
 */
package it.medieval.blueftp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import it.medieval.blueftp.SdkVersion.SdkComparison;

import java.lang.reflect.Field;

public final class ThemedDialogBuilder extends AlertDialog.Builder {
	private static final Field paramsField;
	private static final Field mContextField;

	static {
		Field params = null;
		Field mContext = null;

		// The lookups run only when this SdkVersion check passes. If any step fails, the fields
		// stay null and resolveContext later returns null.
		if (SdkVersion.isAtLeastApi11(SdkComparison.BEFORE)) {
			try {
				params = AlertDialog.Builder.class.getDeclaredField("P");
			}
			catch (final Throwable t) {
				params = null;
			}

			try {
				// Without a field named P, the first declared field of AlertDialog.Builder is
				// taken as the parameter object.
				if (params == null)
					params = AlertDialog.Builder.class.getDeclaredFields()[0];

				params.setAccessible(true);

				mContext = params.getType().getDeclaredField("mContext");

				mContext.setAccessible(true);
			}
			catch (final Throwable t) {
			}
		}

		paramsField = params;
		mContextField = mContext;
	}

	private final ContextWrapper themedContext;

	public ThemedDialogBuilder(final Context context) {
		this(context, false);
	}

	public ThemedDialogBuilder(final Context context, final boolean light) {
		super(context);
		this.themedContext = ThemeUtils.isLegacyTheme(context) ? new ContextThemeWrapper(context, light ? android.R.style.Theme_Light : android.R.style.Theme) : null;
	}

	public final LayoutInflater getInflater() {
		return LayoutInflater.from(getContext());
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final Context resolveContext() {
		if (SdkVersion.isAtLeastApi11())
			return super.getContext();

		try {
			// Any failure here, including fields left null by the static block, is caught and
			// yields null.
			final Object params = paramsField.get(this);
			final Object context = mContextField.get(params);

			return (Context)context;
		}
		catch (final Throwable t) {
			return null;
		}
	}

	@Override
	public final Context getContext() {
		return themedContext == null ? resolveContext() : themedContext;
	}
}
