package com.selratia.belmirs;

/**
 * What owns cache entries and hears of their status changes: AudioCacheService.
 */
public interface CacheOwner {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
