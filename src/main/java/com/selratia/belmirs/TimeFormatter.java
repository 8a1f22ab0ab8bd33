package com.selratia.belmirs;

import java.util.Locale;

public class TimeFormatter {
	/**
	 * A time in milliseconds as minutes and seconds, "m:ss"; a negative (unknown) time is "0:00".
	 */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
