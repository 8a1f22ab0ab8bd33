package com.selratia.belmirs;

/** Audio546667's jobs; a tag-less file or an asset that can't be opened shows the title-only dialog (Audio546667TrackInfoApplier). */
public class Audio546667Test extends ScreenJobsTest<Audio546667> {
	public Audio546667Test() {
		super(Audio546667.class, 2018, ARTIST_FIRST);
	}

	@Override
	String lastBadUrl() {
		return s.activity.lastBadHtml;
	}

	@Override
	void moreTrackInfo() throws Exception {
		untaggedFileAndUnreadableAssetShowTheTitle();
	}
}
