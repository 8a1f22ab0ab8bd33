/*
 * Stand-in for the ad network wrapper: no ad SDK is part of this build, so it loads nothing and
 * leaves the ad layout as it is.
 */
package com.selratia.belmirs;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}
}
