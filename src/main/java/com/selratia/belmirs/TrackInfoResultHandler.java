package com.selratia.belmirs;

//Displays the extracted track info
final class TrackInfoResultHandler implements ResultCallback {
	final Audio546671 owner;
	final AudioItem item;
	
	TrackInfoResultHandler(Audio546671 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo trackInfo) {
		// Fields are filled and views refreshed before showDialog(2), so the dialog opens with
		// current values.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with title and description only.
		if ( (trackInfo != null)
				 ) {
			owner.trackInfoArtist = ((TrackInfo)trackInfo).artist;
			owner.trackInfoAlbum = ((TrackInfo)trackInfo).album;
			owner.trackInfoYear = ((TrackInfo)trackInfo).year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.startRefreshAnimation();
		owner.showDialog(2);
	}
}
