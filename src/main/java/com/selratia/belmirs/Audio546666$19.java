package com.selratia.belmirs;

import android.widget.Toast;

final class Audio546666$19 implements Runnable {

  Audio546666$19(final Audio546666 this$0) {
    this.this$0 = this$0;
  }

  final Audio546666 this$0;

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed and dialog 2 is not shown.
    Toast.makeText(this$0, com.selratia.belmirs.R.string.unable_to_get_track_info, 1).show();
  }
}
