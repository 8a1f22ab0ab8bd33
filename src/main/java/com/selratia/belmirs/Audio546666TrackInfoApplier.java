package com.selratia.belmirs;

final class Audio546666TrackInfoApplier implements Runnable {

  Audio546666TrackInfoApplier(final Audio546666 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  final Audio546666 owner;
  final AudioItem item;

  /**
   * Sets the same fields as Audio546666TrackInfoCallback does for a file without tags, but the pending item is
   * cleared before the fields are set.
   */
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.pendingTrackItem = null;
    
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
