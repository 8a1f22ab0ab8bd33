/*
 * Runnable that removes dialog 3 from its Audio546672 owner and then shows the
 * unable_to_get_track_info string as a long Toast.
 */
package com.selratia.belmirs;

import android.widget.Toast;

final class Audio546672TrackInfoErrorReporter implements Runnable {
	final Audio546672 owner;

	Audio546672TrackInfoErrorReporter(Audio546672 webview) {
		super();
		owner = webview;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
	}
}
