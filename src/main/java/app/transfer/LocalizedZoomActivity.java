package app.transfer;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.ZoomControls;

import app.support.BaseActivity;
import app.support.LocaleManager;

/**
 * Activity with locale/language support.
 * Provides zoom controls for font scaling.
 */
public abstract class LocalizedZoomActivity extends BaseActivity {

    /**
     * Created in attachBaseContext, before any lifecycle callback, so the calls in
     * onConfigurationChanged and onResume never see it null.
     */
    private LocaleManager localeManager;

    @Override
    protected final void attachBaseContext(final Context ctx) {
        this.localeManager = new LocaleManager(ctx);
        // The base context is wrapped with the managed locale before it is attached, so resources
        // resolved from it use that locale.
        super.attachBaseContext(LocaleManager.wrapContext(ctx));
    }

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The locale is applied again after every configuration change, so the activity keeps the
        // managed locale.
        this.localeManager.applyLocale(this, null);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // The locale is also applied on each resume, for changes made while the activity was in
        // the background.
        this.localeManager.applyLocale(this, null);
    }

    /**
     * Can be called by derived classes to setup default zoom control behavior
     * @param zoomControlsID id of the ZoomControls view
     * @param labelID id of the TextView whose scaling will be dealt with.
     */
    protected void setupZoomControls(final int zoomControlsID, final int labelID) {
        // Does nothing when the layout has no such ZoomControls view.
        final ZoomControls zc = findViewById(zoomControlsID);
        if (zc == null) return;

        // Zoom out multiplies by 0.86956525, which is about 1 / 1.15. One zoom in then one zoom
        // out gives back about the same size, for example 20px, then 23px, then 20px.
        final float zoomFactor = 1.15f;
        zc.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The label is looked up on every click, not captured once, so a missing label
                // only skips that click.
                final TextView tv = findViewById(labelID);
                // getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX to avoid
                // scaling it a second time.
                if (tv != null) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * zoomFactor);
            }
        });

        zc.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final TextView tv = findViewById(labelID);
                if (tv != null) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * 0.86956525F);
            }
        });
    }
}
