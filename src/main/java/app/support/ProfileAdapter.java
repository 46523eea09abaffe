/*
 * Lists the profile names from the profiles string array, one profile_item row each, and sets each
 * row's icon from its position in that array.
 */
package app.support;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import it.medieval.blueftp.R;

/**
 * Adapter listing the profiles with their icons.
 */
public final class ProfileAdapter extends ArrayAdapter<String> {

    public ProfileAdapter(final Context ctx) {
        super(ctx, R.layout.profile_item, android.R.id.title, ctx.getResources().getStringArray(R.array.profiles));
    }

    @Override
    public final View getView(final int position, final View view, final ViewGroup group) {
        /** get base view **/
        final View rv = super.getView(position, view, group);
        /** set icon image **/
        if (rv != null) {
            /** get image **/
            final ImageView icon = (ImageView) rv.findViewById(android.R.id.icon);
            /** set icon resource **/
            if (icon != null) {
                // Icons follow array position: 0 gets path_share, 1 pref_opp and 2 prof_pbap. Any
                // other position keeps whatever icon the layout or a reused row already had, so
                // each new array entry needs its own case here.
                switch (position) {
            /** OPP */
            case 1:
                icon.setImageResource(R.drawable.pref_opp);
                break;
            /** PBAP */
            case 2:
                icon.setImageResource(R.drawable.prof_pbap);
                break;
            case 0:
                icon.setImageResource(R.drawable.path_share);
                break;
                }
            }
        }
        /** end method **/
        return rv;
    }
}
