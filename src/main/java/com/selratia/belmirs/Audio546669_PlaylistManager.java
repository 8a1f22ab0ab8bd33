/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported as a local broadcast, and progress is recorded as a status name in
 * private shared preferences. onStartCommand acts on cancel requests on the main thread as they
 * arrive: it flips the cancelled flag and cancels whatever cache or builder the running request
 * holds. onHandleIntent dispatches the queued load, expand and save actions. The playlist is kept
 * in a static field that outlives service instances, so an expand works on what an earlier load or
 * setter left there, and a save writes that same object out.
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
 * PlaylistManager loads, expands and saves the {@link Playlist} cache
 * using {@link Playlist.PlaylistCache} and {@link Playlist.PlaylistBuilder}.
 * It is meant to be used like so:
 * <pre>
 * if (!Audio546669_PlaylistManager.isLoadingOrExpanding(this))
 * {
 *     Intent loadPlaylistIntent = Audio546669_PlaylistManager.createLoadIntent(this, filename);
 *     startService(loadPlaylistIntent);
 * }
 * </pre>
 *
 * The results are broadcast to any interested components through the
 * {@link LocalBroadcastManager}, category {@link Intent#CATEGORY_DEFAULT}.
 * In order to receive them, register a {@link android.content.BroadcastReceiver}
 * for one or more of the following actions:
 *  <p> {@link #BROADCAST_PLAYLIST_LOADED}
 *  <p> {@link #BROADCAST_PLAYLIST_NOT_LOADED}
 *  <p> {@link #BROADCAST_PLAYLIST_EXPANDED}
 *  <p> {@link #BROADCAST_PLAYLIST_SAVED}
 *  <p> {@link #BROADCAST_ERROR}
 * <p><p>
 * To perform playlist tasks, use {@link Intent#setAction(String)} with one of the following:
 *  <p> {@link #ACTION_LOAD} will read the Playlist from the cache file.
 *  <p> {@link #ACTION_EXPAND} will expand the current Playlist with the
 *      string-array resources passed as extras.
 *  <p> {@link #ACTION_SAVE} will save the current Playlist into the cache file.
 *  <p> {@link #ACTION_CANCEL} will cancel any pending task and stop the service.
 * <p><P>
 * The status of the PlaylistManager is kept in the shared preferences under the key "STATUS".
 * See {@link Audio546669_PlaylistManager#getStatus(android.content.ContextWrapper)}.
 * <p><P>
 * Caution: {@link Audio546669_PlaylistManager} extends {@link android.app.IntentService} which implies
 * it handles one request at a time in the order they were received and in the
 * worker thread.
 */

public class Audio546669_PlaylistManager extends IntentService
{
    /**
     * Static, so the playlist outlives each service instance between requests. Broadcasts carry
     * only its id, and receivers read the playlist itself through getCurrentPlaylist().
     */
    private static final String TAG = "Audio546669_PlaylistManager";
    /**
     * This service replaces it only after a successful load or expand, so a failed or cancelled
     * request leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Assigned in onCreate, which the service lifecycle runs before any onHandleIntent call that
     * sends a broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status, kept in step with the preference by setStatus. onDestroy
     * reads it to avoid interrupting a save, and every error or not-loaded broadcast copies its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read and cancel them on the main thread. cache holds the object of the latest load
     * or save, and builder holds that of the latest expand.
     */
    private volatile Playlist.PlaylistCache cache;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Once set by a cancel, nothing clears it, so it stays true for the rest of this service
     * instance; a new instance starts with false.
     */
    private volatile boolean cancelled;

    public Audio546669_PlaylistManager()
    {
        // IntentService uses this name for the worker thread it creates.
        super(TAG);
    }

    // ================================================
    //
    // data-setters/getters
    //
    // ================================================

    /**
     * Allows access to {@link Playlist}.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Lets other classes replace the playlist that later EXPAND and SAVE requests operate on.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        // Null until a load or expand succeeds or the setter is called.
        return currentPlaylist;
    }

    // ================================================
    //
    // Service methods
    //
    // ================================================

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Local broadcasts are delivered only within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread after the queue drains or a cancel calls stopSelf. It marks
     * unfinished work as cancelled so that the isCancelled checks after loading or building in
     * onHandleIntent see it.
     */
    @Override
    public void onDestroy()
    {
        // cannot cancel the cache while saving
        if (status != PlaylistStatus.SAVING)
        {
            // Only a cache that is still loading or saving is flagged; a finished cache is left
            // untouched.
            if (cache != null && (cache.isLoading() || cache.isSaving()))
            {
                cache.state = Playlist.PlaylistCache.LoaderState.CANCELLED;
            }
        }
        // A pending or running build is cancelled whatever the status, unlike the cache.
        if (builder != null && (builder.isPending() || builder.isRunning()))
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    /*
     * Only CANCEL is processed in this method.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Cancel is handled here because a queued intent would reach onHandleIntent only after
            // the running request finished, too late to interrupt it.
            if (ACTION_CANCEL.equals(action))
            {
                // The expand path checks this flag before building, and the load path checks it
                // after loading.
                cancelled = true;

                if (cache != null)
                {
                    cache.state = Playlist.PlaylistCache.LoaderState.CANCELLED;
                }
                if (builder != null)
                {
                    builder.cancel();
                }

                // Stopping lets IntentService quit its looper, so requests still queued behind the
                // running one are discarded rather than handled.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * When PlaylistManager receives START command, it is queued up for processing.
     * Each intent should have an ACTION identifier and some EXTRA fields.
     *
     * Handles actions LOAD, EXPAND and SAVE, see onStartCommand for CANCEL.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Status is written before any work, so isLoadingOrExpanding reports LOADING to other
                // components meanwhile.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day, while createLoadIntent passes 0, which
                // turns the staleness check in loadFromCache off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // An empty or absent name fails at once with ERROR_LOADING. A null name is left
                // out of the error broadcast, so only the status travels.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadFromCache replaces the cache field, so a cancel arriving during the read
                // targets this load.
                Playlist playlist = loadFromCache(filename, maxAge);

                // Any one of these three marks reports CANCELLED_LOADING and discards the result,
                // even if a playlist was read. AudioService may already have been told of that
                // playlist inside loadFromCache.
                if (cancelled || (cache != null && cache.isCancelled()) || (builder != null && builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    if (playlist == null)
                    {
                        // loadFromCache returns null for STALE, NOT_FOUND and ERROR_LOADING. It
                        // also returns null when the cache reports failure, in which case status
                        // becomes ERROR_LOADING. The status extra lets receivers tell these apart.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver calling getCurrentPlaylist sees
                            // the new playlist as soon as the broadcast arrives.
                            currentPlaylist = playlist;
                            // (Note) currentPlaylist is NOT wrapped into Parcelable
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else
            {
                if (ACTION_EXPAND.equals(action))
                {
                    setStatus(PlaylistStatus.EXPANDING);

                    Playlist playlist = null;
                    // Taken as a snapshot, so a setter call during the build cannot change which
                    // playlist is expanded.
                    Playlist unexpanded = currentPlaylist;
                    String playlistId = null;

                    if (unexpanded != null)
                    {
                        playlistId = unexpanded.id;

                        // Each id names a string-array resource. The four arrays are handed to
                        // addTracks in the order files, titles, descriptions, types.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename passes this test. If the save flag is true, SAVE is then
                        // true and savePlaylist reports ERROR_SAVING with an error broadcast after
                        // the expand.
                        boolean SAVE = !"".equals(filename) &&
                                       intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        // Only a cancel that arrived before this point stops the expand here; a
                        // later cancel reaches the builder through onStartCommand.
                        if (cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, unexpanded.id);
                            return;
                        }
                        else
                        {
                            if (unexpanded != null)
                            {
                                Resources res = getResources();
                                if (res != null)
                                {
                                    // Assigned to the field before tracks are added, so
                                    // onStartCommand and onDestroy can cancel the build while it
                                    // runs.
                                    builder = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.folder);
                                    if (builder != null)
                                    {
                                        String res_files[] = res.getStringArray(filesResId);
                                        String res_titles[] = res.getStringArray(titlesResId);
                                        String res_descs[] = res.getStringArray(descsResId);
                                        String res_types[] = res.getStringArray(typesResId);

                                        // The builder receives only the id and folder, so the
                                        // remaining playlist fields are copied over.
                                        builder.owner = unexpanded.owner;
                                        builder.loadMode = unexpanded.loadMode;
                                        builder.shuffleMode = unexpanded.shuffleMode;
                                        builder.repeatMode = unexpanded.repeatMode;
                                        playlist = builder
                                            .addTracks(res_files, res_titles, res_descs, res_types)
                                            .build();
                                    }
                                }
                            }
                        }

                        // Checked after build returns, so a cancel during the build wins over a
                        // playlist that was produced.
                        if (builder != null && builder.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                setStatus(PlaylistStatus.EXPANDED);

                                // AudioService is handed the pre-expansion playlist object, before
                                // currentPlaylist switches to the expanded one.
                                AudioService.onPlaylistExpanded(unexpanded);

                                if (playlist != null)
                                {
                                    Intent broadcast = new Intent();
                                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Set before the broadcast for the same reason as in the load
                                    // path.
                                    currentPlaylist = playlist;
                                    // (Note) currentPlaylist is NOT wrapped into Parcelable
                                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcastManager.sendBroadcast(broadcast);
                                }

                                // The save runs in the same request after the expanded broadcast.
                                // The status therefore moves from EXPANDED to SAVING, then to
                                // SAVED or ERROR_SAVING.
                                if (SAVE)
                                {
                                    savePlaylist(playlist, filename);
                                }
                            }
                            else
                            {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        }
                    }
                    else
                    {
                        // No current playlist exists, so playlistId is still null and the error
                        // broadcast carries only the status.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    if (ACTION_SAVE.equals(action))
                    {
                        setStatus(PlaylistStatus.SAVING);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // If nothing was loaded or set yet, savePlaylist turns this SAVING status
                        // into ERROR_SAVING.
                        savePlaylist(currentPlaylist, filename);
                    }
                    else
                    {
                        if (ACTION_CANCEL.equals(action))
                        {
                            /*
                             * Handled in onStartCommand()
                             */
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the playlist only when the cache read succeeds, is not cancelled and is fresh
     * enough; every other path returns null after setting a status.
     */
    private Playlist loadFromCache(String filename, long maxAge)
    {
        Playlist playlist = null;

        cache = new Playlist.PlaylistCache();
        if (cache != null)
        {
            try
            {
                // The current time is read before loading, so time spent reading the file does not
                // count toward staleness.
                long now = System.currentTimeMillis();
                cache.load(this, filename);

                // A cancelled load leaves the status at LOADING; the caller then sets
                // CANCELLED_LOADING.
                if (!cache.isCancelled())
                {
                    if (!cache.hasFailed())
                    {
                        long staleness = now - cache.timestamp;

                        // A maxAge of 0 or less skips the check. For example, with maxAge
                        // 86,400,000 and a timestamp 90,000,000 ms old, the staleness exceeds the
                        // limit, giving STALE and null. A timestamp in the future also counts as
                        // stale.
                        if (maxAge > 0 && (staleness < 0 || staleness > maxAge))
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            playlist = cache.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService is notified here, before onHandleIntent checks for
                            // cancellation and broadcasts.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This clause must come before the IOException clause, because
                // FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a missing playlist or filename with ERROR_SAVING. Otherwise it writes through a
     * fresh cache and broadcasts SAVED only after save returns without throwing.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field with a saving cache lets onDestroy's SAVING guard keep a save
            // from being cancelled partway.
            cache = new Playlist.PlaylistCache(playlist);
            if (cache == null)
            {
                ;// no-op
            }
            else
            {
                try
                {
                    cache.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first for in-process readers. commit then writes the preference
     * synchronously, so other components polling getStatus see the new value before the next step
     * runs.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_KEY_ID, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise it parses the stored enum name.
     * The value persists across service instances and process restarts.
     */
    static PlaylistStatus getStatus(ContextWrapper contextFacade)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextFacade.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(STATUS_KEY_ID))
            {
                String previousStatus = prefs.getString(STATUS_KEY_ID, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(previousStatus);
            }
        }
        return status;
    }

    // ================================================
    //
    // Utility methods
    //
    // ================================================

    static boolean isExpanding(ContextWrapper contextFacade)
    {
        return getStatus(contextFacade) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextFacade)
    {
        PlaylistStatus status = getStatus(contextFacade);
        // Suits the guard shown in the class documentation. It reflects the last recorded status,
        // which stays LOADING or EXPANDING if a request never reached a final status.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextFacade)
    {
        PlaylistStatus status = getStatus(contextFacade);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 makes this intent load the cache regardless of its age, unlike a load
        // intent without the extra, which gets the one-day default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio546669_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // ================================================
    //
    // Broadcast methods
    //
    // ================================================

    private void broadcastError(String filename, String playlistId)
    {
        // Always carries the status name; the filename and playlist id are added only when
        // non-null.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    // ================================================
    //
    //  Data declarations
    //
    // ================================================

    private static final String PREFIX =
        "com.selratia.belmirs.Audio546669.PlaylistManager";

    /**
     * Extras use this namespace, which differs from the action and broadcast prefix.
     */
    private static final String EXTRA_PREFIX =
        "com.selratia.belmirs.PlaylistManager";

    /**
     * Preference key within the file named by PREFIX.
     */
    private static final String STATUS_KEY_ID = "STATUS";

    /**
     * Possible actions and broadcasts.
     */
    public static final String ACTION_LOAD =
        PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND=
        PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE =
        PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL=
        PREFIX + ".action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
        PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        PREFIX + ".broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
        PREFIX + ".broadcast.ERROR";

    /**
     * Returns PREFIX with a trailing dot, which starts every action and broadcast name defined
     * here.
     */
    public static String getActionPrefix() { return PREFIX + "."; }

    /**
     * Additional extras.
     */
    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_FILENAME = // cache file to load
        EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    // if one wants to check the age and decide whether to use cached file
    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * 1*24*60*60*1000 = 86,400,000 ms, used only when a load intent lacks the max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1*24*60*60*1000L; // 1 day

    // expand data fields
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
}
