package com.selratia.belmirs;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Audio546666's jobs; with nothing left to look up, its progress dialog goes. */
public class Audio546666Test extends ScreenJobsTest<Audio546666> {
	public Audio546666Test() {
		super(Audio546666.class, 2017, ARTIST_FIRST);
	}

	@Override
	String lastBadUrl() {
		return s.activity.lastBadHtml;
	}

	/** the progress dialog shown again with nothing to look up, as Android restores it after a recreation, is removed */
	@Override
	void moreTrackInfo() throws Exception {
		s.activity.showDialog(3);
		s.pump();
		assertNull(shadowOf(s.activity).getDialogById(3));
	}
}
