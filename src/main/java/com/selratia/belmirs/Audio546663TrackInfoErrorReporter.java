/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the owner as the Toast context.
 */
package com.selratia.belmirs;

import android.widget.Toast;

final class Audio546663TrackInfoErrorReporter implements Runnable {
    private final Audio546663 owner;

    Audio546663TrackInfoErrorReporter(final Audio546663 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
