/*
 * Runs ScreenJobsTest's shared checks on Audio546668, whose last bad URL is lastBadHtml.
 */
package com.selratia.belmirs;

public class Audio546668Test extends ScreenJobsTest<Audio546668> {
	public Audio546668Test() {
		super(Audio546668.class, 2019, ALBUM_FIRST);
	}

	@Override
	String lastBadUrl() {
		return s.activity.lastBadHtml;
	}
}
