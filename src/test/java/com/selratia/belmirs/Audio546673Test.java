/*
 * Runs ScreenJobsTest's shared checks on Audio546673, which reports its last bad URL through
 * lastBadUrl.
 */
package com.selratia.belmirs;

public class Audio546673Test extends ScreenJobsTest<Audio546673> {
	public Audio546673Test() {
		super(Audio546673.class, 2024, ARTIST_FIRST);
	}

	@Override
	String lastBadUrl() {
		return s.activity.lastBadUrl;
	}
}
