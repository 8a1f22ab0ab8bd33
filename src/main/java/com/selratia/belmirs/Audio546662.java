/*
 * Shows a list of audio tracks and drives a bound player service from it, with a control bar, a
 * seek bar, an options menu and a context menu for each track. onCreate builds the playlist
 * straight from resource arrays, or, for an expandable list, asks a playlist manager service to
 * load or expand it; that result comes back through PlaylistManagerReceiver. onStart binds the
 * player service and registers three local broadcast receivers, and onStop undoes both.
 * onServiceConnected reconciles the service's queue with the local playlist. Most decisions turn
 * on whether the service's queue is the same playlist as the local one: only then do the controls,
 * the seek bar and the playback receiver follow the service, and otherwise they reset or act on
 * the local list.
 */
package com.selratia.belmirs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself three times when refreshAdapter builds the PlaylistAdapter. Row
 * clicks therefore arrive in onItemClick, long presses in onCreateItemContextMenu, and the control
 * bar's buttons in onClick. All playback, playlist and dialog state lives in fields of this one
 * instance.
 */
public class Audio546662 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static final String ANALYTICS_EVENT = "event";

    /**
     * Builds the analytics event key from fixed parts: "Audio" lowercased, an underscore, then
     * ANALYTICS_EVENT, which gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase()+"_"+ANALYTICS_EVENT;
    }

    /**
     * True while the track info dialog should be visible. showTrackInfo and the info applier set
     * it, and the dialog's OK and cancel handlers clear it. onPrepareDialog refuses to fill the
     * dialog when it is false. It is saved and restored across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it from the
     * dialog's scroll view, and onPrepareDialog reapplies it after filling the description. It is
     * reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of the track info dialog. An empty or null value hides that section
     * together with its heading and divider. The values are written before showDialog and saved in
     * the instance state, so a recreated activity can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched while the progress dialog is up. A non-null value is
     * parcelled into the saved state, and onPrepareDialog uses it to start the matching background
     * task. It is cleared once the info dialog is shown or the load is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Background task loading info for pendingItem. It is kept so the progress dialog's cancel
     * handler and onDestroy can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Url of the last live stream whose status lookup failed with an HTTP or not-status error.
     * isNewMetadata compares against it, so a second info request for that url skips the network
     * and shows empty metadata. Because it is volatile, a write made on another thread becomes
     * visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Used as menu group ids in the track context menu, not as item ids. The item id of each entry
     * carries the track's playlist index, and onContextItemSelected switches on the group.
     * onCreateItemContextMenu adds groups 6, 1, 2, 3 and 4, and onContextItemSelected also handles
     * groups 11 to 19.
     */
    private static final int CONTEXT_ITEM_ID_RINGTONE = 1;
    private static final int CONTEXT_ITEM_ID_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ITEM_ID_ALARM_SOUND = 3;
    private static final int CONTEXT_ITEM_ID_SHARE = 4;
    private static final int CONTEXT_ITEM_ID_TRACK_INFO = 6;
    private static final int CONTEXT_ITEM_ID_PLAY_AUDIO_CACHE = 11;
    private static final int CONTEXT_ITEM_ID_DOWNLOAD_AUDIO_CACHE = 12;
    private static final int CONTEXT_ITEM_ID_CANCEL_QUEUED_DOWNLOAD = 13;
    private static final int CONTEXT_ITEM_ID_PLAY_FROM_CACHE_SERVICE = 14;
    private static final int CONTEXT_ITEM_ID_STREAM_FROM_CACHE_SERVICE = 15;
    private static final int CONTEXT_ITEM_ID_PAUSE_FROM_CACHE_SERVICE = 16;
    private static final int CONTEXT_ITEM_ID_STOP_FROM_CACHE_SERVICE = 17;
    private static final int CONTEXT_ITEM_ID_CLEAR_PLAY_COUNT_FROM_CACHE_SERVICE = 18;
    private static final int CONTEXT_ITEM_ID_DELETE_FROM_CACHE_SERVICE = 19;

    /**
     * Passed to SetRingtoneService as the ringtone type extra and turned into a label by
     * getTypeName. getTypeName throws for any other value.
     */
    private static final int SET_RINGTONE_FOR_DEFAULT = 1;
    private static final int SET_RINGTONE_FOR_NOTIFICATION = 2;
    private static final int SET_RINGTONE_FOR_ALARM = 4;

    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult answers it.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * These three codes serve two purposes. They are the runtime permission request codes answered
     * in onRequestPermissionsResult, and they are the value held in pendingPermissionCode while
     * the choice waits for the write-settings screen. Each code maps to one SET_RINGTONE_FOR_*
     * value.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Set while the activity hands over a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry whose action view is expanded to show loading progress. It is null before the
     * options menu is created, and null when the refresh entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made while refreshMenuItem was still null. onCreateOptionsMenu
     * acts on it once the item exists. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu. It is true whenever the playlist is expandable,
     * and it is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True when the track resource arrays describe a playlist that must be loaded or expanded
     * through the playlist manager service, instead of being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When this is true and autoPlayTrack is unset, track 0 is played by whichever of
     * onServiceConnected and refreshAdapter runs with both the service and a playlist available.
     * Both clear it afterwards.
     */
    private boolean pendingRestore;
    /**
     * The list shown in the RecyclerView. It is replaced by the service's own queue instance when
     * both hold the same playlist, and by the playlist manager's result when a load or expansion
     * finishes.
     */
    private Playlist playlist;
    /**
     * Service reference taken from the binder in onServiceConnected. It is null until then and
     * again after onDestroy, so controls check it before sending intents.
     */
    private AudioService audioService;
    /**
     * Cache service reference from cacheConnection. While it is null, the cache actions fall back
     * to plain service intents.
     */
    private AudioCacheService audioCacheService;
    private CacheOwner trackInfoTask;
    private CacheStateTask cacheStateTask;
    /**
     * Looked up again on each updatePlaybackUi call and dropped in onStop, so it does not point
     * into a stale view tree after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Cached title view. playTrack and onStop set it to null so that the next updatePlaybackUi
     * writes the now-playing text again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Together with pendingTrackType, holds a ringtone request across the permission dialogs and
     * the write-settings screen. This field holds the REQUEST_* code; pendingTrackType, despite
     * its name, holds the playlist index of the chosen track. -1 in either field means nothing is
     * pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackType = -1;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, and it is saved
     * in the instance state.
     */
    private String statusText;
    /**
     * Player type from the podcast preferences, read again on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the control bar. applyColorTheme replaces them from the toolbar theme when one
     * resolves; otherwise these initial values stay.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Background colour of the control bar, taken from the toolbar swatch.
     */
    private int toolbarColor;
    private boolean cacheBound;
    /**
     * serviceBindPending stops onStart from binding a second time while a bind still waits for
     * onServiceConnected. onStop clears both flags after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindPending;
    /**
     * Switches for the context menu entries. Each one is checked when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility state for the blinking time text; every blink tick flips it.
     */
    private boolean blinkState;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so posted
     * runnables run on the main looper, where the dialogs can be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when the extra is absent. It is consumed
     * once both the service and a playlist are available, whether or not the track actually
     * starts.
     */
    private int autoPlayTrack = -1;
    private static boolean retainState = true;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();
    /**
     * App-name id used to word the fallback share text. onCreate looks it up while it is still -1.
     */
    int sourceId = -1;

    /**
     * Connecting to the player service reconciles the service with the local list before any
     * control is enabled. onStart starts the bind and onStop undoes it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() 
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) 
        {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef,
            // which can yield null; every later use of audioService is guarded for that.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // This runs first, so the seek bar and buttons reflect the service's state even when
            // no playlist has loaded yet.
            updatePlaybackUi();

            // The current-time text blinks while the service is paused on this playlist.
            if (audioService != null)
            {
                // When the activity returns to a playlist that is already paused, blinking starts
                // at once. The receiver only sees state changes broadcast after it was registered,
                // so it would not report this pause.
                boolean playingPlaylist = isPlayingPlaylist();
                if (playingPlaylist && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // Reconciles the two queues. An empty service queue receives the local playlist
            // without auto-play. A queue holding the same playlist becomes the local list itself,
            // so the indices and shuffle order shown match what is playing. A queue of some other
            // playlist is left untouched.
            if (playlist != null && audioService != null) 
            {
                Playlist serviceQueue = audioService.getPlaylist();
                if (serviceQueue == null || serviceQueue.size() == 0) 
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceQueue)) 
                {
                    // After this assignment, later isSamePlaylist checks, index moves and shuffle
                    // changes in this activity act on the same object the service plays from.
                    playlist = serviceQueue;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceQueue);
                }

                // Auto-play is honoured only when the service is idle or paused on another
                // playlist, so opening the screen never interrupts playback of this list.
                // isPlayingPlaylist is evaluated after the queue swap above.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist()))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRestore = false;
                }
                else if (pendingRestore)
                {
                    playTrack(0);
                    pendingRestore = false;
                }

            }

            // The icons are drawn from the saved preferences, which take precedence over the modes
            // carried by either playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at its data file and then merges this activity's own
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) 
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The shared data file is set first, so the merge below adds its entries into that
            // file.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadAndMerge("Audio546662_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) 
        {
            // Clears the bound flag and the cached trackInfoTask on disconnect.
            cacheBound = false;
            trackInfoTask = null;
        }
    };

    // Toggles the visibility of the current position text view to make it blink
    private Blinker blinkTimer = new Blinker(new Runnable() 
    {
        // Each tick flips the visibility. blinkState starts false, so the first tick hides the
        // text and the next one shows it. Nothing happens before the time view has been looked up.
        @Override
        public final void run() 
        {
            if (timeCurrentView != null) 
            {
                if (blinkState)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                
                blinkState = !blinkState;
            }
        }
    });

    // Updates the seek bar and current position/time text views every second
    private Runnable progressUpdater = new Runnable() 
    {
        @Override
        public final void run() 
        {
            // A null service ends the cycle, because nothing reschedules the runnable.
            if (audioService == null) 
                return;

            if (seekBar != null) 
            {
                // getPosition returns -1 when no position is known. The bar is then given -1,
                // which a SeekBar clamps to 0, and the text reads 0:00.
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                
                // Rescheduling happens only while playing, so a pause or stop ends the one-second
                // loop on its own, and updatePlaybackUi starts it again. The post goes through the
                // seek bar, so the loop also ends when the bar is missing.
                if (audioService.isPlaying()) 
                {
                    // Post another message to run again in a second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker whether the parent screen is reachable for the "material"
        // variant.
        return sHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio546662_activity_title); }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Created before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio546662_activity_title);

        // Inflates the music controls in place of the stub. With NO_ID as the inflated id, the new
        // view keeps the id given in its own layout instead of taking one from the stub. If
        // inflation yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayButtons toggles them on every state
        // change. The other buttons only need their click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) 
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) 
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) 
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) 
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) 
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) 
            button.setOnClickListener(this);

        // The layout must contain the recycler: it is used without a null check here and in
        // several later handlers. No adapter is attached yet.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // We'll call refreshAdapter() after the playlist loads below

        if (sourceId == -1)
            sourceId = AppUtils.getAppNameId(this);

        boolean restoringTrackInfo;
        // Restores the track info dialog state. A saved pendingItem means a load was running when
        // the activity went away, so it counts as restoring track info, and onPrepareDialog starts
        // the load again.
        if (savedInstanceState != null) 
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text is shown straight away, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Refresh state is restored here. When the manager is busy, the else branch below
            // keeps these values instead of recomputing them.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is consumed later, in onServiceConnected or refreshAdapter.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only one load path runs. While the manager service is idle, this activity starts the
        // load itself; while the manager is still loading or expanding, its broadcast delivers the
        // playlist later.
        pendingRestore = false;
        if (!Audio546662_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is requested from the manager service, and
            // PlaylistManagerReceiver handles the answer. The refresh entry is enabled for it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio546662_track_types, R.array.Audio546662_track_files);
            if (playlistExpandable) 
            {
                needRefresh = true;
                // Accept a saved playlist up to one day old, unless track info is being restored
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else 
            { 
                // A plain playlist is built synchronously from four parallel arrays of files,
                // titles, descriptions and types under the asset folder. Its shuffle and repeat
                // modes come from the saved preferences, and its owner is this class's name.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio546662/playlist_988814_841869_546662";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio546662_track_files, R.array.Audio546662_track_titles, R.array.Audio546662_track_descriptions, R.array.Audio546662_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.owner = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the expandable flag is recomputed; after recreation the restored
            // values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio546662_track_types, R.array.Audio546662_track_files);
                needRefresh = playlistExpandable;
            }

            // Shows progress now. If the menu does not exist yet, showRefreshAction only marks the
            // progress as pending.
            if (Audio546662_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyColorTheme to take its colours from the toolbar theme. onToolbarSwatchReady
        // may repaint them later.
        applyColorTheme(-1);
    }

    private void applyColorTheme(int primaryColor)
    {
        // -1 means "use the theme". The toolbar theme's text colour is used when the theme
        // attribute resolves; otherwise the current primaryColor is kept.
        if (primaryColor == -1)
        {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeRes));
        }
        else
            this.primaryColor = primaryColor;

        // The accent defaults to the primary colour. When the theme resolves, it becomes the
        // theme's secondary text colour derived from primary. Shuffle and repeat use the accent to
        // look inactive.
        accentColor = this.primaryColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeRes), this.primaryColor);

        // Each control is tinted on its own and skipped when it is absent from the inflated
        // layout.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor)
    {
        // -1 means there is no swatch colour: the control bar keeps its background and only the
        // tints change.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        // primaryColor may itself be -1, which again falls back to the theme.
        applyColorTheme(primaryColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void onStart() 
    {
        super.onStart();

        // The player type is read again on each start, so a changed preference is picked up.
        streamMode = PodcastPreferences.getPlayerType(this);

        // If service connection doesn't exist, create it
        if (!serviceBound && !serviceBindPending) 
        {
            // Marked pending before binding, so a second onStart does not bind again before
            // onServiceConnected runs.
            serviceBindPending = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if needed, and the connection callback does the rest.
            Intent intent = new Intent("com.selratia.belmirs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // all three, so each start registers each of them once.
        if (audioServiceReceiver == null) 
        {
            // Playback broadcasts from the player service. AudioServiceReceiver ignores them
            // unless the service is playing this playlist.
            IntentFilter ifPlayer = new IntentFilter("com.selratia.belmirs.broadcast.STATE_CHANGED");
            ifPlayer.addAction("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifPlayer.addAction("com.selratia.belmirs.broadcast.POSITION_CHANGED");
            ifPlayer.addAction("com.selratia.belmirs.broadcast.TRACK_CHANGED");
            ifPlayer.addAction("com.selratia.belmirs.broadcast.ERROR");
            ifPlayer.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, ifPlayer);
        }

        if (setRingtoneReceiver == null) 
        {
            // Result and error broadcasts from SetRingtoneService.
            IntentFilter ifSetRingtone = new IntentFilter("com.selratia.belmirs.SetRingtoneService.RINGTONE_SET");
            ifSetRingtone.addAction("com.selratia.belmirs.SetRingtoneService.ERROR");
            ifSetRingtone.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ifSetRingtone);
        }

        if (playlistManagerReceiver == null)
        {
            // Results of the load, save and expand requests for this screen's playlist, sent by
            // the playlist manager service.
            IntentFilter ifPlaylistManager = new IntentFilter("com.selratia.belmirs.Audio546662.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ifPlaylistManager.addAction("com.selratia.belmirs.Audio546662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ifPlaylistManager.addAction("com.selratia.belmirs.Audio546662.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ifPlaylistManager.addAction("com.selratia.belmirs.Audio546662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ifPlaylistManager.addAction("com.selratia.belmirs.Audio546662.PlaylistManager.broadcast.ERROR");
            ifPlaylistManager.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, ifPlaylistManager);
        }

        // Binding completes asynchronously. On a first start audioService is still null here, so
        // the controls stay disabled until onServiceConnected calls this again. After a restart,
        // the previous reference may still be in place.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() 
    {
        super.onRestart();

        // Only an expandable playlist is fetched again when the user comes back. A finished
        // expansion is requested again, a saved copy is reloaded with the one-day limit, and any
        // other status leaves the list as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio546662_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause() 
    {
        super.onPause();

        // The list position and player state are written on every pause, so they survive even if
        // the process is killed before onStop.
        savePlaylistState();
        // Clearing the flag here pairs with onRetainCustomNonConfigurationInstance, which sets it
        // just before a configuration change.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() 
    {
        super.onStop();

        // The playlist is written back only when the manager is not already saving or expanding,
        // so no save request is queued behind a running save or expansion.
        if (playlistExpandable)
        {
            if (!Audio546662_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Cancelled with interruption allowed. The task checks isCancelled on each loop step, and
        // AsyncTask skips onPostExecute once a task is cancelled.
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // unbindService also covers a bind that is still pending, because bindService has already
        // registered the connection. Both flags are reset so the next onStart binds afresh.
        if (serviceBound || serviceBindPending) 
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next updatePlaybackUi look them up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the progress and clears progressPending; onRestart requests a fresh expansion
        // when the manager reports one.
        hideRefreshAction();

        if (blinkTimer != null)
            blinkTimer.stop();
    }

    @Override
    protected void onDestroy() 
    {
        // Cancels a running info load and forgets its item.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        // Drops the service reference; onStop has already unbound the service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() 
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when it is non-null, so on restore getParcelable returns
        // null when nothing was loading.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        // The key spelling "LastBad7Html" must match the key read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing. Otherwise no
        // offset is saved, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // onCreate reads these keys back; a renamed key must change in both places.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist()
    {
        // The expansion runs in the manager service. The manager is first seeded with an empty
        // playlist carrying the folder, the modes and the owner. It is then told which resource
        // arrays to expand and which JSON file to save to afterwards.
        Intent intent = new Intent("com.selratia.belmirs.Audio546662.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio546662_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio546662/playlist_988814_841869_546662";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.owner = getClass().getName();
        // The manager reads its input from this static slot, so the slot must be set before
        // startService.
        Audio546662_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546662_track_files);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546662_track_titles);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546662_track_descriptions);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546662_track_types);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546662_playlist.json");
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which
        // collapses the progress shown below.
        startService(intent);

        showRefreshAction();
    }

    private void refreshAdapter()
    {
        // Before onCreate has looked up the recycler, there is nothing to update.
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio546662));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restores the scroll position that savePlaylistState stored under "listIndex" in this
        // activity's private preferences, or 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisibleItem);
        }

        // Mirrors the start-up logic in onServiceConnected, so auto-play is triggered by whichever
        // of the service connection and the playlist arrives last.
        if (playlist != null && audioService != null) 
        {
            if (autoPlayTrack >= 0)
            {
                Playlist serviceQueue = audioService.getPlaylist();
                boolean sameAsCurrent = playlist.isSamePlaylist(serviceQueue);
                // The auto-play track starts only when the service is stopped, or paused on another
                // playlist. The request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With neither auto-play nor a restore pending, there is nothing to start.
                if (!pendingRestore)
                    return;

                Playlist serviceQueue = audioService.getPlaylist();
                boolean sameAsCurrent = playlist.isSamePlaylist(serviceQueue);
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) 
                {
                    playTrack(0);
                }
            }

            pendingRestore = false;
        }
    }

    @Override
    public final void onItemClick(int position) 
    {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local playlist's current index first, even when the service is missing. Only then
     * does it try to start playback.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is fetched through the adapter, so the recycler must exist. Without an item or
        // without a service, nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) 
        {
            // The service receives the whole local playlist, with auto-play off, and the play
            // intent's TRACK_INDEX then picks the track. For example, tapping row 3 sends the play
            // action with TRACK_INDEX 3.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces updatePlaybackUi to write the new now-playing title.
            trackTitleView = null;

            // If service connection doesn't exist, create it
            if (!serviceBound) 
            {
                // This branch runs when a service reference exists but the binding was lost.
                // Binding with the play intent also sets serviceBindPending, so onStart does not
                // bind a second time.
                serviceBindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    private SharedPreferences getPreferences2()
    {
        // Uses a named preferences file, unlike getPreferences, which is private to this activity
        // class. The shuffle and repeat choices are stored and read back under this name.
        SharedPreferences prefs = getSharedPreferences("com.selratia.belmirs.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the mode to the service, the local list and the icon, in that order. It then stores
     * the enum name under REPEAT_MODE with a synchronous commit, so getRepeatMode reads it back at
     * once. A toast follows only for non-empty text; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Turning shuffle on reshuffles the local list. Turning it off only changes the mode and
     * leaves the current order in place. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service queue may be a different object from the local list. It is reshuffled only
        // when there is no local list or when hasSameOrder reports a different order, so a queue
        // that already matches the freshly shuffled local list keeps that order.
        Playlist serviceQueue = audioService != null ? audioService.getPlaylist() : null;
        if (serviceQueue != null)
        {
            serviceQueue.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !serviceQueue.hasSameOrder(playlist))
                    serviceQueue.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The stored name wins, and OFF is the default when nothing was saved. valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode constant and never returns
     * null. The fallback chain below therefore runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Follows the same rules as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as
     * the key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaylistState() 
    {
        if (layoutManager != null) 
        {
            // -1 means no row is completely visible, for example when the list is empty or not yet
            // laid out; position 0 is stored in that case.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) 
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) 
                {
                    // Written to this activity's private preferences, where refreshAdapter reads
                    // listIndex back. playerState and currentTrack are written only when a
                    // playlist exists.
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning, which also holds when this is
                    // called from onPause.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is promoted to an always-visible action with its icon, or removed entirely when
        // the share menu is off.
        if (shareMenuEnabled)
        {
            // Change menu item to ActionBar item
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh entry stays only when the playlist can be refreshed. A progress request made
        // before the menu existed is applied now that refreshMenuItem is set.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the result to the base class's three-argument overload together with the
        // inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, so the checked radio entries reflect the modes stored in
        // preferences.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(resId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at the off entry, so a mode without a case still checks an entry.
                int resId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF          : resId = R.id.repeat_mode_off; break;
                    case ONE_TRACK    : resId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS   : resId = R.id.repeat_mode_all; break;
                }
                MenuItem menuItem = submenu.findItem(resId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        // Cases that set handled to true consume the selection; false passes it on to the base
        // class.
        switch (item.getItemId())
        {
            // Only sends the stop action. The UI then follows the service's STATE_CHANGED
            // broadcast.
            case R.id.stop :
                {
                    if (audioService != null)
                    {
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off :
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    // Reported as unhandled, so the base class also receives the shuffle
                    // selections.
                    handled = false;
                    break;
                }
            case R.id.shuffle_mode_on :
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_off :
                {
                    // Repeat changes are accepted only while a playlist is loaded; otherwise the
                    // base class gets the selection.
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                    }
                    else
                        handled = false;
                    break;
                }
            case R.id.repeat_mode_single :
                {
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                    else
                        handled = false;
                    break;
                }
            case R.id.repeat_mode_all :
                {
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                    else
                        handled = false;
                    break;
                }
            case R.id.refresh:
                {
                    // The scroll position is stored first, so the rebuilt list can reopen at the
                    // same row.
                    savePlaylistState();
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }
            case R.id.share:
                {
                    // Builds the share text from the service's now-playing text when the service
                    // has a track, otherwise from the local playlist's current item, and finally
                    // from the app name. For example, now-playing "Song A" from an item that shows
                    // its uri u gives the listening_to text for "Song A", a space, then u.
                    String text = "";

                    if (audioService != null && audioService.hasTrack())
                    {
                        String title = audioService.getNowPlayingText();
                        // The no-track placeholder is never shared as a title.
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, title);

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.showsUri())
                        {
                            if (text.length() > 0)
                                text = text + " ";
                            text = text + audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        text = getListeningToText(playlist.getCurrentItem());
                    }
                    // Empty text here means neither source produced anything.
                    if (text.length() == 0)
                        text = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                    startActivity(shareIntent);
                    handled = true;
                    break;
                }

            default : handled = false; break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service and a local playlist both exist and the service's queue is the
     * same playlist. The controls use it to decide whether they talk to the service or just move
     * the local cursor.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        // An invalid index gets no menu at all. The track's index becomes the item id of each
        // entry, and the group id names the action.
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null)
            {
                // Track info is offered only when the item exists; without an item the header
                // falls back to a generic title.
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_ITEM_ID_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry needs telephony; the notification and alarm entries do not.
            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_ITEM_ID_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(CONTEXT_ITEM_ID_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(CONTEXT_ITEM_ID_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(CONTEXT_ITEM_ID_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 carries no track index, so the base class handles it.
        int selectedItem = item.getItemId();
        if (selectedItem == -1)
            return super.onContextItemSelected(item);

        // The group id selects the action, and selectedItem is the track's playlist index.
        int itemId = item.getGroupId();
        switch (itemId)
        {
            case CONTEXT_ITEM_ID_RINGTONE:
                {
                    // Ringtone, notification and alarm share one chain: the write-settings right
                    // is checked first, then storage permission, and then setAsRingtone runs. For
                    // example, choosing the ringtone for track 3 while settings are writable calls
                    // requestRingtonePermission(1, 3).
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(REQUEST_RINGTONE_PERMISSION, selectedItem);
                        else
                            requestWriteSettings(REQUEST_RINGTONE_PERMISSION, selectedItem);
                    }
                    break;
                }
            case CONTEXT_ITEM_ID_NOTIFICATION_SOUND:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, selectedItem);
                        else
                            requestWriteSettings(REQUEST_NOTIFICATION_SOUND_PERMISSION, selectedItem);
                    }
                    break;
                }
            case CONTEXT_ITEM_ID_ALARM_SOUND:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtonePermission(REQUEST_ALARM_SOUND_PERMISSION, selectedItem);
                        else
                            requestWriteSettings(REQUEST_ALARM_SOUND_PERMISSION, selectedItem);
                    }
                    break;
                }
            case CONTEXT_ITEM_ID_SHARE:
                {
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(selectedItem);
                            if (audioItem != null)
                            {
                                String text = getListeningToText(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                }
            case CONTEXT_ITEM_ID_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null)
                        {
                            audioItem.type.isLive();
                            // The dialog starts loading the track info when it is prepared
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
            case CONTEXT_ITEM_ID_PLAY_AUDIO_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        // Only remote, non-live items can be downloaded into the cache.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive())
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator. That
                            // keeps it distinct from an earlier one with the same action and
                            // component instead of replacing it.
                            int id = IdGenerator.nextId();
                            Playlist current = playlist;
                            String title = audioItem.title;
                            // The play intent handed to the cache service names the track by index
                            // and playlist id. It also carries a second PendingIntent that loads
                            // the playlist JSON through the manager.
                            Intent playIntent = new Intent("com.selratia.belmirs.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", selectedItem);
                            playIntent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
                            if (current != null)
                                playIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_ID", current.id);
                            playIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_MANAGER_PREFIX", Audio546662_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.selratia.belmirs.extra.TITLE", title);
                            Intent loadIntent = Audio546662_PlaylistManager.createLoadIntent(this, "Audio546662_playlist.json");
                            playIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, id, playIntent, 0);
                            if (pi != null)
                            {
                                // Uses the bound cache service directly when it is connected;
                                // otherwise a DOWNLOAD intent with AUTOPLAY set starts the
                                // download.
                                if (audioCacheService != null)
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pi);
                                else
                                {
                                    Intent downloadIntent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY_INTENT", pi);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
            case CONTEXT_ITEM_ID_DOWNLOAD_AUDIO_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive())
                        {
                            // Same download as above, but without the auto-play intent.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(audioItem.uri);
                            else
                            {
                                Intent downloadIntent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
            case CONTEXT_ITEM_ID_CANCEL_QUEUED_DOWNLOAD:
                {
                    // Cancelling a queued download needs the bound cache service; there is no
                    // intent fallback.
                    if (playlist != null && this.audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
            case CONTEXT_ITEM_ID_PLAY_FROM_CACHE_SERVICE:
                {
                    // Both the play entry and the stream entry go through playTrack.
                    playTrack(selectedItem);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
            case CONTEXT_ITEM_ID_STREAM_FROM_CACHE_SERVICE:
                {
                    playTrack(selectedItem);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
            case CONTEXT_ITEM_ID_PAUSE_FROM_CACHE_SERVICE:
                {
                    if (audioService != null && playlist != null)
                    {
                        // Pause, and stop below, act only when the service plays this playlist and
                        // the chosen row is its current track; otherwise the choice is ignored.
                        boolean sameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);
                        if (sameAsPlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
            case CONTEXT_ITEM_ID_STOP_FROM_CACHE_SERVICE:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean sameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);
                        if (sameAsPlaylist)
                        {
                            Intent intent;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
            case CONTEXT_ITEM_ID_CLEAR_PLAY_COUNT_FROM_CACHE_SERVICE:
                {
                    if (audioService != null && playlist != null)
                    {
                        // Resets the saved progress for the track's uri. For the current track of
                        // the playing playlist, the service also seeks to 0. The list is redrawn
                        // after either reset.
                        boolean sameAsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);
                        boolean playCountChanged = false;
                        if (sameAsPlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getItemUri(selectedItem), 0);
                            playCountChanged = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getItemUri(selectedItem), 0);
                            playCountChanged = true;
                        }

                        if (playCountChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
            case CONTEXT_ITEM_ID_DELETE_FROM_CACHE_SERVICE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null)
                        {
                            // Deletes through the bound cache service, or by a DELETE intent when
                            // it is not connected.
                            if (audioCacheService != null)
                                audioCacheService.deleteCached(audioItem.uri);
                            else
                            {
                                Intent deleteIntent = new Intent("com.selratia.belmirs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
            default:
                {
                    return super.onContextItemSelected(item);
                }
        }
        // Every handled group reports true, even when its guards skipped the action.
        return true;
    }

    private void requestRingtonePermission(int permissionCode, int itemIndex)
    {
        // The choice is stored first, because both permission paths end in a callback that reads
        // it back.
        pendingPermissionCode = permissionCode;
        pendingTrackType = itemIndex;

        // Storage write permission is needed before a sound can be set. When it is already
        // granted, the sound is set at once and the pending values are cleared.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, the explanation dialog asks first, and only OK
            // triggers the system request. Cancelling or dismissing the dialog drops the pending
            // choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog
                (
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int choice)
                            {
                                switch (choice)
                                {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        {
                                            ActivityCompat.requestPermissions(Audio546662.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                                            break;
                                        }
                                    case DialogInterface.BUTTON_NEGATIVE : // Cancel button clicked
                                    default                     :
                                        {
                                            pendingPermissionCode = -1;
                                            pendingTrackType = -1;
                                            break;
                                        }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingPermissionCode = -1;
                                pendingTrackType = -1;
                            }
                        }
                );
            else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode);
        }
        else
        {
            switch (permissionCode)
            {
                // pendingTrackType was set from itemIndex just above, so it is the chosen track.
                case REQUEST_RINGTONE_PERMISSION :           setAsRingtone(pendingTrackType, SET_RINGTONE_FOR_DEFAULT); break;
                case REQUEST_NOTIFICATION_SOUND_PERMISSION : setAsRingtone(pendingTrackType, SET_RINGTONE_FOR_NOTIFICATION); break;
                case REQUEST_ALARM_SOUND_PERMISSION :        setAsRingtone(pendingTrackType, SET_RINGTONE_FOR_ALARM); break;
                default : break;
            }
            pendingPermissionCode = -1;
            pendingTrackType = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the choice argument. The cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int permissionCode, String[] permissions, int[] grantResults)
    {
        // Only the first grant result is checked, since each request names a single permission.
        switch (permissionCode)
        {
            case REQUEST_RINGTONE_PERMISSION :
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setAsRingtone(pendingTrackType, SET_RINGTONE_FOR_DEFAULT);
                    break;
                }
            case REQUEST_NOTIFICATION_SOUND_PERMISSION :
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setAsRingtone(pendingTrackType, SET_RINGTONE_FOR_NOTIFICATION);
                    break;
                }
            case REQUEST_ALARM_SOUND_PERMISSION :
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setAsRingtone(pendingTrackType, SET_RINGTONE_FOR_ALARM);
                    break;
                }
            default : super.onRequestPermissionsResult(permissionCode, permissions, grantResults); break;
        }
        // The pending choice is cleared for every code, granted or not, so a stale index is never
        // reused.
        pendingPermissionCode = -1;
        pendingTrackType = -1;
    }

    /**
     * Despite its name, trackType carries the track's playlist index. OK opens the system screen
     * where this package can be allowed to modify system settings, and onActivityResult checks the
     * outcome.
     */
    private void requestWriteSettings(int permissionCode, int trackType)
    {
        pendingPermissionCode = permissionCode;
        pendingTrackType = trackType;

        showConfirmDialog
        (
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int choice)
                    {
                        switch (choice)
                        {
                            case DialogInterface.BUTTON_POSITIVE :
                                {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.selratia.belmirs"));
                                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                    break;
                                }
                            case DialogInterface.BUTTON_NEGATIVE : // Cancel button clicked
                            default                     :
                                {
                                    pendingPermissionCode = -1;
                                    pendingTrackType = -1;
                                    break;
                                }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackType = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23 on. Below that there is no runtime check,
        // and this returns true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called with a live stream's status data. The task and the pending item are cleared at once,
     * and the dialog work is posted to the main handler, so the dialogs are changed from the main
     * looper.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post
            ( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // Missing or empty metadata shows only the item title and leaves the
                        // stream status section empty, which hides it.
                        if (metadata == null || metadata == StreamMetadata.empty())
                        {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        else
                        {
                            // With a song title, the dialog title reads the item title, a blank
                            // line, then the song title, joined by the platform line separator.
                            // For example, item "Radio One" playing "Song A" gives "Radio One", an
                            // empty line, then "Song A".
                            String lineEnd = System.getProperty("line.separator");
                            if (metadata.getSongTitle().length() > 0)
                                trackInfoTitle = item.title + lineEnd + lineEnd + metadata.getSongTitle();
                            else
                                trackInfoTitle = item.title;
                            // The status section has five lines: online or offline, current and
                            // unique listeners, peak listeners, maximum listeners, and bitrate.
                            trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd
                                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineEnd
                                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnd
                                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnd
                                    + getString(R.string.metadata_bitrate, metadata.bitrate);
                        }
                        // Artist, album and year stay empty for a live stream, so those sections
                        // are hidden.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);

                        isNewMetadata(item.uri);
                    }
                }
            );
        }
    }

    /**
     * When lastBadHtml is null, every non-null url counts as new; a null url never does.
     */
    private boolean isNewMetadata(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Runs once per id until removeDialog is called. Until then showDialog reuses the instance,
     * and only onPrepareDialog runs again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO :
                {
                    // The inflated view is kept so onPrepareDialog can fill it and
                    // onSaveInstanceState can read its scroll offset.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int choice)
                                        {
                                            // OK and cancel both mark the info as no longer
                                            // showing, so a recreated activity does not reopen it.
                                            showingTrackInfo = false;
                                        }
                                    }
                            )
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface)
                                        {
                                            showingTrackInfo = false;
                                        }
                                    }
                            )
                            .create();
                    break;
                }
            case DIALOG_GETTING_TRACK_INFO :
                {
                    // Indeterminate progress. Cancelling it with back or an outside touch stops a
                    // running load and removes the dialog, so the next request builds a new one.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    // Cancel background task (in case it is loading)
                                    if (metadataTask != null)
                                    {
                                        metadataTask.cancel(true);
                                        metadataTask = null;
                                        pendingItem = null;
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                }
                            }
                    );
                    break;
                }
            default :
                {
                    dialog = super.onCreateDialog(id);
                    break;
                }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        // Runs before every display, so the content is refilled each time from the trackInfo
        // fields.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO : 
            {
                // A dialog the framework keeps while showingTrackInfo is false gets no content.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                // An empty title shows the "no title" text instead of hiding the row.
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream status and description all follow one rule. A
                // non-empty value shows the text, its heading and its divider; an empty or null
                // value hides all three with GONE.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted, so it runs after the new text is laid out. It is
                        // applied only in this branch, when a description is present.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO : 
            {
                // With nothing pending, the progress dialog removes itself. The removal is posted,
                // so it runs after the prepare call returns.
                final AudioItem item = pendingItem;
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        );
                    }
                    return;
                }

                // Live streams ask the stream's status page, unless their url is the one that last
                // failed; then empty metadata is shown at once without a request.
                boolean hasMetadata = item.type.isLive();
                if (hasMetadata)
                {
                    if (!isNewMetadata(item.uri))
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                    else
                    {
                        // pendingItem is kept while the task runs, so a recreated activity can
                        // restart the load.
                        pendingItem = item;
                        Audio546662DownloadCallback cb = new Audio546662DownloadCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(cb);
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
                else
                {
                    // Other items are read for tags: packaged assets through a file descriptor,
                    // everything else by uri.
                    pendingItem = item;
                    Audio546662TrackInfoCallback cb = new Audio546662TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(cb);
                        metadataTask = task;
                        try
                        {
                            String uri = item.uri;
                            // The asset path joins the playlist folder and the item's uri; a null
                            // or empty folder leaves the uri alone. For example, folder
                            // "Audio546662/playlist_988814_841869_546662" and uri "a.mp3" open
                            // "Audio546662/playlist_988814_841869_546662/a.mp3".
                            String folder = playlist != null ? playlist.folder : "Audio546662/playlist_988814_841869_546662";
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still gets a dialog: the applier
                            // shows the item's title and description with no tags.
                            e.printStackTrace();
                            
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio546662TrackInfoApplier(this, item));
                            }
                        }
                    }
                    else
                    {
                        StreamMetadataTask task = new StreamMetadataTask(cb);
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS_PERMISSION :
                {
                    // resultCode is not used; the write right is checked again instead. With the
                    // right granted and a choice pending, the chain continues to the storage
                    // permission step. Otherwise the choice is dropped.
                    if (canWriteSettings())
                    {
                        if (pendingPermissionCode != -1 && pendingTrackType != -1)
                            requestRingtonePermission(pendingPermissionCode, pendingTrackType);
                    }
                    else
                    {
                        pendingPermissionCode = -1;
                        pendingTrackType = -1;
                    }
                    break;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE means
        // there is no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtone(int itemIndex, int ringtoneType)
    {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony, which is required only for the default ringtone. Each failure
        // shows its own toast. On success the item, the folder and the type go to
        // SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null)
                {
                    if (item.type.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && ringtoneType == SET_RINGTONE_FOR_DEFAULT)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selratia.belmirs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Turns a SET_RINGTONE_FOR_* value into its label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case SET_RINGTONE_FOR_DEFAULT      : return getString(R.string.ringtone);
            case SET_RINGTONE_FOR_NOTIFICATION : return getString(R.string.notification_sound);
            case SET_RINGTONE_FOR_ALARM        : return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Builds the text for listening_to. Non-empty album, artist and year are appended in that
     * order, comma separated, inside parentheses, and a shown uri follows after a space. For
     * example, title "Song", album "Best", no artist and year "1999" give "Song (Best, 1999)".
     * Without a title only the uri is used; a missing uri or a null item gives an empty string.
     */
    private String getListeningToText(AudioItem item)
    {
        String audioTitle = "";
        if (item != null)
        {
            audioTitle = item.title;
            if (audioTitle != null && audioTitle.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showAlbum || showArtist || showYear)
                {
                    String s = audioTitle + " (";
                    if (showAlbum)
                    {
                        s = s + album;
                        if (showArtist)
                        {
                            s = s + ", " + artist;
                            if (showYear)
                                s = s + ", " + year;
                        }
                        else
                        {
                            if (showYear)
                                s = s + ", " + year;
                        }
                    }
                    else if (showArtist)
                    {
                        s = s + artist;
                        if (showYear)
                            s = s + ", " + year;
                    }
                    else // showYear
                    {
                        s = s + year;
                    }
                    audioTitle = s + ")";
                }
                if (item.showsUri())
                {
                    if (audioTitle.length() > 0)
                        audioTitle = audioTitle + " ";
                    audioTitle = audioTitle + item.uri;
                }
            }
            else
            {
                audioTitle = item.uri == null || item.uri.length() <= 0 ? "" : item.uri;
            }
        }
        return getString(R.string.listening_to, audioTitle);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        // Play hands the local playlist to the service and starts at the local current index, or
        // at 0 without a playlist, with player type 0.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev)
        {
            // Prev and next talk to the service only while it plays this playlist. Otherwise they
            // move the local cursor and redraw the list, so the next press of play starts from the
            // new index.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between its two modes with a confirming toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles from OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF        : setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                case ONE_TRACK  : setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                case ALL_TRACKS : setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
            }
        }
    }

    /**
     * Shows loading progress by expanding the refresh entry's action view.
     */
    private void showRefreshAction()
    {
        // Without a menu item yet, remember to show the progress once the options menu is created
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    private void hideRefreshAction()
    {
        // Collapses the progress and cancels any pending request, even when the menu item does not
        // exist yet.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressPending = false;
    }

    /**
     * Brings the control bar in line with the service. It is called on connect, on start, after
     * playTrack, on the Playing state and after a playlist loads.
     */
    private void updatePlaybackUi() 
    {
        // The seek bar is looked up afresh; without it, nothing else here changes.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) 
        {
            // Controls are live only while the service plays this playlist. Otherwise everything
            // resets to zero and the current-time text stands still.
            if (audioService != null && isPlayingPlaylist()) 
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) 
                {
                    // The bar's maximum is the track's duration, so progress values are positions
                    // in the same unit that getPosition and seekTo use.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when the cached view was dropped, when no title was
                    // ever set, or when it still shows the no-track text. In every other case a
                    // custom status, such as an error message, is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int pos = audioService.getPosition();
                    if (pos != -1) 
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } 
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int max = audioService.getDuration();
                    if (max != -1)
                        setTotalTime(TimeFormatter.format(max));
                    else
                        setTotalTime("0:00");

                    // Starts the once-a-second progress loop, which stops by itself when playback
                    // stops.
                    if (audioService.isPlaying()) 
                    {
                        // Update the progress bar every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                    seekBar.setProgress(0);

                // A fresh listener replaces the old one on every call. Only user drags count: they
                // seek the service only while it plays this playlist, but the time text follows
                // the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) 
                    {
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) 
                    {
                    }
                    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
                    {
                        if (fromUser && audioService != null) 
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // updatePlayButtons also requires isPlayingPlaylist before showing pause.
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                // With no service, or with another playlist playing, the bar is disabled and
                // zeroed, the title shows no-track, blinking stops, and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAgeMillis. The answer
     * arrives in PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED starts an expansion instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.selratia.belmirs.Audio546662.PlaylistManager.action.LOAD", null, this, Audio546662_PlaylistManager.class);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546662_playlist.json");
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager takes the playlist from its static slot, so the slot is set before the SAVE
     * request is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.selratia.belmirs.Audio546662.PlaylistManager.action.SAVE", null, this, Audio546662_PlaylistManager.class);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546662_playlist.json");
        Audio546662_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying) 
    {
        // Pause shows only while the service plays this playlist; in every other case play shows.
        // Exactly one of the two buttons is visible whenever both exist.
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) 
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) 
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor. SEQUENTIAL and any other
     * mode restore the plain drawable in the accent colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the repeat drawable in the accent colour. ALL_TRACKS shows the same drawable and
     * ends tinted with primaryColor. ONE_TRACK shows the repeat-one drawable in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) 
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is created lazily and reused, so rapid taps replace its text instead of queueing
     * several toasts. Null or empty messages show nothing.
     */
    private void showToast(String message) 
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) 
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up on first use; a missing view makes this and the next setter do nothing.
     */
    private void setTotalTime(String text) 
    {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void setCurrentTime(String text) 
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * statusText is updated before the view lookup, so the text is remembered and saved even when
     * the view is absent.
     */
    private void setTrackTitle(String text) 
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Blinking stops only once the time view has been looked up. The view is left visible, so the
     * time never stays hidden by the last tick.
     */
    private void stopBlinking() 
    {
        if (blinkTimer != null && timeCurrentView != null) 
        {
            blinkTimer.stop();
            // Make sure it's visible now that the timer is stopped
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the service's path for
     * that name exists on disk.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping the current track where possible
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new playlist nothing happens. When the service queue is empty, the
        // new playlist is simply set.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceQueue = audioService.getPlaylist();
            if (serviceQueue != null)
            {
                // refreshState runs before any comparison between the queues.
                Playlist.refreshState();

                // isIdentical holding means the service still plays the old local playlist, so the
                // current index is not looked up again. Only a queue of the same playlist
                // (isSamePlaylist) needs the index mapped over.
                if (!serviceQueue.isIdentical(playlist))
                {
                    // A queue of a different playlist is left alone: the method returns without
                    // handing over the new list.
                    if (!serviceQueue.isSamePlaylist(newPlaylist))
                        return;

                    // The queue's current index is reused only while it still points at the item
                    // the service is playing. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by uri. For example, if the service plays X
                    // and the new list holds X at index 4, index 4 becomes current.
                    int index = serviceQueue.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceQueue.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index outside the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied, so savePlaylistState stores the matching
                // player state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's result and error actions, and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.selratia.belmirs.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.selratia.belmirs.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();

            // Broadcasts are ignored entirely unless the service is playing this playlist, so
            // another playlist's playback never changes this screen.
            boolean isPlayingPlaylist = isPlayingPlaylist();
            if (!isPlayingPlaylist)
                return;

            if ("com.selratia.belmirs.broadcast.STATE_CHANGED".equals(action)) 
            {
                // The state arrives by name. valueOf throws IllegalArgumentException for a name
                // that is not a PlaybackState, and NullPointerException when the extra is missing.
                String stateString = intent.getStringExtra("com.selratia.belmirs.extra.STATE");
                intent.getIntExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) 
                {
                    // Preparing shows the pause button and a zeroed time before playback actually
                    // starts.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // Playing does the full refresh, which also restarts the progress loop.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        // Paused starts the blinking time; Playing, Preparing and Stopped stop it.
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // A stopped track clears the title, unless the title already shows the
                        // no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                }

                // The rows are redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.selratia.belmirs.broadcast.POSITION_CHANGED".equals(action))
            {
                // Moves the bar and the time text to the position in the extra, or to 0 when the
                // extra is absent.
                if (seekBar != null)
                {
                    int value = intent.getIntExtra("com.selratia.belmirs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormatter.format(value));
                }
            }
            else if ("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.selratia.belmirs.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track text. Non-empty text that arrives
                // while the service is stopped is blanked, unless the title already shows
                // no-track.
                if (text != null && text.length() != 0)
                {
                    boolean stopped = audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped;
                    if (stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);

                setTrackTitle(text);
            }
            else if ("com.selratia.belmirs.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.selratia.belmirs.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message changes nothing.
                final String errorMessage = intent.getStringExtra("com.selratia.belmirs.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's answers: a loaded or expanded playlist replaces the local
     * one and is handed to the service, a failed load starts an expansion, and errors may end the
     * progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.selratia.belmirs.Audio546662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the local playlist is replaced. It is true when the service is
                // connected and its queue is empty or the same as the old local list; in that case
                // the service is given the new list after the update below.
                boolean equalsService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes saved in preferences override those stored with the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio546662_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist keeps the playing track current in the new list where
                    // it can find it.
                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back through the manager.
                    savePlaylist();

                    if (equalsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Redraws the controls, and starts blinking when the service is paused on this
                    // playlist, as onServiceConnected does.
                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        boolean playingPlaylist = isPlayingPlaylist();
                        if (playingPlaylist && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.selratia.belmirs.Audio546662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.selratia.belmirs.Audio546662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as for a loaded playlist, but nothing is saved here, because the
                // expansion was started with SAVE_AFTER_EXPANDING. The progress is hidden whether
                // or not a playlist arrived.
                boolean equalsService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio546662_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (equalsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.selratia.belmirs.Audio546662.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.selratia.belmirs.Audio546662.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.selratia.belmirs.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    // valueOf throws for an unknown status name. Only an expansion error hides the
                    // progress; load and save errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status)
                    {
                        case ERROR_LOADING :
                        case ERROR_SAVING :
                        {
                            break;
                        }
                        case ERROR_EXPANDING :
                        {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Brings the cache state of the playlist's tracks in line with the files and the player
    final class CacheStateTask extends AsyncTask
    {
        /**
         * Every step below dereferences this field, so it must be assigned before execute.
         */
        Audio546662 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // Redraws the rows only when some cache state changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // doInBackground reads the activity's fields from a background thread.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Storage and download availability are read once for the whole pass.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, each row's isCurrent is computed
                    // against AudioItem.empty().
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each track, so the cancel in onStop ends
                    // it early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A track marked downloaded loses the mark when its file is gone
                                // or storage is unavailable.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the downloaded flag is settled by
                                    // the file: a present file sets the flag, and an absent one
                                    // resets the state to NONE.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live tracks start downloading when downloads
                                // are allowed.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLive())
                                        activity.audioCacheService.startDownload(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent))
                                {
                                    // A row still marked playing or streaming that is no longer
                                    // the service's current track is set to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the playing playlist gets STREAMING, PLAYING or
                            // PAUSED from the service. When the service is neither playing nor
                            // paused, the row is skipped without counting as a change.
                            if (playingPlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service, only the downloaded flags are reconciled against
                    // the files on disk.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Receives the tags that the asset or uri info task read for one item.
     */
    final class Audio546662TrackInfoCallback implements TrackInfoTask.Listener
    {
        private AudioItem item;
        private Audio546662 activity;

        public Audio546662TrackInfoCallback(Audio546662 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final String title, final String album, final String artist, final String year)
        {
            // Applying the tags is posted to the handler, as for the fallback, so the dialog
            // changes outside the task's own callback.
            if (handler != null)
            {
                handler.post(new Audio546662TrackInfoApplier(this.activity, this.item, title, album, artist, year));
            }
        }
    }

    // Shows the track info dialog for an item, using the loaded metadata when there is any
    final class Audio546662TrackInfoApplier implements Runnable
    {
        private final Audio546662 activity;
        private final AudioItem item;
        private final String title, album, artist, year;

        /**
         * Used when the asset cannot be opened, so every tag string is empty.
         */
        public Audio546662TrackInfoApplier(Audio546662 activity, AudioItem item)
        {
            this(activity, item, "", "", "", "");
        }

        public Audio546662TrackInfoApplier(Audio546662 activity, AudioItem item, String title, String album, String artist, String year)
        {
            this.activity = activity;
            this.item = item;
            this.title = title;
            this.album = album;
            this.artist = artist;
            this.year = year;
        }

        @Override
        public void run()
        {
            // Clearing the task and the pending item first ends the loading state. The progress
            // dialog is removed, so its next use is built fresh.
            activity.metadataTask = null;
            activity.pendingItem = null;
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

            // A non-empty tag title replaces the item title. A failed asset open has no tags, so
            // album, artist and year stay empty.
            activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            // A null album, artist or year hides its section, just as empty text does.
            activity.trackInfoAlbum = album;
            activity.trackInfoArtist = artist;
            activity.trackInfoYear = year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    final class Audio546662DownloadCallback implements StreamInfoTask.DownloadListener
    {
        private AudioItem item;
        private Audio546662 activity;

        public Audio546662DownloadCallback(Audio546662 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadata(final StreamMetadata metadata)
        {
            // Forwards to showTrackInfo, which posts the dialog change to the main handler.
            activity.showTrackInfo(item, metadata);
        }

        @Override
        public void onError(final String url, final int code)
        {
            // Only ERROR_HTTP and ERROR_NOT_STATUS record the stream url whose status page failed, so
            // it is not asked again; other error codes are ignored.
            if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_NOT_STATUS)
            {
                activity.lastBadHtml = url;
            }
        }
    }
}
