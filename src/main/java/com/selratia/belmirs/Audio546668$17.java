package com.selratia.belmirs;

final class Audio546668$17 implements ResultCallback {
	final Audio546668 owner;
	private final AudioItem item;

	Audio546668$17(Audio546668 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo result) {
		owner.removeDialog(3);
		Audio546668.access$4500(owner);
		owner.trackTitle = item.title;
		// With no result, artist, album and year are blanked so nothing from the previous track
		// remains.
		if (result != null) {
			owner.trackArtist = result.artist;
			owner.trackAlbum = result.album;
			owner.trackYear = result.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// Always cleared, even when a result is present.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio546668.access$4300(owner);
		// Set before showDialog(2), so the flag is already true when the dialog is shown.
		owner.showingTrackInfo = true;
		Audio546668.access$4700(owner);
		owner.showDialog(2);
	}
}
