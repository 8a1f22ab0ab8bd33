/*
 * Runs ScreenJobsTest's shared checks on Audio546669, whose last bad URL is lastBadHtml.
 */
package com.selratia.belmirs;

public class Audio546669Test extends ScreenJobsTest<Audio546669> {
	public Audio546669Test() {
		super(Audio546669.class, 2020, ARTIST_FIRST);
	}

	@Override
	String lastBadUrl() {
		return s.activity.lastBadHtml;
	}
}
