package com.selratia.belmirs;

	final class Audio546669$18 implements Runnable {
		final Audio546669 owner;
		final AudioItem val$item;

		Audio546669$18(Audio546669 audio546669, AudioItem audioItem) {
			owner = audio546669;
			val$item = audioItem;
		}

		@Override
		public final void run() {
			// Opens the same dialog as a successful lookup, filled only from the item's title and
			// description.
			owner.removeDialog(3);
			owner.pendingTask = null;
			owner.pendingItem = null;
			owner.trackInfoTitle = val$item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = val$item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
