/*
 * Keeps an in-memory map of audio URLs to cached files for the current cache file and drives
 * worker services through local broadcasts: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read a map under a file name, and AudioCacheUpdater records downloads
 * that belong to a cache file other than the current one. Requests arrive as start intents or as
 * calls through the binder. Each worker reports back by broadcast to one of four inner receivers,
 * which update item statuses and rebroadcast AudioCache events. Shared state includes the current
 * file name, the names of the save and load in flight, the set of downloading URLs with a counter
 * that holds the foreground, and change and save times that decide whether a save is needed.
 */
package com.selratia.belmirs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheOwner so bound screens can query and change items through the methods below,
 * while the same work can also be requested by start intents.
 */
public class AudioCacheService extends Service implements CacheOwner {
	/**
	 * Shared by every instance and by anything calling getMap, and created on the first
	 * registerMap; ConcurrentHashMap rejects null keys and values, which is why registerMap
	 * removes the entry instead of storing a null map.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Starts empty so the first setCurrentFile, from onCreate, takes its no-current-name branch;
	 * it is the name downloads are tagged with and the name saves and loads fall back to.
	 */
	private String currentFileName = "";
	/**
	 * A load waiting on the pending save; each saver outcome starts it with loadFile and clears
	 * it, and loadFile or a matching LOADED reply also clears it.
	 */
	private String queuedLoadName = "";
	/**
	 * Name of the save in flight, or empty; startSave will not start a second save under the same
	 * name, and saver broadcasts naming anything else are ignored.
	 */
	private String pendingSaveName;
	/**
	 * Name of the load in flight, or empty; loadFile skips a repeat request for it, and only
	 * loader replies with this name end the load.
	 */
	private String loadingFileName;
	/**
	 * Raised once per download started in enqueueDownload and lowered when one finishes, is
	 * cancelled or fails; reaching zero triggers saveIfChanged and leaves the foreground, and it
	 * is clamped at zero so extra replies cannot drive it negative.
	 */
	private int activeDownloadCount;
	/**
	 * lastSaveTime takes pendingSaveTime, the moment the confirmed save started, not when the
	 * reply arrived; a change at 1500 during a save started at 1000 leaves lastChangeTime 1500
	 * above lastSaveTime 1000, so the cache stays dirty.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	private long pendingSaveTime;
	/**
	 * URLs with a download under way; null rather than empty, recreated by addDownloading, and set
	 * back to null by the reply handlers once the last URL is removed.
	 */
	private Set<String> downloadingUrls;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private CacheOwner.StatusListener statusListener;
	/**
	 * Given to each map this service owns; a successful delete is rebroadcast as DELETED and a
	 * failed one as ERROR with a message naming the target path.
	 */
	private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDeleted(String fromUri, String toPath, boolean success) {
			if (success) broadcastDeleted(fromUri, toPath);
			else {
				String errorMsg = getString(R.string.unable_to_delete_file, toPath);
				broadcastErrorMessage(fromUri, errorMsg);
			}
		}
	};
	/**
	 * Installed as statusListener on whichever map is current, so item changes reach other
	 * components as a STATUS_CHANGE broadcast carrying the state's enum name, and then reach the
	 * bound listener if one is set.
	 */
	private CacheOwner.StatusListener mapStatusCallback = new CacheOwner.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status) {
			// Every status change marks the cache dirty, so hasUnsavedChanges turns true until a
			// save started after it is confirmed.
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			Intent statusIntent = new Intent();
			statusIntent.setAction("com.selratia.belmirs.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.selratia.belmirs.extra.STATUS", status.name());
			statusIntent.putExtra("com.selratia.belmirs.extra.FILE", key);
			AudioCacheService.this.broadcastManager.sendBroadcast(statusIntent);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * Replaced in onCreate when it is the shared EMPTY map, swapped by selectCache and by the
	 * loader receiver's merge path, and set to null in onDestroy, which is why most accessors
	 * check it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteCallback);
	LocalBroadcastManager broadcastManager;

	public AudioCacheService() {
	}

	@Override
	public void onCreate(){
		super.onCreate();

		// Set before anything else, since the receivers registered below and the map callbacks all
		// send or register through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		// Static values read elsewhere: the application context for NetworkState, and the audio
		// folder under the external cache directory as AudioCacheMap's directory.
		NetworkState.context = getApplicationContext();
		AudioCacheMap.directory = new File(getExternalCacheDir(), "audio");
		NotificationManager nm = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		this.notificationManager = nm;

		if (Build.VERSION.SDK_INT >=
					Build.VERSION_CODES.O) {
			// The channel id must match the id passed in getNotificationBuilder.
			CharSequence channelName = getString(R.string.audio_manager_notification_channel);
			// Low importance keeps the download notification silent; it is also hidden on the lock
			// screen, with no badge, light or vibration.
			NotificationChannel channel =
					new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			nm.createNotificationChannel(channel);
		}

		// Keeps the map built by the field initializer unless it is the shared EMPTY map, which is
		// swapped for a fresh map so the listener is not attached to it, then attaches the
		// listener that turns item changes into broadcasts.
		AudioCacheMap map = this.cacheMap;
		if (map != null) {
			if (map == AudioCacheMap.EMPTY) {
				this.cacheMap = null;
				map = null;
			}
		}
		if (map == null) {
			map = new AudioCacheMap(this.mapDeleteCallback);
		}
		map.statusListener = this.mapStatusCallback;
		this.cacheMap = map;

		// Each receiver is created and registered only while its field is null, so this pass
		// cannot register the same kind twice; onDestroy unregisters them and nulls the fields.
		FileDownloaderReceiver downloaderReceiver = this.downloaderReceiver;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.selratia.belmirs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.selratia.belmirs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.selratia.belmirs.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.selratia.belmirs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.selratia.belmirs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			this.downloaderReceiver = downloaderReceiver;
			if (downloaderReceiver != null) this.broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		AudioCacheSaverReceiver saverReceiver = this.saverReceiver;
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.selratia.belmirs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.selratia.belmirs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.selratia.belmirs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			this.saverReceiver = saverReceiver;
			if (saverReceiver != null) {
				this.broadcastManager.registerReceiver(saverReceiver, filter);
				// The saver and loader names become empty strings once their receiver is
				// listening, so comparisons in startSave, loadFile and the receivers match nothing
				// yet.
				this.pendingSaveName = "";
			}
		}

		AudioCacheLoaderReceiver loaderReceiver = this.loaderReceiver;
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.selratia.belmirs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.selratia.belmirs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.selratia.belmirs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.selratia.belmirs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			this.loaderReceiver = loaderReceiver;
			if (loaderReceiver != null) {
				this.broadcastManager.registerReceiver(loaderReceiver, filter);
				this.loadingFileName = "";
			}
		}

		AudioCacheUpdaterReceiver updaterReceiver = this.updaterReceiver;
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.selratia.belmirs.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.selratia.belmirs.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.selratia.belmirs.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			this.updaterReceiver = updaterReceiver;
			if (updaterReceiver != null) this.broadcastManager.registerReceiver(updaterReceiver, filter);
		}
		// Started by its intents alone, the service keeps the shared cache file current, so
		// downloads are saved and reloaded; a bound screen choosing it again changes nothing.
		setCurrentFile("audio_cache.dat");
	}

	/**
	 * Dispatches on the action; START and SET_ITEM do nothing beyond starting the service. A
	 * missing FILENAME extra falls back to the current file name, and an empty result is then
	 * ignored by startSave or loadFile.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.selratia.belmirs.AudioCache.action.START"));
		else if (action.equals("com.selratia.belmirs.AudioCache.action.SAVE_CACHE")) {
			String fullName = intent.getStringExtra("com.selratia.belmirs.extra.FILENAME");
			if (fullName == null || fullName.length() == 0) {
				String currentName = this.currentFileName;
				if (currentName != null && currentName.length() > 0) {
					fullName = currentName;
				}
			}
			// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
			// confirmed save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.selratia.belmirs.extra.ONLY_IF_CHANGED", false);
			if (! onlyIfChanged || hasUnsavedChanges()) {
				saveCache(fullName);
			}
		}
		else if (action.equals("com.selratia.belmirs.AudioCache.action.LOAD_CACHE")) {
			String name = intent.getStringExtra("com.selratia.belmirs.extra.FILENAME");
			if (name == null || name.length() == 0) {
				String currentName = this.currentFileName;
				if (currentName != null && currentName.length() > 0) {
					name = currentName;
				}
			}
			loadFile(name);
		}
		else if (action.equals("com.selratia.belmirs.AudioCache.action.SET_ITEM"));
		else if (action.equals("com.selratia.belmirs.AudioCache.action.DOWNLOAD")) {
			// A download request; the optional PendingIntent is sent once the file arrives, but
			// only when AUTOPLAY is also set.
			String fromUri = intent.getStringExtra("com.selratia.belmirs.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.selratia.belmirs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.selratia.belmirs.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent =
					intent.getParcelableExtra("com.selratia.belmirs.extra.AUTOPLAY_INTENT");
			enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.selratia.belmirs.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.selratia.belmirs.extra.FROM_URI");
			deleteCached(fromUri);
		}
		// Not sticky: if the process is killed, the system does not recreate the service until a
		// new start or bind.
		return START_NOT_STICKY;
	}

	/**
	 * Each bind returns a new ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
	 * after all have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Receivers are unregistered first, so replies to the final save are not handled here.
	 * pendingSaveName is reset before saveIfChanged, so startSave cannot skip that save on a
	 * matching pending name. The map's callbacks are then cleared so later changes or deletes no
	 * longer reach this service.
	 */
	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.pendingSaveName = "";
		}
		if (this.loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}
		if (this.updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		saveIfChanged();
		if (this.cacheMap != null) {
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteCallback = null;
		}
		this.cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Saves the current map under the current file name, but only when hasUnsavedChanges is true.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSave(this.currentFileName, this.cacheMap);
		}
	}

	private void saveCache(String name) {
		startSave(name, this.cacheMap);
	}

	/**
	 * Starts AudioCacheSaver for a non-empty name and a non-null map unless a save under that name
	 * is already pending. The map is registered first because the intent carries only the name,
	 * and getMap resolves it by name. pendingSaveTime is taken at start so a confirmed save covers
	 * changes up to that moment. On API 26 and later the started service must call startForeground
	 * promptly.
	 */
	private void startSave(String name, AudioCacheMap map) {
		if (name != null) {
			if (name.length() > 0) {
				if (map != null) {
					if (! name.equals(this.pendingSaveName)) {
						Intent saverIntent = new Intent(this, AudioCacheSaver.class);
						registerMap(name, map);
						saverIntent.putExtra("com.selratia.belmirs.extra.FILENAME", name);
						this.pendingSaveName = name;
						this.pendingSaveTime = System.currentTimeMillis();
						ContextCompat.startForegroundService(this, saverIntent);
					}
				}
			}
		}
	}

	/**
	 * Starts AudioCacheLoader unless the same load is already in flight; loadingFileName then
	 * gates reply handling, and a queued load of this name is dropped because it is now running.
	 */
	final void loadFile(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(loadingFileName)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.selratia.belmirs.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(loaderIntent);
				if (fileName.equals(queuedLoadName)) queuedLoadName = "";
			}
		}
	}

	/**
	 * A null map removes the name's entry, and null or empty names are ignored; the registry is
	 * created on first use.
	 */
	public static void registerMap(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(fileName, map);
					return;
				}
				cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map has been registered, or when nothing
	 * is registered under the name.
	 */
	public static AudioCacheMap getMap(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps != null) return cacheMaps.get(fileName);
		}
		return null;
	}

	/**
	 * Asks the loader to read another cache file and merge it into the current map, skipping the
	 * current file and names already marked not found in preferences. The LOADED reply with
	 * MERGE_AND_DELETE then merges, deletes that file and marks it not found, so later calls for
	 * that name do nothing.
	 */
	public final void loadAndMerge(String fileName) {
		if (fileName.length() > 0) {
			boolean missing = false;
			if (fileName.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					missing = prefs.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!missing) {
				if (!fileName.equals(this.currentFileName)) {
					Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
					loaderIntent.putExtra("com.selratia.belmirs.extra.FILENAME", fileName);
					loaderIntent.putExtra("com.selratia.belmirs.extra.MERGE_AND_DELETE", true);
					startService(loaderIntent);
				}
			}
		}
	}

	/**
	 * With no map registered under the name, a fresh empty map becomes current and registered and
	 * the file is loaded; the LOADED reply comes back through this method with merge set. With a
	 * registered map, that map takes this service's callbacks and, when merge is set and it
	 * differs from the current map, receives the current entries before replacing it.
	 */
	private void selectCache(String fileName, boolean merge) {
		AudioCacheMap map = getMap(fileName);
		if (map == null) {
			this.cacheMap = new AudioCacheMap(this.mapDeleteCallback);
			this.cacheMap.statusListener = this.mapStatusCallback;
			registerMap(fileName, this.cacheMap);
			loadFile(fileName);
		} else {
			map.deleteCallback = mapDeleteCallback;
			map.statusListener = mapStatusCallback;
			AudioCacheMap current = this.cacheMap;
			if (merge) {
				if (current != null) {
					if (map != current) map.mergeFrom(current);
				}
			}
			this.cacheMap = map;
		}
		this.currentFileName = fileName;
	}

	/**
	 * An empty name does nothing, and the current name returns at once. With no current name, as
	 * on the first call from onCreate, the file is selected with merge, which carries held entries
	 * over only when a map is already registered under the new name. Otherwise the old map is
	 * registered and saved under the old name before the new file is selected without merge; with
	 * no map at all, selection happens directly.
	 */
	public final void setCurrentFile(String name) {
		if (name.length() > 0) {
			AudioCacheMap map = this.cacheMap;
			if (map != null) {
				if (name.equals(this.currentFileName)) {
					return;
				}
				String oldName = this.currentFileName;
				if (oldName == null || oldName.length() <= 0) {
					selectCache(name, true);
					return;
				}
				registerMap(oldName, map);
				saveCache(oldName);
			}
			selectCache(name, false);
		}
	}

	/**
	 * Both times start at zero, so nothing counts as changed until a status change or a load sets
	 * lastChangeTime.
	 */
	private boolean hasUnsavedChanges() {
		return this.lastChangeTime > this.lastSaveTime;
	}

	/**
	 * Adding a URL twice keeps one entry.
	 */
	private void addDownloading(String fromUri) {
		if (downloadingUrls == null) {
			downloadingUrls = new ArraySet<>();
		}
		downloadingUrls.add(fromUri);
	}

	final boolean isDownloading(String fromUri) {
		if (downloadingUrls != null) {
			if (fromUri != null) return downloadingUrls.contains(fromUri);
		}
		return false;
	}

	/**
	 * Binder shortcut with no overwrite and no autoplay.
	 */
	public final boolean startDownload(String fromUri) {
		return enqueueDownload(fromUri, false, false, null);
	}

	/**
	 * Built once and reused, so the foreground notification and later progress updates go through
	 * the same builder; content text is reset for each download.
	 */
	private NotificationCompat.Builder getNotificationBuilder(){
		NotificationCompat.Builder builder = this.notificationBuilder;
		if (builder == null) {
			builder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache");
			builder.setContentTitle(getString(R.string.status_downloading));
			builder.setCategory(Notification.CATEGORY_SERVICE);
			builder.setSmallIcon(android.R.drawable.stat_sys_download);
			builder.setTicker("");
			builder.setOnlyAlertOnce(true);
			builder.setOngoing(true);
			builder.setShowWhen(false);
			this.notificationBuilder = builder;
		}
		return builder;
	}

	/**
	 * Returns true when the URL is already downloading, already has its file on disk, or a
	 * download was started; returns false with no map, an empty URL, or no storage. A cached entry
	 * whose file has vanished falls through to a new download, and overwrite skips the on-disk
	 * check entirely.
	 */
	public final boolean enqueueDownload(
			String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isDownloading(fromUri)) return true;
		AudioCacheMap cache = this.cacheMap;
		boolean result = false;
		if (cache != null) {
			if (fromUri != null) {
				if (fromUri.length() > 0) {
					boolean alreadyOnFile = false;
					String toPath = null;
					if (!overwrite) {
						// A file already on disk only has its status set to READY and an
						// ALREADY_IN_CACHE broadcast sent; no download starts.
						if (cache.hasCachedFile(fromUri)) {
							toPath = cache.getFilePath(fromUri);
							alreadyOnFile = new File(toPath).exists();
							if (alreadyOnFile) {
								cache.setStatus(fromUri, CacheItem.CacheState.READY);
								Intent aicIntent = new Intent();
								aicIntent.setAction("com.selratia.belmirs.AudioCache.broadcast.ALREADY_IN_CACHE");
								aicIntent.addCategory(Intent.CATEGORY_DEFAULT);
								aicIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", fromUri);
								aicIntent.putExtra("com.selratia.belmirs.extra.TO_PATH", toPath);
								this.broadcastManager.sendBroadcast(aicIntent);
								result = true;
							}
						}
					}
					// The counter rises before the service enters the foreground; a finished,
					// cancelled or failed reply lowers it, and the service leaves the foreground
					// only at zero.
					if (!alreadyOnFile && NetworkState.isStorageAvailable()) {
						Notification notification = getNotificationBuilder().setContentText("").build();
						this.activeDownloadCount++;
						startForeground(R.id.audio_download_notification, notification);
						cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
						File outPath = new File(cache.getDirectory());
						outPath.mkdirs();
						// A file name is generated for the URL and stored on its entry before
						// getFilePath, so toPath points inside the directory created above.
						String outFile = cache.makeFileName(fromUri);
						cache.setFileName(fromUri, outFile);

						toPath = cache.getFilePath(fromUri);
						Intent intent = new Intent(this, FileDownloader.class);

						intent.putExtra("com.selratia.belmirs.extra.FROM_URI", fromUri);
						intent.putExtra("com.selratia.belmirs.extra.TO_PATH", toPath);
						intent.putExtra("com.selratia.belmirs.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", autoplay);
						// The current file name travels with the request and comes back on every
						// downloader broadcast, which is how the receiver tells replies for this
						// cache from those for a file switched away from since.
						intent.putExtra("com.selratia.belmirs.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
						intent.putExtra("com.selratia.belmirs.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoplayIntent != null) {
							intent.putExtra("com.selratia.belmirs.extra.AUTOPLAY_INTENT", autoplayIntent);
						}
						intent.putExtra("com.selratia.belmirs.extra.OVERWRITE", false);
						ArrayList<String> filters = new ArrayList<>();
						filters.add("text/html");
						intent.putStringArrayListExtra(
								"com.selratia.belmirs.extra.UNACCEPTABLE_MIME_TYPES", filters);
						startService(intent);
						// Marked as downloading so a repeat request returns at the top of this
						// method.
						addDownloading(fromUri);
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Only a QUEUED or DOWNLOADING entry is cancelled, by sending a CANCEL action to
	 * FileDownloader; the outcome returns as its CANCELLED broadcast, which lowers the counter.
	 */
	public final void cancelDownload(String name) {
		AudioCacheMap map = this.cacheMap;
		if (map != null) {
			if (name != null && name.length() > 0) {
				CacheItem.CacheState status = map.getStatus(name);
				if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
					Intent intent = new Intent(
							"com.selratia.belmirs.FileDownloader.action.CANCEL",
							null,
							getApplicationContext(),
							FileDownloader.class);
					intent.putExtra("com.selratia.belmirs.extra.FROM_URI", name);
					intent.putExtra("com.selratia.belmirs.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.selratia.belmirs.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true whenever storage is available and the map has a cached file for the URL,
	 * whether or not the file is on disk. An existing file is deleted in the background and its
	 * outcome broadcast; a missing one just has its entry reset to not downloaded and READY, with
	 * no broadcast.
	 */
	public final boolean deleteCached(String fromUri) {
		AudioCacheMap map = this.cacheMap;
		boolean result = false;
		if (map != null) {
			if (fromUri != null) {
				if (fromUri.length() > 0) {
					if (NetworkState.isStorageAvailable()) {
						if (map.hasCachedFile(fromUri)) {
							String toPath = map.getFilePath(fromUri);
							if (toPath != null && toPath.length() > 0) {
								if (new File(toPath).exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
										@Override
										public final void onResult(boolean success) {
											if (success) {
												cacheMap.setDownloaded(fromUri, false);
												cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
												broadcastDeleted(fromUri, toPath);
											} else {
												String errorMessage = getString(R.string.unable_to_delete_file, toPath);
												broadcastErrorMessage(fromUri, errorMessage);
											}
										}
									}).execute(toPath);
								} else {
									map.setDownloaded(fromUri, false);
									map.setStatus(fromUri, CacheItem.CacheState.READY);
								}
							}
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns CacheItem.empty() rather than null when there is no map.
	 */
	public final CacheItem getItem(String fromUri) {
		if (this.cacheMap != null) return this.cacheMap.getItem(fromUri);
		else return CacheItem.empty();
	}

	public final boolean containsItem(String fromUri) {
		boolean result = false;
		if (this.cacheMap != null) {
			result = this.cacheMap.contains(fromUri);
		}
		return result;
	}

	public final boolean hasCachedFile(String fromUri) {
		boolean result = false;
		if (this.cacheMap != null) {
			result = this.cacheMap.hasCachedFile(fromUri);
		}
		return result;
	}

	public final void setDownloaded(String fromUri, boolean downloaded) {
		if (this.cacheMap != null) this.cacheMap.setDownloaded(fromUri, downloaded);
	}

	/**
	 * Forwards to the map's setProgress.
	 */
	public final void setProgress2(String fromUri, int progress2) {
		if (this.cacheMap != null) this.cacheMap.setProgress(fromUri, progress2);
	}

	public final void setStatus(String fromUri, CacheItem.CacheState status) {
		if (this.cacheMap != null) this.cacheMap.setStatus(fromUri, status);
	}

	/**
	 * Empty string, not null, when there is no map.
	 */
	public final String getFilePath(String fromUri) {
		if (this.cacheMap != null) return this.cacheMap.getFilePath(fromUri);
		else return "";
	}

	/**
	 * The cache folder plus an entry's bare fileName, or "" when there is no map or no name.
	 */
	public final String getCacheFilePath(String fileName) {
		if (this.cacheMap != null && fileName != null && fileName.length() > 0) {
			return new File(this.cacheMap.getDirectory(), fileName).getPath();
		}
		return "";
	}

	/**
	 * Each broadcaster below sends a local intent in the default category; listeners match on the
	 * AudioCache action and read FROM_URI, TO_PATH, FILENAME or FILE.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.selratia.belmirs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selratia.belmirs.extra.FROM_URI", fromUri);
		intent.putExtra("com.selratia.belmirs.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.selratia.belmirs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selratia.belmirs.extra.FILENAME", fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.selratia.belmirs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selratia.belmirs.extra.FILENAME", fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.selratia.belmirs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selratia.belmirs.extra.FROM_URI", fromUri);
		intent.putExtra("com.selratia.belmirs.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error with an empty FILE and no ERROR_MESSAGE extra.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.selratia.belmirs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selratia.belmirs.extra.FILE", "");
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fileName, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.selratia.belmirs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selratia.belmirs.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.selratia.belmirs.extra.FILE", fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes notfound_ plus the file name into the same preferences loadAndMerge reads; apply
	 * writes to disk asynchronously, but the in-memory value is visible at once.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Handles every FileDownloader broadcast. A reply counts as current when its
	 * AUDIO_CACHE_FILENAME matches the current file; otherwise it is applied only if the current
	 * map already holds the URL. Finished, cancelled and failed downloads drop the URL from
	 * downloadingUrls and lower the counter, and the last one saves and removes the foreground
	 * notification.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isCurrent = false;
			String cacheFileName = intent.getStringExtra("com.selratia.belmirs.extra.AUDIO_CACHE_FILENAME");
			if (cacheFileName != null && cacheFileName.equals(currentFileName)) {
				isCurrent = true;
			}
			String action = intent.getAction();
			if ("com.selratia.belmirs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.selratia.belmirs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean isIncluded = false;
					if (isCurrent) isIncluded = true;
					else {
						isIncluded = cacheMap.contains(fromUri);
					}
					if (isIncluded) {
						String toPath = intent.getStringExtra("com.selratia.belmirs.extra.TO_PATH");
						// Also added to downloadingUrls here, so the URL counts as in flight even
						// if this instance did not enqueue it.
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						addDownloading(fromUri);
						Intent outIntent = new Intent();
						outIntent.setAction("com.selratia.belmirs.AudioCache.broadcast.DOWNLOADING");
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", fromUri);
						outIntent.putExtra("com.selratia.belmirs.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(outIntent);
					}
				}
			}
			if ("com.selratia.belmirs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.selratia.belmirs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean isIncluded = false;
					if (isCurrent) isIncluded = true;
					else {
						isIncluded = cacheMap.contains(fromUri);
					}
					if (isIncluded) {
						String toPath = intent.getStringExtra("com.selratia.belmirs.extra.TO_PATH");
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						// The autoplay PendingIntent fires only after the entry is marked
						// DOWNLOADED; a cancelled PendingIntent is ignored, and the download still
						// counts.
						boolean autoplay = intent.getBooleanExtra("com.selratia.belmirs.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent =
									intent.getParcelableExtra("com.selratia.belmirs.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException exception) {
								}
							}
						}
						// A reply for another cache file still lowers the counter when this
						// service is tracking the URL. Because the URL is removed from
						// downloadingUrls here, the updater's later SAVED reply finds
						// isDownloading false and does not lower the counter again.
						boolean countIt = false;
						if (isCurrent) countIt = true;
						else if (isDownloading(fromUri)) {
							countIt = true;
						}
						if (downloadingUrls != null) {
							downloadingUrls.remove(fromUri);
							if (downloadingUrls.isEmpty()) {
								downloadingUrls = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (countIt) {
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								// stopForeground(true) also removes the notification.
								stopForeground(true);
							}
						}
					}
					// Runs whether or not the entry was applied above; all original extras are
					// copied, so AUTOPLAY and its PendingIntent go to the updater along with KEY
					// and PATH.
					if (! isCurrent) {
						// Downloads for another cache file are recorded by the updater service
						String toPath = intent.getStringExtra("com.selratia.belmirs.extra.TO_PATH");
						if (cacheFileName != null && ! cacheFileName.isEmpty()) {
							if (fromUri != null && ! fromUri.isEmpty()) {
								if (toPath != null && ! toPath.isEmpty()) {
									Intent updateIntent = new Intent(
											"com.selratia.belmirs.AudioCacheUpdater.action.SET_DOWNLOADED",
											null,
											getApplicationContext(),
											AudioCacheUpdater.class);
									if (intent != null) {
										Bundle params = intent.getExtras();
										updateIntent.putExtras(params);
									}
									updateIntent.putExtra(
											"com.selratia.belmirs.extra.AUDIO_CACHE_FILENAME", cacheFileName);
									updateIntent.putExtra("com.selratia.belmirs.extra.KEY", fromUri);
									updateIntent.putExtra("com.selratia.belmirs.extra.PATH", toPath);
									ContextCompat.
											startForegroundService(AudioCacheService.this, updateIntent);
								}
							}
						}
					}
				}
			}
			if ("com.selratia.belmirs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.selratia.belmirs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean isIncluded = false;
					if (isCurrent) isIncluded = true;
					else {
						isIncluded = cacheMap.contains(fromUri);
					}
					if (isIncluded) {
						long progress = intent.getLongExtra("com.selratia.belmirs.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.selratia.belmirs.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.selratia.belmirs.extra.TO_PATH");
						// Only the last path segment is shown: for /a/b/song.mp3 the last slash is
						// at index 4, giving song.mp3, and a path with no separator is shown
						// whole.
						String fileName = "";
						if (toPath != null) {
							int pos = toPath.lastIndexOf('/');
							if (pos < 0) pos = toPath.lastIndexOf('\\');
							if (pos >= 0) fileName = toPath.substring(pos + 1);
							else fileName = toPath;
						}
						NotificationCompat.Builder builder = getNotificationBuilder();
						builder.setContentText(fileName);
						// Sizes are cast to int, so they keep their value only up to
						// Integer.MAX_VALUE bytes.
						// setProgress's third argument is the indeterminate flag, so false draws a
						// determinate bar.
						builder.setProgress((int) total, (int) progress, false);
						Notification notification = builder.build();
						// Notifying under the id used in startForeground updates the foreground
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.selratia.belmirs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.selratia.belmirs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean isIncluded = false;
					if (isCurrent) isIncluded = true;
					else {
						isIncluded = cacheMap.contains(fromUri);
					}
					if (isIncluded) {
						// Leaves the entry CANCELLED; counter handling matches the DOWNLOADED
						// branch, except the URL is removed only when it counts.
						cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
						boolean countIt = false;
						if (isCurrent) countIt = true;
						else if (isDownloading(fromUri)) {
							countIt = true;
						}
						if (countIt) {
							if (downloadingUrls != null) {
								downloadingUrls.remove(fromUri);
								if (downloadingUrls.isEmpty()) {
									downloadingUrls = null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.selratia.belmirs.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.selratia.belmirs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean isIncluded = false;
					if (isCurrent) isIncluded = true;
					else {
						isIncluded = cacheMap.contains(fromUri);
					}
					if (isIncluded) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
						// A non-empty message is forwarded with the URL as FILE; otherwise the
						// generic broadcastError is sent.
						String errorMessage = intent.getStringExtra("com.selratia.belmirs.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selratia.belmirs.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.selratia.belmirs.extra.ERROR_MESSAGE", errorMessage);
							broadcastIntent.putExtra("com.selratia.belmirs.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastError();
						}
						boolean countIt = false;
						if (isCurrent) countIt = true;
						else if (isDownloading(fromUri)) {
							countIt = true;
						}
						if (countIt) {
							if (downloadingUrls != null) {
								downloadingUrls.remove(fromUri);
								if (downloadingUrls.isEmpty()) {
									downloadingUrls = null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles only replies naming the pending save, so a reply for an earlier name is dropped.
	 * Each outcome clears the pending name and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selratia.belmirs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.selratia.belmirs.extra.FILENAME");
				if (fileName != null && fileName.equals(pendingSaveName)) {
					// Only SAVED moves lastSaveTime; a cancelled or failed save leaves the cache
					// dirty for the next saveIfChanged.
					lastSaveTime = pendingSaveTime;
					Intent nextIntent = new Intent();
					nextIntent.setAction("com.selratia.belmirs.AudioCache.broadcast.SAVED");
					nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
					nextIntent.putExtra("com.selratia.belmirs.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(nextIntent);
					pendingSaveName = "";
					String nextLoadName = queuedLoadName;
					if (nextLoadName != null && nextLoadName.length() > 0) {
						loadFile(nextLoadName);
						queuedLoadName = "";
					}
				}
			}
			if ("com.selratia.belmirs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.selratia.belmirs.extra.FILENAME");
				if (fileName != null && fileName.equals(pendingSaveName)) {
					broadcastCancelled(fileName);
					pendingSaveName = "";
					String nextLoadName = queuedLoadName;
					if (nextLoadName != null && nextLoadName.length() > 0) {
						loadFile(nextLoadName);
						queuedLoadName = "";
					}
				}
			}
			if ("com.selratia.belmirs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.selratia.belmirs.extra.FILENAME");
				if (fileName != null && fileName.equals(pendingSaveName)) {
					broadcastError();
					pendingSaveName = "";
					String nextLoadName = queuedLoadName;
					if (nextLoadName != null && nextLoadName.length() > 0) {
						loadFile(nextLoadName);
						queuedLoadName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader replies. Plain loads are accepted only for the current file, while
	 * MERGE_AND_DELETE replies come from loadAndMerge and fold another file's entries into the
	 * current cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selratia.belmirs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.selratia.belmirs.extra.FILENAME");
				boolean mergeAndDelete =
						intent.getBooleanExtra("com.selratia.belmirs.extra.MERGE_AND_DELETE", false);
				// The map registered under the other file takes this service's callbacks and the
				// current entries, becomes current, and is registered under the current file name.
				// Its data file is deleted in the background with the result ignored, and it is
				// marked not found and dropped from the registry. When that map existed,
				// lastChangeTime is bumped so the merged map is saved later.
				if (mergeAndDelete) {
					boolean sameName = false;
					if (fileName != null) {
						if (! fileName.equals(currentFileName)) {
							AudioCacheMap sourceMap = null;
							if (fileName != null && fileName.length() > 0) {
								if (cacheMaps != null) {
									sourceMap = cacheMaps.get(fileName);
								}
							}
							if (sourceMap != null) {
								AudioCacheMap destinationMap = sourceMap;
								if (destinationMap != null) {
									destinationMap.deleteCallback = mapDeleteCallback;
									destinationMap.statusListener = mapStatusCallback;
									AudioCacheMap current = cacheMap;
									if (destinationMap != current) {
										if (current != null) {
											sourceMap.mergeFrom(current);
										}
									}
									cacheMap = destinationMap;
									registerMap(currentFileName, cacheMap);
								}
								// The merged cache file is no longer needed
								File dataFile = getFileStreamPath(fileName);
								String path = dataFile.getAbsolutePath();
								if (dataFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
										@Override
										public final void onResult(boolean result) {
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, fileName);
								if (fileName.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								sameName = true;
							}
						}
					}
					if (sameName) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
				} else {
					// Replies for a file other than the current one are ignored. selectCache with
					// merge folds entries gathered during the load into the loaded map, and
					// lastChangeTime is bumped so that result is saved later.
					if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
						selectCache(fileName, true);
						if (fileName.equals(queuedLoadName)) {
							queuedLoadName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			}
			if ("com.selratia.belmirs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.selratia.belmirs.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			if ("com.selratia.belmirs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.selratia.belmirs.extra.FILENAME");
				boolean mergeAndDelete =
						intent.getBooleanExtra("com.selratia.belmirs.extra.MERGE_AND_DELETE", false);
				// A failed merge load is dropped silently; the file is not marked, so a later
				// loadAndMerge can try it again.
				if (mergeAndDelete) {
					//Do nothing
				}
				else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
			if ("com.selratia.belmirs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.selratia.belmirs.extra.FILENAME");
				boolean mergeAndDelete =
						intent.getBooleanExtra("com.selratia.belmirs.extra.MERGE_AND_DELETE", false);
				// A missing merge source is marked not found so loadAndMerge stops asking for it.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads recorded into another cache file. The
	 * current map's statuses are not touched; only autoplay, the DOWNLOADED broadcast and the
	 * counter respond, and the counter drops only for URLs still in downloadingUrls.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selratia.belmirs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.selratia.belmirs.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.selratia.belmirs.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.selratia.belmirs.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent =
								intent.getParcelableExtra("com.selratia.belmirs.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException exception) {
							}
						}
					}
					boolean countIt = false;
					if (isDownloading(fromUri)) {
						countIt = true;
					}
					if (downloadingUrls != null) {
						downloadingUrls.remove(fromUri);
						if (downloadingUrls.isEmpty()) {
							downloadingUrls = null;
						}
					}
					broadcastDownloaded(fromUri, toPath);
					if (countIt) {
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			// Cancel and error replies only release the counter for a tracked URL; no broadcast is
			// sent for them.
			if ("com.selratia.belmirs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.selratia.belmirs.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					boolean countIt = false;
					if (isDownloading(fromUri)) {
						countIt = true;
					}
					if (countIt) {
						if (downloadingUrls != null) {
							downloadingUrls.remove(fromUri);
							if (downloadingUrls.isEmpty()) {
								downloadingUrls = null;
							}
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.selratia.belmirs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.selratia.belmirs.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					boolean countIt = false;
					if (isDownloading(fromUri)) {
						countIt = true;
					}
					if (countIt) {
						if (downloadingUrls != null) {
							downloadingUrls.remove(fromUri);
							if (downloadingUrls.isEmpty()) {
								downloadingUrls = null;
							}
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
