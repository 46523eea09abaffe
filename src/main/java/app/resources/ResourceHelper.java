/*
 * Looks up resources by name: one method finds the package that owns DialogIds.layoutId, and the
 * other reads a named string resource from a given package, yielding null when it cannot be found.
 */
package app.resources;

import android.content.Context;
import android.content.res.Resources;

import app.availability.DialogIds;

public final class ResourceHelper {

	// Falls back to the application's package name when the resource cannot be resolved.
	public static String getResourcePackageName2(Context paramContext) {
		String str;
		try {
			str = paramContext.getResources().getResourcePackageName(
					DialogIds.layoutId);
		} catch (android.content.res.Resources.NotFoundException localNotFoundException) {
			str = paramContext.getPackageName();
		}
		return str;
	}

	public static final String getStringByName(String name, Resources res,
			String packageName) {
		String ret = null;
		// getIdentifier returns 0 when no string with that name exists in the package, so 0 skips
		// the lookup and the method returns null.
		int localInt = res.getIdentifier(name, "string", packageName);
		if (localInt != 0)
			try {
				ret = res.getString(localInt);
			} catch (Resources.NotFoundException localNotFoundException) {
			}
		return ret;
	}

}
