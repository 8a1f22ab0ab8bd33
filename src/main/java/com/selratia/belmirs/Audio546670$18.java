package com.selratia.belmirs;

final class Audio546670$18 implements Runnable {
  final Audio546670 this$0;
  final AudioItem val$item;

  Audio546670$18(Audio546670 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    this.this$0.pendingItem = null;
    // Shows the item's title and description with artist, album, year and shoutcast cleared, as
    // when no track info is available.
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
