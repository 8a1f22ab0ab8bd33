package com.selratia.belmirs;

import android.content.Context;

/**
 * What a dashboard adapter asks of its activity: the classes its tiles open and how a tile binds.
 */
public interface ActivityDelegate {
	String[] getClassNamesArray(Context context);

	BindingUtils getItemBindingUtils();
}
