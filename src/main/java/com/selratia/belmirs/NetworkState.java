package com.selratia.belmirs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The device conditions the audio cache depends on. The cached files live on external storage;
 * downloads need a connection.
 */
public final class NetworkState {
	/**
	 * The application Context, stored when AudioCacheService is created; null before that.
	 */
	static Context context;

	private NetworkState() {
	}

	/**
	 * Whether the cached files can be reached: the external storage is mounted. Downloads and
	 * deletes both work on it. A connection is not needed for that, so losing one keeps the
	 * downloaded flags; the network is left to the download itself, whose failure is its ERROR.
	 */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Whether queued downloads may start: a network is connected. True while no Context is
	 * known yet.
	 */
	public static boolean isDownloadAllowed() {
		Context context = NetworkState.context;
		if (context == null) return true;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
