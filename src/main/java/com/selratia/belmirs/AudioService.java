package com.selratia.belmirs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {
	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	public static void onPlaylistLoaded(Playlist p) {}
	public static void onPlaylistExpanded(Playlist p) {}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
