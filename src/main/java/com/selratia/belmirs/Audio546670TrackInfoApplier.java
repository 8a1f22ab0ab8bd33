/*
 * Runs as a Runnable that fills Audio546670's track-info fields from one item alone, with no tags,
 * then replaces dialog 3 with dialog 2.
 */
package com.selratia.belmirs;

final class Audio546670TrackInfoApplier implements Runnable {
  final Audio546670 owner;
  final AudioItem item;

  Audio546670TrackInfoApplier(Audio546670 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.pendingTask = null;
    this.owner.pendingItem = null;
    this.owner.trackTitle = this.item.title;
    // Artist, album and year become empty strings rather than null, matching
    // Audio546670TrackInfoCallback when the tags are missing.
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
