package app.support;

import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import it.medieval.blueftp.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Access to the "More" item of the options menu.
 */
public final class MoreItemHelper {

    /**
     * Gets option item menu "More" Text View.
     */
    public static final TextView getMoreItemView(final Menu menu) {
        try {
            /** get menu view **/
            final Method met = menu.getClass().getDeclaredMethod("getMenuView", int.class, ViewGroup.class);
            // Reaches into the platform menu implementation; any failure returns null.
            met.setAccessible(true);
            /** get the menu view of type 0 **/
            Object cards = met.invoke(menu, Integer.valueOf(0), null);

            /** Gets menu view **/
            Field field = cards.getClass().getDeclaredField("mMoreItemView");
            field.setAccessible(true);

            /** return TextView **/
            return (TextView) field.get(cards);
        } catch (final Throwable t) {}

        /** return null if not found **/
        return null;
    }

    /**
     * Replace "More" string with platform specific string.
     */
    public static final void setMoreLabel(final TextView text) {
        // A null view, such as from a failed lookup, is ignored.
        try {
            if (text != null) {
                text.setText(R.string.common_more);
            }
        } catch (final Throwable t) {}
    }

    /**
     * Sets the given label on the view.
     */
    public static final void setLabelText(final TextView text, final CharSequence label) {
        try {
            if (text != null) {
                text.setText(label);
            }
        } catch (final Throwable t) {}
    }
}
