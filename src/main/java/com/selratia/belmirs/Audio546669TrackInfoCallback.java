/*
 * Fills the owner's track-info fields from a finished tag read and opens dialog 2, after removing
 * dialog 3 and clearing the pending task and item.
 */
package com.selratia.belmirs;

	final class Audio546669TrackInfoCallback implements TrackInfoTask.Listener {
		final Audio546669 owner;
		final AudioItem item;

		Audio546669TrackInfoCallback(Audio546669 audio546669, AudioItem audioItem) {
			owner = audio546669;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(String title, String album, String artist, String year) {
			owner.removeDialog(3);
			owner.pendingTask = null;
			// Title and description always come from the item, never from the loaded track info.
			owner.trackInfoTitle = item.title;
			// Artist, album and year are taken only together; if any one is null, all three become
			// "", so dialog 2 shows neither null nor a value from an earlier track.
			if (artist != null && album != null && year != null) {
				owner.trackInfoArtist = artist;
				owner.trackInfoAlbum = album;
				owner.trackInfoYear = year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.pendingItem = null;
			owner.showDialog(2);
		}
	}
