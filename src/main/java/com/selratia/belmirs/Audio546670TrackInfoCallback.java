package com.selratia.belmirs;

final class Audio546670TrackInfoCallback implements TrackInfoTask.Listener {
  final Audio546670 owner;
  final AudioItem item;

  Audio546670TrackInfoCallback(Audio546670 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(String title, String album, String artist, String year)
  {
    this.owner.removeDialog(3);
    this.owner.pendingTask = null;
    // Title and description always come from the item. Without tags, artist, album and year
    // are cleared so earlier values do not linger. Dialog 2 is shown last, after the fields are
    // set.
    this.owner.trackTitle = this.item.title;
    if (artist != null && album != null && year != null)
    {
      this.owner.trackArtist = artist;
      this.owner.trackAlbum = album;
      this.owner.trackYear = year;
    }
    else
    {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.pendingItem = null;
    this.owner.showDialog(2);
  }
}
