package com.selratia.belmirs;

/** Audio546670's jobs; tag-less files and unopenable assets show the track's title (Audio546670TrackInfoApplier). */
public class Audio546670Test extends ScreenJobsTest<Audio546670> {
	public Audio546670Test() {
		super(Audio546670.class, 2021, ARTIST_FIRST);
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
