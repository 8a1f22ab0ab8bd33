package com.selratia.belmirs;

final class Audio546666DownloadCallback implements StreamInfoTask.DownloadListener {

  Audio546666DownloadCallback(final Audio546666 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  final Audio546666 owner;
  final AudioItem item;

  @Override
  public final void onMetadata(StreamMetadata result)
  {
    owner.showTrackInfo(item, result);
  }

  /**
   * Only error codes -3 and -1 keep the failed stream url in lastBadHtml; other codes are ignored.
   */
  @Override
  public final void onError(String url, int errorCode)
  {
    if(errorCode == -3 || errorCode == -1) {
      owner.lastBadHtml = url;
    }
  }
}
