/*
 * Returns the type code of the given Icon.
 */
package app.icon;

import android.graphics.drawable.Icon;

public final class IconType {

	public static int getIconType(Icon icon) {
		return (icon.getType());
	}
}
