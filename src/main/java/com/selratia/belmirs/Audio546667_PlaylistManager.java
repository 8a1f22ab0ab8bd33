/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The static loadedPlaylist is how stages hand data
 * along: a successful load stores it, an expand reads it and replaces it with the expanded copy,
 * and a save writes it to a file. ACTION_CANCEL is handled earlier, on the main thread in
 * onStartCommand, through the volatile cancelled flag and the current loader and expander, which
 * the worker checks after each step. Each status change is written to SharedPreferences, so the
 * static getStatus helpers can read it with only a ContextWrapper.
 */
package com.selratia.belmirs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("PMD")
public class Audio546667_PlaylistManager extends IntentService {
	/**
	 * The action names, the broadcast names and the SharedPreferences file name are all built from
	 * this prefix.
	 */
	private static final String ACTION_PREFIX = "com.selratia.belmirs.Audio546667.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_MANAGER_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.selratia.belmirs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.selratia.belmirs.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.selratia.belmirs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.selratia.belmirs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.selratia.belmirs.PlaylistManager.extra.STATUS";

	/**
	 * Drops the trailing dot, so the prefix "com.selratia.belmirs.Audio546667.PlaylistManager."
	 * gives the file name "com.selratia.belmirs.Audio546667.PlaylistManager".
	 */
	private static final String SHARED_PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String LAST_STATUS = "STATUS";

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistCache loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and stays readable through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcaster;

	public Audio546667_PlaylistManager() {
		super("Audio546667_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio546667_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled only while it is loading or saving and the status is not
		// SAVING.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state = Playlist.PlaylistCache.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// The cancel is handled here because onHandleIntent would only reach it after any
			// queued work. super.onStartCommand still queues the intent, and onHandleIntent then
			// ignores it.
			if (ACTION_CANCEL.equals(action)) {
				// Set a flag to indicate that the client does not want us to continue.
				this.cancelled = true;
				// Tell the loader to stop, if there is one.
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistCache.LoaderState.CANCELLED;
				}
				// Tell the expander to stop, if there is one.
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one
				// day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over a returned playlist. Because && binds tighter than
					// ||, a null loader or expander is skipped. A cancelled expander left from an
					// earlier expand also counts.
					if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null
							&& this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it through
							// getCurrentPlaylist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast something so any activity and/or fragments that were waiting for us know
						// that we've stopping.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist, such as STALE or NOT_FOUND, lets
						// receivers tell why no playlist came back.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Resources r = null;
				// A local copy keeps one playlist for the whole expansion, even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist loadedPlaylist = Audio546667_PlaylistManager.loadedPlaylist;
				String playlistId = null;
				String filename = null;
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					// Each of the four ids must name a string-array resource. A missing extra
					// defaults to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean ready = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before building starts skips the build entirely.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null && (r = this.getResources()) != null) {
						// Id and folder go to the constructor; owner, load mode and the modes are
						// copied below so the expanded playlist keeps them.
						this.expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.folder);
						if (this.expander != null) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							final Playlist.PlaylistBuilder traversal = this.expander;
							traversal.owner = loadedPlaylist.owner;
							traversal.loadMode = loadedPlaylist.loadMode;
							traversal.shuffleMode = loadedPlaylist.shuffleMode;
							traversal.repeatMode = loadedPlaylist.repeatMode;
							expandedPlaylist = traversal.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel during the build wins even if build returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist from before expansion, because the
						// static field is only replaced below.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist is stored before the broadcast, so receivers
							// reading getCurrentPlaylist see it.
							Audio546667_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast and sends its own SAVED or
						// error broadcast.
						if (ready) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					// Expanding needs a prior successful load. Without one, the error broadcast
					// carries neither a filename nor a playlist id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. A null playlist or a null or empty filename
				// ends in ERROR_SAVING.
				this.savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the result is FRESH; every other outcome returns null and
	 * leaves its reason in status. For example, with maxAge 86,400,000 and a timestamp two hours
	 * old, age is 7,200,000, which gives FRESH. A timestamp in the future gives a negative age,
	 * which gives STALE. A cancelled load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Get a loader and a place to put the playlist.
		this.loader = new Playlist.PlaylistCache();
		if (loader != null) {
			try {
				// The time is read before the load, so time spent loading does not count toward
				// the file's age.
				final long currentTimeMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long lastModified = this.loader.timestamp;
					final long age = currentTimeMillis - lastModified;
					// A maxAge of zero or less turns the age check off.
					if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
						playlist = this.loader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every path that does not return after the SAVED broadcast falls through to ERROR_SAVING and
	 * an error broadcast. That covers invalid arguments as well as a failed write.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Get a loader and a place to put the playlist.
			this.setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so onDestroy and cancel now act on the save.
			this.loader = new Playlist.PlaylistCache(playlist);
			if (loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// Returns here to skip the error tail below.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Status is persisted so other components can read it through getStatus without binding;
		// commit is synchronous, and this runs on the worker thread.
		final SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The status is stored by enum name, and getStatus parses it with valueOf, so
				// renaming a constant breaks reading a stored value.
				editor.putString(LAST_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been written. The value lasts beyond the service and the
	 * process, so it is the last status written, not proof that a task is running.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(LAST_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean expanding = getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
		return expanding;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		final boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		final boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return result;
	}

	/**
	 * The intent names this class as its component, so only this service receives it.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of zero disables the staleness check.
		Intent loadIntent = new Intent(Audio546667_PlaylistManager.ACTION_LOAD, null, context,
				Audio546667_PlaylistManager.class);
		loadIntent.putExtra(Audio546667_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Audio546667_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * The status is always included. The filename and the playlist id are added only when not
	 * null, so receivers must handle either one being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
