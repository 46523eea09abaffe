/*
 * Returns the resource id of the given Icon.
 */
package app.icon;

import android.graphics.drawable.Icon;

public final class IconResId {

	public static int getIconResId(Icon icon) {
		return (icon.getResId());
	}
}
