/*
 * Takes a track-info lookup result for one item and shows dialog 2 with it, after removing dialog
 * 3 and calling stopSpinner. Title and description always come from the item. Artist, album and
 * year come from the result, or are blank when the result is null.
 */
package com.selratia.belmirs;

final class Audio546662TrackInfoCallback implements ResultCallback {
    private final AudioItem audioItem;
    private final Audio546662 owner;

    Audio546662TrackInfoCallback(final Audio546662 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.stopSpinner();

        this.owner.trackInfoTitle = this.audioItem.title;

        // A null result stores blank strings, so values from the previous track are not left
        // behind.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;

        this.owner.playTrackInfoAnimations();
        this.owner.showingTrackInfo = true;
        // Unlike Audio546662TrackInfoApplier, removeStreamMetadataService is called after the
        // animations start, right before showDialog.
        this.owner.removeStreamMetadataService();
        this.owner.showDialog(2);
    }
}
