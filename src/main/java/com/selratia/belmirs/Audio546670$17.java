package com.selratia.belmirs;

final class Audio546670$17 implements TrackInfoTask.Listener {
  final Audio546670 this$0;
  final AudioItem val$item;

  Audio546670$17(Audio546670 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(String title, String album, String artist, String year)
  {
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    // Title and description always come from the item. Without tags, artist, album and year
    // are cleared so earlier values do not linger. Dialog 2 is shown last, after the fields are
    // set.
    this.this$0.trackTitle = this.val$item.title;
    if (artist != null && album != null && year != null)
    {
      this.this$0.trackArtist = artist;
      this.this$0.trackAlbum = album;
      this.this$0.trackYear = year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingItem = null;
    this.this$0.showDialog(2);
  }
}
