package com.selratia.belmirs;

final class Audio546666$17 implements TrackInfoTask.Listener {

  Audio546666$17(final Audio546666 this$0, final AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  final Audio546666 this$0;
  final AudioItem item;

  /**
   * The description always comes from item, and so does the title when the file has none. The
   * task gives "" for an absent tag, so dialog 2 never gets null for artist, album and year.
   */
  @Override
  public final void onTrackInfo(String title, String album, String artist, String year)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    
    this$0.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
    this$0.trackInfoArtist = artist;
    this$0.trackInfoAlbum = album;
    this$0.trackInfoYear = year;
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.pendingTrackItem = null;
    this$0.showDialog(2);
  }
}
