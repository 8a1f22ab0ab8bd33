package com.selratia.belmirs;

final class TrackInfoResultCallback implements ResultCallback {
  private final AudioItem item;
  TrackInfoResultCallback(Audio546673 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void onResult(TrackInfo trackInfo) {
    // Dialog 3 is removed and the timeout cancelled before the fields are filled and dialog 2 is
    // shown.
    audio.removeDialog(3);
    audio.cancelTrackInfoTimeout();
    audio.trackInfoTitle = item.title;
    // A null result gives empty strings, so no field keeps a value from an earlier item.
    if (trackInfo != null) {
        audio.trackInfoArtist = trackInfo.artist;
        audio.trackInfoAlbum = trackInfo.album;
        audio.trackInfoYear = trackInfo.year;
    }
    else {
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoDialog();
    audio.showingTrackInfo = true;
    audio.checkShowTrackInfo();
    audio.showDialog(2);
  }
  
  private final Audio546673 audio;
}
