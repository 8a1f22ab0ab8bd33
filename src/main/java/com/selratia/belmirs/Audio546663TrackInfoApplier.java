/*
 * Runnable that shows dialog 2 for an item without looked-up tags. It removes dialog 3 and clears
 * the owner's metadataTask and pendingTrack. It then fills title and description from the item,
 * blanks the other fields and resets the scroll position to 0.
 */
package com.selratia.belmirs;

final class Audio546663TrackInfoApplier implements Runnable {
    final AudioItem audioItem;
    final Audio546663 owner;

    Audio546663TrackInfoApplier(final Audio546663 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Both are cleared so that the owner no longer holds the finished task or the track that
        // was waiting for info.
        this.owner.metadataTask = null;
        this.owner.pendingTrack = null;

        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;

        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
