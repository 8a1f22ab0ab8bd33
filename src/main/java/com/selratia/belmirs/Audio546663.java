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

public class Audio546663 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * List of playlist rows. refreshAdapter gives it a PlaylistAdapter the first time and later
     * only swaps that adapter's playlist.
     */
    protected RecyclerView recyclerView;

    /**
     * Used both to restore the row saved under "listIndex" and, in savePosition, to find the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Id passed to AppUtils.getAppName to build the share caption when no track text is available;
     * -1 until onCreate resolves it.
     */
    int shareSourceId = -1;

    /**
     * Kind of sound waiting for a permission: 1 ringtone, 2 notification, 3 alarm, -1 nothing
     * pending. It is held across the confirm dialog, the runtime permission request and the system
     * settings screen, and is reset once the request is resolved or refused.
     */
    private int pendingRingtoneType = -1;

    /**
     * Playlist index of the track waiting to become a ringtone, notification or alarm sound; -1
     * when nothing is pending, always set and cleared together with pendingRingtoneType.
     */
    private int pendingTrackIndex = -1;

    /**
     * The list this screen shows. It is replaced by load and expand results, and by the service's
     * own instance when onServiceConnected finds the service already holds the same playlist, so
     * both then share current index and state.
     */
    private Playlist playlist;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * expands the refresh item. It is kept in the saved state so progress survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, track 0 starts as soon as both the service and the playlist are ready; onCreate
     * sets it false and the code clears it again after acting on it.
     */
    private boolean startPlaybackPending;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable, since only
     * an expandable list can be refreshed through the manager.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * The menu's refresh item, or null before the menu exists or when refresh was removed. Its
     * action view is expanded while an expansion runs.
     */
    private MenuItem refreshItem;

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Cached title view. It is set to null in onStop and in playTrack, which makes
     * updatePlaybackUi fetch the now-playing text from the service again instead of keeping the
     * old title.
     */
    private TextView titleView;

    /**
     * Last text given to setTrackTitle. It is saved in the instance state, and compared with the
     * no_track string to decide whether the title may be overwritten or cleared.
     */
    private String statusText;

    private boolean cacheBound;

    /**
     * One toast is reused so a new message replaces the one already on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;

    /**
     * Its maximum is the service's duration and its progress the service position, both in the
     * units getPosition and getDuration return. It is looked up again by updatePlaybackUi and set
     * to null in onStop.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Background of the music controls once a toolbar swatch is known.
     */
    private int swatchColor;
    /**
     * Tint of the play, pause, previous and next buttons and of the title and time texts, and of
     * the shuffle and repeat icons when their mode is on. applyToolbarColors replaces the start
     * value from onCreate onward.
     */
    private int primaryColor = -536870913;
    /**
     * Tint of the shuffle and repeat icons when their mode is off; derived from primaryColor
     * through the toolbar theme's secondary text color.
     */
    private int accentColor = -536870913;

    /**
     * Only one of the two buttons is visible at a time; setPlayPauseVisibility chooses which and
     * looks each one up again if it is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private static boolean enabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it with the "material"
     * key.
     */
    private static ParentChecker reachabilityChecker = new ParentChecker();

    /**
     * serviceBinding is set as soon as bindService is called so a second onStart does not bind
     * twice; onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These four switches gate the context menu entries. Each is checked when the menu is built
     * and again when an entry is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true the share item is always shown on the action bar; when false it is removed from
     * the menu.
     */
    private boolean showShareAction = true;
    /**
     * Toggled on each blinker tick; the time view's visibility follows the old value, so it
     * alternates between shown and hidden.
     */
    private boolean progressVisible = false;
    /**
     * The receivers are registered here, so only broadcasts sent inside this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created with the activity on the main thread; background task results are posted through it
     * so dialogs and views are only touched on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation seen at creation, or -1 when there is no display.
     */
    private int lastRotation = -1;

    /**
     * Track to play from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used
     * once, by onServiceConnected or refreshAdapter, whichever first sees both service and
     * playlist, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Runs on each bind to the player service: takes the service instance, brings the player bar
     * up to date, reconciles the service's playlist with this one, then carries out any waiting
     * auto-play or start request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName componentName, IBinder iBinder)
        {
            // The binder carries the service in serviceRef; if get() gives null, the steps below
            // that need the service are skipped by their null checks.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist sync so the bar first shows what the service is already
            // doing.
            updatePlaybackUi();

            // onStop stopped the blinker; if the service is still paused on this list, the time
            // display starts blinking again.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null) blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist svc = audioService.getPlaylist();
                // A service with no tracks gets this playlist, with auto play off, so binding
                // alone never starts sound.
                if (svc == null || svc.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(svc))
                {
                    playlist = svc;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlist);
                }

                // Auto-play only starts a track when the service is stopped, or paused on some
                // other playlist; playback already running, or paused on this list, is not
                // replaced. The request is dropped either way so it runs at most once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingThisPlaylist())) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Icons follow the stored modes, read from preferences, not the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected (ComponentName componentName) { serviceBound = false; }
    };

    /**
     * Binding to the cache service points it at "audio_cache.dat" and merges in this screen's own
     * cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected (ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio546663_cache.dat");
        }

        @Override
        public final void onServiceDisconnected (ComponentName componentName)
        {
            cacheBound = false;

            // A request waiting on the cache service is dropped when the service goes away.
            pendingRequest = null;
        }
    };

    /**
     * While playback is paused it hides and shows the current-time view in turn; it is started on
     * Paused and stopped by stopTitleBlink and onStop.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (progressVisible) currentTimeView.setVisibility (View.VISIBLE);
                else currentTimeView.setVisibility (View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the time text to the service position once, then schedules itself one
     * second later only while the service is playing, so the loop ends on its own after pause or
     * stop; updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null) return;

            if (seekBar != null)
            {
                int secs = audioService.getPosition();
                // -1 means the service has no position yet; the time text then reads 0:00.
                if (secs != -1)
                {
                    seekBar.setProgress (secs);
                    setCurrentTime (TimeFormatter.format (secs));
                }
                else
                {
                    seekBar.setProgress (secs);
                    setCurrentTime ("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed (progressUpdater, 1000L);
            }
        }
    };
    /**
     * Whether the track-info dialog is open; saved and restored so the dialog comes back after
     * recreation, and cleared when the user closes it.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold what the track-info dialog shows. They are filled by
     * onTrackInfoLoaded or the TrackInfoTask listener, saved in onSaveInstanceState, and any empty
     * one hides its section in onPrepareDialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Scroll offset of the info dialog's scroll view, saved while the dialog is open and applied
     * again after the description is set.
     */
    int trackInfoScrollY;

    /**
     * Track whose info is being fetched. While it is non-null, showing the progress dialog starts
     * or restarts the fetch; it is saved under "GettingTrackInfo" so a fetch cut off by recreation
     * starts again.
     */
    AudioItem pendingTrack;

    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask metadataTask;

    /**
     * URL that isNewBadHtml compares against; a live track with this URL gets empty metadata at
     * once instead of a new stream request. volatile makes a write from one thread visible to
     * reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheOwner pendingRequest;
    /**
     * Content view of the info dialog, inflated in onCreateDialog; onSaveInstanceState reads its
     * scroll position from it.
     */
    private View trackInfoView;

    @Override
    protected boolean isParentReachable () { return reachabilityChecker.isReachable (this, "material"); }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio546663_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean isToolbarEnabled () { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * An empty override, so the base class's onUserLeaveHint code does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() { }

    /**
     * Layout the base class installs through this no-argument overload.
     */
    @Override
    protected void setContentView () { setContentView (R.layout.audio_main); }

    /**
     * Builds the screen: inflates the player bar, wires its buttons, restores dialog, title and
     * refresh state from the bundle, reads the auto-play request, then either asks the playlist
     * manager for the list or builds it at once from resources.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // Must be set here, before onStart registers receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance (this);

        setToolbarTitle(R.string.Audio546663_activity_title);

        // The player bar is a ViewStub filled with music_controls once; if inflation gives no
        // view, the stub is hidden.
        ViewStub musicControls = (ViewStub)findViewById (R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With -1 the inflated root keeps the id from its own layout instead of getting a new
            // one.
            musicControls.setInflatedId(-1);
            View inflatedControls = musicControls.inflate();
            if (inflatedControls == null) musicControls.setVisibility(View.GONE);
        }

        // Every control is null-checked, so a layout without one of these buttons still works; the
        // others keep their listeners.
        if (playButton == null) playButton = (ImageButton)findViewById (R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById (R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton previous = (ImageButton)findViewById(R.id.prev);
        if (previous != null) previous.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById (R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value already set is kept.
        if (shareSourceId == -1) shareSourceId = AppUtils.getAppNameId(this);

        // Local flag, also true when a fetch was cut off by recreation, while the field only takes
        // the saved "ShowingTrackInfo" value. Both are checked below to pick the playlist's
        // maximum age.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // The key must match the one written in onSaveInstanceState, spelling included.
            lastBadHtml = savedInstanceState.getString ("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable ("GettingTrackInfo");

            if (pendingTrack != null) showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString ("StatusText");
            // Shows the saved title before the service connects, so the bar does not flash back to
            // empty.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean ("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent autoPlayIntent = getIntent();
        if (autoPlayIntent != null)
        {
            // -1 when the extra is missing; any other value is played once the service and list
            // are ready.
            autoPlayTrack = autoPlayIntent.getIntExtra("AutoPlayTrack", -1);

            autoPlayIntent.getBooleanExtra ("fromNotification", false);
        }

        startPlaybackPending = false;

        // While the manager is loading or expanding, its result arrives through the receiver.
        // Otherwise the track list is either expanded through the manager or built here.
        if (! Audio546663_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track type and file arrays; only expandable lists go through the
            // manager.
            playlistExpandable = Playlist.isExpandable (this, R.array.Audio546663_track_types, R.array.Audio546663_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Max age is 86400000 ms, one day, when no info dialog was open or loading; with a
                // dialog involved 0 is passed. Either way the answer arrives as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylist(! this.showingTrackInfo && ! showingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Fixed list: built now from the file, title, description and type arrays, using
                // the stored shuffle and repeat modes. The folder is the asset folder that asset
                // track paths are relative to.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio546663/playlist_988814_841869_546663";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio546663_track_files, R.array.Audio546663_track_titles, R.array.Audio546663_track_descriptions, R.array.Audio546663_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.owner = getClass().getName();
                playlist = trackBuilder.build();

                // Shows the new list and runs any auto-play, if the service is already bound.
                refreshAdapter();
            }
        }
        else
        {
            // The flags are only recomputed on a fresh start; after recreation the restored values
            // stand.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio546663_track_types, R.array.Audio546663_track_files);
            }

            // An expansion still running shows the refresh progress.
            if (Audio546663_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd (this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 makes applyToolbarColors take the text color from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }


    /**
     * Called by the base class once the toolbar color is known; -1 means there is no swatch, in
     * which case the player bar keeps its background but the button and text colors are still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady (int swatch, int defaultTextColor)
    {
        if (swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout musicControlsContainer = (LinearLayout)findViewById (R.id.music_controls);
            if (musicControlsContainer != null) musicControlsContainer.setBackgroundColor(swatchColor);
        }

        applyToolbarColors(defaultTextColor);
    }

    /**
     * Computes primaryColor and accentColor and tints the player bar with them. -1 takes the
     * primary color from the toolbar theme; if that theme is missing, primaryColor keeps its
     * earlier value. accentColor starts equal to primary and becomes the theme's secondary text
     * color when the theme exists.
     */
    private void applyToolbarColors (int swatchTextColor)
    {

        if (swatchTextColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                Context context = ThemeUtils.resolveTheme(this, themeId);
                primaryColor = ThemeUtils.getTextColor(context);
            }
        }

        else primaryColor = swatchTextColor;

        accentColor = primaryColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            Context context = ThemeUtils.resolveTheme(this, themeId);
            accentColor = ThemeUtils.getSecondaryTextColor(context, primaryColor);
        }

        // Play, pause, previous, next, title and both time texts get primaryColor; shuffle and
        // repeat get accentColor until updateShuffleIcon or updateRepeatIcon shows an active mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById (R.id.pause);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);

        textView = (TextView)findViewById (R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById (R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName () { return "Audio".toLowerCase() + "_event"; }

    /**
     * Binds to the player service unless a bind is already made or under way, then registers the
     * service, ringtone and playlist-manager receivers. Each receiver is only registered while its
     * field is null, and onStop unregisters it and sets the field back to null, so registrations
     * always pair up.
     */
    @Override
    protected void onStart ()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBinding)
        {
            serviceBinding = true;
            // START action with player type 0; BIND_AUTO_CREATE creates the service if it is not
            // running, and onServiceConnected completes the setup.
            Intent startIntent = new Intent ("com.selratia.belmirs.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra ("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selratia.belmirs.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.belmirs.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.belmirs.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.belmirs.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selratia.belmirs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.belmirs.SetRingtoneService.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver (setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.selratia.belmirs.Audio546663.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction ("com.selratia.belmirs.Audio546663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.belmirs.Audio546663.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction ("com.selratia.belmirs.Audio546663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction ("com.selratia.belmirs.Audio546663.PlaylistManager.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver (playlistManagerReceiver, filter);
        }

        // On a first start audioService is still null, so this shows the no-track state until the
        // service connects.
        updatePlaybackUi();
    }

    /**
     * For an expandable list, returning to the screen acts on the manager's status: EXPANDED runs
     * the expansion again, SAVED reloads the saved list with a one-day max age, and other states
     * do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio546663_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the visible row, player state and current index before the screen leaves the
     * foreground, and clears configRetained.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();

        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad ()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable list, cancels the cache check, unbinds the player service and
     * unregisters all three receivers, then drops cached views and stops the progress and blink
     * displays. The matching setup happens again in onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved before the activity stops, unless the manager is already
        // saving or expanding it.
        if (playlistExpandable && ! Audio546663_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if (cacheTask != null)
        {
            // true lets the task's thread be interrupted; its isCancelled checks also stop the
            // track loop.
            cacheTask.cancel (true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService (playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are looked up again after a restart; titleView null also makes the next
        // updatePlaybackUi fetch the title from the service.
        titleView = null;
        seekBar = null;

        hideRefreshAction();

        // onServiceConnected starts the blinker again after the next bind if the track is still paused.
        if (blinker != null) blinker.stop();
    }

    /**
     * Cancels a running info fetch and drops the pending track. The instance state was already
     * saved before this point, so a recreated screen still gets the track and restarts the fetch.
     */
    @Override
    protected void onDestroy ()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. "GettingTrackInfo" is only written while a fetch is
     * pending, so onCreate then reads null; the scroll offset is refreshed from the view only
     * while the info dialog is open, otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState (Bundle outBundle)
    {
        super.onSaveInstanceState (outBundle);

        if (pendingTrack != null) outBundle.putParcelable ("GettingTrackInfo", pendingTrack);

        outBundle.putString ("LastBad7Html", lastBadHtml);

        outBundle.putBoolean ("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outBundle.putString ("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState (savedInstanceState);
    }

    /**
     * Sets the manager's current playlist to an empty list that carries only the folder, modes and
     * owner, then starts the EXPAND service action with the resource ids of the four track arrays
     * and the JSON file name. SAVE_AFTER_EXPANDING asks the manager to store the result;
     * PLAYLIST_EXPANDED or an ERROR broadcast answers, and the refresh progress shows until then.
     */
    private void expandPlaylist ()
    {
        Intent intent = new Intent("com.selratia.belmirs.Audio546663.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio546663_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio546663/playlist_988814_841869_546663";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Audio546663_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546663_track_files);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546663_track_titles);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546663_track_descriptions);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546663_track_types);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546663_playlist.json");

        intent.putExtra ("com.selratia.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService (intent);

        showRefreshAction();
    }

    /**
     * Background check that brings the cache service's records in line with the files on disk and
     * with what the player is doing, returning a Boolean that says whether any record changed. The
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio546663 activity;

        @Override
        protected final Object doInBackground (Object[] objects)
        {
            // Without a playlist or a bound cache service there is nothing to compare, so the
            // result is false and the list is not redrawn.
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                if (activity.playlist == null) return new Boolean(false);
                AudioCacheService audioCacheService = activity.audioCacheService;
                return new Boolean(false);
            }

            // A cached file only counts when storage is available and the file exists in the cache
            // folder; either one missing makes a record count as not cached.
            boolean shouldStream = NetworkState.isStorageAvailable();

            boolean shouldDownload = NetworkState.isDownloadAllowed();

            boolean updated = false;

            // With the player service bound, playback state is merged into the records as well as
            // the file checks.
            if (activity.audioService != null)
            {
                boolean playingThis = activity.playlist.isSamePlaylist (activity.audioService.getPlaylist());
                // When the service plays another list, the empty item matches no track here, so
                // every PLAYING or STREAMING record below is set to STOPPED.
                AudioItem playingTrack = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int cnt = activity.playlist.size();
                for (int i = 0; i < cnt; i ++)
                {
                    if (isCancelled()) break;
                    AudioItem track = activity.playlist.getItem(i);
                    if (track == null) continue;

                    String path = track.uri;

                    boolean isPlayingTrack = track.matches(playingTrack);

                    if (activity.audioCacheService.containsItem(path))
                    {
                        CacheItem item = activity.audioCacheService.getItem (path);
                        // Marked downloaded but the file is gone: the downloaded flag is cleared.
                        if (item.downloaded)
                        {
                            boolean cached = shouldStream && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(item.fileName)).exists();
                            if (! cached)
                            {
                                activity.audioCacheService.setDownloaded (path, false);
                                updated = true;
                            }
                        }
                        else if (item.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean cached = shouldStream && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(item.fileName)).exists();
                            if (cached) activity.audioCacheService.setDownloaded (path, true);
                            else activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                            updated = true;
                        }

                        CacheItem.CacheState cacheState = item.state;

                        // Queued entries start downloading only when downloads are allowed and the
                        // track is remote and not a live stream.
                        if (shouldDownload && cacheState == CacheItem.CacheState.QUEUED)
                        {
                            if (track.isRemote() && ! track.type.isLive())
                                activity.audioCacheService.startDownload (track.uri);
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (! playingThis || ! isPlayingTrack))
                        {
                            activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                            updated = true;
                        }
                    }

                    // The track the service is on gets STREAMING or PLAYING while sound runs, or
                    // PAUSED while paused; a stopped service leaves its record as it is.
                    if (playingThis && isPlayingTrack)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            CacheItem.CacheState aState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            activity.audioCacheService.setStatus(path, aState);
                            updated = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            }
            else
            {
                int cnt = activity.playlist.size();
                for (int i = 0; i < cnt; i ++)
                {
                    if (isCancelled()) break;
                    AudioItem track = activity.playlist.getItem(i);
                    if (track == null) continue;

                    String path = track.uri;

                    if (! activity.audioCacheService.containsItem(path)) continue;

                    CacheItem item = activity.audioCacheService.getItem (path);
                    if (item.downloaded)
                    {
                        boolean cached = shouldStream && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(item.fileName)).exists();
                        if (! cached)
                        {
                            activity.audioCacheService.setDownloaded (path, false);
                            updated = true;
                        }
                    }
                    else if (item.state == CacheItem.CacheState.DOWNLOADED)
                    {
                        boolean cached = shouldStream && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(item.fileName)).exists();
                        if (cached)
                            activity.audioCacheService.setDownloaded (path, true);
                        else
                            activity.audioCacheService.setStatus (path, CacheItem.CacheState.NONE);
                        updated = true;
                    }
                }
            }

            return new Boolean(updated);
        }

        /**
         * A cancelled task never redraws the list, even if it had found changes.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean updateUi = ((Boolean)result).booleanValue();
            if (isCancelled()) updateUi = false;
            if (updateUi && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled ()
        {

        }
    }

    /**
     * Puts the playlist into the adapter, creating one with this activity as row click and context
     * menu listener the first time, then scrolls to the saved row. With the service bound it also
     * runs a waiting auto-play or start request, under the same rule as onServiceConnected.
     */
    private void refreshAdapter ()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio546663));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Row saved by savePosition, 0 if none was saved.
            int targetPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(targetPosition);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only on a stopped service or one paused on another list; the request is
                // dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && ! playingThis)) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (startPlaybackPending)
            {
                boolean playingThis = playlist.isSamePlaylist (audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playingThis)) playTrack(0);
            }
            else return;

            startPlaybackPending = false;
        }
    }

    /**
     * Row tap; a negative index is ignored, any other index starts that track.
     */
    @Override
    public final void onItemClick (int index)
    {
        if (index < 0) return;
        playTrack(index);

        Audio546663.buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index first, then, if the row has an item and the service is bound,
     * hands the playlist to the service and sends a PLAY intent carrying the index. Without a
     * service only the index moves.
     */
    private void playTrack(int index)
    {
        if (playlist != null) playlist.setCurrentIndex (index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Sent with startService so playback keeps running after this screen unbinds in
            // onStop.
            Intent startPlaybackIntent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
            startPlaybackIntent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", index);
            startService(startPlaybackIntent);

            // Makes the next updatePlaybackUi take the new title from the service.
            titleView = null;

            // Not bound yet: bind with the same intent so onServiceConnected updates the bar once
            // the service is there.
            if ( ! serviceBound)
            {
                serviceBinding = true;
                bindService(startPlaybackIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else updatePlaybackUi();
        }
    }

    /**
     * App-wide preferences for the shuffle and repeat modes; separate from getPreferences, which
     * stores this screen's list position and player state.
     */
    private SharedPreferences getPrefs () { return getSharedPreferences("com.selratia.belmirs.AudioActivity", Context.MODE_PRIVATE); }

    /**
     * Sets the repeat mode on the service and the local playlist, updates the icon, stores the
     * mode name under "REPEAT_MODE" and shows the toast if one is given. commit writes the value
     * before returning.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Sets the shuffle mode on the local playlist and the service's one, reshuffling each when
     * shuffling is switched on. The service list is only reshuffled when its order differs from
     * the local one; when both are the same instance it was just shuffled above and is not
     * shuffled again. The mode is stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist svc = audioService != null ? audioService.getPlaylist() : null;
        if (svc != null)
        {
            svc.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! svc.hasSameOrder(playlist))) svc.shuffle();
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * The stored name must be a RepeatMode constant, since Enum.valueOf throws on any other name.
     * Only when there are no preferences does the mode come from the playlist, then the service,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) mode = playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored name first, SEQUENTIAL when nothing is stored, and
     * the playlist or service only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode ()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf (prefs.getString ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) mode = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this screen's preferences; refreshAdapter scrolls back to the stored row.
     */
    private void savePosition ()
    {
        if (layoutManager == null) return;

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example an empty list; 0 is stored instead.
        if (position == -1) position = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", position);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Inflates the options menu, pins share to the action bar or removes it, and keeps the refresh
     * item only for refreshable lists. A progress request that came before the menu existed is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem (R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // showRefreshAction now finds refreshItem and expands its action view.
            if (startProgressWhenReady) showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu (inflater, menu, true);
    }

    /**
     * Checks the submenu entry that matches each stored mode: SEQUENTIAL checks shuffle off and
     * SHUFFLE checks shuffle on; for repeat, ONE_TRACK and ALL_TRACKS check their entries and any
     * other mode checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem (R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem subItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) subItem.setChecked (true);
            }
        }

        item = menu.findItem (R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                int resId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK: resId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
                }

                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu (menu);
    }

    /**
     * Handles the options menu. Repeat entries only act when a playlist exists; the shuffle
     * entries change the mode but leave handled false, so the base class also sees those items.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            // The row position is saved first so the list can scroll back to it once the expanded
            // list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                Audio546663.buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Share text: with a track loaded in the service it is listening_to with the
            // now-playing text (when that is not no_track), followed by the track URI when the
            // item shows it; otherwise the playlist's current item as built by buildListeningText;
            // if still empty, listening_to with the app name.
            case R.id.share:
                String caption = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals (getString (R.string.no_track)))
                        caption = getString (R.string.listening_to, title);

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUri())
                    {
                        if (caption.length() > 0) caption += " ";
                        caption += item1.uri;
                    }

                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    caption = buildListeningText(playlist.getCurrentItem());

                if (caption.length() == 0)
                    caption = getString (R.string.listening_to, AppUtils.getAppName(this, shareSourceId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, caption);

                startActivity(sendIntent);
                handled = true;
                break;
        }

        return

                handled || super.onOptionsItemSelected (item);
    }

    /**
     * True only with a bound service whose playlist isSamePlaylist as the one shown here.
     */
    private boolean isPlayingThisPlaylist() { return audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist()); }

    /**
     * Builds the long-press menu for one row. Each entry's group id picks the action and its item
     * id is the row index, which onContextItemSelected reads back. Track info is offered only when
     * the row has an item, and the ringtone entry only on a device with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || ! playlist.isValidIndex(index)) return;

        AudioItem item = playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else menu.setHeaderTitle (R.string.audio_context_menu_title);

        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }


    /**
     * Carries out a context menu entry chosen by group id: 1 to 3 set a sound, 4 shares, 6 shows
     * track info, 11 and 12 download, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops,
     * 18 rewinds, 19 deletes the cached file. Any other group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateItemContextMenu. -1 means the entry
        // carries no track.
        int index = item.getItemId();

        if (index == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // The three sound groups first need permission to write system settings; without it
            // requestWriteSettingsPermission sends the user to the settings screen and
            // onActivityResult resumes with setAudioAs.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings()) setAudioAs(1, index);
                    else requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings()) setAudioAs(2, index);
                    else requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings()) setAudioAs(3, index);
                    else requestWriteSettingsPermission(3, index);
                }
                break;
            // Shares the selected row's listening text, or the app name when that text is empty; a
            // missing playlist or item shows an error toast instead.
            case 4:
                if (shareEnabled)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String caption = buildListeningText (audioItem);
                            if (caption.length() == 0)
                                caption = getString (R.string.listening_to, AppUtils.getAppName(this, shareSourceId));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, caption);
                        }
                        else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null) startActivity(sendIntent);
                }
                break;
            // Only records the track and shows dialog 3; onPrepareDialog for that dialog starts
            // the actual fetch.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem (index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLive();
                        pendingTrack = audioItem;
                        showDialog (3);
                    }
                }
                break;
            // Download then play: a PLAY intent for the service, with this row's index, the
            // playlist id, the manager's action prefix, the title and a PendingIntent that reloads
            // the playlist from its JSON file, is wrapped in a PendingIntent and handed to the
            // cache service to fire after the download. Only remote, non-live tracks qualify.
            case 11:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isRemote() && ! track.type.isLive())
                    {
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist1 = playlist;
                        String trackTitle = track.title;

                        Intent playIntent = new Intent("com.selratia.belmirs.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
                        if (playlist1 != null) playIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_ID", playlist1.id);
                        playIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_MANAGER_PREFIX", Audio546663_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && ! trackTitle.isEmpty())
                            playIntent.putExtra("com.selratia.belmirs.extra.TITLE", trackTitle);

                        Intent loadIntent = Audio546663_PlaylistManager.createLoadIntent(this, "Audio546663_playlist.json");
                        playIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService (this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService (this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts it.
                            if (audioCacheService != null)
                                audioCacheService.enqueueDownload (track.uri, false, true, playPendingIntent);
                            else
                            {
                                Intent intent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra ("com.selratia.belmirs.extra.FROM_URI", track.uri);
                                intent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", true);
                                intent.putExtra ("com.selratia.belmirs.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            Audio546663.buildEventName ();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Plain download without auto play, for remote non-live tracks, through the bound
            // cache service or a DOWNLOAD intent.
            case 12:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isRemote() && ! track.type.isLive())
                    {
                        if (audioCacheService != null) audioCacheService.startDownload (track.uri);
                        else
                        {
                            Intent intent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selratia.belmirs.extra.FROM_URI", track.uri);
                            intent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem (index);
                    if (track != null)
                        audioCacheService.cancelDownload (track.uri);
                }
                break;
            case 14:
                playTrack(index);
                Audio546663.buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(index);
                Audio546663.buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop only act when the row is the service's current track in this same
            // playlist; on any other row they do nothing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex (index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind: for the service's current track it seeks to 0 and resets the stored
            // progress; for any other row only the stored progress is reset, which needs the cache
            // service. The list is redrawn when anything changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    boolean playingThis = playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex (index);

                    if (playingThis)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        updated = true;

                        if (audioCacheService != null) audioCacheService.setProgress2(playlist.getItemUri (index), 0);
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2 (playlist.getItemUri (index), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file, through the bound cache service or a DELETE intent when it
            // is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCached (track.uri);
                        else
                        {
                            Intent intent = new Intent("com.selratia.belmirs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra ("com.selratia.belmirs.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default: return super.onContextItemSelected (item);
        }

        return true;
    }


    /**
     * Needs write access to external storage. With it, the type (1 ringtone, 2 notification, 3
     * alarm) maps to the RingtoneManager type and setRingtone runs at once; without it, type and
     * index are kept and a permission request goes out, first behind a rationale dialog when
     * Android asks for one.
     */
    private void setAudioAs (final int type, int index)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The sound type doubles as the request code, so
                                // onRequestPermissionsResult can tell which kind of sound was
                                // asked for.
                                ActivityCompat.requestPermissions(Audio546663.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        }
        else
        {
            switch (type)
            {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * The same click listener serves both buttons and tells them apart by the which value;
     * cancelling the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(final String msg, DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
        builder.create().show();
    }


    /**
     * Request codes 1 to 3 are the sound types from setAudioAs; when granted, the pending track is
     * set as that sound. The pending values are cleared after every result, including codes handed
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone (pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone (pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone (pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Keeps type and index, then asks for confirmation before opening the system screen that
     * grants this package permission to change settings; the screen is started with request code
     * 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission (int type, int index)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selratia.belmirs"));
                        startActivityForResult (intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }


    /**
     * Before API 23 there is no runtime check for writing settings, so it counts as allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }


    /**
     * May be called from a background thread, so everything happens in a runnable posted to the
     * main thread: the progress dialog is removed, the info fields are filled and the info dialog
     * is shown. With live status data the title gets the current song title after two line
     * separators, and the status section gets five lines: online state, current and unique
     * listeners, peak, maximum and bitrate.
     */
    void onTrackInfoLoaded (final AudioItem item, final StreamMetadata metadata)
    {
        metadataTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio546663.this.removeDialog (3);

                    // null and StreamMetadata.empty() both mean there is no status. Only the item
                    // title shows, and the status section is hidden.
                    if (metadata == null || metadata == StreamMetadata.empty())
                    {
                        Audio546663.this.trackInfoTitle = item.title;
                        Audio546663.this.trackInfoShoutcast = "";
                    }
                    else
                    {
                        String line = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0)
                            Audio546663.this.trackInfoTitle = item.title + line + line + metadata.getSongTitle();
                        else
                            Audio546663.this.trackInfoTitle = item.title;

                        Audio546663.this.trackInfoShoutcast = (getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + line +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + line +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // These sources give no artist, album or year, so those sections stay hidden.
                    Audio546663.this.trackInfoArtist = "";
                    Audio546663.this.trackInfoAlbum = "";
                    Audio546663.this.trackInfoYear = "";

                    Audio546663.this.trackInfoDescription = item.description;
                    Audio546663.this.trackInfoScrollY = 0;

                    Audio546663.this.showingTrackInfo = true;

                    Audio546663.this.showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }


    // True when the URL differs from the last one whose status page could not be read.
    private boolean isNewBadHtml (String url)
    {
        return url != null && ! url.equals (lastBadHtml);
    }


    /**
     * Dialog 2 is the track-info dialog and dialog 3 the progress dialog shown while info loads;
     * other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = LayoutInflater.from (this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { Audio546663.this.showingTrackInfo = false; }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) { Audio546663.this.showingTrackInfo = false; }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate (true);
                // Cancelling the progress dialog cancels the fetch and clears the pending track;
                // if no task is running, the dialog is only cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel (DialogInterface dialog)
                    {
                        if (Audio546663.this.metadataTask != null)
                        {
                            Audio546663.this.metadataTask.cancel(true);
                            Audio546663.this.metadataTask = null;
                            Audio546663.this.pendingTrack = null;
                            Audio546663.this.removeDialog(3);
                        }
                    }
                });

                break;
            default: dialog = super.onCreateDialog(id); break;
        }

        return (dialog);
    }


    /**
     * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the info fetch for
     * pendingTrack. Dialog 2 is left as it is unless showingTrackInfo is set and its view exists.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog (id, dialog);

        if (id == 2)
        {
            if (! showingTrackInfo || trackInfoView == null) return;

            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null)
            {
                // An empty or missing title shows the track_has_no_title text instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    title.setText(trackInfoTitle);
                else
                    title.setText(getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

            // The artist, album, year, status and description sections each show heading, line and
            // text only when their field is non-empty, and hide all three otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll happens after layout, when the scroll view knows
                        // its content height; scrolling earlier could be clamped to 0.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                        });
                    }
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
        }
        else if (id == 3)
        {
            if (pendingTrack != null)
            {
                final AudioItem track = pendingTrack;

                // Live streams get a stream status fetch, unless their URL matches lastBadHtml, in
                // which case empty metadata is shown at once without a request.
                if (track.type.isLive())
                {
                    if (isNewBadHtml (track.uri))
                    {
                        pendingTrack = track;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio546663DownloadCallback(this, track));
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(track.uri);
                    }
                    else
                        onTrackInfoLoaded (track, StreamMetadata.empty());
                }
                else
                {
                    pendingTrack = track;

                    // Used by both the asset and the stream task. It may run off the main thread,
                    // so it only sets fields there and posts the switch from the progress dialog
                    // to the info dialog; an empty title falls back to the playlist title.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(String title, String album, String artist, String year)
                        {
                            metadataTask = null;
                            pendingTrack = null;

                            trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (track.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask (listener);
                        metadataTask = assetInfoTask;
                        try
                        {
                            // Asset path is the folder joined with the track path; with folder
                            // "Audio546663/playlist_988814_841869_546663" and track "a.mp3" it
                            // opens "Audio546663/playlist_988814_841869_546663/a.mp3". A null or
                            // empty folder leaves the track path alone.
                            String assetFile = track.uri;
                            String folder = playlist != null ? playlist.folder : "Audio546663/playlist_988814_841869_546663";
                            if (folder != null && ! "".equals (folder)) assetFile = folder + "/" + assetFile;
                            AssetFileDescriptor fd = getAssets().openFd(assetFile);
                            assetInfoTask.execute(fd);
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still ends in the info dialog,
                            // showing only the title and description.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) handler.post(new Runnable()
                            {
                                @Override
                                public void run() { onTrackInfoLoaded(track, null); }
                            });
                        }
                    }
                    else
                    {
                        // Non-asset tracks have their metadata read from the track URI.
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask (listener);
                        metadataTask = streamMetadataTask;
                        streamMetadataTask.execute(track.uri);
                    }
                }
            }
            else if (handler != null) handler.post(new Runnable()
            {
                @Override
                public void run() { removeDialog(3); }
            });
        }
    }


    /**
     * Code 50 is the return from the write-settings screen. If permission now exists, the pending
     * sound request goes back through setAudioAs, which still checks storage access; otherwise it
     * is dropped.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) setAudioAs (pendingRingtoneType, pendingTrackIndex);
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult (requestCode, resultCode, data);
    }


    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
     * means no phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Hands the track to SetRingtoneService once external storage is mounted and the index is
     * valid. Live streams are refused for every type, and the ringtone type is also refused on
     * devices without telephony; every refusal shows a toast naming the kind of sound.
     */
    private void setRingtone (int index, int type)
    {
        String state = Environment.getExternalStorageState();
        boolean canSave = Environment.MEDIA_MOUNTED.equals(state);
        if (canSave)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLive())
                    {
                        Toast.makeText(this, getString (R.string.unable_to_set_live_stream, getTypeLabel (type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra ("com.selratia.belmirs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra ("com.selratia.belmirs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra ("com.selratia.belmirs.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(this, getString (R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }


    /**
     * Only the three RingtoneManager types have a label; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel (int type)
    {
        String message = "";
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: message = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: message = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: message = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException ("Invalid type: " + type);
        }
        return message;
    }

    /**
     * Brings the player bar in line with service broadcasts. Every broadcast is ignored while the
     * service plays some other list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist()) return;

            if ("com.selratia.belmirs.broadcast.STATE_CHANGED".equals (action))
            {
                String stateName = intent.getStringExtra("com.selratia.belmirs.extra.STATE");
                intent.getIntExtra ("com.selratia.belmirs.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant; each state handled below
                // also redraws the list so row states follow.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisibility (true);
                        stopTitleBlink();
                        if (seekBar!= null) seekBar.setProgress(0);
                        setCurrentTime ("0:00");
                        break;
                    case Stopped:
                        // The seek bar may be null after onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) seekBar = (SeekBar)findViewById (R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisibility (false);
                        stopTitleBlink();

                        // On stop the title is cleared, unless it already shows the no_track text.
                        if (statusText != null && ! statusText.equals (getString (R.string.no_track))) setTrackTitle("");
                        break;
                    case Playing:
                        // Playing runs a full update, which also restarts the one-second progress
                        // loop.
                        updatePlaybackUi();
                        setPlayPauseVisibility (true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        setPlayPauseVisibility (false);
                        if (blinker != null) blinker.start();
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            else if ("com.selratia.belmirs.broadcast.POSITION_CHANGED".equals (action))
            {
                if (seekBar != null)
                {
                    // Position in the same units as the seek bar; 0 when the extra is missing.
                    int seconds = intent.getIntExtra ("com.selratia.belmirs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress (seconds);
                    setCurrentTime (TimeFormatter.format(seconds));
                }
            }

            else if ("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
            {
                String text = intent.getStringExtra("com.selratia.belmirs.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text arriving while the service is
                // stopped blanks the title, unless the title already shows no_track.
                if (text == null || text.length() == 0) text = getString (R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals (getString (R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            }

            else if ("com.selratia.belmirs.broadcast.TRACK_CHANGED".equals (action))
            {

            }

            else if ("com.selratia.belmirs.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra ("com.selratia.belmirs.extra.ERROR_MESSAGE");
                // The error message replaces the title until the next title change.
                if (errorMessage != null) setTrackTitle (errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! "com.selratia.belmirs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.selratia.belmirs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Hands a freshly loaded or expanded playlist to the service, keeping the service's current track.
    private void syncServicePlaylist (Playlist loaded)
    {
        // Without a bound service or a loaded list nothing changes.
        if (audioService != null && loaded != null)
        {
            Playlist svc = audioService.getPlaylist();
            if (svc != null)
            {
                // The playlists' state is refreshed before they are compared.
                Playlist.refreshState();
                // When the service holds a different instance from the one shown here, it only
                // gets the new list if that list is the same playlist. Its current item is then
                // found in the new list, by item first and by URI second; for example an item at
                // index 3 in the service that sits at index 5 after expansion makes 5 the new
                // list's current index.
                if (! svc.isIdentical(playlist))
                {
                    if (! svc.isSamePlaylist (loaded)) return;

                    int currentIndex = svc.getCurrentIndex ();
                    if (currentIndex == -1 || ! AudioItem.areSame (svc.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            currentIndex = loaded.indexOf (audioItem);
                            if (currentIndex == -1) currentIndex = loaded.indexOfUri(audioItem.uri);
                        }
                        else currentIndex = -1;
                    }

                    // An item that cannot be found leaves the new list's current index unchanged.
                    if (loaded.isValidIndex(currentIndex)) loaded.setCurrentIndex (currentIndex);
                }

                // The new list takes over the service's playback state before the service gets it.
                loaded.playerState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Takes the playlist manager's results. LOADED and EXPANDED replace the shown list with the
     * manager's current playlist and the stored modes, sync it to the service and redraw;
     * NOT_LOADED falls back to an expansion; an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.selratia.belmirs.Audio546663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the list is replaced: the service counts as playing this
                // screen's list when it has no playlist or the same one.
                boolean playingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pm = Audio546663_PlaylistManager.getCurrentPlaylist();
                if (pm != null)
                {
                    playlist = pm;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back through the manager.
                    savePlaylist();

                    if (playingThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            // A paused service starts the time display blinking again.
                            if (blinker != null) blinker.start();
                        }
                    }
                }

            }

            else if ("com.selratia.belmirs.Audio546663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) expandPlaylist();

            else if ("com.selratia.belmirs.Audio546663.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the LOADED branch but without a save, since expandPlaylist already
                // asked the manager to save after expanding.
                boolean playingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pm = Audio546663_PlaylistManager.getCurrentPlaylist();
                if (pm != null)
                {
                    playlist = pm;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager has no playlist, so the progress never stays up after
                // an expansion ends.
                hideRefreshAction();
            }

            else if ("com.selratia.belmirs.Audio546663.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }

            else if ("com.selratia.belmirs.Audio546663.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.selratia.belmirs.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf (statusName);
                    switch (status)
                    {
                        case ERROR_SAVING: return;
                        case ERROR_LOADING: return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                    }
                }
            }
        }
    }

    /**
     * Builds the share caption from a track. A title gets artist, album and year in parentheses,
     * comma-separated and skipping empty ones, then the URI when the item shows it: "Song" with
     * artist "Band" and year "1999" gives "Song (Band, 1999)". Without a title the URI alone is
     * used. The result is always formatted through listening_to.
     */
    private String buildListeningText (AudioItem item)
    {
        String caption = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasYear) title += ", " + year;
                        }
                        else if (hasYear) title += year;
                    }

                    title += ")";
                }

                if (item.showsUri())
                {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                caption = title;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0) caption = item.uri;
            }
        }

        return getString(R.string.listening_to, caption);
    }

    /**
     * Player bar buttons. Play hands this playlist to the service and plays its current index, or
     * index 0 without a playlist. Previous and next go to the service when it plays this list, and
     * otherwise only move the local current index and redraw the rows. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick (View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startPlaybackIntent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex () : 0;
                    startPlaybackIntent.putExtra ("com.selratia.belmirs.extra.TRACK_INDEX", index);
                    startPlaybackIntent.putExtra ("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
                    startService (startPlaybackIntent);
                    Audio546663.buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.next (Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode () == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off)); break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator; before the menu exists it
     * records the request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }

    /**
     * Collapses the progress view and drops any request still waiting for the menu.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView (refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Brings the whole player bar in line with the service. If the service is missing or plays
     * another list, everything resets to no_track, 0:00 and the play button. Otherwise it sets the
     * seek range, position, total time and title, starts the progress loop while playing and
     * attaches the seek listener.
     */
    private void updatePlaybackUi ()
    {
        // Looked up each time because onStop drops the reference; a layout without a seek bar
        // leaves the bar untouched.
        seekBar = (SeekBar)findViewById (R.id.seekbar);
        if (seekBar == null) return;

        if (audioService == null || ! isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime ("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
        else
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax (audioService.getDuration());

                // The title is taken from the service only when the view is not cached yet or
                // still shows no_track, so a title set by broadcasts or errors is kept.
                if (titleView == null || statusText == null || statusText.equals (getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int secsCurrent = audioService.getPosition();
                if (secsCurrent != -1)
                {
                    seekBar.setProgress(secsCurrent);
                    setCurrentTime (TimeFormatter.format(secsCurrent));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int secsTotal = audioService.getDuration();
                // -1 means the duration is unknown, shown as 0:00.
                if (secsTotal != -1) setTotalTime (TimeFormatter.format (secsTotal));
                else setTotalTime ("0:00");

                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
            else seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) { }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek, and only while the service still plays this
                    // list; the time text follows the thumb either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format (progress));
                    }
                }
            });
            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing how old, in milliseconds, the
     * saved file may be; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.selratia.belmirs.Audio546663.PlaylistManager.action.LOAD", null, this, Audio546663_PlaylistManager.class);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546663_playlist.json");
        intent.putExtra ("com.selratia.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager takes the list to save from its current playlist, so that is set before the SAVE
     * intent is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.selratia.belmirs.Audio546663.PlaylistManager.action.SAVE", null, this, Audio546663_PlaylistManager.class);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546663_playlist.json");
        Audio546663_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * true stands for a playing service. The pause button shows only when the service is playing
     * and plays this list; every other case shows the play button.
     */
    private void setPlayPauseVisibility(boolean fromServiceState)
    {
        boolean display = fromServiceState && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById (R.id.play);
        }
        if (playButton != null)
        {
            if (display) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById (R.id.pause);
        }
        if (pauseButton != null)
        {
            if (display) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with primaryColor; off, or any other
     * mode, puts back the shuffle drawable tinted with accentColor.
     */
    private void updateShuffleIcon (Playlist.ShuffleMode shuffleMode)
    {

        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both tinted with
     * primaryColor; OFF and other modes show the plain drawable in accentColor.
     */
    private void updateRepeatIcon (Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // Ends up tinted with primaryColor, since this call replaces the filter set on
                    // the line before.
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are skipped; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0) return;

        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById (R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById (R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText (time);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track checks
     * still see the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Only acts once the time view exists; it stops the blinker and leaves the time visible.
     */
    private void stopTitleBlink ()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility (View.VISIBLE);
        }
    }

    /**
     * Set by cacheConnection once bound. While it is null, the context menu actions start
     * AudioCacheService with intents instead, and cancelling a download is not possible.
     */
    private AudioCacheService audioCacheService;


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
