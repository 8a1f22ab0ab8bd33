package com.selratia.belmirs;

//Displays the extracted track info
final class TrackInfoResultHandler implements TrackInfoTask.Listener {
	final Audio546671 owner;
	final AudioItem item;
	
	TrackInfoResultHandler(Audio546671 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		// Fields are filled and the scroll position reset before showDialog(2), so the dialog
		// opens with current values.
		owner.removeDialog(3);
		owner.pendingTask = null;
		// An empty tag title falls back to the item's title.
		owner.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
		// A file without tags (all "") still shows the dialog, with title and description only.
		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
