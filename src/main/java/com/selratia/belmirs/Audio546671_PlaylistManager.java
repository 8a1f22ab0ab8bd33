/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and answers each with a local broadcast naming its outcome. LOAD reads a file through a
 * PlaylistCache and may reject it as stale. EXPAND builds a new playlist from the current one plus
 * four string-array resources, and SAVE writes the current playlist. A loaded or expanded result
 * becomes the static current playlist that EXPAND and SAVE then use. A CANCEL intent is handled at
 * once on the main thread by flagging the volatile fields the worker checks, and each status
 * passed to setStatus is also written to shared preferences so other code can poll it through
 * getStatus.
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

public class Audio546671_PlaylistManager extends IntentService {
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile; it starts as UNKNOWN, which is not persisted until the first setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread; the worker reads it after a load and before an
     * expand.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields rather than locals so that CANCEL and onDestroy, running on the main thread,
     * can reach the store or builder the worker is using.
     */
    private volatile Playlist.PlaylistCache playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a service instance; LOAD and EXPAND replace it with their result, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio546671_PlaylistManager() {
        super("Audio546671_PlaylistManager");
    }
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast in this class goes through it, so
        // only receivers in this process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store still loading or saving is marked cancelled, except while the status is SAVING,
        // so a save that is under way is not marked when the service is destroyed.
        if (status != PlaylistStatus.SAVING &&
        		playlistStore != null &&
        		(playlistStore.isLoading() || playlistStore.isSaving())) {
        	playlistStore.state = Playlist.PlaylistCache.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
        		(playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker, so CANCEL is acted on here instead of waiting in the queue behind the
            // request it is meant to stop.
            if ("com.selratia.belmirs.Audio546671.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                	playlistStore.state = Playlist.PlaylistCache.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                	playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent matches none of its
        // actions for it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.selratia.belmirs.Audio546671.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String fileName = intent.getStringExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME");
            	// The default of 86,400,000 ms is 24 hours; intents from createLoadIntent pass 0
            	// instead.
            	final long maxAgeMillis = intent.getLongExtra("com.selratia.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS",
            			86400000L);
            	// Don't load a file with a null or zero-length name
            	if (fileName == null || "".equals(fileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            		return;
            	}
            	Playlist p = loadPlaylist(fileName, maxAgeMillis);
            	// Cancellation wins over a result: even with p non-null, currentPlaylist is left
            	// unchanged and an ERROR broadcast reports CANCELLED_LOADING.
            	if (cancelled ||
            			(this.playlistStore != null && this.playlistStore.isCancelled()) ||
            			(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(fileName, null);
            	} else {
	            	if (p != null) {
	            		if (p != null) {
		                    final Intent bcast = new Intent();
		            		bcast.setAction("com.selratia.belmirs.Audio546671.PlaylistManager.broadcast.PLAYLIST_LOADED");
		            		bcast.addCategory(Intent.CATEGORY_DEFAULT);
	            			// Only a loaded, uncancelled playlist becomes current; receivers get
	            			// its id rather than the object.
	            			this.currentPlaylist = p;
	                    	bcast.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", fileName);
		                    bcast.putExtra("com.selratia.belmirs.PlaylistManager.extra.PLAYLIST_ID", p.id);
		                    broadcastManager.sendBroadcast(bcast);
	            		}
	            	} else {
	                    final Intent bcast = new Intent();
	            		bcast.setAction("com.selratia.belmirs.Audio546671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            		bcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // STATUS carries whatever loadPlaylist last set, such as STALE or
	                    // NOT_FOUND, so receivers can tell why nothing was loaded.
	                    bcast.putExtra("com.selratia.belmirs.PlaylistManager.extra.STATUS", status.name());
	                    bcast.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", fileName);
	                    broadcastManager.sendBroadcast(bcast);
	            	}
            	}
            } else if ("com.selratia.belmirs.Audio546671.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist p = this.currentPlaylist;
            	// Nothing to expand without a current playlist
            	if (p == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	final String playlistId = p.id;
            	Playlist expanded = null;
            	// Each of the four resource ids defaults to 0 when the caller leaves it out.
            	final int filesId = intent.getIntExtra("com.selratia.belmirs.PlaylistManager.extra.FILES_RES_ID", 0);
            	final int titlesId = intent.getIntExtra("com.selratia.belmirs.PlaylistManager.extra.TITLES_RES_ID", 0);
            	final int descriptionsId = intent.getIntExtra("com.selratia.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	final int trackTypesId = intent.getIntExtra("com.selratia.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	final String outputFileName = intent.getStringExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME");
            	// Saving needs SAVE_AFTER_EXPANDING set and a name other than the empty string;
            	// savePlaylist still rejects a null name and reports ERROR_SAVING.
            	final boolean saveAfterExpanding = (!"".equals(outputFileName) &&
            			intent.getBooleanExtra("com.selratia.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            	// Don't bother expanding if cancelled
            	if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	} else if (p != null) {
	            	final Resources res = getResources();
	            	if (res != null) {
	            		// Stored in the field before the long addTracks and build steps, so CANCEL
	            		// and onDestroy can cancel it mid-build.
	            		this.playlistExpander = new Playlist.PlaylistBuilder(p.id, p.folder);
	            		if (this.playlistExpander != null) {
			            	final String[] files = res.getStringArray(filesId);
			            	final String[] titles = res.getStringArray(titlesId);
			            	final String[] descriptions = res.getStringArray(descriptionsId);
			            	final String[] trackTypes = res.getStringArray(trackTypesId);
			        		// The builder is seeded with the current playlist's owner and modes before the
			        		// resource arrays are passed to addTracks.
			        		playlistExpander.owner = p.owner;
			        		playlistExpander.loadMode = p.loadMode;
			        		playlistExpander.shuffleMode = p.shuffleMode;
			        		playlistExpander.repeatMode = p.repeatMode;
			        		expanded = playlistExpander
			            		.addTracks(files, titles, descriptions, trackTypes).build();
	            		}
	            	}
            	}
            	// The builder's cancelled state is checked before the result, so a build cancelled
            	// from the main thread reports CANCELLED_EXPANDING whatever build returned.
            	if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            	} else if (expanded != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService is given p, the playlist that was expanded, before
                	// currentPlaylist is replaced with the expanded one.
                	AudioService.onPlaylistExpanded(p);
                	if (expanded != null) {
	                    final Intent bcast = new Intent();
	            		bcast.setAction("com.selratia.belmirs.Audio546671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            		bcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		this.currentPlaylist = expanded;
	                    bcast.putExtra("com.selratia.belmirs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
	                    broadcastManager.sendBroadcast(bcast);
                	}
                	// The EXPANDED broadcast has already gone out, so a failed save shows up only
                	// as a separate ERROR broadcast; the status moves from EXPANDED to SAVING and
                	// then to SAVED or ERROR_SAVING.
                	if (saveAfterExpanding) {
                		// Save the expanded playlist
                		savePlaylist(expanded, outputFileName);
                	}
            	} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            } else if ("com.selratia.belmirs.Audio546671.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Save the current playlist
        		savePlaylist(this.currentPlaylist,
        				intent.getStringExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or fails with IO. A
     * failed load sets ERROR_LOADING; a cancelled one is then reported as cancelled by the caller.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    	Playlist p = null;
    	// A new cache for each load, stored in the field so CANCEL can mark it cancelled while
    	// load runs.
    	this.playlistStore = new Playlist.PlaylistCache();
		if (this.playlistStore != null) {
	    	try {
	    		// The clock is read before load, so the age is measured from when this request
	    		// began.
	    		final long timestamp = System.currentTimeMillis();
	    		// Load file into memory
	    		playlistStore.load(this, fileName);
	    		if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			return p;
	    		}
	    		// Example with the default 86,400,000 ms: a file stamped 90,000,000 ms before now
	    		// gives fileAge 90,000,000 and is STALE, and one stamped 1,000 ms ahead gives
	    		// fileAge -1,000 and is STALE too. A maxAgeMillis of 0 skips both checks.
	    		long fileAge = timestamp - playlistStore.timestamp;
	    		// A positive maximum age rejects files that are older than it
	    		//   or that have a timestamp in the future
	    		if (maxAgeMillis > 0 && (fileAge < 0 || (fileAge > maxAgeMillis))) {
	    			// The file is older than maxAgeMillis--it can't be used
	    	    	setStatus(PlaylistStatus.STALE);
		    	} else {
			    	// Parse file to read and build the playlist
		    		p = playlistStore.toPlaylist(this);
			    	setStatus(PlaylistStatus.FRESH);
			    	// AudioService is notified here, before onHandleIntent checks for
			    	// cancellation.
			    	AudioService.onPlaylistLoaded(p);
		    	}
	    	} catch (FileNotFoundException fnf) {
	    		// The playlist file could not be found
		    	setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException ioe) {
	    		ioe.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
		return p;
    }

    private void savePlaylist(Playlist p, String fileName) {
    	// A null playlist, a null or empty name and an IOException all end below in ERROR_SAVING;
    	// only a successful save returns early.
    	if (p != null && fileName != null && !"".equals(fileName)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Stored in the field so CANCEL can reach the store while save runs.
        	this.playlistStore = new Playlist.PlaylistCache(p);
        	if (playlistStore != null) {
		    	try {
		    		// Save the playlist to disk
		    		playlistStore.save(this, fileName);
			    	// SAVED is set before the broadcast, so receivers that call getStatus see it.
			    	setStatus(PlaylistStatus.SAVED);
                    final Intent bcast = new Intent();
            		bcast.setAction("com.selratia.belmirs.Audio546671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            		bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(bcast);
                    return;
		    	} catch (IOException e) {
		    		e.printStackTrace();
				}
        	}
    	}
    	// If this didn't happen, the playlist was NOT saved
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    }

	/**
	 * commit() writes synchronously, so getStatus called elsewhere in the process sees the new
	 * value at once. It blocks, which suits the worker thread.
	 */
	private void setStatus(PlaylistStatus s) {
		// The field is written first, so broadcastError, which reads status, reports the new
		// value.
		status = s;
		SharedPreferences prefs =
				getSharedPreferences("com.selratia.belmirs.Audio546671.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null) {
				prefEdit.putString("STATUS", s.name());
				prefEdit.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				ctx.getSharedPreferences("com.selratia.belmirs.Audio546671.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// setStatus stores s.name(), which valueOf maps back to that constant; with no STATUS
			// key yet, UNKNOWN is returned.
			st = PlaylistStatus.valueOf(prefs.getString("STATUS", st.name()));
		}
		return st;
	}

	/**
	 * This check and the two below read the persisted status rather than a service field, so they
	 * work from any context in the process. Each reflects only the latest status, which leaves
	 * EXPANDING once an expand reports its result.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus st = getStatus(ctx);
		return (st == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus st = getStatus(ctx);
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus st = getStatus(ctx);
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(final Context context, final String playlistFileName) {
		// The service class is named explicitly, so this intent is delivered to this service and
		// handled as LOAD.
		Intent intent = new Intent("com.selratia.belmirs.Audio546671.PlaylistManager.action.LOAD", null, context,
				Audio546671_PlaylistManager.class);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", playlistFileName);
		// A maximum age of zero disables the staleness check
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastError(String fileName, String playlistId) {
        final Intent bcast = new Intent();
		bcast.setAction("com.selratia.belmirs.Audio546671.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the cause from STATUS, which is whatever setStatus last wrote; FILENAME
        // and PLAYLIST_ID are added only when the caller passes non-null values.
        bcast.putExtra("com.selratia.belmirs.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
	        bcast.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
	        bcast.putExtra("com.selratia.belmirs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Action and broadcast names in this class begin with this prefix; the extra keys do not,
     * because they lack the Audio546671 part.
     */
    public static String getActionPrefix() {
        return "com.selratia.belmirs.Audio546671.PlaylistManager.";
    }
}
