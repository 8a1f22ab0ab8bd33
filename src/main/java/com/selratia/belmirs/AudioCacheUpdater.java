package com.selratia.belmirs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in a cache file that is no longer the service's
 * current one (AUDIO_CACHE_FILENAME). Its map is the registered one, or else read from the file;
 * KEY is marked downloaded and DOWNLOADED with the file at PATH, and the file is saved. Reports
 * SAVED or ERROR with the request's extras, so KEY, PATH and the autoplay extras come back.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.selratia.belmirs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.selratia.belmirs.extra.KEY");
		String path = intent.getStringExtra("com.selratia.belmirs.extra.PATH");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, fileName);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent resultIntent = new Intent("com.selratia.belmirs.AudioCacheUpdater.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
