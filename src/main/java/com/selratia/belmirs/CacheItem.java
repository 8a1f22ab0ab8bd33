package com.selratia.belmirs;

/**
 * One track's entry in an AudioCacheMap. The screens read its fields directly on their worker
 * threads, so the fields are volatile.
 */
public class CacheItem {
	public enum CacheState {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	public volatile CacheState state = CacheState.NONE;
	public volatile boolean downloaded;
	/**
	 * A bare name inside the cache folder, or "" when no file was chosen.
	 */
	public volatile String fileName = "";
	public volatile int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
