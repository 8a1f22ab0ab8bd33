package com.selratia.belmirs;

final class Audio546667$17 implements ResultCallback {
	final Audio546667 owner;
	final AudioItem track;
	Audio546667$17(Audio546667 a, AudioItem i) {
		this.owner = a;
		this.track = i;
	}
	@Override
	public final void onResult(TrackInfo aTrackInfo) {
		// Dialog 3 is removed before dialog 2 opens. A null result still shows dialog 2, with the
		// track's title and description and blank artist, album and year.
		this.owner.removeDialog(3);
		Audio546667.resetTrackInfo(this.owner);
		this.owner.trackInfoTitle = this.track.title;
		if (aTrackInfo != null) {
			this.owner.trackInfoArtist = aTrackInfo.artist;
			this.owner.trackInfoAlbum  = aTrackInfo.album;
			this.owner.trackInfoYear   = aTrackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.track.description;
		Audio546667.applyTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		Audio546667.refreshTrackInfo(this.owner);
		this.owner.showDialog(2);
	}
}
