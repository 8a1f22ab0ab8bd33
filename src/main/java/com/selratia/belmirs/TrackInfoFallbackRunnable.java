/*
 * Closes dialog 3, clears the owner's pending task and item, and opens dialog 2 showing only the
 * track's own title and description, with the other fields blank and the scroll position reset to
 * the top.
 */
package com.selratia.belmirs;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio546671 owner;
	final AudioItem track;
	
	TrackInfoFallbackRunnable(Audio546671 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
