package com.selratia.belmirs;

final class Audio546672TrackInfoApplier implements Runnable {
    final Audio546672 owner;
	final AudioItem item;

	Audio546672TrackInfoApplier(Audio546672 webview, final AudioItem it) {
		owner = webview;
		item = it;
	}

	@Override
	public final void run() {
        // This fills only the title and description and blanks the rest. Unlike the callback path,
        // it clears the pending item before setting the fields.
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
