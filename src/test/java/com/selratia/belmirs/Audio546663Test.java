/*
 * Runs ScreenJobsTest's shared checks on Audio546663, whose last bad URL is lastBadHtml.
 */
package com.selratia.belmirs;

public class Audio546663Test extends ScreenJobsTest<Audio546663> {
	public Audio546663Test() {
		super(Audio546663.class, 2016, ARTIST_FIRST);
	}

	@Override
	String lastBadUrl() {
		return s.activity.lastBadHtml;
	}
}
