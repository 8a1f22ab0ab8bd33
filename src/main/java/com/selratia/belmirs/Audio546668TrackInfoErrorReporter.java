/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the owner
 * as Context.
 */
package com.selratia.belmirs;

import android.widget.Toast;

final class Audio546668TrackInfoErrorReporter implements Runnable {
	final Audio546668 owner;

	Audio546668TrackInfoErrorReporter(Audio546668 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
