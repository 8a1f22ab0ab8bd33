/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. Each step records its progress with setStatus, which
 * keeps the status in a volatile field and in SharedPreferences; the static helpers read it back
 * from any context without the service instance. Results go out as local broadcasts that carry the
 * status, filename or playlist id. A successful load or expand replaces the static
 * currentPlaylist, and later expand and save requests read it. A cancel request is caught on the
 * main thread in onStartCommand, which marks the shared loader and expander as cancelled so the
 * worker takes its cancelled branch once the current step returns.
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

public class Audio546663_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, so it is
     * volatile.
     */
    private volatile PlaylistStatus status;

    /**
     * Name of the SharedPreferences file that holds the status, so getStatus can read it through
     * any ContextWrapper.
     */
    private static final String keyRoot = "com.selratia.belmirs.Audio546663.PlaylistManager";

    private static final String STATUS = "STATUS";

    public static final String getActionPrefix() {
        return "com.selratia.belmirs.Audio546663.PlaylistManager.";
    }

    /**
     * Actions are built as prefix + "action" + suffix, for example ACTION_LOAD = prefix +
     * "action.LOAD".
     */
    private static final String INTENT_ACTION = getActionPrefix() + "action";

    private static final String ACTION_LOAD = INTENT_ACTION + ".LOAD";

    private static final String ACTION_EXPAND = INTENT_ACTION + ".EXPAND";

    private static final String ACTION_SAVE = INTENT_ACTION + ".SAVE";

    private static final String ACTION_CANCEL = INTENT_ACTION + ".CANCEL";

    /**
     * Extras use their own prefix, which is not the one returned by getActionPrefix.
     */
    private static final String INTENT_EXTRA = "com.selratia.belmirs.PlaylistManager.extra";

    static final String EXTRA_FILENAME = INTENT_EXTRA + ".FILENAME";

    static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA + ".MAX_AGE_MILLISECS";

    static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA + ".SAVE_AFTER_EXPANDING";

    static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA + ".TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA + ".DESCRIPTIONS_RES_ID";

    static final String EXTRA_FILES_RES_ID = INTENT_EXTRA + ".FILES_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA + ".TRACK_TYPES_RES_ID";

    static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA + ".PLAYLIST_ID";

    static final String EXTRA_STATUS = INTENT_EXTRA + ".STATUS";

    static final String INTENT_BROADCAST = getActionPrefix() + "broadcast";

    public static final String BROADCAST_PLAYLIST_LOADED = INTENT_BROADCAST + ".PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_BROADCAST + ".PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_BROADCAST + ".PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = INTENT_BROADCAST + ".PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = INTENT_BROADCAST + ".ERROR";

    /**
     * Static, so it outlives a single service instance; it is set after a successful load or
     * expand and read by expand and save.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcaster;

    /**
     * Replaced by each load and save so that onStartCommand and onDestroy on the main thread can
     * cancel the cache in use.
     */
    private volatile Playlist.PlaylistCache loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Only ever set to true here, so once a cancel arrives, every later load or expand handled by
     * this same instance also reports cancelled.
     */
    private volatile boolean cancelled;

    public Audio546663_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Audio546663_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast in onHandleIntent goes
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loading or saving cache is marked cancelled unless the recorded status is SAVING; a
        // running or pending expander is cancelled too.
        if (status != PlaylistStatus.SAVING && loader!= null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistCache.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onHandleIntent runs only after the current intent finishes, which
        // would be too late to stop it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistCache.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports it while the cache is
                // being read.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename is rejected before any cache is created.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns; an expander
                    // cancelled during an earlier expand by this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,  null);
                    } else {
                        // Non-null only when loadPlaylist found a cache within the age limit; the
                        // LOADED broadcast carries the filename and the playlist id.
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            if (playlist != null) {
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // The status carried here is whatever loadPlaylist left, such as STALE
                            // for a cache older than the limit or NOT_FOUND for a missing file.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken so a change to the static field during the build does not
                // affect this run.
                Playlist baseList = currentPlaylist;
                if (baseList != null) {
                    String playlistId = baseList.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The flag needs a non-empty filename as well; a null filename passes this
                    // test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseList.id);
                        return;
                    } else {
                        if (baseList != null) {
                            Resources appResources = this.getResources();
                            if (appResources != null) {
                                // The new builder takes the base list's id and folder, then copies
                                // owner and the load, shuffle and repeat modes, so the expanded
                                // list keeps them while tracks come from four parallel string
                                // arrays.
                                expander = new Playlist.PlaylistBuilder(baseList.id, baseList.folder);
                                if (expander != null) {
                                    String[] files = appResources.getStringArray(filesResId);
                                    String[] titles = appResources.getStringArray(titlesResId);
                                    String[] descriptions = appResources.getStringArray(descriptionsResId);
                                    String[] trackTypes = appResources.getStringArray(trackTypesResId);
                                    expander.owner = baseList.owner;
                                    expander.loadMode = baseList.loadMode;
                                    expander.shuffleMode = baseList.shuffleMode;
                                    expander.repeatMode = baseList.repeatMode;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread while build runs, so this
                    // is checked before reporting success.
                    if (expander != null && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the base list, the one before expansion,
                            // and the expanded list then becomes current.
                            AudioService.onPlaylistExpanded(baseList);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                            // The save runs on the same worker thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename is rejected inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Stores a new cache in the loader field so cancellation can reach it, and returns a playlist
     * only when the cache loaded and is young enough.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistCache();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAgeMillis 86400000 and a timestamp 3600000 ms before now, age
                    // 3600000 falls within the limit, giving FRESH; a limit of 0 or less accepts
                    // any age, and a timestamp later than now gives STALE unless the limit is 0 or
                    // less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Each rejection broadcasts ERROR_SAVING with whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,  null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // The saving cache replaces loader so onStartCommand and onDestroy on the main thread
            // can reach it.
            loader = new Playlist.PlaylistCache(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,  null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so getStatus called after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(keyRoot, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(STATUS, status.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException for
     * a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(keyRoot, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the cache however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio546663_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Sends the status set just before the call, so each caller runs setStatus before this; a null
     * filename or id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

}
