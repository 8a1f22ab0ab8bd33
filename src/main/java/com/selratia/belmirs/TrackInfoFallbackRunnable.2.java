package com.selratia.belmirs;

final class TrackInfoFallbackRunnable implements Runnable {
  private final AudioItem item;
  TrackInfoFallbackRunnable(Audio546673 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void run() {
      // Same fields as a null result, but checkShowTrackInfo runs before they are filled and
      // before showingTrackInfo is set.
      audio.removeDialog(3);
      audio.cancelTrackInfoTimeout();
      audio.checkShowTrackInfo();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.updateTrackInfoDialog();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
  }
  
  private final Audio546673 audio;
}
