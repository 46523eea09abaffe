package app.support;

import android.app.Activity;
import android.view.View;

/* base class for activities that ignores any error raised by the
 * context menu or by the back button */

public abstract class BaseActivity extends Activity {

    // context menu safe (ignores any error)
    @Override
    public void openContextMenu(final View view) {
        // Every Throwable from the platform call is swallowed, so opening the menu never reaches
        // the caller as an error.
        try {
            super.openContextMenu(view);
        } catch (Throwable ex) {
        }
    }

    // back button safe (ignores any error)
    @Override
    public void onBackPressed() {
        // A failure in the default back handling is dropped, and the activity simply stays as it
        // is.
        try {
            super.onBackPressed();
        } catch (Throwable ex) {
        }
    }
}
