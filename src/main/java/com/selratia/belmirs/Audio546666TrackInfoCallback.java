package com.selratia.belmirs;

final class Audio546666TrackInfoCallback implements TrackInfoTask.Listener {

  Audio546666TrackInfoCallback(final Audio546666 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  final Audio546666 owner;
  final AudioItem item;

  /**
   * The description always comes from item, and so does the title when the file has none. The
   * task gives "" for an absent tag, so dialog 2 never gets null for artist, album and year.
   */
  @Override
  public final void onTrackInfo(String title, String album, String artist, String year)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    
    owner.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
    owner.trackInfoArtist = artist;
    owner.trackInfoAlbum = album;
    owner.trackInfoYear = year;
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingTrackItem = null;
    owner.showDialog(2);
  }
}
