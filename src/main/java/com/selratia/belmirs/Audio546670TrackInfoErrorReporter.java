/*
 * Shows a long toast that track info could not be fetched, and leaves the owner's track fields,
 * pending task and pending item unchanged.
 */
package com.selratia.belmirs;

import android.widget.Toast;

final class Audio546670TrackInfoErrorReporter implements Runnable {
  final Audio546670 owner;

  Audio546670TrackInfoErrorReporter(Audio546670 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is dismissed before the toast.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
