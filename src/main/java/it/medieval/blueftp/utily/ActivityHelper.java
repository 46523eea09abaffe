package it.medieval.blueftp.utily;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

/**
 * Starts activities without letting a missing target crash the caller, and gives the
 * placeholder title of dialogs whose title is set once they are shown.
 */
public final class ActivityHelper {
 /*ACCESSORS*/
    public static final boolean startActivity(final Context context, final Intent intent) {
        // Android requires a new task when starting from a context that is not an Activity; the
        // caller's intent is changed in place.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (final ActivityNotFoundException e) {
            // False when no activity handles the intent.
            return false;
        }
    }

    /**
     * Same contract as startActivity, but the caller must be an Activity.
     */
    public static final boolean startActivityForResult(final Activity activity, final Intent intent, final int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (final ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * A non-empty title, so the dialog keeps its title bar for the text set later.
     */
    public static final String dialogTitle() {
        return " ";
    }
}
