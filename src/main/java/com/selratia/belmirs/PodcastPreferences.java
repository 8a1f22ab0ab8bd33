package com.selratia.belmirs;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {
	private static final String PLAYER_TYPE = "player_type";

	/**
	 * The player type stored in the app's default preferences, STREAM when none is.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
		return name != null ? PlayerType.valueOf(name) : PlayerType.STREAM;
	}
}
