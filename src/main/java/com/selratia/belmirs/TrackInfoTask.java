package com.selratia.belmirs;

import android.os.AsyncTask;

/**
 * The track-info lookups a screen runs while its progress dialog shows; the screen holds the task
 * only to cancel it. Each task hands its result to its listener from onPostExecute, so on the main
 * thread, and never once cancel(true) has been called.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
	/**
	 * Receives a file's tags. An absent tag is "", and a file that can't be read gives "" for all four.
	 */
	interface Listener {
		void onTrackInfo(String title, String album, String artist, String year);
	}
}
