package com.selratia.belmirs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  TrackInfoErrorRunnable(Audio546673 _trackInfoDialog) {
    trackInfoDialog = _trackInfoDialog;
   }
  @Override
  public final void run() {
      // Removes dialog 3 and shows a long toast instead of an info dialog. Audio546673 serves as
      // the Toast's Context.
      trackInfoDialog.removeDialog(3);
      Toast.makeText(
          trackInfoDialog, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  private final Audio546673 trackInfoDialog;
}
