package com.selratia.belmirs;

final class Audio546666$17 implements ResultCallback {

  Audio546666$17(final Audio546666 this$0, final AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  final Audio546666 this$0;
  final AudioItem item;

  /**
   * Title and description always come from item. With null info, artist, album and year become
   * empty strings, so dialog 2 never gets null for them.
   */
  @Override
  public final void onResult(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.finishTrackInfoProcessing();
    
    this$0.trackInfoTitle = item.title;
    if(info != null) {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    }
    else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.releaseInfoLoader();
    this$0.showingTrackInfo = true;
    this$0.clearInfoDialogOwner();
    this$0.showDialog(2);
  }
}
