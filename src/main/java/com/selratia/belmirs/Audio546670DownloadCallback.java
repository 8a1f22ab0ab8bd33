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
    // Only codes -3 and -1 record the string. Other codes leave lastBadHtml unchanged.
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = url;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    // Uses the item captured when the listener was made.
    this.owner.showStreamInfo(this.item, metadata);
  }
}
