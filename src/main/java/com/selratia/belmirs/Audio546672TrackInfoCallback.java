package com.selratia.belmirs;

final class Audio546672TrackInfoCallback implements TrackInfoTask.Listener {
    final Audio546672 owner;
	final AudioItem item;

	Audio546672TrackInfoCallback(Audio546672 webview, final AudioItem it) {
		owner = webview;
		item = it;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
        // Fields are set before the refresh and showDialog(2), so the dialog shows this track. A
        // file without tags gives empty strings, and an empty title falls back to the item's.
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        // Always cleared, whether or not track info was returned.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
	}
}
