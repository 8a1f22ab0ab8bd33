/*
 * Runs playlist requests one at a time on the worker thread of an IntentService: LOAD reads a
 * stored playlist, EXPAND rebuilds the current playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Each outcome goes out as a local broadcast, either a
 * result action or ERROR carrying the status name. The static loadedPlaylist links the requests:
 * LOAD sets it, EXPAND reads and then replaces it, SAVE writes it, so EXPAND and SAVE need an
 * earlier LOAD or setCurrentPlaylist. Every status change is also persisted to SharedPreferences
 * so that the static query helpers can read it without a service instance. A CANCEL is handled on
 * the main thread in onStartCommand, where it sets flags that the worker checks after loading and
 * before and after building.
 */
package com.selratia.belmirs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio546670_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile; broadcastError also copies its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by a new instance on each load or save and assigned before use, so a cancel from
	 * the main thread reaches the store that is currently working.
	 */
	private volatile Playlist.PlaylistCache playlistStore; // loads and saves playlists
	private volatile Playlist.PlaylistBuilder playlistBuilder; // builds expanded playlist objects
	/**
	 * Nothing in this class resets this flag, so once a CANCEL arrives it applies to every later
	 * LOAD or EXPAND that this service instance handles.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives each service instance and stays readable through getCurrentPlaylist
	 * after the service stops.
	 */
	private static Playlist loadedPlaylist; // this is the playlist object we hold
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio546670_PlaylistManager() {
		super("Audio546670_PlaylistManager");
	}
	
	/**
	 * Lets a caller supply the playlist that a later EXPAND or SAVE acts on without going through
	 * LOAD.
	 */
	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Audio546670_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// prepare the local broadcast manager
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// A save in progress is left to finish when the service is destroyed; any other running
		// load or save is marked CANCELLED.
		if(status != PlaylistStatus.SAVING && playlistStore != null) {
			if(playlistStore.isLoading() || playlistStore.isSaving()) { //if we're in the middle of processing the results
				playlistStore.state = Playlist.PlaylistCache.LoaderState.CANCELLED; //cancel the store
			}
		}
		if(playlistBuilder != null) {
			if(playlistBuilder.isRunning() || playlistBuilder.isPending())
				playlistBuilder.cancel();
		}
		
		// The base class is called last, after the store and builder have been told to stop.
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// we may get a cancel request via onStartCommand(...), not only through onHandleIntent(...)
		
		if(intent != null) {
			final String intentAction = intent.getAction();
			
			if (action.CANCEL.equals(intentAction)) {
				
				cancelled = true;
				
				if(playlistStore != null) {
					playlistStore.state = Playlist.PlaylistCache.LoaderState.CANCELLED;
				}
				if(playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels the builder and, unless a
				// save is running, the store as well.
				stopSelf(); 
			}
			
		}
		
		
		
		// The base class queues the intent for onHandleIntent, so a CANCEL also arrives there
		// later, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * this is called in a separate thread. we can do all the time-consuming stuff here
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String intentAction = intent.getAction();
			Playlist playlist = null;
			if (action.LOAD.equals(intentAction)) { // incoming request by caller to load the specified playlist
				
				// Persisted first so that isLoadingOrExpanding reports the load even before the
				// filename is checked.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(extra.FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// sends 0, which turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(extra.MAX_AGE_MILLISECS, 86400000L); // one day by default

				// A null filename leaves FILENAME out of the error broadcast, while an empty
				// string is sent as it is.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation wins over the result, so even a playlist that loaded fine is
				// dropped and reported as CANCELLED_LOADING.
				if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING here, and that is
				// sent as PLAYLIST_NOT_LOADED rather than as ERROR.
				if (playlist == null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(action.PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(extra.STATUS, status.name());
					
					resultIntent.putExtra(extra.FILENAME, filename);
					broadcastManager.sendBroadcast(resultIntent);
					return;
				}
				
				// yes, we loaded a playlist. return it
				if (playlist != null) {
				
					Intent resultIntent = new Intent();
					resultIntent.setAction(action.PLAYLIST_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Stored before the broadcast so receivers calling getCurrentPlaylist() already
					// see it.
					loadedPlaylist = playlist;
					
					resultIntent.putExtra(extra.FILENAME, filename);
					resultIntent.putExtra(extra.PLAYLIST_ID, playlist.id);
					
					
					broadcastManager.sendBroadcast(resultIntent); // notify clients that the playlist is loaded
				}
				
				return;
			}
			else if(action.EXPAND.equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				
				// Read once, so the whole expansion works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist playlistToExpand = loadedPlaylist;
				String playlistId = null;
				Resources resources = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename2Save = null;
				boolean save = false;
				
				if(playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else
					playlistId = playlistToExpand.id;
				
				filesResId = intent.getIntExtra(extra.FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(extra.TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(extra.DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(extra.TRACK_TYPES_RES_ID, 0);
				
				
				filename2Save = intent.getStringExtra(extra.FILENAME);
				
				// A null filename also passes this test; savePlaylist later rejects it and reports
				// ERROR_SAVING.
				if(!"".equals(filename2Save)) {
					save = intent.getBooleanExtra(extra.SAVE_AFTER_EXPANDING, false);
				}
				
				
				// Checked before any resources are read, so a cancel that arrives early skips the
				// build entirely.
				if(cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else {
					
					
					if(playlistToExpand != null) {

						resources = getResources();
					
						if(resources != null) {
							// The new builder keeps the id and folder of the current playlist, and
							// the lines below copy its owner, load, shuffle and repeat modes, so
							// the expanded playlist keeps those settings.
							playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.folder);
						
							if(playlistBuilder != null) {
							
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistBuilder.owner = playlistToExpand.owner;
								
								playlistBuilder.loadMode = playlistToExpand.loadMode;
								
								playlistBuilder.shuffleMode = playlistToExpand.shuffleMode;
								
								playlistBuilder.repeatMode = playlistToExpand.repeatMode;
							
								playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// A cancelled builder wins over any playlist it may have produced.
				if(playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if(playlist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is given the playlist from before expansion, because
					// loadedPlaylist is replaced only after this call.
					AudioService.onPlaylistExpanded(playlistToExpand);
					
					// broadcast message to notify the caller
					Intent resultIntent = new Intent();
					resultIntent.setAction(action.PLAYLIST_EXPANDED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					
					// Replaced before the broadcast so receivers calling getCurrentPlaylist() get
					// the expanded playlist.
					loadedPlaylist = playlist;
					resultIntent.putExtra(extra.PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(resultIntent); // notify clients that the playlist is expanded
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// The save runs after PLAYLIST_EXPANDED has gone out, so a client gets that
				// broadcast first and then PLAYLIST_SAVED or ERROR.
				if(save) {
					savePlaylist(playlist, filename2Save);
					return;
				}
				
				return;
				
			}
			else if (action.SAVE.equals(intentAction)) { // incoming request by caller to save a playlist
				
				setStatus(PlaylistStatus.SAVING);
				
				// save the playlist we hold; errors are reported by savePlaylist(...)
				savePlaylist(loadedPlaylist, intent.getStringExtra(extra.FILENAME));
				return;
			}
			else if (action.CANCEL.equals(intentAction)) {
				// cancel requests are handled in onStartCommand(...)
			}
		}
	}

	/**
	 * Returns a playlist only when the stored data is fresh, and sets FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING to match; after a cancel it returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		// Stored in the field before loading starts, so onStartCommand and onDestroy can cancel
		// this load.
		playlistStore = new Playlist.PlaylistCache();
		if(playlistStore == null) {
			return null;
		}
		
		try {
			long millisTimeStart = System.currentTimeMillis();
			playlistStore.load(this, filename);
			
			if(playlistStore.isCancelled() || playlistStore.hasFailed()) {
				if(playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			// Age is the start time minus the stored timestamp: with a timestamp of 1,000,000 and
			// a start time of 1,090,000 the age is 90,000 ms, which is fresh under the one-day
			// default of 86,400,000.
			long millisElapsed = millisTimeStart - playlistStore.timestamp; 
			
			// A negative age, meaning the timestamp lies after the start time, counts as stale; a
			// maxAgeMillis of 0 or less accepts data of any age.
			if(maxAgeMillis > 0 && (millisElapsed < 0 || millisElapsed > maxAgeMillis)) {
				// the stored data is too old
				setStatus(PlaylistStatus.STALE);
			}
			else {
				// we can trust this being fresh data
				playlist = playlistStore.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH); // tracks in this playlist aren't stale
				
				// Runs on the worker thread before onHandleIntent checks for a cancel, so
				// AudioService may see a playlist that is then reported as cancelled.
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch(FileNotFoundException ex) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// report NOT_FOUND separately.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and falls through to
	 * ERROR_SAVING; a successful save returns early after PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if(playlist != null && filename != null && !"".equals(filename)) {
		
			setStatus(PlaylistStatus.SAVING);
			
			// Assigned to the field so that a cancel can reach it; onDestroy spares it while the
			// status is SAVING.
			playlistStore = new Playlist.PlaylistCache(playlist);
			if(playlistStore == null) {
				return;
			}
			
			try {
				
				playlistStore.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent resultIntent = new Intent();
				resultIntent.setAction(action.PLAYLIST_SAVED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(extra.FILENAME, filename);
				broadcastManager.sendBroadcast(resultIntent);
				return;
			}
			catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so once this returns the static getters in other components
	 * already read the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(sharedPreferences.NAME, MODE_PRIVATE);
		if(preferences == null)
			return;
		
		SharedPreferences.Editor editor = preferences.edit();
		if(editor == null)
			return;
		
		editor.putString(sharedPreferences.STATUS, status.name());
		editor.commit();
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(sharedPreferences.NAME, Context.MODE_PRIVATE);
		if(preferences == null)
			return result;
		
		if(preferences.contains(sharedPreferences.STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(sharedPreferences.STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * The persisted status outlives the service, so these helpers report the last status written
	 * by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * The max age of 0 makes the load accept stored data of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(action.LOAD, null, context, Audio546670_PlaylistManager.class);
		intent.putExtra(extra.FILENAME, filename);
		intent.putExtra(extra.MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * The STATUS extra comes from the current field, and every call site sets the status right
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast message to notify the caller
		Intent resultIntent = new Intent();
		resultIntent.setAction(action.ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(extra.STATUS, status.name());
		if(filename != null)
			resultIntent.putExtra(extra.FILENAME, filename);
		if(playlistId != null)
			resultIntent.putExtra(extra.PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(resultIntent); // notify clients an error has occurred
	}
	
	/**
	 * Only the action strings use this prefix; the extra keys and the preferences name are fixed
	 * strings.
	 */
	public static String getActionPrefix() { return "com.selratia.belmirs.Audio546670.PlaylistManager."; }
	
	/**
	 * LOAD, EXPAND, SAVE and CANCEL are requests sent to the service; the broadcast.* values are
	 * the actions of its replies.
	 */
	static final class action {
		static final String LOAD = getActionPrefix() + "action.LOAD";
		static final String EXPAND = getActionPrefix() +"action.EXPAND";
		static final String SAVE = getActionPrefix() +"action.SAVE";
		static final String CANCEL = getActionPrefix() + "action.CANCEL";
		
		static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		
		static final String ERROR = getActionPrefix() + "broadcast.ERROR";
	}
	
	static final class extra {
		static final String STATUS = "com.selratia.belmirs.PlaylistManager.extra.STATUS";
		static final String PLAYLIST_ID = "com.selratia.belmirs.PlaylistManager.extra.PLAYLIST_ID";
		static final String MAX_AGE_MILLISECS = "com.selratia.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String FILENAME = "com.selratia.belmirs.PlaylistManager.extra.FILENAME";
		static final String FILES_RES_ID = "com.selratia.belmirs.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = "com.selratia.belmirs.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = "com.selratia.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = "com.selratia.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING = "com.selratia.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}
	
	/**
	 * The preferences file name and key that setStatus writes and getStatus reads.
	 */
	static final class sharedPreferences {
		static final String NAME = "com.selratia.belmirs.Audio546670.PlaylistManager";
		static final String STATUS = "STATUS";
	}
}
