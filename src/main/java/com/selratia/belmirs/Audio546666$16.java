package com.selratia.belmirs;

final class Audio546666$16 implements StreamInfoTask.DownloadListener {

  Audio546666$16(final Audio546666 this$0, final AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  final Audio546666 this$0;
  final AudioItem item;

  @Override
  public final void onMetadata(StreamMetadata result)
  {
    this$0.showTrackInfo(item, result);
  }

  /**
   * Only error codes -3 and -1 keep the failed stream url in lastBadHtml; other codes are ignored.
   */
  @Override
  public final void onError(String url, int errorCode)
  {
    if(errorCode == -3 || errorCode == -1) {
      this$0.lastBadHtml = url;
    }
  }
}
