package com.selratia.belmirs;

import android.widget.Toast;

final class Audio546670$19 implements Runnable {
  final Audio546670 this$0;

  Audio546670$19(Audio546670 paramAudio546670)
  {
    this.this$0 = paramAudio546670;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dialog 3 is dismissed before the toast. 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
