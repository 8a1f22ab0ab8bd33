package com.selratia.belmirs;

import static com.selratia.belmirs.ScreenTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Audio546671's jobs; its lookups forget the pending track, and an unopenable asset ends in a toast naming it. */
public class Audio546671Test extends ScreenJobsTest<Audio546671> {
	public Audio546671Test() {
		super(Audio546671.class, 2022, ALBUM_FIRST);
	}

	@Override
	String lastBadUrl() {
		return s.activity.lastBadHtml;
	}

	@Override
	void assetInfoShown() {
		assertNull(s.activity.pendingItem);
	}

	/** an asset file that cannot be opened ends in a toast that names the track */
	@Override
	void moreTrackInfo() throws Exception {
		askInfoOfUnreadableAsset();
		assertEquals("Error getting track info " + theme + " Overture", toast());
	}
}
