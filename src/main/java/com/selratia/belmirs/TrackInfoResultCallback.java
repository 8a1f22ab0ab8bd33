package com.selratia.belmirs;

final class TrackInfoResultCallback implements TrackInfoTask.Listener {
  private final AudioItem item;
  TrackInfoResultCallback(Audio546673 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void onTrackInfo(String title, String album, String artist, String year) {
    // Dialog 3 is removed and the task dropped before the fields are filled and dialog 2 is
    // shown.
    audio.removeDialog(3);
    audio.infoTask = null;
    // An empty tag title falls back to the playlist title.
    audio.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
    // A file that can't be read gives empty strings, so no field keeps a value from an earlier
    // item.
    audio.trackInfoArtist = artist;
    audio.trackInfoAlbum = album;
    audio.trackInfoYear = year;
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.pendingItem = null;
    audio.showDialog(2);
  }
  
  private final Audio546673 audio;
}
