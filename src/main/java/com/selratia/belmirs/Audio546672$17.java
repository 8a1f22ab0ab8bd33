package com.selratia.belmirs;

final class Audio546672$17 implements ResultCallback {
    final Audio546672 owner;
	final AudioItem item;

	Audio546672$17(Audio546672 webview, final AudioItem it) {
		owner = webview;
		item = it;
	}

	@Override
	public final void onResult(TrackInfo track) {
        // Fields are set before the refresh and showDialog(2), so the dialog shows this track. A
        // null track gives empty strings instead of null.
        owner.removeDialog(3);
        Audio546672.clearPendingState(owner);
        owner.trackInfoTitle = item.title;
        if (track != null) {
	        owner.trackInfoArtist = track.artist;
	        owner.trackInfoAlbum = track.album;
	        owner.trackInfoYear = track.year;
        } else {
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
        }
        // Always cleared, whether or not track info was returned.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio546672.refreshTrackInfoDisplay(owner);
        owner.showingTrackInfo = true;
        Audio546672.prepareTrackInfoView(owner);
        owner.showDialog(2);
	}
}
