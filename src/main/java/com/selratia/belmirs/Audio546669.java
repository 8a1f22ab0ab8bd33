/*
 * Shows a playlist of audio tracks in a RecyclerView through PlaylistAdapter and drives playback
 * in AudioService. Play, pause, stop, skip and seek go to the service as started-service intents,
 * while a binding gives direct access to its playlist and state. Playback changes come back as
 * local broadcasts that AudioServiceReceiver turns into updates of the seek bar, times, title and
 * buttons. PlaylistManagerReceiver takes loaded or expanded playlists from
 * Audio546669_PlaylistManager, which hands them over through setCurrentPlaylist and
 * getCurrentPlaylist rather than in intents. onStart binds the service and registers the
 * receivers, and onStop undoes both, so every service field may be null and is checked before use.
 * Shuffle and repeat modes persist in a named preferences file, the scroll position in the
 * activity's own preferences, and track-info text and status survive recreation in the
 * saved-instance bundle.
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

import com.selratia.belmirs.AudioService.PlaybackState;
import com.selratia.belmirs.Playlist.RepeatMode;
import com.selratia.belmirs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons, and as item-click listener and context-menu
 * provider for the rows. refreshAdapter passes this activity to PlaylistAdapter for all three
 * roles.
 */
public class Audio546669 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not yet set; onCreate replaces it with AppUtils.getAppNameId, and the share actions
     * pass it to AppUtils.getAppName when they have no track text.
     */
    int stationId = -1;

    /**
     * Text shown by the track-info dialog. fillTrackInfo or the TrackInfoTask listener fills these
     * fields, onPrepareDialog shows each non-empty one, and onSaveInstanceState and onCreate carry
     * them across recreation so the dialog can be rebuilt with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scrollview. It is read in onSaveInstanceState only while the
     * dialog is showing, reset to 0 whenever new info is filled in, and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. Several paths
     * compare it with the no_track string to decide whether a stopped player should blank the
     * title or keep the placeholder.
     */
    private String statusText;
    /**
     * Row whose track info is being fetched. The context menu sets it before showing the progress
     * dialog, onPrepareDialog reads it to choose a task, and completion or cancel clears it. It is
     * saved as a Parcelable, and finding it on restore counts as returning from an orientation
     * change.
     */
    AudioItem pendingItem;
    /**
     * URL whose live-stream lookup last failed. The StreamInfoTask error callback writes it, which
     * is why it is volatile, and differsFromLastBad checks it so that URL is not fetched again. It
     * is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the track-info dialog is shown until OK or cancel. Because it is saved,
     * a recreated activity knows the dialog was open and loads the playlist with an age limit of
     * 0.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Context menu group ids
    private static final int MENU_RINGTONE = 1;
    /**
     * These ids travel as the menu item's group id, while the item id carries the row position, so
     * onContextItemSelected switches on getGroupId. Groups 14 and 15 are handled there as bare
     * literals and both play the row.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD_NOW = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_CLEAR_PLAYCOUNT = 18;
    private static final int MENU_DELETE = 19;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both ids use the managed showDialog, onCreateDialog and onPrepareDialog path. The fetch for
     * DIALOG_GETTING_TRACK_INFO starts in onPrepareDialog, not when the dialog is requested.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * the activity and the key material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.selratia.belmirs.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.selratia.belmirs.R.string.Audio546669_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(com.selratia.belmirs.R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
	}

    /**
     * The current Audio service.
     */
    private AudioService audioService;

    /**
     * Whether the activity is bound to the service.
     */
    private boolean serviceBound = false;

    /**
     * The current Audio cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Whether the activity is bound to the cache service.
     */
    private boolean cacheServiceBound;

    /**
     * ServiceConnection for Audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs on each successful bind. The order matters: controls are refreshed first, the two
        // playlists are then reconciled, and only after that may a pending autoplay start, so it
        // always plays against the list the service holds.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder; serviceRef.get() may yield null, which
            // the later audioService checks allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshing here makes the seek bar and buttons reflect the service's current state
            // before any playlist swap below.
            updateControls();

            // Blink the elapsed time while the service is paused on this playlist
            if (audioService != null && isPlaylistActive() && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // If the service already holds a non-empty list with the same tracks, the activity
            // adopts the service's Playlist object so both share one current index and state. If
            // the service has no list or an empty one, it receives ours. A different non-empty
            // list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        // Use the same object as the AudioService
                        playlist = newPlaylist;
                        // The same pair, startIndex 0 and autoplay off, follows every place where
                        // this activity hands a playlist to the service.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Update the playlist adapter to show the current track and status
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(newPlaylist);
                    }
                } else {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayIndex comes from the AutoPlayTrack extra. The track starts only when the
                // service is stopped, or paused on another list. Example: extra 3 while the
                // service is paused on these same tracks plays nothing, and the index is still
                // reset to -1.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive()))
                        playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons are updated last so they reflect the stored modes once any playlist swap has
            // happened.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared here; audioService keeps its last value until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service disconnects unexpectedly
            serviceBound = false;
        }
    };

    /**
     * ServiceConnection for Audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio service connection; the cache service is reached
            // through the reference held by ServiceBinder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is selected before this screen's cache file is merged into it,
            // and loadAndMerge depends on that order.
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Now load the cache contents for this screen
            audioCacheService.loadAndMerge("Audio546669_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service disconnects unexpectedly
            cacheServiceBound = false;
            // pendingLoader is dropped together with the lost cache binding.
            pendingLoader = null;
        }
    };

    /**
     * Receiver to handle broadcasts sent by the Audio service to its clients.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles state, position, now-playing text and error broadcasts. It returns at once
         * unless this activity's playlist is the one the service holds, so playback from another
         * list never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) return;

            if ("com.selratia.belmirs.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.selratia.belmirs.extra.STATE");
                intent.getIntExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to be the exact name of a PlaybackState constant; a
                // missing or unknown name throws.
                PlaybackState state = PlaybackState.valueOf(stateString);

                switch (state) {
                    case Stopped:
                        // onStop sets seekBar to null, so the bar is looked up again here before
                        // it is reset.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(com.selratia.belmirs.R.id.seekbar);

                        // Clear the progress bar
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stop blanks the title only when it shows real text; the no_track
                        // placeholder is left as it is.
                        if (statusText != null && !statusText.equals(getString(com.selratia.belmirs.R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Paused keeps the play button visible and starts blinking the elapsed time,
                    // which Playing, Preparing and Stopped each end through stopBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    // Playing refreshes all controls, which also reschedules progressUpdater
                    // through updateControls.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // While a track is preparing, the title shows the service's now-playing text
                    // and the pause button is shown early, and the progress is reset to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlink();

                        // Clear the progress bar
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;

                }

                // Rows are redrawn after every state change so the adapter can mark the current
                // row with its new status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.selratia.belmirs.broadcast.POSITION_CHANGED".equals(action)) {
                // Update progress bar and time
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // updateControls takes from getDuration, and TimeFormatter.format turns it
                    // into the current-time label.
                    int pos = intent.getIntExtra("com.selratia.belmirs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }

            } else if ("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selratia.belmirs.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. When the service is
                // stopped and the title already shows real text, new text is blanked instead, so a
                // stopped player shows no track name.
                if (text == null || text.length() == 0) {
                    text = getString(com.selratia.belmirs.R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(com.selratia.belmirs.R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.selratia.belmirs.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selratia.belmirs.extra.ERROR_MESSAGE");

                // A missing error message leaves the title unchanged; any message replaces it.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for broadcasts sent by the Audio cache service to its clients.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for broadcasts sent by the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selratia.belmirs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selratia.belmirs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Views looked up lazily. seekBar and trackTitleView are set to null in onStop, and
     * trackTitleView also in playTrack, so later code looks them up again rather than using stale
     * references.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private static boolean sFlag = true;

    /**
     * The list on screen. It may be replaced by the service's object on connect or by the
     * manager's object after a load or expansion, so other code should not keep its own reference
     * to it.
     */
    private Playlist playlist;
    /**
     * Row to play once the service connects; -1 means none.
     */
    private int autoPlayIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Starting values only; applyToolbarColors replaces both in onCreate and again when a toolbar
     * swatch arrives.
     */
    private int toolbarTextColor = -536870913;
    private int inactiveIconColor = -536870913;

    private boolean retainingConfig;

    /**
     * Each flag gates whether its context-menu entry is added, and onContextItemSelected checks it
     * again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * True from a bindService call until onStop. With serviceBound it stops onStart from binding
     * twice, and onStop unbinds when either flag is set because a bind in progress must be undone
     * as well.
     */
    private boolean serviceBinding = false;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask cacheTask;
    private CacheOwner pendingLoader;
    /**
     * Holds whichever lookup is running: a StreamInfoTask, AssetInfoTask or StreamMetadataTask,
     * all of which are assigned to this TrackInfoTask field. It is cancelled when the progress
     * dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.selratia.belmirs.R.string.Audio546669_activity_title);

        // The stub is replaced by the music_controls layout. Setting NO_ID keeps the inflated
        // root's own id, and onToolbarSwatchReady later finds the bar by R.id.music_controls.
        ViewStub viewStub = (ViewStub) findViewById(com.selratia.belmirs.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.selratia.belmirs.R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
        }

        // Each button is null-checked because the stub and the controls it holds may be missing
        // from the layout.
        if (playButton == null) playButton = (ImageButton) findViewById(com.selratia.belmirs.R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.selratia.belmirs.R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(com.selratia.belmirs.R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(com.selratia.belmirs.R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(com.selratia.belmirs.R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(com.selratia.belmirs.R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The recycler is required by the layout; it is used without a null check here and in many
        // methods below.
        recyclerView = (RecyclerView) findViewById(com.selratia.belmirs.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate fills this in, since stationId starts at -1.
        if (stationId == -1) {
            stationId = AppUtils.getAppNameId(this);
        }

        boolean returningFromOrientationChange;
        // Restoring state: a saved open track-info dialog or a saved pending fetch both mark this
        // as a return from orientation change, and that changes the age limit used to load the
        // playlist below.
        if (savedInstanceState != null) {
            returningFromOrientationChange = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = returningFromOrientationChange;
            // Keys must match onSaveInstanceState exactly, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch was under way when the activity went away, which counts as a return
            // even if the dialog flag was false.
            if (pendingItem != null) returningFromOrientationChange = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed to the title view at once, so the title does not
            // flash the placeholder.
            if (statusText != null) setTrackTitle(statusText);

            // progressWhenReady records that the refresh spinner was requested before the options
            // menu existed; onCreateOptionsMenu shows it later.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            returningFromOrientationChange = false;
        }

        // AutoPlayTrack is a row index to start once the service connects; -1 means none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is idle, the playlist is either loaded from the saved JSON, for an
        // expandable list, or built at once from resource arrays. A load replies through
        // PlaylistManagerReceiver with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
        // starts an expansion.
        if (!Audio546669_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if the playlist exists and then load or expand it
            playlistExpandable = Playlist.isExpandable(this, com.selratia.belmirs.R.array.Audio546669_track_types, com.selratia.belmirs.R.array.Audio546669_track_files);
            // An expandable list also needs the refresh action, so onCreateOptionsMenu keeps the
            // refresh item.
            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist up to a day old is used on a fresh start; when restoring
                // track info, the saved playlist must be current.
                loadPlaylist(!showingTrackInfo && !returningFromOrientationChange ? 86400000L : 0L);
            } else {
                // A fixed list is built from four parallel resource arrays in the asset folder. No
                // manager broadcast follows, so refreshAdapter runs here directly.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio546669/playlist_988814_841869_546669";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, com.selratia.belmirs.R.array.Audio546669_track_files,
                        com.selratia.belmirs.R.array.Audio546669_track_titles, com.selratia.belmirs.R.array.Audio546669_track_descriptions,
                        com.selratia.belmirs.R.array.Audio546669_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // Playlist is being loaded
            if (savedInstanceState == null) {
                // While the manager is busy, the flags are recomputed only on a fresh start; after
                // recreation the saved values are already set.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.selratia.belmirs.R.array.Audio546669_track_types, com.selratia.belmirs.R.array.Audio546669_track_files);
            }

            // The spinner is shown only while expanding; a running load or save shows nothing.
            if (Audio546669_PlaylistManager.isExpanding(this))
                showRefreshing();
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(com.selratia.belmirs.R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);

        // The rotation at creation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 uses the toolbar theme's colors until a swatch arrives through onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    private int controlsColor;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch, and the bar keeps its background then; the text color is applied in
        // both cases.
        if (swatchColor != -1) {
            controlsColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(com.selratia.belmirs.R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(controlsColor);
        }
        applyToolbarColors(textColor);
    }

    /**
     * Colors the player controls. -1 marks no color, and the text color then comes from the
     * toolbar theme, so a color whose int value is -1 cannot be passed through. Play, pause, title
     * and times use toolbarTextColor. Shuffle and repeat start in inactiveIconColor, which comes
     * from ThemeUtils.getSecondaryTextColor, and updateShuffleIcon and updateRepeatIcon switch them when a
     * mode is on.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, com.selratia.belmirs.R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, resId));
            }
        } else {
            toolbarTextColor = textColor;
        }

        inactiveIconColor = toolbarTextColor;
        int resId = ThemeUtils.getThemeResId(this, com.selratia.belmirs.R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, resId), toolbarTextColor);
        }

        ImageView imageView = (ImageView) findViewById(com.selratia.belmirs.R.id.play);
        if (imageView != null)
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(com.selratia.belmirs.R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(com.selratia.belmirs.R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);

        textView = (TextView) findViewById(com.selratia.belmirs.R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);

        imageView = (ImageView) findViewById(com.selratia.belmirs.R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(com.selratia.belmirs.R.id.next);
        if (imageView != null)
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(com.selratia.belmirs.R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(com.selratia.belmirs.R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(com.selratia.belmirs.R.id.time_total);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);
    }

    /**
     * Lower-casing the prefix gives audio_event.
     */
    private static String getEventTag() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start. The intent carries the start action and player type 0,
        // and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            // Bind to the Audio service
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.selratia.belmirs.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for receipt of new information from the AudioService
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null; onStop unregisters it and
            // sets the field back to null, so the pairs stay balanced across start and stop.
            IntentFilter filter = new IntentFilter("com.selratia.belmirs.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.belmirs.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.belmirs.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.belmirs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Listen for receipt of new information from the SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.belmirs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.belmirs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Listen for receipt of new information from the PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.belmirs.Audio546669.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.belmirs.Audio546669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.belmirs.Audio546669.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.belmirs.Audio546669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.belmirs.Audio546669.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Until the service connects, this shows the idle state: disabled seek bar, zero times and
        // the no_track title.
        updateControls();
    }

	@Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are rechecked on restart. EXPANDED status starts expandPlaylist
        // and skips the load, SAVED reloads with a one-day limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus loadState = Audio546669_PlaylistManager.getStatus(this);
            if (loadState == PlaylistStatus.EXPANDED) {
                // The playlist has already been expanded, so use it
                expandPlaylist();
                return;
            }
            if (loadState == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
    
    @Override
    protected void onPause() {
        // Saving in onPause records the scroll position and current track before the process can
        // be killed.
        super.onPause();
        
        savePlaylistState();

        retainingConfig = false;
    }
    
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout ll = (LinearLayout) findViewById(com.selratia.belmirs.R.id.contentAdLayout);
		AdManager.loadContentAd(this, ll);
	}

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so two
        // writes of the same file never run at once.
        if (playlistExpandable && !Audio546669_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the Audio service
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind that has not connected yet; both flags are reset so the
            // next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Discontinue listening for further updates from the service
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Discontinue listening for further updates from the service
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Discontinue listening for further updates from the service
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these references makes setTrackTitle and the state receiver look the views up
        // again after a restart.
        trackTitleView = null;
        seekBar = null;

        if (blinker != null) blinker.stop();

        // hideRefreshing also clears progressWhenReady, so a new options menu does not bring the
        // spinner back.
        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        // A running info lookup is cancelled so its callbacks do not reach this destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the instance is retained for a configuration change; onPause resets it
        // to false.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a fetch still in flight is saved; onCreate treats its presence as a return from
        // orientation change.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read only while the dialog is showing. Otherwise the key is not written,
        // and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(com.selratia.belmirs.R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags restore the menu and spinner state that onCreateOptionsMenu and
        // onRestart rely on.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean refreshPending;

    private boolean playlistExpandable;

    private int displayRotation = -1;

    /**
     * Starts a full rebuild of the playlist. A new Playlist with the folder, load mode, owner and
     * stored modes is placed in the manager, and the EXPAND intent carries the resource ids of the
     * four track arrays, the JSON file name and a request to save afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selratia.belmirs.Audio546669.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio546669_PlaylistManager.class);

        // Create the new playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio546669/playlist_988814_841869_546669";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();

        // Store the playlist
        Audio546669_PlaylistManager.setCurrentPlaylist(builder.build());

        // Now start the service
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILES_RES_ID", com.selratia.belmirs.R.array.Audio546669_track_files);
        // These ids name parallel arrays, so the entry at one index in each describes the same
        // track.
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TITLES_RES_ID", com.selratia.belmirs.R.array.Audio546669_track_titles);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.selratia.belmirs.R.array.Audio546669_track_descriptions);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.selratia.belmirs.R.array.Audio546669_track_types);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546669_playlist.json");
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The new playlist travels through setCurrentPlaylist, not the intent, and is stored
        // before this start. The EXPANDED broadcast is answered by taking that stored playlist
        // back in PlaylistManagerReceiver.
        startService(intent);

        // The spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, or until onStop.
        showRefreshing();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
     * position saved by savePlaylistState. A pending autoplay or refresh starts only when the
     * service is stopped, or paused on a different playlist. A service paused on these same tracks
     * stays paused. autoPlayIndex is cleared either way.
     */
    private void refreshAdapter() {
        // Now refresh then scroll to the last listened to track
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.selratia.belmirs.R.layout.audio_list_row_audio546669));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Scroll to the last listened to track
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex lives in getPreferences(MODE_PRIVATE), the activity's own file, not in getPrefs().
        if (prefs != null) {
            // Default 0 scrolls to the top when no position has been saved yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                // Play the given track
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                    playTrack(autoPlayIndex);

                autoPlayIndex = -1;
            } else {
                if (!refreshPending) return;

                // Play the first track
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                    playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * A negative position, such as RecyclerView's -1 for a row no longer bound, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);
        getEventTag();
        getActivityTitleForAnalytics();
    }

    /**
     * The current index is set on the playlist even when nothing plays. Playback starts only when
     * the adapter has an item at that position and a service object exists; the service then
     * receives this playlist and a play intent with the row index.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Started as well as bound, so playback keeps running after onStop unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the view reference makes the next setTrackTitle look the view up again.
            trackTitleView = null;
            // After an unexpected disconnect, audioService can still be set while serviceBound is
            // false; the same intent is used to bind again, and onServiceConnected refreshes the
            // controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Builds the share text. Example: title "Song", artist "Band", album "", year "1999" gives
     * "Song (Band, 1999)"; with only album "LP" it gives "Song (LP)". The item URL follows after a
     * space when showsUri() is true. Without a title only the URL is used, and a null item gives
     * an empty description. The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only non-empty parts are joined, each after a comma, in the order artist, album,
                // year.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                result = title;

                if (item.showsUri()) {
                    if (result.length() > 0) result += " ";
                    result += item.uri;
                }
            } else {
                // With no title, the item's URI becomes the whole description when it is
                // non-empty.
                String url = item.uri;
                if (url != null && url.length() > 0) result = item.uri;
            }
        }

        return getString(com.selratia.belmirs.R.string.listening_to, result);
    }

    /**
     * Responds to clicks on the player controls.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        // Play makes this list active: our playlist is handed to the service and the play intent
        // starts the playlist's current index, or 0 when there is no list, with player type 0.
        if (id == com.selratia.belmirs.R.id.play) {
            if (audioService != null) {
                // Hand our playlist to the AudioService
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventTag();
                getActivityTitleForAnalytics();
            }

        } else if (id == com.selratia.belmirs.R.id.pause) {
            // Pause and stop are sent whatever list the service is playing.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == com.selratia.belmirs.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == com.selratia.belmirs.R.id.prev) {
            // When this list is active, the service moves to the previous track. Otherwise only
            // the local current index moves and the rows are redrawn, and nothing plays.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, com.selratia.belmirs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == com.selratia.belmirs.R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, com.selratia.belmirs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == com.selratia.belmirs.R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other value is treated as on and
            // turns it off.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(com.selratia.belmirs.R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(com.selratia.belmirs.R.string.audio_shuffle_is_off));

        } else if (id == com.selratia.belmirs.R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap, with
            // a toast naming the new mode.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(com.selratia.belmirs.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(com.selratia.belmirs.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(com.selratia.belmirs.R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Flipped on each blinker tick. When true the next tick shows the time; when false it hides
     * it.
     */
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();

    /**
     * Each run toggles the current-time label between visible and invisible; nothing happens until
     * setCurrentTime has looked the label up.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes progress and time once a second by posting itself on the seek bar again while the
     * service is playing. The chain ends when playback stops, when audioService is null, or when
     * onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int pos = audioService.getPosition();
                // -1 means the service has no position; the time then shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Request kept while a permission dialog or the settings screen is open. The code is 1, 2 or 3
     * for ringtone, notification or alarm sound, the argument is the row position, and -1 in both
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * With storage permission already granted, the sound is set at once. Otherwise a rationale
     * dialog or a direct request runs first, and onRequestPermissionsResult finishes the work with
     * the stored row.
     */
    private void requestStoragePermission(int requestCode, int resId) {
        pendingRequestCode = requestCode;
        pendingRequestArg = resId;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.selratia.belmirs.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored code is used as the request code so the result matches
                            // the same case in onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(Audio546669.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this,
                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // Permission has already been granted
            switch (requestCode) {
            // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            case 1:
                setAsRingtone(resId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(resId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(resId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // Both buttons share one listener, which tells them apart by which; the negative button
        // falls into its default branch and clears the pending request.
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Grants for codes 1 to 3 use the row stored in pendingRequestArg. The pending request is
     * cleared afterwards for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Kept apart from the storage codes 1 to 3 so onActivityResult knows the settings screen is
     * returning.
     */
    private static final int PERMISSION_REQUEST_SYSTEM_SETTING = 50;

    /**
     * The write-settings screen for this package is opened only after the user confirms;
     * onActivityResult then checks the permission again and continues with the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int resId) {
        pendingRequestCode = requestCode;
        pendingRequestArg = resId;

        showConfirmDialog(getString(com.selratia.belmirs.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.selratia.belmirs"));
                    startActivityForResult(intent, PERMISSION_REQUEST_SYSTEM_SETTING);
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }

        });
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before Android M, writing system settings needs no runtime grant, so the result stays
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();

        menuinflater.inflate(com.selratia.belmirs.R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed when the share icon
        // is off.
        if (shareIconEnabled) {
            MenuItem shareMenuItem = menu.findItem(com.selratia.belmirs.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.selratia.belmirs.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.selratia.belmirs.R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed is shown now through showRefreshing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.selratia.belmirs.R.id.refresh);
            if (progressWhenReady)
                showRefreshing();
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.selratia.belmirs.R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set up the proper checked setting for the shuffle and repeat menus
        MenuItem menuItem = menu.findItem(com.selratia.belmirs.R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                // The checked entries come from the stored modes, so the submenus match the toggle
                // buttons.
                MenuItem item = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? com.selratia.belmirs.R.id.shuffle_mode_off
                        : com.selratia.belmirs.R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        menuItem = menu.findItem(com.selratia.belmirs.R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id = com.selratia.belmirs.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = com.selratia.belmirs.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.selratia.belmirs.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Modes live in this named file, separate from getPreferences, which holds the scroll position
     * and track.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences("com.selratia.belmirs.AudioActivity", MODE_PRIVATE); }

    /**
     * The mode goes to the service, the local playlist and the preferences. commit writes at once,
     * so getRepeatMode reads the new value right away. Menu callers pass null, which skips the
     * toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        // Store the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * The local list is reshuffled when shuffle turns on. The service's list is reshuffled only
     * when its order differs from ours, so a list already in the same order is not shuffled a
     * second time.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode;

        // Preferences come first; the playlist and service are asked only when no preferences
        // object is returned. A missing key reads as OFF. valueOf throws if the stored text is not
        // a RepeatMode name.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // A missing key reads as SEQUENTIAL; a stored name that matches no ShuffleMode makes
            // valueOf throw.
            shuffleMode = ShuffleMode.valueOf(modeName);
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Null before the menu is built or when there is no refresh action; showRefreshing then only
     * records the request in progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0. Example: scrolled so row 5
            // is the first whole row stores listIndex 5, which refreshAdapter scrolls back to.
            int visible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visible == -1) visible = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", visible);
                    if (playlist != null) {
                        // The player state name and current index are stored next to the scroll
                        // position.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled = false;

        int viewId = menuitem.getItemId();

        // This entry only ever shows the no_current_track toast.
        if (viewId == com.selratia.belmirs.R.id.goto_current_track) {
        	Toast.makeText(this, com.selratia.belmirs.R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;

        } else if (viewId == com.selratia.belmirs.R.id.refresh) {
            // The scroll position is saved before expanding so refreshAdapter can return to it
            // when the new list arrives.
            savePlaylistState();
            expandPlaylist();

            getEventTag();
            getActivityTitleForAnalytics();
            handled = true;

        } else if (viewId == com.selratia.belmirs.R.id.repeat_mode_all) {
            // Repeat entries are handled only when a playlist exists; otherwise they fall through
            // to the superclass.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

        } else if (viewId == com.selratia.belmirs.R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }

        } else if (viewId == com.selratia.belmirs.R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }

        } else if (viewId == com.selratia.belmirs.R.id.share) {
            String listeningTo = "";

            // Share prefers the service's now-playing text when it has a track, ignoring the
            // placeholder, and adds the item URI when showsUri is true. Without a service track,
            // the playlist's current item is described instead.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(com.selratia.belmirs.R.string.no_track)))
                    listeningTo = getString(com.selratia.belmirs.R.string.listening_to, title);

                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.showsUri()) {
                    if (listeningTo.length() > 0) listeningTo = listeningTo + " ";
                    listeningTo = listeningTo + item.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningTo = describeItem(playlist.getCurrentItem());
            }

            // With no text at all, the share names the app through listening_to.
            String text = listeningTo.length() == 0
                    ? getString(com.selratia.belmirs.R.string.listening_to, AppUtils.getAppName(this, stationId)) : listeningTo;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            handled = true;

        } else if (viewId == com.selratia.belmirs.R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            // Shuffle entries return false so the superclass also sees the selection.
            handled = false;   // Let the superclass try as well

        } else if (viewId == com.selratia.belmirs.R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;   // Let the superclass try as well

        } else if (viewId == com.selratia.belmirs.R.id.stop) {
        	if (audioService != null) {
        		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        		startService(intent);
        	}

        	handled = true;
        }

        return handled || super.onOptionsItemSelected(menuitem);
    }

    /**
     * The main test of whether the service is working on this screen's tracks; it is true only
     * when both objects exist and isSamePlaylist matches. It also implies audioService is not
     * null.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position gives an empty menu. Entries use the action as group id and the row
        // as item id.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0,
                        com.selratia.belmirs.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.selratia.belmirs.R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when hasTelephony finds a phone radio.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(MENU_RINGTONE, position, 0, com.selratia.belmirs.R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, com.selratia.belmirs.R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(MENU_ALARM_SOUND, position, 0, com.selratia.belmirs.R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(MENU_SHARE, position, 0, com.selratia.belmirs.R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        // Item ids carry row positions, so -1 is treated as not one of these entries and is passed
        // on.
        if (position == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
        case MENU_TRACK_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    // Setting pendingItem before showDialog matters: onPrepareDialog reads it to
                    // start the lookup.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

        case MENU_RINGTONE:
            if (ringtoneMenuEnabled) {
                // With write-settings access, the storage permission step follows at once. Without
                // it, the settings request runs first and onActivityResult continues. Example:
                // code 1 on row 5 on Android M without access ends in setAsRingtone(5,
                // TYPE_RINGTONE) after both grants.
                if (canWriteSettings()) {
                    requestStoragePermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;

        case MENU_NOTIFICATION_SOUND:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;

        case MENU_ALARM_SOUND:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;

        case MENU_SHARE:
            if (shareMenuEnabled) {
                Intent intent = null;

                // The share text is built from the chosen row, not from the playing track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String listeningTo = describeItem(audioItem);
                        String text = listeningTo.length() == 0
                                ? getString(com.selratia.belmirs.R.string.listening_to, AppUtils.getAppName(this, stationId))
                                : listeningTo;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, com.selratia.belmirs.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.selratia.belmirs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        case MENU_DOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                // Only remote, non-live items can be downloaded.
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                    // Prepare the intent that plays the track when the download is complete
                    int requestCode = IdGenerator.nextId();
                    Playlist p = playlist;
                    String title = audioItem.title;
                    // This play intent fires after the download; it names the row, the playlist
                    // id, the manager's action prefix, an optional title and a second
                    // PendingIntent that reloads the playlist JSON, so playback can restore the
                    // list.
                    Intent intent = new Intent("com.selratia.belmirs.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", position);
                    intent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
                    if (p != null) intent.putExtra("com.selratia.belmirs.extra.PLAYLIST_ID", p.id);
                    intent.putExtra("com.selratia.belmirs.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio546669_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        intent.putExtra("com.selratia.belmirs.extra.TITLE", title);
                    Intent loadIntent = Audio546669_PlaylistManager.createLoadIntent(this, "Audio546669_playlist.json");
                    intent.putExtra("com.selratia.belmirs.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (pendingIntent != null) {
                        // Uses the bound cache service directly when it is available, otherwise a
                        // DOWNLOAD intent with autoplay set and the PendingIntent attached.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventTag();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, com.selratia.belmirs.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case MENU_DOWNLOAD_NOW:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                    // Starts the download at once, with autoplay off when the request goes through
                    // an intent.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selratia.belmirs.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        case MENU_CANCEL_DOWNLOAD:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case 14:
            playTrack(position);
            getEventTag();
            getActivityTitleForAnalytics();
            break;

        case 15:
            playTrack(position);
            getEventTag();
            getActivityTitleForAnalytics();
            break;

        case MENU_PAUSE:
            // Pause and stop act only when the row is the current track of the list the service
            // holds.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case MENU_STOP:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case MENU_CLEAR_PLAYCOUNT:
            if (audioService != null && playlist != null) {
                boolean pressed = false;
                // The current row is also rewound to 0 in the player. The cached progress is set
                // to 0 in both branches when the cache service is bound. Rows are redrawn only if
                // something changed.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                    pressed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                    pressed = true;
                }

                if (pressed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            break;

        // Deletes the cached copy, through the bound service or a DELETE intent.
        case MENU_DELETE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.selratia.belmirs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selratia.belmirs.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Can be called from task callbacks. Pending fields are cleared first, so a cancel of the
     * progress dialog finds no task, and the dialog switch is posted to the handler made on the
     * main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // creates it afresh.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * A null URL returns false, so a live item with no URL skips the fetch and shows empty info.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The compare is by reference with StreamMetadata.empty(), so only that shared object or
        // null takes the empty branch. A song title is added after a blank line. Example: item
        // Radio and song Tune give Radio, an empty line, then Tune.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline status, current and unique listeners, peak, maximum
            // and bitrate. A non-zero online value counts as online.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0 ? com.selratia.belmirs.R.string.metadata_status_online
                    : com.selratia.belmirs.R.string.metadata_status_offline)).append(newline)
                    .append(getString(com.selratia.belmirs.R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(com.selratia.belmirs.R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(com.selratia.belmirs.R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(com.selratia.belmirs.R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream metadata has no artist, album or year, so those sections are hidden; the
        // description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is stored so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(com.selratia.belmirs.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(com.selratia.belmirs.R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear the flag so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.selratia.belmirs.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running lookup and removes the dialog; with no
                        // task, the dialog closes and pendingItem is kept.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Runs on each show. Every section is shown only when its text is non-empty, and
            // hidden with its heading and divider otherwise; an empty title shows
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(com.selratia.belmirs.R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(com.selratia.belmirs.R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(com.selratia.belmirs.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.selratia.belmirs.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.selratia.belmirs.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(com.selratia.belmirs.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.selratia.belmirs.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.selratia.belmirs.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(com.selratia.belmirs.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.selratia.belmirs.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.selratia.belmirs.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(com.selratia.belmirs.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.selratia.belmirs.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.selratia.belmirs.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(com.selratia.belmirs.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.selratia.belmirs.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.selratia.belmirs.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.selratia.belmirs.R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has laid out its text.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup starts here, so it runs whenever this dialog is prepared with pendingItem
            // set. Live items use StreamInfoTask, assets use AssetInfoTask, and all other items
            // use StreamMetadataTask on their URI.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried through StreamInfoTask unless their URL already
                // failed once (lastBadHtml). A URL that failed goes straight to the dialog with
                // empty metadata.
                if (item.type.isLive()) {
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.DownloadListener() {

                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A failed lookup records the URL, so later requests for it skip the
                                // fetch.
                                lastBadHtml = item.uri;
                            }
                        });
                        // The task is stored before execute so a cancel of the dialog can reach
                        // it.
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A URL that failed before goes straight to the dialog with empty metadata.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                    // Shared by the asset and remote lookups. An empty title falls back to the
                    // item's title, the stream section is cleared, and the progress dialog is
                    // swapped for the info dialog.
                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        pendingTask = null;
                        pendingItem = null;
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String fileName = item.uri;
                        // The asset path joins the playlist folder and file name, and an empty
                        // folder uses the bare name. Example: folder F and file a.mp3 give
                        // F/a.mp3.
                        String folder = playlist != null ? playlist.folder : "Audio546669/playlist_988814_841869_546669";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd works only for assets stored uncompressed; an IOException takes
                        // the path below and shows the dialog without metadata.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    // Null metadata makes fillTrackInfo show only the item's title
                                    // and description.
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    return;
                }

                StreamMetadataTask task = new StreamMetadataTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no item to look up, the progress dialog is removed on the next pass of the
            // message loop.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * The action view is expanded when the menu exists; otherwise the request is recorded so
     * onCreateOptionsMenu can replay it.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
            return;
        }
        progressWhenReady = true;
    }

    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == PERMISSION_REQUEST_SYSTEM_SETTING) {
            // resultCode is not used; the permission is checked again with canWriteSettings, and
            // only a grant continues to the storage step.
            if (canWriteSettings()) {
                // Permission from the user has been granted
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                // User didn't grant permission
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtone(int position, int type) {
        // External storage must be mounted. The row must be valid and not a live stream, and a
        // ringtone also needs telephony. SetRingtoneService receives the item, folder and type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // We can read and write the media
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) selectedItem = playlist.getItem(position);

                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(com.selratia.belmirs.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            service.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.selratia.belmirs.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(service);
                        } else {
                            Toast.makeText(this, com.selratia.belmirs.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, com.selratia.belmirs.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, com.selratia.belmirs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            // We can neither read nor write the media
            Toast.makeText(this,
                    getString(com.selratia.belmirs.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(com.selratia.belmirs.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(com.selratia.belmirs.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(com.selratia.belmirs.R.string.alarm_sound);
                break;
            default:
                // Callers pass only the three RingtoneManager types; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private void updateControls() {
        // The seek bar is looked up on every call, so this also restores it after onStop cleared
        // it.
        seekBar = (SeekBar) findViewById(com.selratia.belmirs.R.id.seekbar);
        if (seekBar != null) {
            // Get the playing state of the service and set the controls accordingly
            if (audioService == null || !isPlaylistActive()) {
                // Inactive or no service: everything resets to idle and rows are redrawn so no row
                // shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Indicate waiting for a track
                setTrackTitle(getString(com.selratia.belmirs.R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
            	seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum comes from the duration, so positions from the service and from
                    // broadcasts map onto the bar directly.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it shows the placeholder, has no text, or
                    // its view has not been looked up, so error text from a broadcast stays in
                    // place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.selratia.belmirs.R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // Update the progress, position, and total time fields
                    int pos = audioService.getPosition();
                    // -1 means no position or no duration, and the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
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

                    // Each call while playing posts another progressUpdater run.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                // Listen to user seeking interactions
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is active; the time label
                        // follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons follow the service state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // True only with a bound cache service, a non-empty name and a file at the path the
        // service reports.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Brings cache entries in line with files on disk and with the service. Download flags are
     * corrected, queued items are started when downloads are allowed, stale playing marks are
     * cleared, and the current item gets its status. onPostExecute redraws rows only when
     * something changed and the task was not cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio546669 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheHasChanged = (Boolean)result;

            // The result is a Boolean made by doInBackground, so the unboxing cannot hit null.
            if (!isCancelled() && cacheHasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheHasChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isOffline = NetworkState.isStorageAvailable();
                boolean isWifi = NetworkState.isDownloadAllowed();

                // With a service, playing status is reconciled too; without one, only download
                // flags are.
                if (activity.audioService != null) {
                    boolean sameTracks = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, isSelected never matters, because both
                    // uses below also test sameTracks.
                    AudioItem selected = sameTracks ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isSelected = audioItem.matches(selected);

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                // A downloaded flag stays only when isOffline is true and the
                                // cached file exists. A DOWNLOADED state without the flag either
                                // gains the flag or falls back to NONE.
                                if (item.downloaded) {
                                    if (!(isOffline && activity.isCachedFilePresent(item.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        cacheHasChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOffline && activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheHasChanged = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // Queued items can be downloaded now
                                if (isWifi && state == CacheItem.CacheState.QUEUED) {
                                    // Only remote, non-live items start from the queue.
                                    if (audioItem.isRemote() && !audioItem.type.isLive())
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameTracks || !isSelected)) {
                                    // Turn off playing status if no match
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    // Another row still marked as playing or streaming is set to
                                    // STOPPED.
                                    cacheHasChanged = true;
                                }
                            }

                            if (sameTracks && isSelected) {
                                // The current row is marked STREAMING, PLAYING or PAUSED. A
                                // stopped service marks nothing, and continue also skips setting
                                // cacheHasChanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                cacheHasChanged = true;
                            }
                        }
                    }
                } else {
                    // No audio service, so no matching
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so a cancel from onStop stops
                    // it partway.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                // Same download-flag rules as above; unchanged entries continue
                                // without setting cacheHasChanged.
                                if (item.downloaded) {
                                    if (isOffline && activity.isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isOffline && activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheHasChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(cacheHasChanged);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receiver to handle broadcasts sent by the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Takes the manager's playlist after a load or an expansion. The service is asked whether
         * it held the old list before the field is replaced, since sameTracks compares against the
         * old list. A service with no list counts as holding it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameTracks;

            if ("com.selratia.belmirs.Audio546669.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                sameTracks = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // See if there's a pending playlist
                Playlist loadedPlaylist = Audio546669_PlaylistManager.getCurrentPlaylist();
                // The stored modes replace whatever modes the loaded list carried.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Done before the adapter refresh so the new list already carries the
                    // service's current index and state when the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is written back at once, which also makes it the
                    // manager's current playlist again.
                    savePlaylist();

                    // Only a service that held these tracks, or no list, is given the new object.
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Controls and the pause blink follow the adopted list.
                    updateControls();

                    // Blink the elapsed time while the service is paused on this playlist
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.selratia.belmirs.Audio546669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist wasn't loaded, so trigger expansion
                expandPlaylist();
            } else if ("com.selratia.belmirs.Audio546669.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that the expanded list is not saved here,
                // because the expand request asked for a save afterwards, and the spinner is
                // hidden.
                sameTracks = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio546669_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshing();
            } else if ("com.selratia.belmirs.Audio546669.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selratia.belmirs.Audio546669.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.selratia.belmirs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf needs a valid PlaylistStatus name. Only ERROR_EXPANDING changes the
                    // screen, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
                    }
                }
            }
        }
    }

    /**
     * Carries the current track and playback state of the service's playlist over to
     * the given playlist, then hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Without a service list, the new list is handed over as it is.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshState();
                // Callers set playlist to the new list first, so an identical service list skips
                // the index work and only the state is copied. A service list with other tracks
                // returns without any handover.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when it points at the service's
                    // current item. Otherwise the item is looked up in the new list by identity,
                    // then by URI. Example: index 4 points elsewhere and the item is at 7, so the
                    // new list's index becomes 7.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void loadPlaylist(long ageLimitMillis) {
        Intent intent = new Intent("com.selratia.belmirs.Audio546669.PlaylistManager.action.LOAD", null, this, Audio546669_PlaylistManager.class);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546669_playlist.json");
        // Age limit in milliseconds: a saved list older than this is not used, and
        // PLAYLIST_NOT_LOADED then starts an expansion.
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.belmirs.Audio546669.PlaylistManager.action.SAVE", null, this, Audio546669_PlaylistManager.class);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546669_playlist.json");
        Audio546669_PlaylistManager.setCurrentPlaylist(playlist);
        // The list is handed over through setCurrentPlaylist rather than the intent. It is set
        // first so it is in place when the service starts.
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
    	// Playing counts only for the active list. Exactly one of the two buttons is visible
    	// whenever both exist.
    	playing = playing && isPlaylistActive();
    	
        if (playButton == null) playButton = (ImageButton)findViewById(com.selratia.belmirs.R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(com.selratia.belmirs.R.id.pause);

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(com.selratia.belmirs.R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(com.selratia.belmirs.R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Shuffle on keeps the current drawable and only switches the tint to the active
                // color.
                case SHUFFLE:
                    imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(com.selratia.belmirs.R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(com.selratia.belmirs.R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(com.selratia.belmirs.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(com.selratia.belmirs.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, com.selratia.belmirs.R.attr.colorPrimary));
                    imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK uses the repeat-one drawable. Active modes are tinted with
                // toolbarTextColor, and OFF with inactiveIconColor.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(com.selratia.belmirs.R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(com.selratia.belmirs.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One toast is reused so quick mode changes replace its text instead of stacking.
     */
    private Toast toast = null;

    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(com.selratia.belmirs.R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * The label is looked up once and kept; stopBlink and the blinker do nothing until this has
     * run.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(com.selratia.belmirs.R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so saved state and the title checks
        // elsewhere still see it.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(com.selratia.belmirs.R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Stops the blinker and makes the label visible, so the time never stays hidden by the last
     * tick. Nothing stops before the label has been looked up.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
	protected void onUserLeaveHint() {
	}
}
