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
   * Only ERROR_HTTP and ERROR_NOT_STATUS keep the failed stream url in lastBadHtml; other codes are
   * ignored.
   */
  @Override
  public final void onError(String url, int errorCode)
  {
    if(errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_NOT_STATUS) {
      owner.lastBadHtml = url;
    }
  }
}
