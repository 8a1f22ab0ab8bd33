/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A CANCEL request is caught in onStartCommand on
 * the main thread and flags the active cache or builder through volatile fields. The static
 * currentPlaylist links the actions: LOAD sets it, EXPAND reads and replaces it, and SAVE writes
 * it. EXPAND and SAVE therefore need an earlier load or a setCurrentPlaylist call. Each status
 * change is also committed to shared preferences, which the static helpers read so that other
 * components can check progress.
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
 * Our playlist manager. Runs on its own background thread, via an {@link android.app.IntentService}
 */
public class Audio546662_PlaylistManager extends IntentService {
    /**
     * Written on the main thread by CANCEL and read on the worker thread, hence volatile. It is
     * only ever set to true, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Builder and cache of the action in progress, replaced for each action so that a cancel
     * reaches whichever one is active.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistCache loader;
    /**
     * In-memory copy of the last status; setStatus keeps it equal to the stored value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Shared between actions; set when a playlist has been loaded or expanded.
    private static Playlist currentPlaylist = null;
    
    private LocalBroadcastManager broadcastManager;
    
    /*
     * Methods
     */
    
    public Audio546662_PlaylistManager() {
        super("Audio546662_PlaylistManager");
    }
    
    /**
     * Static, so the playlist outlives a single service instance and can be set from outside
     * before an EXPAND or SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Must exist before any action runs, since every outcome is sent through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the cache is not cancelled, so a write already in progress is
        // left to finish.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistCache.LoaderState.CANCELLED;
        }
        
        // Only a builder that is pending or running is cancelled.
        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            
            // Handled here rather than in onHandleIntent, because onHandleIntent takes queued
            // intents in order and a CANCEL there would arrive only after the work it is meant to
            // stop.
            if ("com.selratia.belmirs.Audio546662.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistCache.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                
                // The intent still reaches super below and is queued, but onHandleIntent does
                // nothing for CANCEL.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    /*
     * IntentService overriden method
     * 
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.selratia.belmirs.Audio546662.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String fileName = intent.getStringExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME");
                // Without this extra, a cached playlist older than one day counts as stale;
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMilliseconds = intent.getLongExtra("com.selratia.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L /* 1 day */);
                
                // A null or empty name skips loading and reports ERROR_LOADING.
                if (fileName != null && ! "".equals(fileName)) {
                    Playlist list = loadPlaylist(fileName, maxAgeMilliseconds);
                    
                    // Any of the three cancel sources turns the outcome into CANCELLED_LOADING,
                    // even when a list was loaded.
                    if (! cancelled &&
                        ! (loader != null && loader.isCancelled()) && 
                        ! (expander != null && expander.isCancelled())) {
                        if (list != null) {
                            if (list != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.selratia.belmirs.Audio546662.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            
                                // currentPlaylist is replaced before the broadcast is sent, so
                                // receivers that read it get the new list.
                                setCurrentPlaylist(list);
                                broadcast.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", fileName);
                                broadcast.putExtra("com.selratia.belmirs.PlaylistManager.extra.PLAYLIST_ID", list.id);
                                
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.selratia.belmirs.Audio546662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, so receivers can tell why nothing loaded.
                            broadcast.putExtra("com.selratia.belmirs.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", fileName);
                            
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.selratia.belmirs.Audio546662.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Read once into a local, so the whole expansion works on one playlist even if
                // currentPlaylist changes meanwhile.
                Playlist source = currentPlaylist;
                
                if (source != null) {
                    final String playlistId = source.id;
                    
                    final int filesResId;
                    final int titlesResId;
                    final int descriptionsResId;
                    final int trackTypesResId;
                    
                    // Each id must name a string-array resource; the four arrays are passed
                    // together to addTracks.
                    filesResId = intent.getIntExtra("com.selratia.belmirs.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.selratia.belmirs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.selratia.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.selratia.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME");
                    
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (! "".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.selratia.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    
                    Playlist list;
                    
                    // A CANCEL that arrived before this point skips the build and broadcasts the
                    // cancellation here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        list = null;
                    }
                    else if (source != null) {
                        final Resources resources = this.getResources();
                        
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(source.id, source.folder);
                            
                            if (this.expander != null) {
                                final String[] files        = resources.getStringArray(filesResId);
                                final String[] titles       = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes   = resources.getStringArray(trackTypesResId);
                                
                                // Id and folder go through the constructor; owner and the three
                                // modes are copied so that the expanded list keeps the source's
                                // settings.
                                this.expander.owner = source.owner;
                                this.expander.loadMode = source.loadMode;
                                this.expander.shuffleMode = source.shuffleMode;
                                this.expander.repeatMode = source.repeatMode;
                                
                                list = this.expander
                                           .addTracks(files, titles, descriptions, trackTypes)
                                           .build();
                            }
                            else {
                                list = null;
                            }
                        }
                        else {
                            list = null;
                        }
                    }
                    else {
                        list = null;
                    }
                    
                    // Checked first, so a builder cancelled mid-build reports CANCELLED_EXPANDING
                    // even if build returned a list.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (list != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService receives the source playlist, and this call comes before
                        // currentPlaylist is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(source);
                        
                        if (list != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.selratia.belmirs.Audio546662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            setCurrentPlaylist(list);
                            broadcast.putExtra("com.selratia.belmirs.PlaylistManager.extra.PLAYLIST_ID", list.id);
                            
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        
                        // Saving sets the status to SAVING and then to SAVED or ERROR_SAVING, so
                        // the stored status afterwards no longer reads EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(list, fileName);
                        }
                    }
                    else if (! cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.selratia.belmirs.Audio546662.PlaylistManager.action.SAVE".equals(action)) {
                // Set here and again inside savePlaylist; while the status is SAVING, onDestroy
                // leaves the cache running.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.selratia.belmirs.Audio546662.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
    
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistCache();
        
        Playlist list = null;
        
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                
                loader.load(this, fileName);
                
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    long ageMilliseconds = now - loader.timestamp;
                    
                    // A timestamp in the future (a negative age) also counts as stale. Example: a
                    // max age of 86400000 and a cache written 25 hours ago give an age of
                    // 90000000, so STALE is set and null is returned. A max age of 0 accepts any
                    // age.
                    if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        list = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(list);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return list;
    }
    
    private void savePlaylist(Playlist list, String fileName) {
        if (list != null && fileName != null && ! "".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Stored in loader so that a cancel or onDestroy can reach the cache while it writes.
            loader = new Playlist.PlaylistCache(list);
            
            if (loader == null) {
                return;
            }
            
            try {
                loader.save(this, fileName);
                
                setStatus(PlaylistStatus.SAVED);
                
                Intent broadcast = new Intent();
                broadcast.setAction("com.selratia.belmirs.Audio546662.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                
                broadcast.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", fileName);
                
                broadcastManager.sendBroadcast(broadcast);
                // Only a successful save returns here; a null list, a null or empty name, or an
                // IOException all fall through to ERROR_SAVING.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // And stores it permanently
        SharedPreferences prefs = getSharedPreferences("com.selratia.belmirs.Audio546662.PlaylistManager", MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor  = prefs.edit();
            if (editor != null) {
                // Saves the status
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Tries to retrieve it
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.selratia.belmirs.Audio546662.PlaylistManager", MODE_PRIVATE);
        // The result is UNKNOWN when nothing has been stored yet; a stored name must match a
        // PlaylistStatus constant for valueOf.
        if (prefs != null && prefs.contains("STATUS")) {
            // Retrieves the status
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * These helpers read the stored status, which onDestroy does not rewrite, so a status such as
     * LOADING stays stored if the service stops mid-action.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        final boolean isExpanding = getStatus(context) == PlaylistStatus.EXPANDING;
        return isExpanding;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Creates an Intent to load a playlist, with no maximum cache age.
     *  
     * @param context context used to create the Intent
     * @param fileName name of the playlist to load.
     * @return an Intent to be used when someone calls startService(Context, Intent)
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit intent aimed at this service; the max age of 0 turns off the staleness check
        // in loadPlaylist.
        Intent intent = new Intent("com.selratia.belmirs.Audio546662.PlaylistManager.action.LOAD", null, context, Audio546662_PlaylistManager.class);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.selratia.belmirs.Audio546662.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The current status tells receivers which step failed and how, for example
        // CANCELLED_EXPANDING or ERROR_SAVING.
        broadcast.putExtra("com.selratia.belmirs.PlaylistManager.extra.STATUS", status.name());
        
        // Null values are left out instead of being sent as null extras.
        if (fileName != null) {
            broadcast.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", fileName);
        }
        
        if (playlistId != null) {
            broadcast.putExtra("com.selratia.belmirs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Every action string and broadcast action string used in this class begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.selratia.belmirs.Audio546662.PlaylistManager.";
    }
}
