/*
 * Shows the track-info dialog for one item from its own title and description alone, with artist,
 * album, year and the shoutcast field left blank. It matches the null-result path of
 * AudioInfoCallback, except that startRefresh runs before the fields are set.
 */
package com.selratia.belmirs;

final class AudioInfoFallbackTask implements Runnable {

    // Instance data members.

    final Audio546665 audio;

    final AudioItem item;

    // Instance initializer/constructor.

    /*package*/ AudioInfoFallbackTask(Audio546665 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    // Instance methods.

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // dialog 3: getting track info
        audio.removeDialog(3);
        audio.stopBlink();
        audio.startRefresh();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindPlaylist();
        audio.showingTrackInfo = true;
        // dialog 2: track info
        audio.showDialog(2);
    }
}
