/*
 * Shows track info built only from the item. It closes dialog 3, clears the owner's pending task
 * and item, and sets the title and description. It sets the tag fields to empty strings and resets
 * the scroll, then shows dialog 2.
 */
package com.selratia.belmirs;

@SuppressWarnings("PMD")
final class Audio546668TrackInfoApplier implements Runnable {
	final Audio546668 owner;
	private final AudioItem item;

	Audio546668TrackInfoApplier(Audio546668 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingTrackItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
