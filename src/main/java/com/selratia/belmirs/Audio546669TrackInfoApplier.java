/*
 * Shows track info built only from the item's own title and description: it removes dialog 3,
 * clears the owner's pending task and item, empties the artist, album, year and Shoutcast fields,
 * resets scrolling, then shows dialog 2.
 */
package com.selratia.belmirs;

	final class Audio546669TrackInfoApplier implements Runnable {
		final Audio546669 owner;
		final AudioItem item;

		Audio546669TrackInfoApplier(Audio546669 audio546669, AudioItem audioItem) {
			owner = audio546669;
			item = audioItem;
		}

		@Override
		public final void run() {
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
