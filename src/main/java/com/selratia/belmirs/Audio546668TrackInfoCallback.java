package com.selratia.belmirs;

final class Audio546668TrackInfoCallback implements TrackInfoTask.Listener {
	final Audio546668 owner;
	private final AudioItem item;

	Audio546668TrackInfoCallback(Audio546668 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackTitle = item.title;
		// A file without tags gives "" for artist, album and year, so nothing from the previous
		// track remains.
		owner.trackArtist = artist;
		owner.trackAlbum = album;
		owner.trackYear = year;
		// Always cleared, even when a result is present.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Set before showDialog(2), so the flag is already true when the dialog is shown.
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
