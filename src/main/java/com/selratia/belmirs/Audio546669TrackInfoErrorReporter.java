/*
 * Removes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.selratia.belmirs;

import android.widget.Toast;

	final class Audio546669TrackInfoErrorReporter implements Runnable {
		final Audio546669 owner;

		Audio546669TrackInfoErrorReporter(Audio546669 audio546669) {
			owner = audio546669;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
					.show();
		}
	}
