package com.selratia.belmirs;

final class Audio546670$17 implements ResultCallback {
  final Audio546670 this$0;
  final AudioItem val$item;

  Audio546670$17(Audio546670 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.stopMenuProgress();
    // Title and description always come from the item. With no trackInfo, artist, album and year
    // are cleared so earlier values do not linger. Dialog 2 is shown last, after the fields are
    // set.
    this.this$0.trackTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.refreshTrackInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.updateTrackInfoLayout();
    this.this$0.showDialog(2);
  }
}
