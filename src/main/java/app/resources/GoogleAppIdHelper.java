/*
 * Initializes shared app state, then reads the string resource named google_app_id from the
 * package named by paramAppId, or, when that is empty, from the package that owns
 * DialogIds.layoutId.
 */
package app.resources;

import android.content.Context;
import android.text.TextUtils;

import common.AppInitializer;

public final class GoogleAppIdHelper {

	public static String getGoogleAppId(Context paramContext,
			String paramApiProjectId, String paramAppId) {
		AppInitializer.init(paramContext);
		return ResourceHelper.getStringByName(
				"google_app_id",
				paramContext.getResources(),
				TextUtils.isEmpty(paramAppId) ? ResourceHelper
						.getResourcePackageName2(paramContext) : paramAppId);
	}

}
