/*
 * Shows a list of audio tracks and plays them through a bound AudioService, keeping the play,
 * pause, seek bar, time and title controls in step with the service's local broadcasts. The list
 * is either built from resource arrays or, when expandable, loaded or expanded by
 * Audio546670_PlaylistManager, whose result broadcasts replace the playlist field and pass it to
 * the service. The binding and all receivers exist from onStart to onStop. A per-track context
 * menu offers track info, sharing, and setting a track as a system sound behind a chain of
 * permission requests, while shuffle and repeat modes persist in shared preferences.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The screen acts as the click listener for the transport buttons and as both the item-click and
 * context-menu listener for PlaylistAdapter, so every row tap and long press lands in onItemClick
 * or onCreateItemContextMenu here. It sends AudioService action intents, hands it the playlist and
 * mirrors its state on the controls.
 */
public class Audio546670 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean legacyFlag = true;
    /**
     * Shared by all instances; isParentReachable passes it this activity and the "material"
     * string.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // constants
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the getPrefs file. Each holds an enum name, RepeatMode or ShuffleMode, written by
     * setRepeatMode or setShuffleMode and parsed back with valueOf, so renaming an enum constant
     * makes an old stored value throw on read.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * The playlist manager uses this file name for load, save and expand requests, and so does the
     * reload intent built by the download-and-play menu action. All of these must agree for the
     * saved playlist to be found again.
     */
    private static final String PLAYLIST_FILENAME = "Audio546670_playlist.json";
    /**
     * Joined to the lower-cased "Audio" in getEventName, giving "audio_event".
     */
    private static final String ANALYTICS_CATEGORY_SUFFIX = "_event";
    /**
     * One day in milliseconds: 60 * 60 * 24 * 1000 = 86,400,000. It is computed in int arithmetic
     * and stays below the int limit of about 2.1 billion before widening to long. It is passed as
     * the maximum age when the saved playlist is loaded.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 60 * 60 * 24 * 1000;

    /**
     * Intent extra naming a track index to start on launch; when it is absent it reads as -1,
     * meaning no auto play.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Ids for the managed dialogs. showDialog with either id goes through onCreateDialog once and
     * through onPrepareDialog on every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from the permission request codes 1 to 3, which reuse the context-menu group numbers.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // widgets
    int appColor = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Content view of the track info dialog, kept from onCreateDialog so onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll position. It is null until that dialog is
     * first created.
     */
    private View trackInfoView;
    /**
     * Refresh action from the options menu. It is null before the menu exists or when the refresh
     * entry was removed; in that case startMenuProgress only records the request in
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * Looked up again by each refreshPlaybackUi call and cleared in onStop. While it is null,
     * progressUpdater stops rescheduling and position broadcasts are ignored.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // local fields
    private int permissionRequestCode = -1;
    /**
     * Pending sound request: the code is 1, 2 or 3 (ringtone, notification, alarm) and the track
     * is the row position. Both are carried across the write-settings screen and the permission
     * dialog. -1 in both means nothing is pending, and every exit path resets them to that.
     */
    private int permissionRequestTrack = -1;

    /**
     * Tint for enabled controls and for lit mode indicators. This starting value stays only until
     * applyThemeColors resolves one from the toolbar theme or a swatch.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off, derived from activeColor
     * in applyThemeColors.
     */
    private int inactiveColor = -536870913;

    /**
     * One Toast reused by showMessage, so tapping the mode buttons quickly replaces the shown text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    // player engine framework
    private PlayerType playerType = PlayerType.STREAM;

    // configuration support
    private boolean retainingConfig;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotationValue = -1;

    /**
     * Scroll offset of the track info dialog and whether that dialog is open. Both go into the
     * saved state, and the dialog's OK and cancel handlers clear the open flag.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * Set when menu progress is wanted but the refresh item does not exist yet.
     * onCreateOptionsMenu starts the progress once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it only for an expandable
     * playlist, or restores it from the saved state.
     */
    private boolean needRefreshAction;

    // playlist support
    private Playlist playlist;
    /**
     * Carries all broadcasts between this screen and the services. It is created in onCreate,
     * before onStart registers the three receivers on it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheOwner metadataTask;
    /**
     * When true, the first chance with a connected service plays track 0, either in
     * onServiceConnected or in refreshPlaylistView, and the flag is then cleared. onCreate always
     * starts it as false.
     */
    private boolean restorePending;
    /**
     * Whether the track list comes from the playlist manager instead of being built directly. It
     * decides whether onRestart and onStop talk to that manager.
     */
    private boolean playlistExpandable;
    /**
     * Track index from EXTRA_AUTO_PLAY_TRACK, or -1. It is consumed once, by whichever of
     * onServiceConnected or refreshPlaylistView first runs with both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    // playlist manager support
    private PlaylistManagerReceiver playlistManagerReceiver;

    private int swatchColor;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Fields shown by the track info dialog. setStreamTrackInfo fills them for live streams, and
     * the TrackInfoTask listener in onPrepareDialog fills them for other items. They are saved
     * across recreation, and an empty or null field hides its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Track whose info is being fetched. It is non-null from the context-menu request until the
     * result arrives or the fetch is cancelled, and it is saved as a Parcelable so onCreate can
     * tell that a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled by the progress dialog's cancel handler and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Url whose metadata fetch last failed, kept across recreation. It is volatile, so a write
     * from any thread is seen by the next read on the main thread. shouldFetchMetadata skips the
     * fetch for this exact url.
     */
    volatile String lastBadHtml;

    // service support
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService is called, and serviceBound once onServiceConnected
     * runs. Checking both keeps onStart from binding twice while a connection is still pending,
     * and onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set only by cacheConnection. While it is null, cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStateTask cacheTask;

    // context menu and share options
    private boolean ringtoneEnabled = true;
    /**
     * The three sound switches and shareContextEnabled are checked both when the context menu is
     * built and when an entry is chosen. shareMenuEnabled is checked only in onCreateOptionsMenu.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on that
     * thread's looper, the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the AudioService binding and reconciles the screen's playlist with the one the
     * service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the binder's serviceRef; every use below still checks
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Sets the same blinking time that the receiver's Paused case sets, for a pause that
            // happened before this binding.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // For the same playlist, the screen adopts the service's object, so index and
                    // state changes made by the service show in the list, and the adapter is
                    // pointed at that object too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // the service is already playing this playlist, so use its copy
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // When the service has no playlist or an empty one, it is given this one, with
                    // startIndex 0 and auto play switched off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A launch track plays only if the service is stopped, or is paused on some other
                // playlist; if it is paused on this playlist, playback is left alone. Example: the
                // screen opens with track 3 while the service is paused on another screen's list,
                // so track 3 starts. The request is then dropped either way, and it also cancels
                // any pending restore.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    restorePending = false;
                } else if (restorePending) {
                    playTrack(0);
                    restorePending = false;
                }
            }

            // The icons follow the stored preferences, not the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. Once it is bound, the cache actions in
     * onContextItemSelected call the service directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // map the service to allow this client to invoke public methods
            AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheService = cacheService;
            cacheBound = true;

            // Sets "audio_cache.dat" as the current file first, then loads this screen's own cache
            // file and merges it in.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio546670_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // metadataTask is dropped together with the connection.
            cacheBound = false;
            metadataTask = null;
        }
    };

    // toggles the current time display while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Runs on each Blinker tick. It shows the time if blinkVisible was true and hides it
            // otherwise, then flips the flag, so successive ticks alternate between hidden and
            // shown. Nothing happens before the time view has been found.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position, shows it, and reposts itself after 1000 ms only while
            // the service reports playing. Once playback stops or onStop clears seekBar, the chain
            // ends. A position of -1 is shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio546670.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Delegates to the shared ParentChecker with this activity and the "material" string.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /***** BASE CLASS OVERRIDES *****/

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title for this screen; the same resource is set as the toolbar title in
        // onCreate.
        return getString(R.string.Audio546670_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Used to indicate if the Activity requires a Toolbar
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Overridden with an empty body and no super call, so leaving the screen through Home or a
     * similar user action runs none of the base class's handling for this hint.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the controls and the list, restores per-instance state, then decides where the
     * playlist comes from. If the playlist manager is already loading or expanding, this waits for
     * its broadcast. If the list is expandable, a load is started. Otherwise the list is built
     * from resources straight away. Binding to the service happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio546670_activity_title);

        // Inflating the stub puts the music controls in place. NO_ID keeps the id declared in the
        // inflated layout instead of replacing it.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already known. Each control present in the layout
        // gets this activity as its click listener, and onClick switches on the view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        final ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        // shuffle mode
        final ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        // repeat mode
        final ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler is used here and elsewhere without a null check, so the layout must contain
        // R.id.recycler.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // set the layout manager now
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks the value as not yet looked up.
        if (this.appColor == -1) {
            this.appColor = AppUtils.getAppNameId(this);
        }

        // true when track info was being shown or fetched before recreation
        boolean trackInfoPending;

        // The keys read here must match those written in onSaveInstanceState; a missing boolean
        // reads as false and a missing string as null.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a track info fetch was running, which counts as pending
            // info just like an open dialog.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text is shown again at once, before the service has been bound.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // if the user can initiate an expansion
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // also check for data in the explicitly passed Intent, or from a notification
        Intent intent = getIntent();

        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        this.restorePending = false;

        // The manager is already busy, so no second load is started and its broadcast will deliver
        // the playlist. The expandable flag is computed only on a fresh start, since after
        // recreation it came from the saved state.
        if (Audio546670_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio546670_track_types, R.array.Audio546670_track_files);

                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio546670_PlaylistManager.isExpanding(this)) {
                // the PlaylistManager service is currently expanding the playlist
                startMenuProgress();
            }

        } else {
            // With the manager idle, an expandable list is loaded from its saved file; otherwise
            // the list is built here.
            this.playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio546670_track_types, R.array.Audio546670_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                long maxAge = PLAYLIST_MAX_AGE_MILLIS;

                // An open or loading track info dialog switches the maximum age for this load
                // request from one day to 0.
                if ((this.showingTrackInfo) || (trackInfoPending)) {
                    // track info was shown or being fetched, so load the playlist without refreshing it
                    maxAge = 0;
                }

                loadPlaylist(maxAge);

            } else {
                // Direct build: the four resource arrays give each track's file, title,
                // description and type, the folder is the prefix used for asset paths, and the
                // owner is this class's name. Shuffle and repeat come from preferences, so the
                // first build already honours them.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio546670/playlist_988814_841869_546670";

                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                    R.array.Audio546670_track_files,
                    R.array.Audio546670_track_titles,
                    R.array.Audio546670_track_descriptions,
                    R.array.Audio546670_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.owner = getClass().getName();

                this.playlist = tracksBuilder.build();

                // set up the recyclerView
                refreshPlaylistView();
            }
        }

        // set the stream so that volume controls will use the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats this call.
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // mark the last rotation so a device rotation change can be seen
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            this.lastRotationValue = d.getRotation();
        }

        // -1 asks applyThemeColors to take the text colour from the toolbar theme;
        // onToolbarSwatchReady calls it again later with the toolbar's text colour.
        applyThemeColors(-1);
    }

    /**
     * Resolves the active and inactive tints and paints every control with them. A colour of -1
     * means the toolbar theme's text colour is used; if the theme attribute is missing,
     * activeColor keeps its previous value. inactiveColor starts equal to activeColor and becomes
     * the theme's secondary text colour, given activeColor as its second argument. Shuffle and
     * repeat start in the inactive tint, and updateShuffleIcon and updateRepeatIcon recolour them
     * by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeResId));
            }

        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeResId), this.activeColor);
        }

        // play
        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // pause
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // track title
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        // time_current
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        // prev
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // next
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // indicator_shuffle
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // indicator_repeat
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // time_total
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Called when the toolbar colors are known; applies them to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls' background alone. The text colour is always applied,
        // and -1 there falls back to the theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * A consistent value for analytics to mark events in an Activity.
     * @return a constant string
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + ANALYTICS_CATEGORY_SUFFIX;
    }

    /***** ACTIVITY OVERRIDES *****/

    @Override
    protected void onStart() {
        // Each start re-reads the player type, binds to the service if it is neither bound nor
        // binding, registers the three receivers if they are absent, and refreshes the controls.
        // onStop undoes the binding and the receivers.
        super.onStart();

        // get the player engine framework setting from preferences
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            // start and bind to the AudioService
            this.serviceBinding = true;
            // The bind intent carries the START action and a player type of 0. BIND_AUTO_CREATE
            // creates the service if needed, and onServiceConnected follows asynchronously.
            Intent svc = new Intent("com.selratia.belmirs.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
            bindService(svc, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // set up the receivers: created/destroyed in onStart() / onStop()
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.selratia.belmirs.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.selratia.belmirs.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.selratia.belmirs.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.selratia.belmirs.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registered on the local broadcast manager, so only broadcasts sent inside this app's
            // process reach it.
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        // Listens for the result actions of SetRingtoneService, which setTrackAsSound starts.
        if (this.ringtoneReceiver == null) {
            IntentFilter setRingtoneServiceFilter = new IntentFilter(
                "com.selratia.belmirs.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceFilter.addAction("com.selratia.belmirs.SetRingtoneService.ERROR");
            setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, setRingtoneServiceFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // construct an IntentFilter for PlaylistManager Intents
            IntentFilter playlistServiceFilter = new IntentFilter(
                "com.selratia.belmirs.Audio546670.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistServiceFilter.addAction("com.selratia.belmirs.Audio546670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistServiceFilter.addAction("com.selratia.belmirs.Audio546670.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistServiceFilter.addAction("com.selratia.belmirs.Audio546670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistServiceFilter.addAction("com.selratia.belmirs.Audio546670.PlaylistManager.broadcast.ERROR");
            playlistServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistServiceFilter);
            }
        }

        // UI
        refreshPlaybackUi();
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selratia.belmirs.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.selratia.belmirs.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces this screen's
     * playlist and is passed to the service. A list that could not be loaded triggers an expansion
     * from resources, and an expansion error stops the menu progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selratia.belmirs.Audio546670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final Audio546670 activity = Audio546670.this;
                // notify stays true when the service has no playlist or holds the same playlist.
                // It turns false when there is no service or the service plays a different list.
                // Example: a service playing another screen's tracks gives false, so that list is
                // not replaced.
                boolean notify = true;

                // notify the service only when it has no playlist or is playing this one
                if ((activity.audioService == null)
                    || (activity.audioService.getPlaylist() != null
                        && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
                    notify = false;
                }

                // The modes are read from preferences before the list is replaced, so the user's
                // current choices override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through a static slot rather than the intent;
                // a null slot leaves the screen unchanged.
                Playlist fromService = Audio546670_PlaylistManager.getCurrentPlaylist();
                if (fromService != null) {
                    activity.playlist = fromService;
                    activity.playlist.repeatMode = repeatMode;
                    activity.playlist.shuffleMode = shuffleMode;

                    // The sync runs before the view refresh, so the loaded list already carries
                    // the service's current index and state when the rows are bound.
                    syncServicePlaylist(activity.playlist);

                    // repopulate recyclerView
                    activity.refreshPlaylistView();

                    updateModeIcons();

                    // save the playlist state if we loaded successfully
                    savePlaylist();

                    // This is only reached with a service, since notify is false without one.
                    if (notify) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.startIndex = 0;
                    }

                    // AudioService may be playing...
                    refreshPlaybackUi();

                    if (activity.audioService != null && isPlaylistPlaying()
                        && activity.audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.selratia.belmirs.Audio546670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a saved list, the screen asks the manager to expand one from the
                // resource arrays.
                expandPlaylist();

            } else if ("com.selratia.belmirs.Audio546670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final Audio546670 activity = Audio546670.this;
                boolean notify = true;

                // notify the service only when it has no playlist or is playing this one
                if ((activity.audioService == null)
                    || (activity.audioService.getPlaylist() != null
                        && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
                    notify = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // This is the same adoption as for PLAYLIST_LOADED, except that nothing is saved
                // here; the expand request already asked the manager to save afterwards.
                Playlist fromService = Audio546670_PlaylistManager.getCurrentPlaylist();
                if (fromService != null) {
                    activity.playlist = fromService;
                    activity.playlist.repeatMode = repeatMode;
                    activity.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(activity.playlist);

                    // repopulate recyclerView
                    activity.refreshPlaylistView();

                    updateModeIcons();

                    if (notify) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.startIndex = 0;
                    }
                }

                // Progress stops even when the manager returned no playlist.
                stopMenuProgress();

            } else if ("com.selratia.belmirs.Audio546670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.selratia.belmirs.Audio546670.PlaylistManager.broadcast.ERROR".equals(action)) {
                // update our status based on the playlist service's status
                String statusValue = intent.getStringExtra("com.selratia.belmirs.PlaylistManager.extra.STATUS");

                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only an expansion error changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopMenuProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * After a stop, an expandable list asks the manager for its status. EXPANDED starts another
     * expansion, SAVED reloads the file with the one-day limit, and any other status does nothing.
     * The content ad is refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            // ask the Playlist Manager for its current status
            PlaylistStatus status = Audio546670_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the scroll position and player state on every pause. It also clears retainingConfig,
     * which onRetainCustomNonConfigurationInstance sets afterwards during a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        this.retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // activity startup was delayed, so redraw the ad
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down in a fixed order: save the list, cancel the cache task, unbind, unregister the
     * three receivers, drop the cached views, then stop progress and blinking.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so two writes of
        // the same file are never requested at once from here.
        if (this.playlistExpandable && !Audio546670_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding also covers a bind still in progress; the audioService reference itself is
        // kept until onDestroy.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cleared views are found again later. With seekBar null, the progress updater stops
        // rescheduling and position broadcasts are ignored until refreshPlaybackUi runs.
        this.titleView = null;
        this.seekBar = null;

        stopMenuProgress();

        if (this.blinkController != null) {
            this.blinkController.stop();
        }
    }

    /**
     * Cancels any running track info fetch, and drops the item and the service reference before
     * the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Runs after onPause during a configuration change, so retainingConfig is true from here until
     * the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending item is stored only when present, and
     * the scroll position only while the track info dialog is open and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // last status
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        // track info
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // title text
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * No restore work happens here; onCreate reads the saved bundle itself.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /***** PLAYLIST SUPPORT *****/

    private void expandPlaylist() {
        // playlist is expanded by the PlaylistManager service
        Intent expandPlaylistIntent = new Intent("com.selratia.belmirs.Audio546670.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio546670_PlaylistManager.class);

        // Asks the playlist manager to build the list from the resource arrays. The playlist
        // placed in the manager's static slot carries only the folder, modes and owner, and the
        // tracks arrive as the four array ids in the intent. The slot is filled before
        // startService, and the manager is told to save the result to PLAYLIST_FILENAME. Menu
        // progress runs until the EXPANDED broadcast or the expansion error arrives.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio546670/playlist_988814_841869_546670";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();

        Audio546670_PlaylistManager.setCurrentPlaylist(builder.build());

        expandPlaylistIntent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio546670_track_files);
        expandPlaylistIntent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio546670_track_titles);
        expandPlaylistIntent.putExtra("com.selratia.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio546670_track_descriptions);
        expandPlaylistIntent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio546670_track_types);

        expandPlaylistIntent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);

        expandPlaylistIntent.putExtra("com.selratia.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(expandPlaylistIntent);

        startMenuProgress();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position and, when a
     * service is connected, carries out a pending launch track or restore. Without a service these
     * requests stay pending for onServiceConnected. The adapter is created only once; later calls
     * swap its playlist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        Playlist playlist = this.playlist;

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio546670));

        } else {
            // update the existing adapter's data
            PlaylistAdapter adapter = ((PlaylistAdapter) this.recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll recycler view to the saved position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex comes from the activity's own preferences, written by savePlaylistState, not
        // from the getPrefs file.
        int index = 0;

        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // play the track
        if (playlist != null) {
            if (this.audioService != null) {
                // A launch track takes priority over a restore, and both play only when the
                // service is stopped or is paused on another playlist. With neither pending, the
                // method returns before touching restorePending.
                if (this.autoPlayTrack >= 0) {
                    boolean autoPlay = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !autoPlay)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;

                } else {
                    if (this.restorePending) {
                        boolean autoPlay = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (this.audioService.isStopped() || (this.audioService.isPaused() && !autoPlay)) {
                            playTrack(0);
                        }
                    } else {
                        return;
                    }
                }

                this.restorePending = false;
            }
        }
    }

    // implements ItemClickListener
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at the chosen position in the currently viewed {@link Playlist}.
     *
     * @param position is the index of the track in the {@link Playlist}.
     */
    private void playTrack(int position) {
        // The UI playlist moves to the chosen index first, so the list shows the choice even
        // without a service. With a row item and a service, the service gets this playlist and a
        // play intent with the index. titleView is cleared so the next refreshPlaybackUi takes the
        // title from the service. Without a binding, the same play intent is used to bind, and the
        // UI refresh waits for onServiceConnected.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                this, this.audioService.getClass());

            intent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", position);
            startService(intent);

            this.titleView = null;

            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selratia.belmirs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the UI playlist, the indicator icon
     * and the preferences. commit writes synchronously, so a following getRepeatMode already sees
     * the new value. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // set the playlist's repeat mode
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // update the icon
        updateRepeatIcon(repeatMode);

        // save in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showMessage(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the UI playlist, the service's playlist, the icon and the
     * preferences. Choosing SHUFFLE reorders the UI list; choosing SEQUENTIAL only sets the mode
     * field and reorders neither list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // set mode in UI playlist
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // set mode in service playlist
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();

        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle the service's playlist unless it is identical to the UI playlist
                if ((this.playlist == null) || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update the icon
        updateShuffleIcon(shuffleMode);

        // save in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showMessage(toastMessage);
        }
    }

    /**
     * The preference is read first, defaulting to OFF. valueOf throws on a stored name that is no
     * longer a constant and never returns null, so the fallbacks to the playlist, the service and
     * OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // get preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                PREF_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;

            } else {
                if (this.audioService != null) {
                    repeatMode = this.audioService.getRepeatMode();

                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as both the default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // get preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;

            } else {
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();

                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1). It also saves the
     * playlist's player state name and current index in the activity's own preferences, and commit
     * writes them before onPause returns.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /***** OPTIONS MENU SUPPORT *****/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar with its own icon, or removed when sharing is
        // off. The refresh item is kept only when needRefreshAction is set, and a progress request
        // saved before the menu existed starts now that refreshItem is known. The base class
        // receives the inflater through its three-argument overload.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startMenuProgress();
            }

        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle mode
        final MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry that matches the stored shuffle mode: SEQUENTIAL checks "off",
        // and any other mode checks "on".
        if (shuffle != null) {
            final SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem checkedItem = subMenu.findItem(resId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        final MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            final SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                int resId;

                // The repeat entries follow the stored mode; an unknown mode checks "off".
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(resId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar and overflow items. result stays false for the shuffle entries and for
     * the repeat entries when there is no playlist, so those items also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Refresh saves the scroll position first, then asks the manager to expand the list
            // from resources again.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            // Every selection of this item shows the no-current-track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            // The share text is chosen in order. First comes the service's now-playing text
            // wrapped in listening_to, unless it is empty or equals no_track, followed by the
            // current item's uri when the item shows it. Next is the UI playlist's current item
            // through describeItem, and last listening_to with the app name. Example: "Song A"
            // playing from a uri-showing item gives the formatted "Song A" text, a space, then the
            // uri.
            case R.id.share: {
                String itemText = "";

                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        itemText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if ((current != null) && current.showsUri()) {
                        if (itemText.length() > 0) {
                            itemText += " ";
                        }
                        itemText += current.uri;
                    }

                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    itemText = describeItem(this.playlist.getCurrentItem());
                }

                if (itemText.length() == 0) {
                    itemText = getString(R.string.listening_to, AppUtils.getAppName(this, this.appColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemText);
                startActivity(intent);

                result = true;
                break;
            }

            // Stop is sent only when there is a service, but the item is reported as handled
            // either way.
            case R.id.stop: {
                // stop playback
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass()));
                }

                result = true;
                break;
            }

            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /***** RECYCLER VIEW SUPPORT *****/

    private boolean isPlaylistPlaying() {
        // see if the service is playing the UI thread's playlist
        return (this.audioService != null) &&
            (this.playlist != null) &&
            this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    // implements ContextMenuListener
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Adds one entry per enabled action, with the row position as the item id.
        // onContextItemSelected reads the position back from getItemId and the action from the
        // group: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Info is offered only when
        // the row has an item, and ringtone only when isPhoneDevice reports a phone. An invalid
        // index adds nothing.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneEnabled) {
                    if (isPhoneDevice()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareContextEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reads the row position from the item id and the action from the group id. Handled groups
     * return true, while unknown groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Sound groups 1 to 3 first need write-settings access. With it, the flow goes
                // straight to the storage permission step. Without it, the system settings screen
                // is offered, and onActivityResult resumes the flow with the stored code and
                // track.
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (hasWriteSettingsPermission()) {
                            requestWriteStoragePermission(1, position);

                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                case 2: {
                    if (this.notificationEnabled) {
                        if (hasWriteSettingsPermission()) {
                            requestWriteStoragePermission(2, position);

                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }

                case 3: {
                    if (this.alarmEnabled) {
                        if (hasWriteSettingsPermission()) {
                            requestWriteStoragePermission(3, position);

                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                // Share builds the text with describeItem, falling back to listening_to with the
                // app name when the text is empty; a missing item or playlist shows an error toast
                // instead.
                case 4: {
                    Intent intent = null;
                    if (this.shareContextEnabled) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            String itemText;
                            if (audioItem != null) {
                                itemText = describeItem(audioItem);
                                if (itemText.length() == 0) {
                                    itemText = getString(R.string.listening_to, AppUtils.getAppName(this, this.appColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, itemText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Track info makes the item the pendingItem and shows the progress dialog;
                // onPrepareDialog for that dialog starts the actual fetch.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            item1.type.isLive();
                            this.pendingItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Download then play, only for remote tracks that are not live. A PendingIntent to
                // AudioService carries the index, player type, playlist id, manager prefix, title
                // and a nested PendingIntent that reloads the saved playlist. Fresh request codes
                // from IdGenerator keep these PendingIntents distinct, since ones that differ only
                // in extras under the same request code resolve to one. A bound cache service
                // queues the download directly; otherwise AudioCacheService is started with the
                // DOWNLOAD action and the play intent for auto play.
                case 11: {
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null && item1.isRemote() && !item1.type.isLive()) {
                            final int serviceRequestCode = IdGenerator.nextId();

                            Playlist currentPlaylist = this.playlist;
                            String displayTitle = item1.title;

                            // intent that plays the track once it has been downloaded
                            Intent playIntent = new Intent("com.selratia.belmirs.audio.action.PLAY",
                                null, this, AudioService.class);

                            playIntent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio546670_PlaylistManager.getActionPrefix());

                            if ((displayTitle != null) && !displayTitle.isEmpty()) {
                                playIntent.putExtra("com.selratia.belmirs.extra.TITLE",
                                    displayTitle);
                            }

                            Intent loadIntent = Audio546670_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                            playIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                serviceRequestCode, playIntent, 0);

                            if (pendingPlayIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(item1.uri, false, true, pendingPlayIntent);

                                } else {
                                    // start the download, and let it launch the AudioService
                                    Intent downloader = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                    downloader.putExtra("com.selratia.belmirs.extra.FROM_URI",
                                        item1.uri);

                                    downloader.putExtra("com.selratia.belmirs.extra.AUTOPLAY",
                                        true);

                                    downloader.putExtra("com.selratia.belmirs.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);

                                    startService(downloader);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Download only, under the same remote, not-live rule; the started service is told
                // not to auto play.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null && item1.isRemote() && !item1.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item1.uri);

                            } else {
                                Intent intent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selratia.belmirs.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling works only through a bound cache service; without one, nothing is
                // sent.
                case 13: {
                    if (this.playlist != null) {
                        if (this.audioCacheService != null) {
                            AudioItem item1 = this.playlist.getItem(position);
                            if (item1 != null) {
                                this.audioCacheService.cancelDownload(item1.uri);
                            }
                        }
                    }
                    break;
                }

                // Both entries play the row through playTrack.
                case 14: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the service is on this playlist and the row is its
                // current track.
                case 16: {
                    // pause playback
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            boolean autoPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                            if (autoPlaying && this.playlist.isCurrentIndex(position)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getPauseAction(), null,
                                    this, this.audioService.getClass()));
                            }
                        }
                    }
                    break;
                }

                case 17: {
                    // stop playback
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            boolean autoPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                            if (autoPlaying && this.playlist.isCurrentIndex(position)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getStopAction(), null,
                                    this, this.audioService.getClass()));
                            }
                        }
                    }
                    break;
                }

                // Reset seeks the playing track to 0 when it is this playlist's current row. With
                // a bound cache service, it also sets the stored progress of the row's uri to 0.
                // The list is redrawn only if something was reset.
                case 18: {
                    // reset position to zero, but don't start playing
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            boolean reset = false;
                            boolean autoPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                            if (autoPlaying && this.playlist.isCurrentIndex(position)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress2(this.playlist.getItemUri(position), 0);
                                }
                                reset = true;

                            } else {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress2(this.playlist.getItemUri(position), 0);
                                    reset = true;
                                }
                            }
                            if (reset) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

                // Deletes the row's cached file, directly through a bound cache service or
                // otherwise with a DELETE intent to AudioCacheService.
                case 19: {
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(item1.uri);

                            } else {
                                Intent deleteIntent = new Intent("com.selratia.belmirs.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", item1.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Second step of the sound flow. The code and track are stored first, since the rationale
     * dialog and the permission result both come back later. Without storage permission, it shows
     * a rationale dialog when the system asks for one; otherwise it requests the permission at
     * once, with the sound code as the request code so onRequestPermissionsResult can tell the
     * types apart. If the permission is already granted, the sound is set immediately and the
     * pending request is cleared.
     */
    private void requestWriteStoragePermission(int ringtoneType, int position) {
        this.permissionRequestCode = ringtoneType;
        this.permissionRequestTrack = position;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    permissionRequestCode = -1;
                                    permissionRequestTrack = -1;
                                    break;
                                }

                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio546670.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                    break;
                                }

                                default: {
                                    permissionRequestCode = -1;
                                    permissionRequestTrack = -1;
                                }
                            }
                        }

                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRequestTrack = -1;
                        }
                    });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    ringtoneType);
            }

        } else {
            // The track comes from permissionRequestTrack, which was set to position at the top of
            // this method.
            switch (ringtoneType) {
                case 1: {
                    setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * One listener serves both buttons, and its which argument tells positive from negative.
     * Dismissing the dialog with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Request codes 1 to 3 are the sound types chosen in requestWriteStoragePermission. A
     * cancelled request delivers an empty result array, so the length check comes before the read.
     * The pending request is cleared in every case, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.permissionRequestCode = -1;
        this.permissionRequestTrack = -1;
    }

    /**
     * First step of the sound flow. It explains the need, then opens the system write-settings
     * page for this package with WRITE_SETTINGS_REQUEST_CODE. The code and track stay stored
     * across that screen, and declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        this.permissionRequestCode = ringtoneType;
        this.permissionRequestTrack = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            permissionRequestCode = -1;
                            permissionRequestTrack = -1;
                            break;
                        }

                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.selratia.belmirs"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        }

                        default: {
                            permissionRequestCode = -1;
                            permissionRequestTrack = -1;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
            });
    }

    /**
     * From API level M onward the system is asked through Settings.System.canWrite; on older
     * levels the method returns true.
     */
    private boolean hasWriteSettingsPermission() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * On return from the write-settings page, if access was granted and a request is still stored,
     * the flow continues to the storage step; if access was not granted, the stored request is
     * dropped. Other request codes only reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (hasWriteSettingsPermission()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    requestWriteStoragePermission(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /***** TRACK INFO SUPPORT *****/

    void showStreamInfo(final AudioItem item, final StreamMetadata metadata) {
        // Live-stream path for the info dialog. The pending task and item are cleared at once, and
        // the dialog work is posted to the handler so it runs on the UI thread whichever thread
        // delivered the metadata. There the progress dialog is removed, the fields are filled, the
        // scroll is reset and the info dialog is shown.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    // the stream metadata is fetched unless this url failed last time
    private boolean shouldFetchMetadata(String url) {
        // Example: when lastBadHtml equals a stream's url, that stream is shown without a fetch,
        // and a null url never fetches.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields for a live stream. Metadata that is null, or is the very
     * StreamMetadata.empty() object compared by reference, leaves only the item title and no
     * stream section. Otherwise the song title follows the item title after a blank line, and the
     * stream section lists five lines: online state, current and unique listeners, peak, maximum
     * and bitrate. Artist, album and year are emptied so their sections hide.
     */
    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackTitle = item.title;
            }

            trackShoutcast = new StringBuilder()
                .append(getString(metadata.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                .append(separator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                .append(separator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                .toString();
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView, and both
     * its OK button and cancel clear showingTrackInfo, so the saved state records it as closed.
     * The progress dialog's cancel handler stops the running task and removes the dialog, so the
     * next request builds a fresh one. With no task running, cancelling only dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface di, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // shows a heading, line and text only when the text is not empty
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For the info dialog it sets the title, falling back to
        // track_has_no_title when the title is empty. For the progress dialog it starts the fetch
        // whose result later opens the info dialog.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // Only a shown description restores the scroll position. The scroll is
                        // posted so it runs after the current layout pass, when the text has been
                        // measured.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetch by item type. A live stream uses StreamInfoTask unless its url
            // failed last time, in which case the dialog shows at once with empty metadata. Other
            // items use the listener below, which falls back to the item title when the title is
            // missing and then shows the info dialog. Assets are read through a file descriptor,
            // and everything else through StreamMetadataTask.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (shouldFetchMetadata(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask.DownloadListener streamListener = new Audio546670DownloadCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showStreamInfo(item, StreamMetadata.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackTitle = title != null && title.length() > 0 ? title : item.title;
                        trackAlbum = album;
                        trackArtist = artist;
                        trackYear = year;
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String url = item.uri;
                        // The asset path is the playlist folder, or the default folder when there
                        // is no playlist, joined to the item uri with a slash. Example: folder
                        // "A/b" and uri "t.mp3" give "A/b/t.mp3"; an empty folder leaves the uri
                        // alone.
                        String folder = playlist != null ? playlist.folder : "Audio546670/playlist_988814_841869_546670";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio546670TrackInfoApplier(this, item));
                        }
                        return;
                    }
                }

                StreamMetadataTask remoteTask = new StreamMetadataTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, as after a cancelled fetch, the progress dialog is removed on
            // the next loop pass rather than inside its own prepare call.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * The device counts as a phone when it reports any phone type other than PHONE_TYPE_NONE, or
     * when no TelephonyManager is returned. A Wi-Fi-only tablet normally reports PHONE_TYPE_NONE
     * and so gets no ringtone entry.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Final step of the sound flow. It checks in order: external storage mounted, a playlist, a
     * valid index with an item, not a live stream, and a phone device for ringtones; each failure
     * shows its own toast. Only then is SetRingtoneService started with the item, the playlist
     * folder and the RingtoneManager type, and its outcome arrives as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.selratia.belmirs.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. Any type other than alarm,
     * ringtone or notification throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    // builds the "listening to" text from the title, details and url of an item
    private String describeItem(AudioItem item) {
        // The non-empty parts among artist, album and year go in brackets after the title,
        // separated by commas, then a space and the uri when the item shows it. With no title,
        // only the uri is used. Examples: artist "A" and year "1999" give "Song (A, 1999)", and
        // only album "Alb" gives "Song (Alb)". A null item formats an empty text.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                text = item.showsUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches the control buttons by view id. Play hands the service this playlist and plays
     * its current index, or index 0 when there is no playlist; pause and stop just send the
     * service's action.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist. Otherwise
                // they move only the UI playlist's current index and redraw the rows, without
                // starting playback. With no playlist at all, an error toast is shown.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the stored mode first.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with its own
                // toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /***** progress indicator support *****/

    private void startMenuProgress() {
        // When the refresh item exists, its action view is expanded as the busy indicator;
        // otherwise the request is recorded for onCreateOptionsMenu.
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;

        } else {
            // This flag also preserves the progress indicator state so if
            // we're re-created now, we'll start the progress when ready
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if it is present, and always clears the pending request.
     */
    private void stopMenuProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /***** playback UI support *****/

    private void refreshPlaybackUi() {
        // When the service plays this playlist, the seek bar is enabled, its maximum set to the
        // duration, the times and title filled from the service, a drag listener attached, and the
        // once-a-second updater started if playing. In every other case, including no service, the
        // controls reset to the no-track state, blinking stops and the rows are redrawn. A missing
        // seek bar skips everything.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when the title view was dropped (by onStop or
                    // playTrack), or when it shows nothing or the no-track text, so a newer
                    // message from a broadcast is not replaced.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is still the
                        // service's. setProgress calls from the updater arrive with fromUser false
                        // and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME, passing maxAge as MAX_AGE_MILLISECS. The manager
     * replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selratia.belmirs.Audio546670.PlaylistManager.action.LOAD", null, this,
            Audio546670_PlaylistManager.class);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Puts this screen's playlist in the manager's static slot before starting the SAVE request,
     * so the save writes this list to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.belmirs.Audio546670.PlaylistManager.action.SAVE", null, this,
            Audio546670_PlaylistManager.class);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio546670_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hands the loaded playlist to the service, keeping its current track and state
    private void syncServicePlaylist(Playlist loaded) {
        // Hands a freshly loaded playlist to the service while keeping what it is playing. A
        // service holding a different playlist keeps its own, and the method returns. If the
        // service holds an equal but separate copy, the loaded list takes the service's current
        // index: the index itself when its item still matches, otherwise a search by item and then
        // by uri. The loaded list always takes the service's player state, and a service without a
        // playlist simply receives it.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshState();
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }

                    // Example: the service is on index 4 of its copy and that item still equals
                    // its current item, so the loaded list's current index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // find the service's current track by item, then by url
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller passes playing
     * and the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle drawable in the inactive tint. SHUFFLE only
     * switches to the active tint and keeps whatever drawable is set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat drawable in the inactive tint, ONE_TRACK shows the repeat-one
     * drawable in the active tint, and ALL_TRACKS shows the plain drawable in the active tint, so
     * OFF and ALL_TRACKS differ only by colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores null or empty text. The single toast is created on first use and reused afterwards.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time views are looked up once and cached; in a layout without them, these calls do
     * nothing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the saved state and the
     * no-track comparisons still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stopping also forces the time visible, so a blink stopped on its hidden phase does not leave
     * the time hidden. When the time view is unknown, neither step happens.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Mirrors the service's broadcasts onto the controls, and ignores all of them unless the
     * service is on this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore broadcasts about a playlist other than this Activity's
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.selratia.belmirs.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.selratia.belmirs.extra.STATE");
                intent.getIntExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);

                // show or hide the controls as appropriate
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Stopped resets progress and time, shows play, ends blinking and blanks any
                    // title other than the no-track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
                            // keep the default status
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Paused shows play and starts the blinking time. Playing does a full refresh,
                    // which also restarts the progress updater.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Preparing takes the title from the service and already shows pause, with
                    // progress at zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    default:
                        break;
                }

                // update the activated state on any tracks in the playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.selratia.belmirs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int positionValue = intent.getIntExtra("com.selratia.belmirs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(positionValue);
                    setCurrentTime(TimeFormatter.format(positionValue));
                }

            } else if ("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.selratia.belmirs.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped replaces the title only when the title shows nothing yet or shows the
                // no-track text; otherwise the title is blanked. Example: stopped with the title
                // "Song A", a new text "Song B" blanks the title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);

                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
                            // keep the text from the service
                        } else {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);

            } else if ("com.selratia.belmirs.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.selratia.belmirs.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selratia.belmirs.extra.ERROR_MESSAGE");

                // A missing error message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles AudioCacheService's records for each playlist item with the
     * files on disk and with the service's playback state. The activity field must be set before
     * execute. doInBackground reports whether any record changed, and onPostExecute on the UI
     * thread then redraws the rows unless the task was cancelled. onStop cancels the task.
     */
    final class CacheStateTask extends AsyncTask {
        Audio546670 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the Boolean returned by doInBackground; a cancelled task skips the redraw.
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean refresh = false;

            if ((playlist != null) && (this.activity.audioCacheService != null)) {
                // Storage and download availability are read once for the whole pass.
                final boolean connectionAllowsCache = NetworkState.isStorageAvailable();
                final boolean connectionAllowsDownload = NetworkState.isDownloadAllowed();

                // With a service, its current item is used for matching only if it plays this
                // playlist; otherwise items are compared with an empty item.
                if (this.activity.audioService != null) {
                    // our UI should reflect the state of the audioService
                    boolean playing = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem serviceItem = (playing)
                        ? this.activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    final int count = this.activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.matches(serviceItem);
                            if (this.activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);

                                // adjust the cache item if its file is no longer in the cache
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded whose file is gone, or whose
                                    // storage is unavailable, is marked not downloaded. A record
                                    // in state DOWNLOADED that is not flagged gets flagged when
                                    // the file exists, and is reset to NONE when it does not.
                                    boolean hasCache = connectionAllowsCache
                                        && this.activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!hasCache) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        refresh = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCache = connectionAllowsCache
                                        && this.activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (hasCache) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }

                                // A queued remote, non-live item starts downloading when downloads
                                // are allowed. A record still PLAYING or STREAMING for an item
                                // that is not the service's current one is set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (connectionAllowsDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    // start downloading a queued item
                                    if (item.isRemote() && !item.type.isLive()) {
                                        this.activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!playing || !current)) {
                                    // not playing or this one not playing, so it should be stopped
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. In any other state, such as
                            // stopped, the record is left as it is and the refresh flag is not
                            // set.
                            if (playing && current) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                refresh = true;
                            }
                        }
                    }

                } else {
                    // Without a service, only the file checks run, and any record they change sets
                    // the refresh flag.
                    final int count = this.activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);

                                // adjust the cache item if its file is no longer in the cache
                                if (cacheItem.downloaded) {
                                    boolean hasCache = connectionAllowsCache
                                        && this.activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (hasCache) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(url, false);

                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean hasCache = connectionAllowsCache
                                        && this.activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (hasCache) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                // no cache service, so no cache features
            }

            // Boxed so that onPostExecute can cast the Object result back to Boolean.
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
