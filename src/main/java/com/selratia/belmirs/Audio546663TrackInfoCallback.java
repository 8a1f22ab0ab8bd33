package com.selratia.belmirs;

/**
 * Shows track info dialog 2 once a lookup returns. A failed lookup still shows the dialog, with
 * artist, album and year left blank.
 */
final class Audio546663TrackInfoCallback implements TrackInfoTask.Listener {
    private final AudioItem audioItem;
    private final Audio546663 owner;

    Audio546663TrackInfoCallback(final Audio546663 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;

        this.owner.trackInfoTitle = this.audioItem.title;

        // A failed lookup gives empty tags.
        this.owner.trackInfoArtist = artist;
        this.owner.trackInfoAlbum = album;
        this.owner.trackInfoYear = year;

        // This field is always cleared here, whatever the lookup returned.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;

        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrack = null;
        this.owner.showDialog(2);
    }
}
