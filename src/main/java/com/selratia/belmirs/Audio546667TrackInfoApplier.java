package com.selratia.belmirs;

final class Audio546667TrackInfoApplier implements Runnable {
	final Audio546667 owner;
	final AudioItem track;
	Audio546667TrackInfoApplier(Audio546667 a, AudioItem i) {
		this.owner = a;
		this.track = i;
	}
	@Override
	public final void run() {
		// Like the null-result path of the result callback, except that the pending item is
		// dropped before the fields are filled, not after.
		this.owner.removeDialog(3);
		this.owner.metadataTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.track.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.track.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
