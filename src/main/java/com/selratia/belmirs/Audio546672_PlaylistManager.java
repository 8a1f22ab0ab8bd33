/*
 * Runs playlist load, expand and save requests on a background queue and reports each outcome
 * through local broadcasts. Callers send intents with a LOAD, EXPAND, SAVE or CANCEL action.
 * onHandleIntent handles the first three. onStartCommand catches CANCEL as it arrives, so it can
 * flag the loader and builder of a job already running. A loaded or expanded playlist becomes the
 * process-wide current playlist, which a later expand or save reads. Each stage records its status
 * in shared preferences, so the static getStatus helpers can report progress from any Context.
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
 * IntentService handles intents one at a time on a single worker thread, so loads, expands and
 * saves never overlap inside one instance. The volatile fields below are written by that worker
 * and read from the main thread in onStartCommand and onDestroy.
 */
public class Audio546672_PlaylistManager extends IntentService {
	
	// Playlist to share across a single instance of the application.
	private static Playlist currentPlaylist;
	/**
	 * Written by successful loads and expansions on the worker thread. EXPAND and SAVE read it, so
	 * one of them fails with an error broadcast unless a playlist was loaded or set first.
	 */
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by each load and each save, so onDestroy and a cancel only reach the most recent
	 * cache object.
	 */
	private volatile Playlist.PlaylistCache loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Set by a CANCEL and never reset in this instance, so any later LOAD or EXPAND handled by it
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	
    private LocalBroadcastManager broadcastManager;
    @Override
    public void onCreate() {
    	super.onCreate();
	    broadcastManager =
	    		LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	
    	// Unless the recorded status is SAVING, a cache still loading or saving is marked
    	// cancelled. During a save the cache is left to run.
    	if (status != PlaylistStatus.SAVING &&
    		loader != null && (loader.isLoading() || loader.isSaving()))
    		loader.state = Playlist.PlaylistCache.LoaderState.CANCELLED;
    	
    	if (builder != null && (builder.isPending() || builder.isRunning()))
    		builder.cancel();
    	
    	super.onDestroy();
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
		// earlier job still holds the worker. The intent is still passed on to super and later
		// reaches the empty CANCEL branch of onHandleIntent.
		if (intent != null) {
	        final String action = intent.getAction();
	        if (CANCEL_ACTION.equals(action)) {
	    		cancelled = true;
	    		if (loader != null) loader.state = Playlist.PlaylistCache.LoaderState.CANCELLED;
	    		if (builder != null) builder.cancel();
	    		stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

	    if (intent != null) {
	        final String action = intent.getAction();
	        if (LOAD_ACTION.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(FILENAME_EXTRA);
	            // The default age limit is one day: 1*24*60*60*1000 = 86,400,000 ms. A value of 0
	            // or less turns off the staleness check in loadPlaylist.
	            final long maxAgeInMS = intent.getLongExtra(MAX_AGE_EXTRA, 1*24*60*60*1000);
	            // A null or empty file name skips loading and falls through to ERROR_LOADING
	            // below.
	            if (filename != null && !"".equals(filename)) {
	                final Playlist p = loadPlaylist(filename, maxAgeInMS);
	                // Cancellation is checked before the result, so a playlist that finished
	                // loading just before a cancel is reported as CANCELLED_LOADING and is not
	                // made current.
	                if (cancelled || (loader != null && loader.isCancelled()) ||
	                	(builder != null && builder.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            		return;
	                }
	                else if (p != null) {
	        	        if (p != null) {
	        	            Intent localIntent = new Intent();
	        	            localIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
	        	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	            currentPlaylist = p;
	        	            localIntent.putExtra(FILENAME_EXTRA, filename);
	        	            localIntent.putExtra(PLAYLIST_ID_EXTRA, p.id);
	        	            broadcastManager.sendBroadcast(localIntent);
	        	        }
	                    return;
	                }
	                else {
		                // A null result without a cancel carries the status loadPlaylist left,
		                // such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why
		                // nothing loaded.
		                Intent localIntent = new Intent();
		                localIntent.setAction(Audio546672_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
		                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                localIntent.putExtra(Audio546672_PlaylistManager.STATUS_EXTRA, status.name());
		                localIntent.putExtra(Audio546672_PlaylistManager.FILENAME_EXTRA, filename);
		                broadcastManager.sendBroadcast(localIntent);
		                return;
	                }
	            }
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
	        }
	        
	        else if (EXPAND_ACTION.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);

	            // Get pointer to current Playlist
	            final Playlist currentPlaylist =
	            	Audio546672_PlaylistManager.getCurrentPlaylist();

	            if (currentPlaylist == null) {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            	return;
	            }

	            // Captured from the source playlist so error broadcasts can name it even when
	            // expansion produces nothing.
	            final String build_id = currentPlaylist.id;
	            
	            // All four ids must name string-array resources. A missing extra yields 0, which
	            // is not a valid resource id for getStringArray.
	            final int filesResId =
	            	intent.getIntExtra(FILES_RESID_EXTRA, 0);
	            final int titlesResId =
	                intent.getIntExtra(TITLES_RESID_EXTRA, 0);
	            final int descriptionsResId =
	                intent.getIntExtra(DESCRIPTIONS_RESID_EXTRA, 0);
	            final int typesResId =
	                intent.getIntExtra(TYPES_RESID_EXTRA, 0);
	            final String filename =
	                intent.getStringExtra(FILENAME_EXTRA);
	            // Saving after expansion needs the boolean extra set and a name other than the
	            // empty string. A null name passes this test and is then turned into ERROR_SAVING
	            // by savePlaylist.
	            final boolean saveAfterExpanding = (
	                !"".equals(filename) &&
	                intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)
	            );

	            Playlist p = null;

	            if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, currentPlaylist.id);
	            	return;
	            }

	            else if (currentPlaylist != null) {
	            	final Resources res = getResources();
	            	if (res != null) {
			        	
			        	// Create a PlaylistBuilder
		            	this.builder = new Playlist.PlaylistBuilder(
		            		currentPlaylist.id, currentPlaylist.folder
			            );
		            	
			        	// Because the new builder sits in the field, a CANCEL arriving while
			        	// addTracks runs reaches it, and the check after this block reports the
			        	// cancel.
			        	if (this.builder != null) {
			        		
				            String[] files = res.getStringArray(filesResId);
				            String[] titles = res.getStringArray(titlesResId);
				            String[] descriptions = res.getStringArray(descriptionsResId);
				            String[] types = res.getStringArray(typesResId);
				            
				            // Copy the owner and modes from the source playlist
				            builder.owner = currentPlaylist.owner;
				            builder.loadMode = currentPlaylist.loadMode;
				            builder.shuffleMode = currentPlaylist.shuffleMode;
				            builder.repeatMode = currentPlaylist.repeatMode;
				            
			            	p = builder.addTracks(
			            		files, titles, descriptions, types
			                ).build();
			        	}
	            	}
	            }
	            
	            // A cancel wins even if addTracks() already produced a playlist.
	            if (this.builder != null && this.builder.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, build_id);
	            	return;
	            }
	            
	            else if (p != null) {
		        	setStatus(PlaylistStatus.EXPANDED);
		        	// The local currentPlaylist shadows the static field, so AudioService receives
		        	// the source playlist. The static field is replaced by the expanded one only
		        	// afterwards, through the qualified name.
		        	AudioService.onPlaylistExpanded(currentPlaylist);
		        	if (p != null) {
			            final Intent localIntent = new Intent();
			            localIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
			            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            Audio546672_PlaylistManager.currentPlaylist = p;
			            localIntent.putExtra(PLAYLIST_ID_EXTRA, p.id);
			            broadcastManager.sendBroadcast(localIntent);
		        	}
                    // The save runs on the same worker pass, after EXPANDED has been broadcast, so
                    // the status moves on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
	            	    savePlaylist(p, filename);
                    return;
	            }
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, build_id);
	            return;
	        }
	        
	        else if (SAVE_ACTION.equals(action)) {
	        	// A missing current playlist or file name is passed through to savePlaylist, which
	        	// reports ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	            savePlaylist(
	                Audio546672_PlaylistManager.getCurrentPlaylist(),
	                intent.getStringExtra(FILENAME_EXTRA)
	            );
	        }
	        
	        else if (CANCEL_ACTION.equals(action)) {
	        	// Cancelling is handled in onStartCommand()
	        }
	    }
	}
	
	/**
	 * Loads the playlist from the given file.
	 * @return the playlist, or null if it is stale, was cancelled or could not be read
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMS) {
		
		this.loader = new Playlist.PlaylistCache();
		
		if (loader != null) try {
			
			// The time is read before loading, so the time load takes is not counted in the file's
			// age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			// A cancelled load returns null without changing the status, leaving LOADING until the
			// cancel check in onHandleIntent replaces it. A failure sets ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			// Example: with maxAgeInMS 86,400,000 and a timestamp 90,000,000 ms before now, the
			// age exceeds the limit, so the status becomes STALE and null is returned. A timestamp
			// later than now gives a negative age, which is also STALE.
			final long ageInMS = now - loader.timestamp;
			
			// If stale (only if maxAgeInMS is positive)
			if (maxAgeInMS > 0L &&
				(ageInMS < 0L || ageInMS > maxAgeInMS))
				setStatus(PlaylistStatus.STALE);
			
			// If loaded
			else {
				final Playlist p = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

	            // AudioService is told about the playlist here, before the result returns to
	            // onHandleIntent.
	            AudioService.onPlaylistLoaded(p);

				return p;
			}
		}
		
		// If the file was not found
		catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		
		// If the file could not be read
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, or a null or empty name, skips straight to ERROR_SAVING with the file
		// name in the broadcast.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new cache wraps the playlist and becomes the field, so onDestroy sees it while
			// the status is SAVING and leaves it running.
			this.loader = new Playlist.PlaylistCache(p);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	            Intent localIntent = new Intent();
	            localIntent.setAction(Audio546672_PlaylistManager.PLAYLIST_SAVED_BROADCAST_ACTION);
	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            localIntent.putExtra(Audio546672_PlaylistManager.FILENAME_EXTRA, filename);
	            broadcastManager.sendBroadcast(localIntent);
	            return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on bad arguments or when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
    /**
     * Persistently record the current status in shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	// The in-memory copy feeds the status extra of broadcasts. The preference copy is what the
    	// static getters read.
    	status = newStatus;
    	final SharedPreferences settings = getSharedPreferences("com.selratia.belmirs.Audio546672.PlaylistManager", MODE_PRIVATE);
    	if (settings != null) {
            final SharedPreferences.Editor prefEditor = settings.edit();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the worker thread, so a reader right afterwards
                // sees the new value.
                prefEditor.commit();
            }
    	}
    }
    
    /**
     * Returns the status last recorded in shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper s) {
		// Defaults to UNKNOWN when nothing was stored. A stored name that is not a PlaylistStatus
		// constant would make valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences settings =
    		s.getSharedPreferences("com.selratia.belmirs.Audio546672.PlaylistManager", Context.MODE_PRIVATE);
    	if (settings != null && settings.contains("STATUS")) {
    		final String enumName =
    			settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(enumName);
    	}
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper s) {
        return getStatus(s) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read only the last recorded status, which stays in preferences after the
     * service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper s) {
        final PlaylistStatus status = getStatus(s);
        if (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper s) {
        final PlaylistStatus status = getStatus(s);
        if (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

	/**
	 * Creates an intent that loads the given file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Construct an Intent tasking the service to run the operation
	    final Intent intent = new Intent(
	    	LOAD_ACTION, null, context, Audio546672_PlaylistManager.class
	    );
	    intent.putExtra(FILENAME_EXTRA, filename);
	    // A maximum age of 0 fails the maxAgeInMS > 0 test in loadPlaylist, so a file of any age
	    // is accepted.
	    intent.putExtra(MAX_AGE_EXTRA, 0L);
	    return intent;
	}
	
    /**
     * Raise an error event: broadcast via a local broadcast service.
     * @param filename the file name 
     * @param build_id the playlist identifier 
     */
	private void broadcastError(String filename, String build_id) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every failure shares this one action, so receivers tell errors apart by the status
        // extra. The file name and id are added only when they are known.
        localIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
	        localIntent.putExtra(FILENAME_EXTRA, filename);
        if (build_id != null)
	        localIntent.putExtra(PLAYLIST_ID_EXTRA, build_id);
        broadcastManager.sendBroadcast(localIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    // Playlist Actions
    public static final String ACTION_PREFIX = "com.selratia.belmirs.Audio546672.PlaylistManager.";
    
    /**
     * Each action and broadcast name is ACTION_PREFIX plus a suffix, while the extra keys use
     * their own fixed prefix.
     */
    public static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    public static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	public static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    public static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
    
    // Defines the key for the status of a playlist along a bundle
    public static final String STATUS_EXTRA = "com.selratia.belmirs.PlaylistManager.extra.STATUS";
    
    // Defines the key for other extra data in an Intent
    public static final String FILENAME_EXTRA = "com.selratia.belmirs.PlaylistManager.extra.FILENAME";
    public static final String FILES_RESID_EXTRA = "com.selratia.belmirs.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RESID_EXTRA = "com.selratia.belmirs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RESID_EXTRA = "com.selratia.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TYPES_RESID_EXTRA = "com.selratia.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_ID_EXTRA = "com.selratia.belmirs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String MAX_AGE_EXTRA = "com.selratia.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.selratia.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String PLAYLIST_ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";
    public static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio546672_PlaylistManager() {
        super("Audio546672_PlaylistManager");
    }

}
