/*
 * Receives the track-info result for one playlist item and fills the track-info fields of the
 * given Audio546665. It closes the progress dialog and stops the blink, then shows the track-info
 * dialog with the item's title and description.
 */
package com.selratia.belmirs;

final class AudioInfoCallback implements ResultCallback {

    // Instance data members.

    final Audio546665 audio;

    final AudioItem item;

    // Instance initializer/constructor.

    /*package*/ AudioInfoCallback(Audio546665 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    // Instance methods.

    /* (non-Javadoc)
     * @see com.selratia.belmirs.ResultCallback#onResult(com.selratia.belmirs.TrackInfo)
     */
    @Override
    public final void onResult(TrackInfo info) {
        // dialog 3: getting track info
        audio.removeDialog(3);
        audio.stopBlink();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindPlaylist();
        audio.showingTrackInfo = true;
        audio.startRefresh();
        // dialog 2: track info
        audio.showDialog(2);
    }
}
