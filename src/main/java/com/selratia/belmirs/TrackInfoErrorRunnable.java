/*
 * Closes dialog 3 on the owner and shows a long toast saying that the track info could not be
 * fetched.
 */
package com.selratia.belmirs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio546671 owner;
	
	TrackInfoErrorRunnable(Audio546671 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
