package com.selratia.belmirs;

final class Audio546666$18 implements Runnable {

  Audio546666$18(final Audio546666 this$0, final AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  final Audio546666 this$0;
  final AudioItem item;

  /**
   * Sets the same fields as Audio546666$17 does for a file without tags, but the pending item is
   * cleared before the fields are set.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingTrackItem = null;
    
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
