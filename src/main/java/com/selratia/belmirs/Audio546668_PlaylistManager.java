/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught earlier, on the main thread in onStartCommand. Loading reads a
 * PlaylistCache from a file and rejects it when it is older than a maximum age. Expanding builds a
 * new playlist from the current one plus tracks named by string-array resources, and can save it
 * afterwards. The resulting playlist is kept in a static field that outlives the service, and each
 * outcome is stored as a PlaylistStatus in private shared preferences and announced by a local
 * broadcast. The volatile loader, builder and cancelled flag are the state both threads share for
 * cancelling.
 */
package com.selratia.belmirs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.selratia.belmirs.Playlist.PlaylistBuilder;
import com.selratia.belmirs.Playlist.PlaylistCache;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio546668_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and kept after the service stops; it is set before each LOADED or
	 * EXPANDED broadcast, so receivers that read it get the new playlist.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the value last passed to setStatus; broadcastError and the NOT_LOADED broadcast read
	 * it, so the status must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
	 * main thread, mark it CANCELLED.
	 */
	private volatile PlaylistCache cacheLoader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set by a cancel request and checked by load and expand after their work, so they report
	 * CANCELLED_LOADING or CANCELLED_EXPANDING instead of a result.
	 */
	private volatile boolean cancelled;

	public Audio546668_PlaylistManager() {
		super("Audio546668_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts sent through this reach only receivers in the same process.
		this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the cache loader is left alone so a write in progress is not marked
		// CANCELLED; a pending or running builder is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (cacheLoader != null) {
				if (cacheLoader.isLoading() || cacheLoader.isSaving()) {
					cacheLoader.state = PlaylistCache.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a worker busy
		// with an earlier request; the cancel intent is still queued afterwards and ignored in
		// onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (cacheLoader != null) {
					cacheLoader.state = PlaylistCache.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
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
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours; createLoadIntent sends 0, which accepts
				// a cache of any age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A null or empty name fails before any file access, with ERROR_LOADING in the
				// ERROR broadcast.
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(fileName, maxAge);
				// Checked after loading because a cancel can arrive mid-load; it overrides any
				// playlist that was loaded.
				if (cancelled
						|| ((cacheLoader != null) && cacheLoader
								.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent localIntent = new Intent();
						localIntent
								.setAction("com.selratia.belmirs.Audio546668.PlaylistManager.broadcast.PLAYLIST_LOADED");
						localIntent.addCategory("android.intent.category.DEFAULT");
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// this playlist.
						setCurrentPlaylist(playlist);
						localIntent.putExtra(EXTRA_FILENAME, fileName);
						localIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						localBroadcastManager.sendBroadcast(localIntent);
					}
					return;
				}
				// Reached when loadPlaylist returned null with NOT_FOUND, STALE or ERROR_LOADING;
				// the status extra lets receivers tell these apart.
				final Intent localIntent = new Intent();
				localIntent.setAction("com.selratia.belmirs.Audio546668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				localIntent.addCategory("android.intent.category.DEFAULT");
				localIntent.putExtra(EXTRA_STATUS, status.name());
				localIntent.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(localIntent);
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a current playlist from an earlier load or expand; without one
				// it sends ERROR with neither file name nor id.
				final Playlist sourcePlaylist = getCurrentPlaylist();
				Playlist newPlaylist = null;
				if (sourcePlaylist != null) {
					final String id = sourcePlaylist.id;
					// Each resource id extra falls back to 0 when the intent lacks it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off; a null name still reads the flag and
					// then ends in savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(fileName)) ? false
							: intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before tracks are added so a cancel arriving
								// on the main thread can reach the running builder.
								expander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expanded playlist copies the source's owner and its
									// load, shuffle and repeat modes.
									expander.owner = sourcePlaylist.owner;
									expander.loadMode = sourcePlaylist.loadMode;
									expander.shuffleMode = sourcePlaylist.shuffleMode;
									expander.repeatMode = sourcePlaylist.repeatMode;
									newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// A builder cancelled during addTracks or build wins over any playlist it
					// returned.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service is handed the source playlist, before the current
							// playlist is replaced by the new one.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (newPlaylist != null) {
								final Intent localIntent = new Intent();
								localIntent
										.setAction("com.selratia.belmirs.Audio546668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								localIntent.addCategory("android.intent.category.DEFAULT");
								setCurrentPlaylist(newPlaylist);
								localIntent.putExtra(EXTRA_PLAYLIST_ID,
										newPlaylist.id);
								localBroadcastManager.sendBroadcast(localIntent);
							}

							// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
							// first and then SAVED or ERROR.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing name gives
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			// Cancelling is done in onStartCommand.
			if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

	/**
	 * Returns the cached playlist only when it loads without cancel or failure and is fresh
	 * enough; other paths return null with a status set, except a plain cancel, which leaves
	 * LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		final long now = System.currentTimeMillis();
		Playlist playlist;
		// Kept in the field so a cancel request or onDestroy can mark it CANCELLED while load
		// runs.
		cacheLoader = new PlaylistCache();
		if (cacheLoader != null) {
			try {
                cacheLoader.load(this, fileName);
				if (cacheLoader.isCancelled() || cacheLoader.hasFailed()) {
					playlist = null;
					if (cacheLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: maxAge 86400000 and a timestamp 90000000 ms old gives an age above
					// maxAge, so STALE; a timestamp later than now gives a negative age, also
					// STALE.
					final long age = now - cacheLoader.timestamp;
					// A non-positive max age accepts a cached playlist of any age.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
                        playlist = cacheLoader
                                .toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told of the playlist only on a fresh load.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is caught before the broader IOException, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
			playlist = null;
		}
		return playlist;
	}

	/**
	 * On success it sends PLAYLIST_SAVED and returns early; a rejected argument or an IOException
	 * falls through to ERROR_SAVING and an ERROR broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so a cancel request can mark this writer while it saves.
			cacheLoader = new PlaylistCache(playlist);
			if (cacheLoader != null) {
				try {
                    cacheLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent localIntent = new Intent();
					localIntent.setAction("com.selratia.belmirs.Audio546668.PlaylistManager.broadcast.PLAYLIST_SAVED");
					localIntent.addCategory("android.intent.category.DEFAULT");
					localIntent.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(localIntent);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The status is stored with commit, which finishes the write before returning, so getStatus in
	 * another component sees it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(
				"com.selratia.belmirs.Audio546668.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the stored status and returns UNKNOWN when none has been stored; the stored value
	 * stays across service runs.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context
				.getSharedPreferences("com.selratia.belmirs.Audio546668.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				return PlaylistStatus.valueOf(preferences.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sends max age 0, so the cached playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio546668_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Action names are built on this prefix; extras use a separate prefix.
	 */
	public static String getActionPrefix() {
		return "com.selratia.belmirs.Audio546668.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.selratia.belmirs.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX	+ "TRACK_TYPES_RES_ID";

	/**
	 * Always carries the current status field; the file name and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction("com.selratia.belmirs.Audio546668.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(localIntent);
	}
}
