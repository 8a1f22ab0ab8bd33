package com.selratia.belmirs;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a toast; the track-info fields are left unchanged.
 */
final class AudioInfoErrorTask implements Runnable {

    // Instance data members.

    final Audio546665 audio;

    // Instance initializer/constructor.

    /*package*/ AudioInfoErrorTask(Audio546665 audio) {
        super();
        this.audio = audio;
    }

    // Instance methods.

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // dialog 3: getting track info
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
