/*
 * Applies one of several theme families to a Context, inspects the active theme through a
 * reflective getThemeResId lookup, and adjusts the action bar, menu button and busy indicator to
 * match. The theme must be applied before setContentView. isLegacyTheme drives both
 * setupActionBarHome and isActionBarUsed, and setupActionBarHome can add the ProgressBar with id
 * main_id_wait that setBusy toggles later. The drawing helpers build paints and colors from theme
 * attributes and return null, or draw nothing, on failure.
 */
package it.medieval.blueftp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Method;

/**
 * Themes support.
 * 
 */
public final class ThemeUtils {

    /**
     * Looked up once; null when Context has no such method, in which case isLegacyTheme answers
     * false on API 11 and above.
     */
    private static final Method getThemeResIdMethod;

    static {
        Method get = null;
        try {
            get = Context.class.getMethod("getThemeResId");
            // Accessibility is forced so invoke does not fail on an access check; any error during
            // the lookup leaves the method null.
            get.setAccessible(true); // Just in case it's not accessible
        } catch (Throwable e) {
            get = null;
        }
        getThemeResIdMethod = get;
    }

    /**
     * Needs to be called before the setContentView() for it to work properly.
     * 
     * @param ctx
     *            The Activity's context.
     * @return True if a theme was applied; false otherwise.
     * @see #applyTheme(Context, int)
     */
    public static final boolean applySavedTheme(final Context ctx) {
        // Settings2 supplies the stored ThemeMode value, which applyTheme maps to a style.
        return applyTheme(ctx, Settings2.getThemeValue(ctx));
    }

    /**
     * Needs to be called before the setContentView() for it to work properly.
     * 
     * @param ctx
     *            The Activity's context.
     * @param theme
     *            The theme's value, where 0 (zero) means automatic choice.
     * @return True if a theme was applied; false otherwise.
     * @see #applySavedTheme(Context)
     */
    public static final boolean applyTheme(final Context ctx, final int theme) {
        if (ctx != null) {
            int resId;
            ThemeMode mode = ThemeMode.fromValue(theme);
            // Cases without a break fall through when the SDK is too old, and every later check
            // needs the same or a newer API. So an unsupported choice always reaches default and
            // returns false. Example: HOLO_DARK on API 10 fails the API 11 checks, then the API 14
            // and API 21 checks, and returns false. AUTOMATIC and unknown values go straight to
            // default, leaving the current theme in place.
            switch (mode) {
            case CLASSIC_DARK:
                resId = R.style.Theme_Classic;
                break;
            case CLASSIC_LIGHT:
                resId = R.style.Theme_Classic_Light;
                break;
            case HOLO_DARK:
                if (SdkVersion.isAtLeastApi11()) {
                    resId = R.style.Theme_Holo;
                    break;
                }
            case HOLO_LIGHT:
                if (SdkVersion.isAtLeastApi11()) {
                    resId = R.style.Theme_Holo_Light;
                    break;
                }
            case DEVICEDEFAULT_DARK:
                if (SdkVersion.isAtLeastApi14()) {
                    resId = android.R.style.Theme_DeviceDefault;
                    break;
                }
            case DEVICEDEFAULT_LIGHT:
                if (SdkVersion.isAtLeastApi14()) {
                    resId = android.R.style.Theme_DeviceDefault_Light;
                    break;
                }
            case MATERIAL_DARK:
                if (SdkVersion.isAtLeastApi21()) {
                    resId = android.R.style.Theme_Material;
                    break;
                }
            case MATERIAL_LIGHT:
                if (SdkVersion.isAtLeastApi21()) {
                    resId = android.R.style.Theme_Material_Light;
                    break;
                }
            default:
                return false;
            }
            ctx.setTheme(resId);
            return true;
        }
        return false;
    }

    /**
     * Draw centered and multilined text.
     * 
     * @param view
     *            The target view.
     * @param canvas
     *            The target canvas.
     * @param paint
     *            The Paint settings.
     * @param text
     *            The resource ID of the text to draw.
     */
    public static final void drawCenteredText(View view, Canvas canvas, TextPaint paint, int text) {
        try {
            // The text wraps at the view's measured width, so the view must already be measured,
            // or the width is 0.
            StaticLayout lay = new StaticLayout(view.getResources().getString(text), paint,
                    view.getMeasuredWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
            // Shifts the canvas down by half of the spare height; for example, a 100 px view with
            // a 40 px text block is translated by 30 px.
            canvas.translate(0, (view.getMeasuredHeight() - lay.getHeight()) >> 1);
            lay.draw(canvas);
        } catch (Throwable e) {
        }
    }

    public static final boolean isLegacyTheme(Context ctx) {
        boolean legacy = true;
        // Below API 11 every theme counts as legacy.
        if (SdkVersion.isAtLeastApi11(SdkVersion.SdkComparison.BEFORE)) {
            return legacy;
        }
        if ((ctx == null) || (getThemeResIdMethod == null)) {
            // Error, return default choice
            return false;
        }
        try {
            // Unwrap to the Activity's Context if needed
            while ((ctx instanceof ContextWrapper) && (!(ctx instanceof Activity))) {
                ctx = ((ContextWrapper) ctx).getBaseContext();
            }
            int resId = (Integer) getThemeResIdMethod.invoke(ctx);
            // Legacy means the platform Theme or Theme_Light, or either of this app's Classic
            // styles; any failure during the read yields false.
            legacy = ((resId == android.R.style.Theme)
                    || (resId == android.R.style.Theme_Light)
                    || (resId == R.style.Theme_Classic)
                    || (resId == R.style.Theme_Classic_Light)) ? (true) : (false);
        } catch (Throwable e) {
            legacy = false;
        }
        return legacy;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static final boolean setupActionBarHome(Activity act) {
        // Just in case
        if (act == null) {
            return false;
        }
        // This is no use with legacy Themes
        try {
            // Legacy themes are left untouched and reported as already handled.
            if (isLegacyTheme(act)) {
                return true;
            }
        } catch (Throwable e) {
            return false;
        }
        // What a hack this is >___>
        if (SdkVersion.isAtLeastApi11()) {
            try {
                // The trick is to find the "android.R.id.home" view, then fetch its parent
                View home = act.findViewById(android.R.id.home);
                if (home != null) {
                    ViewParent parent = home.getParent();
                    if ((parent instanceof View)) {
                        View pv = (View) parent;
                        pv.setVisibility(View.GONE);
                        return true;
                    }
                }
            } catch (Throwable e) {
                return false;
            }
        }
        // Reached when the home view or its parent was not found. The method then returns false
        // whether or not a progress bar was added.
        if (SdkVersion.isAtLeastApi21()) {
            // From 5.0 and above
            try {
                // Add a "wait cursor" if the window has the indeterminate progress feature
                if (act.getWindow().hasFeature(Window.FEATURE_INDETERMINATE_PROGRESS)) {
                    // Overly-complicated way to move around within the ActionBar and append a nice ProgressBar
                    int resId = Resources.getSystem().getIdentifier("action_bar_container", "id",
                            "android");
                    View cont = act.findViewById(resId);
                    if ((cont instanceof FrameLayout)) {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        ProgressBar wait = new ProgressBar(act, null,
                                android.R.attr.progressBarStyleHorizontal);
                        wait.setVisibility(View.GONE);
                        // This id is what setBusy looks up to show or hide the bar.
                        wait.setId(R.id.main_id_wait);
                        wait.setIndeterminate(true);
                        ((FrameLayout) cont).addView(wait, params);
                    }
                }
            } catch (Throwable e) {
            }
        }
        return false;
    }

    public static final TextPaint createTitlePaint(Context ctx) {
        try {
            final int[] at = { android.R.attr.textColorSecondary };
            TypedArray attrs = ctx.obtainStyledAttributes(at);
            // 0xffbebebe is used when the theme does not define textColorSecondary.
            int fg = attrs.getColor(0, 0xffbebebe);
            attrs.recycle();
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(fg);
            paint.setTypeface(Typeface.DEFAULT);
            // 15 dp is converted to pixels, for example 30 px at a display density of 2.0.
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0F, ctx
                    .getResources().getDisplayMetrics()));
            return paint;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * primary selects the primary text colors and their inverse, otherwise the secondary ones. The
     * hex values are fallbacks used when the theme lacks an attribute. Returns null if reading the
     * attributes fails.
     */
    public static final ThemeColors getThemeColors(Context ctx, boolean primary) {
        int[] bf, at;
        if (primary) {
            at = new int[] { //
            android.R.attr.textColorPrimary, //
                    android.R.attr.textColorPrimaryInverse, //
                    android.R.attr.colorForeground //
            };
            bf = new int[] { 0xffffffff, 0xff000000 };
        } else {
            at = new int[] { //
            android.R.attr.textColorSecondary, //
                    android.R.attr.textColorSecondaryInverse, //
                    android.R.attr.colorForeground //
            };
            bf = new int[] { 0xffbebebe, 0xff323232 };
        }
        try {
            TypedArray attrs = ctx.obtainStyledAttributes(at);
            int fg = attrs.getColor(0, bf[0]);
            int bg = attrs.getColor(1, bf[1]);
            Drawable dr = attrs.getDrawable(2);
            attrs.recycle();
            if (dr != null) {
                // 0xaa is 170 of 255, so the foreground drawable is drawn at about two-thirds
                // opacity.
                dr.setAlpha(0xaa);
            }
            // The primary drawable slot is always null; the colorForeground drawable goes in the
            // secondary slot, and the inverse color goes in secondaryColor.
            return new ThemeColors(fg, null, bg, dr);
        } catch (Throwable e) {
            return null;
        }
    }

    public static final void setupMenuButton(final Activity act) {
        if (act != null) {
            View view = act.findViewById(R.id.main_id_menu);
            if (view != null) {
                // The button is shown exactly when isActionBarUsed is true, and opens the options
                // menu when clicked.
                view.setVisibility((isActionBarUsed(act)) ? (View.VISIBLE) : (View.GONE));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        act.openOptionsMenu();
                    }
                });
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static final boolean isActionBarUsed(Context ctx) {
        // 0 defers to isLegacyTheme, a positive value forces true and a negative value forces
        // false.
        final int sel = Settings2.getActionBarMode();
        // 0 (zero) means the choice depends on the Theme
        return (sel == 0) ? (isLegacyTheme(ctx)) : (sel > 0);
    }

    public static final void setBusy(Activity act, boolean busy) {
        try {
            // Toggles both the window's built-in indeterminate indicator and the main_id_wait bar;
            // each step ignores its own failure, so either one may be missing.
            act.setProgressBarIndeterminateVisibility(busy);
        } catch (Throwable e) {
        }
        try {
            View view = act.findViewById(R.id.main_id_wait);
            if (view instanceof ProgressBar) {
                view.setVisibility(busy ? (View.VISIBLE) : (View.GONE));
            }
        } catch (Throwable e) {
        }
    }

    /**
     * The numeric values are what Settings2 stores and what applyTheme receives; the label is null
     * only for AUTOMATIC.
     */
    public static enum ThemeMode {
        AUTOMATIC(0, null),
        CLASSIC_DARK(1001, "Classic (Dark)"),
        CLASSIC_LIGHT(1002, "Classic (Light)"),
        HOLO_DARK(2001, "Holo (Dark)"),
        HOLO_LIGHT(2002, "Holo (Light)"),
        DEVICEDEFAULT_DARK(3001, "DeviceDefault (Dark)"),
        DEVICEDEFAULT_LIGHT(3002, "DeviceDefault (Light)"),
        MATERIAL_DARK(4001, "Material (Dark)"),
        MATERIAL_LIGHT(4002, "Material (Light)");

        private final int value;
        private final String label;

        private ThemeMode(int val, String title) {
            value = val;
            label = title;
        }

        /**
         * Linear scan over all constants; a value that matches none, including stale stored
         * values, maps to AUTOMATIC.
         */
        public static final ThemeMode fromValue(final int val) {
            for (ThemeMode theme : ThemeMode.values()) {
                if (theme.value == val) {
                    return theme;
                }
            }
            return AUTOMATIC;
        }

        public final String getLabel() {
            return label;
        }

        public final int getValue() {
            return value;
        }
    }

    /**
     * Immutable holder for the colors and drawables returned by getThemeColors; either drawable
     * may be null.
     */
    public static final class ThemeColors {

        public final int primaryColor;
        public final Drawable primaryDrawable;
        public final int secondaryColor;
        public final Drawable secondaryDrawable;

        public ThemeColors(int fg, Drawable drfg, int bg, Drawable drbg) {
            primaryColor = fg;
            primaryDrawable = drfg;
            secondaryColor = bg;
            secondaryDrawable = drbg;
        }
    }
}
