package com.selratia.belmirs;

final class Audio546666$16 implements TrackInfoDownloader.DownloadListener {

  Audio546666$16(final Audio546666 this$0, final AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  final Audio546666 this$0;
  final AudioItem item;

  @Override
  public final void onLoaded(LoadResult result)
  {
    this$0.showTrackInfo(item, result);
  }

  /**
   * Only error codes -3 and -1 keep the returned html in lastBadHtml; other codes are ignored.
   */
  @Override
  public final void onError(String html, int errorCode)
  {
    if(errorCode == -3 || errorCode == -1) {
      this$0.lastBadHtml = html;
    }
  }
}
