/*
 * When run, closes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.selratia.belmirs;

import android.widget.Toast;

final class Audio546667TrackInfoErrorReporter implements Runnable {
	final Audio546667 owner;
	Audio546667TrackInfoErrorReporter(Audio546667 a) {
		this.owner = a;
	}
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
