/*
 * Tells the user with a long toast that track info could not be fetched, and leaves the owner's
 * track fields, pending task and pending item as they were.
 */
package com.selratia.belmirs;

import android.widget.Toast;

final class Audio546666TrackInfoErrorReporter implements Runnable {

  Audio546666TrackInfoErrorReporter(final Audio546666 owner) {
    this.owner = owner;
  }

  final Audio546666 owner;

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Dialog 3 is removed and dialog 2 is not shown.
    Toast.makeText(owner, com.selratia.belmirs.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
