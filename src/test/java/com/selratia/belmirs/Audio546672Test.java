package com.selratia.belmirs;

import static com.selratia.belmirs.ScreenTestSupport.toast;
import static org.junit.Assert.assertEquals;

/** Audio546672's jobs; an asset that can't be opened ends the lookup with a message. */
public class Audio546672Test extends ScreenJobsTest<Audio546672> {
	public Audio546672Test() {
		super(Audio546672.class, 2023, ARTIST_FIRST);
	}

	@Override
	String lastBadUrl() {
		return s.activity.lastBadHtml;
	}

	/** an asset that cannot be opened ends the lookup with a message */
	@Override
	void moreTrackInfo() throws Exception {
		askInfoOfUnreadableAsset();
		assertEquals("Unable to read the track info", toast());
	}
}
