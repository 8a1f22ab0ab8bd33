/*
 * Runs ScreenJobsTest's shared checks on Audio546662, whose last bad URL is lastBadHtml.
 */
package com.selratia.belmirs;

public class Audio546662Test extends ScreenJobsTest<Audio546662> {
	public Audio546662Test() {
		super(Audio546662.class, 2015, ALBUM_FIRST);
	}

	@Override
	String lastBadUrl() {
		return s.activity.lastBadHtml;
	}
}
