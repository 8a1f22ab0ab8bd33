package com.selratia.belmirs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups: attributes to resources, styles to themed contexts, and the colours of a theme.
 */
public class ThemeUtils {
	/**
	 * The resource an attribute of the context's theme points at, or 0 when it is unset.
	 */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	public static Context resolveTheme(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	public static int getTextColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	public static int getSecondaryTextColor(Context themed, int fallback) {
		TypedValue value = new TypedValue();
		if (!themed.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true))
			return fallback;
		return colorOf(themed, value);
	}

	public static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return colorOf(context, value);
	}

	/**
	 * The context themed as the named activity is, or the context itself when the activity is
	 * unknown.
	 */
	public static Context getThemeAttributes(Context context, String activityClassName) {
		try {
			int theme = context.getPackageManager().getActivityInfo(new ComponentName(context, activityClassName), 0).getThemeResource();
			return new ContextThemeWrapper(context, theme);
		} catch (PackageManager.NameNotFoundException e) {
			return context;
		}
	}

	private static int colorOf(Context context, TypedValue value) {
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
			return value.data;
		return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
	}
}
