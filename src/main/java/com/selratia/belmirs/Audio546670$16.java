package com.selratia.belmirs;

final class Audio546670$16 implements StreamInfoTask.DownloadListener {
  final Audio546670 this$0;
  final AudioItem val$item;

  Audio546670$16(Audio546670 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the string. Other codes leave lastBadHtml unchanged.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }

  @Override
  public final void onMetadata(StreamMetadata paramStreamMetadata)
  {
    // Uses the item captured when the listener was made.
    this.this$0.showStreamInfo(this.val$item, paramStreamMetadata);
  }
}
