package app.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import it.medieval.blueftp.R;
import app.opp.server.OppPreferences;

/**
 * Recent changes class.
 *
 */
public final class RecentChanges {
    private static int                 count;
    private static int                 currentVersion = -1;
    /**
     * Last application version.
     */
    private static int                 lastVersion = -1;
    /**
     * Shared preferences object used to store application information on preference table.
     */
    private static SharedPreferences   prefs;


    private static final String okLabel() {
        return ResourceUtils.getString2(R.string.common_ok);
    }

    private static final int versionCode(final Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (final Throwable t) {}
        return -1;
    }

    public static final synchronized void checkVersion(final Context ctx) {

        // Versions below 55 are treated as having no stored state: the count is reset and settings
        // are cleared.
        final int     _CHANGES_MARKER = 55;
        final boolean _CHANGES_INIT;
        /** recent changes context **/
        if (ctx == null) return;

        /** open shared preferences **/
        prefs = ctx.getSharedPreferences("recent.changes", Context.MODE_PRIVATE);
        /** get current version **/
        currentVersion = versionCode(ctx);
        /** get last version **/
        lastVersion = prefs.getInt(/** preference name **/"last_version", -1);
        /** no version stored yet **/
        _CHANGES_INIT = (lastVersion == -1);
        /** get count number, if any **/
        count = prefs.getInt(/** preference name **/"count_number", 1);
        // This also applies when nothing is stored (-1), so a first run goes through the cleanup
        // branch.
        if (lastVersion < _CHANGES_MARKER) {
            /** reset count **/
            count = 1;
            /** remove last version **/
            lastVersion = -1;
        }

        final int _previous = lastVersion;
        if (_previous == -1) {
            /**
             * Perform initialization. Clean settings.
             */
            /** create preferences editor **/
            final SharedPreferences.Editor eds = ctx.getSharedPreferences(/** default preference file **/
            "it.medieval.blueftp_preferences",
            /** use default sharing policy **/
            0).edit();
            /** clear everything **/
            eds.clear();
            /** commit changes **/
            eds.commit();
            /** store changes on file **/
            lastVersion = _CHANGES_MARKER;
            // Stores 55 rather than the current version, so showChanges lists everything since 55.
            saveState(_CHANGES_MARKER);
        } else if ((_previous < currentVersion) && (count <= 0)) {
            /** show changes again for the newer version **/
            count = 1;
            // Keeps the older version so the diff still covers every version since the last one
            // shown.
            saveState(_previous);
        }

        // Runs with lastVersion 55 after a cleanup; OPP preferences are reset only for existing
        // installs.
        if (lastVersion < 77) {
            if (!_CHANGES_INIT) OppPreferences.resetEnabled();
            saveState(currentVersion);
        }
    }

    /**
     * Stores the given version and the current count.
     */
    private static final void saveState(final int version) {
        final SharedPreferences.Editor eds = prefs.edit();
        eds.putInt( /** preference name **/"last_version", version);
        eds.putInt( /** preference name **/"count_number", count);

        eds.commit();
    }

    /**
     * Shows the recent changes dialog when needed, or always when forced.
     */
    public static final boolean showChanges(final Context ctx, final boolean always) {
        boolean rv = false;

        /** apply settings if needed **/
        if (always || (count > 0)) {
            if (/** show changes when forced to show changes **/
                always ||
                /**
                 * or when last version differs from current and we
                 * have a version compatible to this check.
                 */
                ((lastVersion <= currentVersion) && (currentVersion >= 55))) {

                /** change always **/
                final int diff = (!always) ? (currentVersion - lastVersion) :
                        (currentVersion - /** always display all available changes **/55);
                /** include the base version itself **/
                showChangesDialog(ctx, diff + ((always || (lastVersion == 55)) ? 1 : 0));
                /** update state **/
                rv = true;
            }
            /** save state if needed **/
            if (!always) {
                // When the count runs out the current version is stored, so the dialog is not
                // shown again for it.
                --count;
                saveState((count <= 0) ? currentVersion : lastVersion);
            }
        }
        return rv;
    }

    /**
     * Shows the changes of the given number of recent versions, or all when negative.
     */
    private static final void showChangesDialog(final Context context, final int recentVersions) {
        /** load change texts and version titles **/
        final String[] caption = ResourceUtils.getStringArray2(R.array.changes);
        final String[] titles  = ResourceUtils.getStringArray2(R.array.versions);

        if ((titles == null) || (caption == null)) return;

        // Arrays are listed newest first; entry 0 is labelled as the current version.
        final int _max = (recentVersions < 0) ? titles.length : recentVersions;
        // When there are fewer entries than requested, nothing is shown.
        if ((titles.length < _max) ||
            (caption.length < _max)) return;

        final StringBuilder builder = new StringBuilder();

        for (int t = 0; t < _max; ++t) {
            /** append line separator **/
            if (t > 0) builder.append("\n\n");
            builder.append(
                    String.format(ResourceUtils.getString2(R.string.version_caption), titles[t],
                                  (t == 0) ? ResourceUtils.getString2(R.string.version_current) : ""));
            builder.append(caption[t]);
        }

        /**
         * Display alert.
         */
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setPositiveButton(okLabel(),
                                null);
        alert.setTitle(R.string.recent_changes);
        alert.setMessage(builder.toString());
        alert.setIcon(R.drawable.mbox_help);


        /** create the AlertDialog **/
        alert.show();
    }
}
