/*
 * Starts an activity of this package by its class name, through an explicit intent.
 */
package com.selratia.belmirs;

import android.app.Activity;
import android.content.Intent;

public class ActivityLauncher {
	public static void launch(Activity activity, String className) {
		activity.startActivity(new Intent().setClassName(activity, className));
	}
}
