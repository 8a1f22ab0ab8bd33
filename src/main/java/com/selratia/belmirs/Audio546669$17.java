package com.selratia.belmirs;

	final class Audio546669$17 implements ResultCallback {
		final Audio546669 owner;
		final AudioItem val$item;

		Audio546669$17(Audio546669 audio546669, AudioItem audioItem) {
			owner = audio546669;
			val$item = audioItem;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			owner.removeDialog(3);
			Audio546669.access$4500(owner);
			// Title and description always come from the item, never from the loaded track info.
			owner.trackInfoTitle = val$item.title;
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = val$item.description;
			Audio546669.access$4300(owner);
			owner.showingTrackInfo = true;
			Audio546669.access$4700(owner);
			owner.showDialog(2);
		}
	}
