package com.selratia.belmirs;

final class Audio546667TrackInfoCallback implements TrackInfoTask.Listener {
	final Audio546667 owner;
	final AudioItem track;
	Audio546667TrackInfoCallback(Audio546667 a, AudioItem i) {
		this.owner = a;
		this.track = i;
	}
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		// Dialog 3 is removed before dialog 2 opens. A file without tags still shows dialog 2, with
		// the track's title and description and blank artist, album and year.
		this.owner.removeDialog(3);
		this.owner.metadataTask = null;
		this.owner.trackInfoTitle = this.track.title;
		this.owner.trackInfoArtist = artist;
		this.owner.trackInfoAlbum  = album;
		this.owner.trackInfoYear   = year;
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.track.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingItem = null;
		this.owner.showDialog(2);
	}
}
