/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, one
 * queued intent at a time. onHandleIntent picks a branch by action: loading reads through a
 * PlaylistCache, expanding feeds four string-array resources into a PlaylistBuilder, and saving
 * writes through a PlaylistCache built from the playlist. These branches record their progress
 * with setStatus, in a field and in shared preferences that the static getStatus helpers read from
 * other components, and report the outcome as local broadcasts. The static currentPlaylist is the
 * shared state: a successful load or expand replaces it, and expand and save read it. Cancel
 * intents arrive on the main thread through onStartCommand and reach the worker through volatile
 * fields.
 */
package com.selratia.belmirs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.selratia.belmirs.Playlist.PlaylistBuilder;
import com.selratia.belmirs.Playlist.PlaylistCache;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio546666_PlaylistManager extends IntentService {
	/**
	 * broadcastError reads this, so each error broadcast carries whichever status was set last
	 * before it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on each load and save, and expander on each expand; the main thread reads both to
	 * cancel work, hence volatile.
	 */
	private volatile PlaylistCache loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set by a cancel intent; load and expand check it after their own work or before starting.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives any one service instance; written on the worker thread and read
	 * through the package-level accessors.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio546666_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super("Audio546666_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is loading or saving is flagged CANCELLED only when the status is not
		// SAVING, so a save under way is not flagged.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.state = PlaylistCache.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the running job.
		if ((intent != null) && Audio546666_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if ((loader != null)) loader.state = PlaylistCache.LoaderState.CANCELLED;
			if ((expander != null)) expander.cancel();

			stopSelf();
		}
		
		// The cancel intent is still queued; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String  fileName  = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra the limit is one day; createLoadIntent passes 0, which turns the age
			// check off in loadPlaylist.
			final long    maxAge    = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
			
			// An empty or missing name fails before any loader is made; a null name is left out of
			// the broadcast.
			if ((fileName == null) || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(fileName, maxAge);
			// Checked after loadPlaylist returns, since a cancel can arrive while the load runs on
			// this thread.
			if (cancelled || (( loader != null) && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			final boolean loadedOkay = ((playlist != null));
			if (loadedOkay) {
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before sending, so receivers can fetch it with
					// getCurrentPlaylist.
					Audio546666_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			
			// A null playlist here means NOT_FOUND, STALE or ERROR_LOADING; the status name tells
			// receivers which.
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT );
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcast);
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist expandedPlaylist = null;
			
			// Taken once, so a change to currentPlaylist during the build does not affect this
			// job.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String existingPlaylistId = sourcePlaylist.id;
			
			// A missing extra leaves 0, which is not a valid resource id, so getStringArray would
			// throw Resources.NotFoundException.
			final int     filesResId        = intent.getIntExtra(    EXTRA_FILES_RES_ID, 0);
			final int     titlesResId       = intent.getIntExtra(  EXTRA_TITLES_RES_ID, 0);
			final int     descrsResId       = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int     trackTypesResId   = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0);
			final String  filename          = intent.getStringExtra(EXTRA_FILENAME);
		
			// A null filename passes this test, but savePlaylist then rejects it and reports
			// ERROR_SAVING.
			final boolean shouldSaveAsWell = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else {
				if (sourcePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						this.expander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
						
						if (this.expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descrs = resources.getStringArray(descrsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The source's owner and load, shuffle and repeat modes are set on the
							// builder before the tracks are added.
							this.expander.owner = sourcePlaylist.owner;
							this.expander.loadMode  = sourcePlaylist.loadMode;
							this.expander.shuffleMode  = sourcePlaylist.shuffleMode;
							this.expander.repeatMode  = sourcePlaylist.repeatMode;
							
							expandedPlaylist = expander.addTracks(files, titles, descrs, trackTypes).build();
						}
					}
				}
			}
			
			// onStartCommand or onDestroy may cancel the expander while addTracks or build runs.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, existingPlaylistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is handed the source playlist, not the expanded one.
				AudioService.onPlaylistExpanded(sourcePlaylist);

				if (expandedPlaylist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audio546666_PlaylistManager.currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// Status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
				if (shouldSaveAsWell) {
					savePlaylist(expandedPlaylist, filename);
				}	
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, existingPlaylistId);				
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null currentPlaylist or filename ends in ERROR_SAVING inside savePlaylist.
			savePlaylist(Audio546666_PlaylistManager.currentPlaylist, fileName);
		} else if (Audio546666_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	private Playlist loadPlaylist(String aFilename, long aMaxAgeMillis) {
		Playlist playlist = null;
		
		// A fresh loader per load, so a cancel from the main thread hits the current one.
		this.loader = new PlaylistCache();	
		if (this.loader != null) {
			try {	
				// Taken before the load so that the time spent loading does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				
				this.loader.load(this, aFilename);
				
				// Cancellation leaves the status unchanged; a failure sets ERROR_LOADING.
				if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// On cancel the status stays LOADING; onHandleIntent then sees the cancelled
				// loader and sets CANCELLED_LOADING.
				if ((this.loader.isCancelled()) || (this.loader.hasFailed())) return null;

				final long age = now - loader.timestamp;
				// A limit of 0 or less skips the check. A timestamp in the future gives a negative
				// age and counts as stale; with the one-day limit, 86400000, a file written two
				// days ago gives 172800000 and is stale.
				if (aMaxAgeMillis > 0 && (((age < 0) || (age > aMaxAgeMillis)))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// This catch must precede IOException, its superclass, or it could never be
				// reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String aFilename) {
		boolean saved = false;
		if ((playlist != null) && (aFilename != null) && !("".equals(aFilename))) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistCache(playlist);
			
			if (this.loader != null) {
				try {
					loader.save(this, aFilename);
					
					// Reached only if save returns without throwing.
					saved = true;
					
					setStatus(PlaylistStatus.SAVED);
					
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, aFilename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Every failure path, a bad argument or an IOException, ends here with one error
		// broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(aFilename, null);
		}
	}
	
	private void setStatus(PlaylistStatus aStatus) {
		this.status = aStatus;
		
		// commit writes synchronously, so another component calling getStatus sees the new value
		// once this returns.
		final SharedPreferences preferences = getSharedPreferences(Audio546666_PlaylistManager.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(Audio546666_PlaylistManager.PREFERENCE_STATUS, aStatus.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper aContextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = aContextWrapper.getSharedPreferences(Audio546666_PlaylistManager.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(Audio546666_PlaylistManager.PREFERENCE_STATUS)) {
			final String s = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(s);
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper   aContextWrapper) {
		return getStatus(aContextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper   aContextWrapper) {
		final PlaylistStatus status = getStatus(aContextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper   aContextWrapper) {
		final PlaylistStatus status = getStatus(aContextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * The max age of 0 disables the staleness check, so any cached copy is accepted.
	 */
	static Intent createLoadIntent(Context context, String aFilename) {
		final Intent intent = new Intent(Audio546666_PlaylistManager.ACTION_LOAD, null, context, Audio546666_PlaylistManager.class);
		intent.putExtra(Audio546666_PlaylistManager.EXTRA_FILENAME, aFilename);
		intent.putExtra(Audio546666_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		// Extras are added only when given, so receivers must allow both to be absent.
		if (filename   != null) broadcast.putExtra(EXTRA_FILENAME,   filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private static final String ACTION_PREFIX                  = "com.selratia.belmirs.Audio546666.PlaylistManager.";
	private static final String SHARED_PREFERENCES             = "com.selratia.belmirs.Audio546666.PlaylistManager";
	private static final String PREFERENCE_STATUS              = "STATUS";

	private static final String ACTION_LOAD                    = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND                  = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE                    = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL                  = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX                   = "com.selratia.belmirs.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME                 = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID              = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS                   = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID             = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * 1000 * 60 * 60 * 24 is 86400000 milliseconds.
	 */
	private static final long   DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = (long) (1000l * 60 * 60 * 24 * 1); // 1 day.

	private static final String BROADCAST_PLAYLIST_LOADED      = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED    = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED       = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR                = ACTION_PREFIX + "broadcast.ERROR";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
