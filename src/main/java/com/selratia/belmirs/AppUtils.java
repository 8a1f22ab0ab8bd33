/*
 * Gets the string resource id of the app's label from its application info, and resolves any
 * string id to text.
 */
package com.selratia.belmirs;

import android.content.Context;

public class AppUtils {
	public static int getAppNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int id) {
		return context.getString(id);
	}
}
