package com.selratia.belmirs;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
  private final AudioItem item;
  TrackInfoDownloadListener(Audio546673 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void onLoaded(LoadResult result) {
    audio.onLoadTrackInfo(item, result);
  }
  @Override
  public final void onError(String badURL, int errorCode) {
    // Only codes -3 and -1 record the bad URL; every other code is ignored.
    switch (errorCode) {
      case -3:
      case -1:
        audio.lastBadUrl = badURL;
        break;
      default:
        break;
    }
  }
  
  private final Audio546673 audio;
}
