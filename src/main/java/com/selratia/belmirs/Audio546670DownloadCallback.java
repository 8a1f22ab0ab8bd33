/*
 * Passes a StreamInfoTask's results for one track back to its Audio546670 owner. Metadata is shown
 * with that track, and errors only touch owner state as onError's comment says.
 */
package com.selratia.belmirs;

final class Audio546670DownloadCallback implements StreamInfoTask.DownloadListener {
  final Audio546670 owner;
  final AudioItem item;

  Audio546670DownloadCallback(Audio546670 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only ERROR_HTTP and ERROR_NOT_STATUS record the string. Other codes leave lastBadHtml unchanged.
    if ((code == StreamInfoTask.ERROR_HTTP) || (code == StreamInfoTask.ERROR_NOT_STATUS))
      this.owner.lastBadHtml = url;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    // The stored item goes along because the metadata alone does not say which track it describes.
    this.owner.showStreamInfo(this.item, metadata);
  }
}
