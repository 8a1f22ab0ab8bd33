/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to clients as a local broadcast. onHandleIntent dispatches on the
 * intent action to loadPlaylist or savePlaylist, or builds an expanded playlist inline, and stores
 * the result in the static currentPlaylist shared across service instances. Every step goes
 * through setStatus, which mirrors the status into SharedPreferences so the static status queries
 * can read it from any component. Cancel requests arrive on the main thread in onStartCommand and
 * flag the active loader and expander, which the worker checks after each long step.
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

/**
 * An {@link IntentService} that handles asynchronous operations on
 * {@link Playlist Playlist} objects. Clients communicate with the
 * Audio546665_PlaylistManager by sending {@link Intent Intent} messages and
 * listening to broadcasts for results. The service stops itself
 * automatically after handling a message.
 */
public class Audio546665_PlaylistManager extends IntentService {

	/** The playlist being served */
	private static Playlist currentPlaylist;

	/** Loads or saves the playlist */
	private volatile Playlist.PlaylistCache loader;

	/** Expands the playlist */
	private volatile Playlist.PlaylistBuilder expander;

	/** Whether the current operation has been requested to be cancelled */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** For broadcasting messages to clients */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name passed to the superclass names the worker thread that runs onHandleIntent.
	 */
	public Audio546665_PlaylistManager() {
		super("Audio546665_PlaylistManager");
	}

	/**
	 * The playlist is static, so it outlives a single service instance and is shared with other
	 * classes in the package through these accessors.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so a save in progress is not abandoned; only a
		// load or save in another status is cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistCache.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so cancellation
			// reaches the worker while it is still busy with an earlier intent; the cancel intent
			// itself is still queued by the superclass and ignored in onHandleIntent.
			if (Audio546665_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistCache.LoaderState.CANCELLED;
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
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			final String filename;

			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 24 hours when the extra is absent; a value of zero or less turns off the
			// staleness check in loadPlaylist.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);
			if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked three ways: the service-wide flag set by a cancel intent,
			// then the loader and expander states, which onStartCommand and onDestroy can set
			// directly.
			if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (loader != null) {
				if(loader.isCancelled()) {			
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}

			if (expander != null) {
				if(expander.isCancelled()) {			
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}

			if(playlist != null) {

				if (playlist != null) {
					Intent msgIntent = new Intent();
					msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is assigned before broadcasting, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					msgIntent.putExtra(EXTRA_FILENAME, filename);
					msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(msgIntent);
				}
			}
			else {
				Intent msgIntent = new Intent();
				msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status set by loadPlaylist, such as STALE or NOT_FOUND, tells clients why no
				// playlist was returned.
				msgIntent.putExtra(EXTRA_STATUS, status.name());
				msgIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(msgIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist p = null;
			// Expansion works on the playlist from the last successful load or expansion; with
			// none, it fails with ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			if(playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Each of the four ids must name a string-array resource, since every one is passed to
			// getStringArray below.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving after expansion; a null filename still reads the
			// flag and then makes savePlaylist report ERROR_SAVING.
			final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if(cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else {
				if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The builder is stored in the field before tracks are added so a cancel
						// request can reach it mid-build; it copies the owner and the load,
						// shuffle and repeat modes from the source playlist.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
						if (expander != null) {
							String files[] = res.getStringArray(filesResId);
							String titles[] = res.getStringArray(titlesResId);
							String descriptions[] = res.getStringArray(descriptionsResId);
							String trackTypes[] = res.getStringArray(trackTypesResId);
							expander.owner = playlist.owner;
							expander.loadMode = playlist.loadMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							p = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			if (expander != null) {
				if(expander.isCancelled()) {			
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}

			if(p != null) {

				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				if (p != null) {
					Intent msgIntent = new Intent();
					msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast and
					// before any save, so a later save intent writes the expanded form.
					currentPlaylist = p;
					msgIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(msgIntent);
				}

				if(saveAfterExpanding) {
					savePlaylist(p, filename);
				}
			}
			else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; a null playlist or filename is rejected in
			// savePlaylist.
			Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * A fresh loader is stored in the field on each call so onStartCommand and onDestroy can
	 * cancel it. Returns null on a stale, failed, cancelled or missing file, leaving the reason in
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long age) {
		this.loader = new Playlist.PlaylistCache();

		Playlist result = null;
		if (this.loader != null) {
			try {
				// The time is taken before load, and the cache age is measured from it to
				// loader.timestamp.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timeTaken = now - loader.timestamp;
					// Example: with the 24-hour default of 86400000 ms and a cache written 25
					// hours earlier, timeTaken is 90000000, so the status is STALE and no playlist
					// is returned. A timestamp later than now gives a negative value and is also
					// treated as stale.
					if (!(age <= 0) && (timeTaken < 0 || timeTaken > age)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
                		result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
	
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * On success it broadcasts the saved filename and returns early; every rejected input or
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);

			// The new cache is stored in the loader field, which is why onDestroy checks for
			// SAVING before cancelling the loader.
			loader = new Playlist.PlaylistCache(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component right after this
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.selratia.belmirs.Audio546665.PlaylistManager", Context.MODE_PRIVATE);  
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until the first setStatus; after that the stored value remains across
	 * service instances until it is overwritten. valueOf needs an enum constant name, which
	 * setStatus always stores.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.selratia.belmirs.Audio546665.PlaylistManager", Context.MODE_PRIVATE);  
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a reference to
	 * the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Creates an intent that loads the given playlist file regardless of its age */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist skip the staleness check, so any successfully read
		// cache is returned.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio546665_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The broadcast carries the current status name; the filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_ERROR);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null) {
			msgIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(msgIntent);

	}

	/**
	 * Action and broadcast names share this prefix, while the extra keys use their own fixed
	 * prefix.
	 */
	public static String getActionPrefix() { return "com.selratia.belmirs.Audio546665.PlaylistManager."; }
	private static final String ACTION_LOAD = getActionPrefix() + "action." + "LOAD";
	private static final String ACTION_CANCEL = getActionPrefix() + "action." + "CANCEL";
	private static final String ACTION_EXPAND = getActionPrefix() + "action." + "EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action." + "SAVE";

	private static final String EXTRA_FILENAME = "com.selratia.belmirs.PlaylistManager.extra." + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.belmirs.PlaylistManager.extra." + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.selratia.belmirs.PlaylistManager.extra." + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selratia.belmirs.PlaylistManager.extra." + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.belmirs.PlaylistManager.extra." + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.belmirs.PlaylistManager.extra." + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.belmirs.PlaylistManager.extra." + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.selratia.belmirs.PlaylistManager.extra." + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.selratia.belmirs.PlaylistManager.extra." + "PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast." + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast." + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast." + "ERROR";
}
