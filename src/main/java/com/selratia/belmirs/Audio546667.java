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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control-bar buttons and as the PlaylistAdapter's
 * item-click and context-menu listener, so row taps and long-press menus all land in methods of
 * this class.
 */
public class Audio546667 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean logEnabled = true;
    /**
     * A single static checker is shared by every instance; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code, so
        // changing the parents means editing that array.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        String analyticsTitle = getString(R.string.Audio546667_activity_title);
        return analyticsTitle;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected void setContentView() {
        // The base class calls this hook to set the layout. audio_main has to provide the
        // recycler, the music_controls stub and the control ids looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Every receiver in this class registers and unregisters through this one manager, so the
     * broadcasts stay inside the app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private CacheOwner playbackTask;
    private AudioService audioService;
    private boolean serviceBound = false;       // Indicates if the service is bound to the client
    private boolean serviceBinding = false;     // Indicates if the service is being bound to the client so we don't try to bind a second time

    /**
     * Set only by cacheConnection. While it is null, the download and delete menu actions fall
     * back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound = false;

    private AudioServiceReceiver audioReceiver;

    /**
     * Background pass that reconciles cache entries with files and playback; onStop cancels it and
     * drops the reference.
     */
    private Audio546667.CacheSyncTask cacheSyncTask;

    /**
     * The list shown by the adapter. onServiceConnected may replace it with the service's own
     * Playlist object when both describe the same playlist, and from then on both names refer to
     * one object.
     */
    private Playlist playlist;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Feature switches checked when the share action and the per-track context menu are built, and
     * again when a chosen context item is handled.
     */
    private boolean showShareAction = true;
    /**
     * True when the playlist comes from the playlist manager, which makes the options menu keep
     * its refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a showRefreshAction call made before the options menu existed; onCreateOptionsMenu
     * replays it, and the flag survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Uri of the last live stream whose info lookup reported an error; isNewHtml refuses to query
     * that uri again. volatile, so a value written by the lookup task's error callback is visible
     * to later reads on any thread.
     */
    volatile String lastBadHtml;
    /**
     * The running track-info lookup, if any; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) so onPrepareDialog knows
     * what to look up, and it is saved across recreation under "GettingTrackInfo".
     */
    AudioItem pendingItem;

    /**
     * True while the track-info dialog (id 2) is open; its OK button and its cancel listener clear
     * it.
     */
    boolean showingTrackInfo;

    /**
     * Texts shown by the track-info dialog. They are filled before showDialog(2) and written to
     * the saved state so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the dialog's scroll view; captured on save and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * When true and no explicit track was requested, track 0 is played once both the playlist and
     * the service are available; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Chooses between the playlist-manager path and the direct resource path. It is saved across
     * recreation because onCreate does not recompute it while the manager is busy and saved state
     * exists.
     */
    private boolean playlistExpandable;
    /**
     * Refresh item of the current options menu, or null when no menu has been created yet or the
     * menu has no refresh item.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast instance, created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether the title may be replaced, and it is saved across
     * recreation.
     */
    private String statusText;

    /**
     * Tint for the main controls and the time and title texts; applyThemeColors overwrites this
     * starting value from the toolbar theme or from the toolbar swatch.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state, derived from the primary
     * colour.
     */
    private int secondaryColor = -536870913;

    /**
     * Passed to AppUtils.getAppName for the share fallback text; -1 means not fetched yet, and
     * onCreate fills it once.
     */
    int deviceId = -1;

    /**
     * Returns "audio_event": "Audio" lower-cased, followed by the "_event" suffix.
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Has to be set before onStart, which registers all the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio546667_activity_title);

        // With setInflatedId(NO_ID), the inflated controls keep the id from their own layout, so
        // the later lookup of R.id.music_controls as a LinearLayout in onToolbarSwatchReady
        // depends on that layout's root carrying that id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) stub.setVisibility(View.GONE);
        }

        // Buttons are looked up lazily here and again in updatePlayPauseButtons. Each button found
        // gets this activity as its click listener, and a missing id is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler is the one view used here without a null check, so the layout has to
        // provide it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (deviceId == -1) {
            deviceId = AppUtils.getAppNameId(this);
        }

        // Ends up true when the track-info dialog was open or a lookup was running, which drops
        // the load's max age to 0 below.
        boolean updatePlaylist = false;
        if (savedState != null) {
            updatePlaylist = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = updatePlaylist;
            // The key spelling "LastBad7Html" has to match the one used in onSaveInstanceState.
            lastBadHtml = savedState.getString("LastBad7Html");

            pendingItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) updatePlaylist = true;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");

            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // Restoring the title before the service connects keeps the last shown text on screen.
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no track was requested. refreshPlaylistView or onServiceConnected consumes
            // a non-negative value once, when both the playlist and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding (for example after recreation), no
        // second request is made; the result arrives later through PlaylistManagerReceiver.
        if (!Audio546667_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio546667_track_types, R.array.Audio546667_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours. That is the default maximum age passed with the load
                // request, dropped to 0 when track-info state was restored.
                long millis = 86400000L;
                if (showingTrackInfo || updatePlaylist) {
                    millis = 0L;
                }
                loadPlaylist(millis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes and this class name as owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio546667/playlist_988814_841869_546667";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio546667_track_files, R.array.Audio546667_track_titles, R.array.Audio546667_track_descriptions, R.array.Audio546667_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.owner = getClass().getName();

                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // Without saved state the expandable flag has to be computed here; with saved state it
            // was restored above.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio546667_track_types, R.array.Audio546667_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh progress again for an expansion already under way; before the menu
            // exists this only sets startProgressWhenReady.
            if (Audio546667_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }


        // When the volume keys/buttons are pressed, this makes sure the playback volume
        // is controlled and not just the ringtone volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this same call into contentAdLayout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the primary colour from the toolbar theme instead of
        // using a given value.
        applyThemeColors(-1);
    }

    /**
     * Picks the control tints. With -1, the primary colour comes from the toolbar theme's text
     * colour and keeps its previous value when that theme attribute is unset (id 0); any other
     * value is used as given. Note that int -1 is also opaque white (0xFFFFFFFF), so a white value
     * is treated like no value. Play, pause, prev, next and the texts get the primary tint;
     * shuffle and repeat get the secondary.
     */
    private void applyThemeColors(int primaryColor) {

        if (primaryColor == -1) {
            int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeID));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }

        // The secondary colour starts equal to the primary and is replaced by the theme's
        // secondary text colour only when the toolbar theme resolves.
        this.secondaryColor = this.primaryColor;
        int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeID), this.primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowShowingText = (TextView) findViewById(R.id.track_title);
        if (nowShowingText != null) {
            nowShowingText.setTextColor(this.primaryColor);
        }

        TextView elapsedText = (TextView) findViewById(R.id.time_current);
        if (elapsedText != null) {
            elapsedText.setTextColor(this.primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Called by the base class with a toolbar swatch. A swatchRGB of -1 leaves the controls bar
     * background as it is, while the primary colour is passed on to applyThemeColors in every
     * case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int primaryColor) {
        if (swatchRGB != -1) {
            toolbarColor = swatchRGB;

            LinearLayout topLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (topLayout != null) {
                topLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread on each start, so a preference change takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags keep a second bind from starting while one is pending or established;
        // playTrack can also bind, and it sets serviceBinding itself.
        if (!serviceBound && !serviceBinding) {
            // Bind to the audio service, creating it if needed
            serviceBinding = true;
            Intent playbackIntent = new Intent("com.selratia.belmirs.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 is the same value sent with the play requests from onClick and from
            // the download-then-play path.
            playbackIntent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);

        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so one start/stop pair leaves at most one
        // registration of each.
        if (audioReceiver == null) {
            // Register a receiver for broadcasts from the AudioService
            IntentFilter filter = new IntentFilter("com.selratia.belmirs.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.belmirs.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.belmirs.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.belmirs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.belmirs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.belmirs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.belmirs.Audio546667.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.belmirs.Audio546667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.belmirs.Audio546667.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.belmirs.Audio546667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.belmirs.Audio546667.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the control bar in line with the service, or resets it to the no-track state
        // while the service is not bound yet.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on return. EXPANDED status triggers a new
        // expansion and SAVED a load with the 24-hour age limit; any other status leaves the
        // playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status1 = Audio546667_PlaylistManager.getStatus(this);

            if (status1 == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status1 == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 86400000L;
                loadPlaylist(maxAgeMilliSecs);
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
        super.onPause();

        // The scroll position, the current track and the player state are written on every pause;
        // refreshPlaylistView later reads the scroll position back.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the manager-backed playlist unless the manager is already saving or expanding, so
        // no save request overlaps that work.
        if (playlistExpandable) {
            if (!Audio546667_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) may interrupt the background pass, and per AsyncTask its onPostExecute is
        // then not run.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Either flag leads to unbinding, because a bind request still in flight also has to be
        // undone.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next setTrackTitle and refreshPlayerUi look them up
        // again; refreshPlayerUi also treats a null title view as a reason to take the service's
        // now-playing text.
        titleView = null;
        seekBar = null;

        // The manager's broadcast that would stop the refresh progress can no longer arrive once
        // the receiver is gone, so the progress is stopped here.
        hideRefreshAction();

        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    protected void onDestroy() {
        // An unfinished track-info lookup is cancelled. The binding itself ended in onStop, so
        // only the service reference is left to drop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Every key written here is read back in onCreate under the same name. pendingItem is
        // stored only while a lookup is in progress, so a non-null restored value means a lookup
        // was interrupted.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while the dialog is open;
        // otherwise no offset is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio546667_PlaylistManager to build the playlist from the four resource arrays and to
     * save it afterwards under the shared JSON file name. A fresh playlist with the folder, the
     * stored modes and this class as owner is handed over first through the manager's static
     * setCurrentPlaylist. The answer is handled in PlaylistManagerReceiver, where
     * PLAYLIST_EXPANDED and ERROR_EXPANDING hide the refresh progress shown at the end.
     */
    private void expandPlaylist() {
        // Build an intent to expand the playlist into a file.
        Intent expandIntent = new Intent("com.selratia.belmirs.Audio546667.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio546667_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio546667/playlist_988814_841869_546667";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Audio546667_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546667_track_files);
        expandIntent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546667_track_titles);
        expandIntent.putExtra("com.selratia.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546667_track_descriptions);
        expandIntent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546667_track_types);
        String filename = "Audio546667_playlist.json";
        expandIntent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", filename);
        expandIntent.putExtra("com.selratia.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Attaches the current playlist to the recycler, restores the scroll position, and then starts
     * any pending autoplay.
     */
    private void refreshPlaylistView() {
        // Make sure the recycler view exists
        if (recyclerView == null) return;

        // Connect the RecyclerView to its adapter
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as both listeners; later calls only
            // swap in the new playlist, so the listeners stay attached.
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,         // context
                    this,              // listener for item clicks
                    this,              // listener for context menu requests
                    playlist,       // the list to adapt
                    R.layout.audio_list_row_audio546667 // the layout to use for each row
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Put the list scroll position where it was before
        SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
        // listIndex is written by savePlaylistPosition into the activity's own preferences; it is
        // 0 when nothing was saved.
        if (appPrefs != null) {
            int listIndex = appPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // Example: when started with AutoPlayTrack 3 and the service stopped, track 3 plays.
            // It also plays if the service is paused on a different playlist, but a pause on this
            // same playlist is left alone. autoPlayTrack is reset in every case, so a later
            // refresh does not replay it.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing to autoplay the method ends here, and autoPlayPending is already
                // false.
                return;
            }
            autoPlayPending = false;
        }

    }

    // Call back method to get notified when a list item is clicked
    @Override
    public final void onItemClick(int position) {
        // A negative position means the adapter had no position for the row, so the click is
        // ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor and asks the service to play that index. The item is taken from
     * the adapter, so a position the adapter cannot resolve does nothing, and nothing is sent
     * while audioService is null.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {
            // The service receives this playlist before the play intent, so TRACK_INDEX refers to
            // it; startIndex and autoplay are reset as on the other explicit play paths in this
            // class.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", position);

            // Start the track indicated by the index in the track index extra of the intent
            startService(intent);

            // A null title view makes the next refreshPlayerUi take the service's now-playing text
            // instead of keeping the current title.
            titleView = null;

            // When not yet bound, the play intent itself is used for binding, and
            // onServiceConnected refreshes the controls afterwards.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * The mode settings live in this named file, which is separate from the activity preferences
     * that hold the scroll position.
     */
    private SharedPreferences getAppPreferences() {
        // Retrieve a private SharedPreferences object for this app
        SharedPreferences appPrefs = getSharedPreferences("com.selratia.belmirs.AudioActivity", MODE_PRIVATE);
        return appPrefs;
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, and
     * stores the mode name under REPEAT_MODE, where getRepeatMode reads it. commit writes
     * synchronously, so an immediate getRepeatMode sees the new value. A null or empty message
     * shows no toast: menu choices pass null, and indicator taps pass a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor ed = appPrefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, shuffling the
     * local one when switched to SHUFFLE, then updates the indicator and stores the name under
     * PLAYLIST_MODE. The toast follows the same rule as setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist savedPlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            savedPlaylist = audioService.getPlaylist();
        }

        if (savedPlaylist != null) {
            savedPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled on its own only when it does not already have
                // the local playlist's order, so the two do not end up in different orders.
                if ((playlist == null) || (!savedPlaylist.hasSameOrder(playlist))) {
                    savedPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor ed = appPrefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored name with OFF as the default. The name has to be a RepeatMode constant, as
     * written by setRepeatMode, because Enum.valueOf throws for any other. The fallbacks below run
     * only when the preferences object was null, since valueOf never returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retval = null;

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            String name = appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            retval = Playlist.RepeatMode.valueOf(name);
        }
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else if (audioService != null) {
                retval = audioService.getRepeatMode();
            } else {
                retval = Playlist.RepeatMode.OFF;
            }
        }

        return retval;
    }

    /**
     * Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retval = null;

        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            String name = appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            retval = Playlist.ShuffleMode.valueOf(name);
        }
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retval;
    }

    /**
     * Stores the first fully visible row; NO_POSITION (for example an empty list or no fully
     * visible row) is stored as 0. When a playlist exists, the player state name and the current
     * index are saved with it.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int completelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            int listIndex = 0;

            if (completelyVisibleItemPosition != RecyclerView.NO_POSITION) {
                listIndex = completelyVisibleItemPosition;
            }

            // Now save the list index position, so when the app is restarted the
            // list will be scrolled to the same place it was before.

            SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
            if (appPrefs != null) {
                SharedPreferences.Editor ed = appPrefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon; when sharing is off it is
        // removed from the menu.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured so showRefreshAction can expand it. A showRefreshAction that
        // ran before the menu existed left startProgressWhenReady set, and it is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Runs before each display of the menu, so the checked shuffle and repeat entries follow
        // the stored modes even after the indicators changed them.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem shuffleModeItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                MenuItem repeatModeItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                // default shares the OFF case, so a mode without its own entry checks the off
                // item.
                switch (mode) {
                    case OFF:
                    default:
                        repeatModeItem = repeatSubmenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatModeItem = repeatSubmenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = repeatSubmenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            // Shuffle choices leave handled false, so after the mode is set the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices need a playlist; without one nothing changes and the superclass
            // receives the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Share text prefers the service's now-playing text, unless it is empty or the
            // no_track placeholder, and appends the item's uri when the item shows it. Without a
            // service track, the playlist's current item is described; when both give nothing, the
            // app name fills the listening_to text.
            case R.id.share: {
                String message = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String sourceTitle = audioService.getNowPlayingText();
                    if ((sourceTitle != null) && (sourceTitle.length() > 0) && !sourceTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, sourceTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, deviceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            // This choice always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved before the expansion rebuilds the list, so
                // refreshPlaylistView can scroll back to it.
                savePlaylistPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
        }

        if (handled) return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same playlist as this screen's; most control updates and service commands depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean retval = false;
        if (audioService != null && playlist != null) {
            Playlist savedPlaylist = audioService.getPlaylist();
            retval = playlist.isSamePlaylist(savedPlaylist);
        }
        return retval;
    }

    // Call back method to get notified when the context menu is requested
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // The group identifies the action and the item id carries the track index, which
        // onContextItemSelected reads back with getItemId. Group 6 opens track info, 1 sets a
        // ringtone, 2 a notification sound, 3 an alarm sound, and 4 shares.
        if (playlist == null) return;

        boolean isValidTrackIndex = playlist.isValidIndex(trackIndex);
        if (!isValidTrackIndex) return;

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only when hasPhoneService reports telephony.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index. ListView.INVALID_POSITION (-1) is not a track, so that
        // item goes to the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == ListView.INVALID_POSITION) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLive();
                        // pendingItem has to be set before showDialog(3), because onPrepareDialog
                        // for that id starts the lookup from it.
                        this.pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Groups 1 to 3 share one chain. Without write-settings access, the user is first sent
            // to the settings screen and onActivityResult resumes with requestRingtonePermission;
            // with access, the storage-permission step runs at once. The group number doubles as
            // the request code that later selects ringtone, notification or alarm.
            case 1: {
                // Don't do anything if ringtone handling is disabled for this app
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                // Don't do anything if notification handling is disabled for this app
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                // Don't do anything if alarm handling is disabled for this app
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            }
            // Shares one track's describeTrack text; without a playlist or a resolvable item, a
            // toast explains why nothing is shared.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String message = describeTrack(item);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, deviceId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            // Cancels a running or queued download of this track's uri, and only while the cache
            // service is bound.
            case 13: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
            }
            // Downloads without playing, for remote items that are not live streams. When the
            // cache service is not bound, the request goes out as an AudioCacheService intent with
            // AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isRemote() && !item.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Downloads and then plays. A PendingIntent for AudioService's PLAY action carries the
            // track index, player type, playlist id, the manager's action prefix and the title,
            // plus a nested PendingIntent that loads the saved playlist file, so the service can
            // start the track after the download without this activity.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isRemote() && !item.type.isLive()) {
                        // IdGenerator supplies distinct request codes. The system shares
                        // PendingIntents whose request codes and intents match while ignoring
                        // extras, so distinct codes keep each download's play request separate.
                        int requestCode = IdGenerator.nextId();
                        String description = item.title;
                        boolean cached = false;
                        boolean autoPlay = true;
                        Intent autoPlayIntent = new Intent("com.selratia.belmirs.audio.action.PLAY", null, this,
                                AudioService.class);
                        autoPlayIntent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_MANAGER_PREFIX", Audio546667_PlaylistManager.getActionPrefix());
                        if ((description != null) && !description.isEmpty()) {
                            autoPlayIntent.putExtra("com.selratia.belmirs.extra.TITLE", description);
                        }
                        String filename = "Audio546667_playlist.json";
                        Intent requestIntent = Audio546667_PlaylistManager.createLoadIntent(this, filename);

                        autoPlayIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), requestIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item.uri, cached, autoPlay, autoPlayPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track through playTrack.
            case 14: {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause (16), stop (17) and restart (18) act on the service only when this track is
            // the current index of the playlist the service is playing.
            case 16: {
                if ((audioService != null) && (playlist != null)) {
                    boolean active = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        active = playlist.isCurrentIndex(trackIndex);
                    }
                    if (active) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null)) {
                    boolean active = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        active = playlist.isCurrentIndex(trackIndex);
                    }
                    if (active) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Restart seeks the service to 0 when the track is active, and it resets the cached
            // progress for the track's uri to 0 whenever the cache service is bound; the list is
            // redrawn only when something was reset.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean active = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        active = playlist.isCurrentIndex(trackIndex);
                    }
                    boolean changed = false;
                    if (active) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getItemUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly through the bound cache service or otherwise with
            // an AudioCacheService DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.selratia.belmirs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Handled groups return true even when their feature flag was off and nothing happened.
        return true;
    }

    /**
     * Remembers the action and track, then checks WRITE_EXTERNAL_STORAGE. When it is granted, the
     * sound is set at once and the pending values are cleared. When it is not, the permission is
     * requested, after an explanation if the system says one should be shown, and the method
     * returns with the values still pending for onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int requestCode, int trackPosition) {
        // Hold on to the values so we can retry the action if the user grants the permission
        this.pendingRequestCode = requestCode;
        this.pendingTrackPosition = trackPosition;

        // If we don't have the permission to write to the external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Check whether we should show a justification rationale for needing
            // the permission for the selected action
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first; the permission is requested if the user agrees.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode is read when the button is clicked, not when
                                // the dialog was built.
                                ActivityCompat.requestPermissions(Audio546667.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            // Cancel shares this listener through showPermissionDialog, so both
                            // the cancel button and any other button clear the pending action.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showPermissionDialog(message, okListener, cancelListener);
                return;
            } else {
                // Request the permission; the answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }

        // 1 maps to ringtone, 2 to notification and 3 to alarm; any other code does nothing apart
        // from clearing the pending values.
        switch (requestCode) {
            case 1: {
                setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }

        this.pendingRequestCode = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Both buttons use the same listener, which tells them apart by its which argument; back
     * presses and outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code equals the context-menu group, and the track comes from
        // pendingTrackPosition saved before the request. An empty grantResults array, as the
        // system gives when a request is interrupted, counts as refused.
        switch (requestCode) {
            case 1: {
                // If request is granted do the tasks that needed permission.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is granted do the tasks that needed permission.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is granted do the tasks that needed permission.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Other codes go to the superclass, and the pending values below are cleared for them
            // as well.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the saved values used between the request and confirmation call
        this.pendingRequestCode = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Shown when the app may not write system settings: explains why, and on OK opens the system
     * screen for this package with request code 50. The pending values stay set while that screen
     * is open so onActivityResult can continue; refusing or cancelling clears them.
     */
    private void requestWriteSettings(int requestCode, int trackPosition) {
        // Hold on to the values so we can retry the action if the user grants the permission
        this.pendingRequestCode = requestCode;
        this.pendingTrackPosition = trackPosition;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selratia.belmirs"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dlg) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };
        showPermissionDialog(message, settingsListener, cancelListener);
    }

    /**
     * Settings.System.canWrite exists only from API 23, so below that no runtime check is made and
     * true is returned.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if (Build.VERSION.SDK_INT >= 23) {
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }

    /**
     * Receives a live stream's metadata and opens the track-info dialog. The task and the pending
     * item are cleared at once; the rest is posted through handler because it touches dialogs and
     * views.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        metadataTask = null;
        pendingItem = null;

        final Handler activityHandler = handler;

        if (activityHandler != null) {
            activityHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String newline = System.getProperty("line.separator");

                    // StreamMetadata.empty() is compared by reference, so only that exact object,
                    // or null, takes the plain-title branch.
                    if ((result != null) && (result != StreamMetadata.empty())) {
                        // Example: item title "Radio One" and song title "Tune" give "Radio One",
                        // a blank line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate, each through a formatted string resource.
                        StringBuilder strBuilder = new StringBuilder();
                        strBuilder.append(getString(result.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        strBuilder.append(newline);
                        strBuilder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        strBuilder.append(newline);
                        strBuilder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        strBuilder.append(newline);
                        strBuilder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        strBuilder.append(newline);
                        strBuilder.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = strBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata fills no tag fields here, so artist, album and year are
                    // emptied and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri is never looked up.
     */
    private boolean isNewHtml(String sourceUri) {
        return ((sourceUri != null) && !sourceUri.equals(lastBadHtml));
    }

    /**
     * Managed dialogs: 2 is the track-info dialog, built around an inflated view kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState; 3 is the indeterminate progress
     * shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater infl = LayoutInflater.from(this);
                trackInfoView = infl.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialogBuilder.setView(trackInfoView);
                // Both closing paths clear showingTrackInfo, so the scroll offset is no longer
                // saved and a later onCreate does not force the 0 max-age load.
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = dialogBuilder.create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the lookup; removeDialog discards the dialog instead of keeping
                // it for reuse.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For 2 it fills the reused info view; for 3 it starts the lookup
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The view is reused between showings, so each optional section is made visible when
            // its text is non-empty and hidden otherwise; without the hiding branches, sections
            // from an earlier track would stay on screen.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the view has been laid out with
                        // the new text. Only the description branch restores the scroll offset.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView finalScrollView = scrollView;
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Three lookup paths. A live stream uses StreamInfoTask unless its uri failed last
            // time, in which case the dialog opens with empty metadata. Assets are read from the
            // APK, and any other item uses StreamMetadataTask on its uri. Each task is kept in
            // metadataTask so it can be cancelled.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {

                        pendingItem = item;

                        final String sourceUri = item.uri;

                        StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                            @Override
                            public void onError(String url, int code) {
                                // Remember the failing stream so it is not queried again
                                lastBadHtml = sourceUri;
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{sourceUri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingItem = item;

                // Tag results arrive here and the dialog switch is posted through handler; a null
                // or empty tag title falls back to the item's title.
                TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    metadataTask = assetTask;
                    try {
                        String sourceUri = item.uri;
                        // Example: folder "Audio546667/playlist_988814_841869_546667" with uri
                        // "intro.mp3" gives that folder, a slash, then "intro.mp3"; a null or
                        // empty folder leaves the uri alone. Without a playlist, the fixed folder
                        // is used.
                        String folder = playlist != null ? playlist.folder : "Audio546667/playlist_988814_841869_546667";
                        String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + sourceUri : sourceUri;
                        // openFd throws an IOException for a missing asset and also for an asset
                        // stored compressed in the APK; both cases end in the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Task and item are cleared here because no lookup will report back for
                        // this item.
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // The dialog still opens, with the track's own title and description.
                            handler.post(new Audio546667TrackInfoApplier(this, item));
                        }
                        return;
                    }
                }

                StreamMetadataTask remoteTask = new StreamMetadataTask(tagListener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // Nothing to look up, so close the progress dialog
            if (handler != null) {
                // The removal is posted, so it runs after showDialog has shown the dialog; a
                // removal during preparation would be followed by the show.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used when the write-settings screen was opened. Access is checked
        // again with canWriteSettings, and resultCode is not consulted; the chain resumes only
        // while an action is still pending.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackPosition != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager is treated as a phone; only a manager that reports
     * PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService() {
        boolean result = false;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            result = true;
        }

        return result;
    }

    /**
     * With external storage mounted, a playlist and a valid index, hands the item, the playlist
     * folder and the RingtoneManager type to SetRingtoneService. Live streams, and ringtones on
     * devices without telephony, are refused with a toast; the service answers with local
     * broadcasts that SetRingtoneReceiver listens for.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                boolean indexIsOK = playlist.isValidIndex(trackIndex);
                if (indexIsOK) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setIntent.putExtra("com.selratia.belmirs.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every caller in this class passes one of the three RingtoneManager types handled here; any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses joined by commas,
     * then the uri when the item shows it, all wrapped in the listening_to string. Example: title
     * "Song", artist "Band", album "Live" and no year give "Song (Band, Live)". Without a title
     * the uri alone is used, and a null item gives listening_to with an empty text.
     */
    private String describeTrack(AudioItem item) {
        String messageText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.showsUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                messageText = title;
            } else {
                String sourceUri = item.uri;
                if ((sourceUri != null) && (sourceUri.length() > 0)) {
                    messageText = item.uri;
                }
            }
        }

        messageText = getString(R.string.listening_to, messageText);

        return messageText;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands this playlist to the service and plays its current index, or index 0
                // when there is no playlist.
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
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // only the local cursor moves, and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, 
                            getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator. When no menu item exists
     * yet, the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItem itemToAnimate = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.expandActionView(itemToAnimate);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and drops any remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItem itemToStop = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.collapseActionView(itemToStop);
        }
        startProgressWhenReady = false;
    }


    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper; dialog
     * work coming from task callbacks goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index to play automatically; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it takes the service from the binder, refreshes the
     * controls, reconciles the two playlists and runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The service comes from a reference held by the binder, and the later steps check
                // it for null before use.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;

                refreshPlayerUi();

                if (audioService != null) {
                    boolean playingThisPlaylist = isPlayingThisPlaylist();
                    // A service paused on this playlist makes the elapsed time blink, as the
                    // Paused broadcast would.
                    if (playingThisPlaylist) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

                if (playlist != null) {
                    if (audioService != null) {
                        Playlist savedPlaylist = audioService.getPlaylist();
                        // When the service already holds the same playlist, this screen adopts the
                        // service's object so both share one cursor and one order. When the
                        // service holds none or an empty one, it gets this screen's playlist. A
                        // different non-empty playlist is left untouched.
                        if ((savedPlaylist != null) && (savedPlaylist.size() != 0)) {
                            if (playlist.isSamePlaylist(savedPlaylist)) {
                                playlist = savedPlaylist;
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(savedPlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        }

                        // Pending autoplay runs here when the service connects after the playlist
                        // was ready, which is the other order from refreshPlaylistView; both reset
                        // the request.
                        if (autoPlayTrack >= 0) {
                            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                                playTrack(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
                // The indicators are redrawn from the stored modes after the playlist may have
                // changed.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On each connect it sets the service's current file to
     * "audio_cache.dat" and then calls loadAndMerge with this activity's own cache file name, in
     * that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio546667_cache.dat");

        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // On disconnect the bound flag is cleared and playbackTask is dropped.
            cacheBound = false;
            playbackTask = null;
        }
    };

    // Listener class for broadcasts from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles service broadcasts only while the service plays this screen's playlist, so
         * playback of another playlist does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String responseAction = intent.getAction();

            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist) {
                return;
            }

            if ("com.selratia.belmirs.broadcast.STATE_CHANGED".equals(responseAction)) {
                // The STATE extra has to name a PlaybackState constant; Enum.valueOf throws for an
                // unknown name and for null.
                String stateName = intent.getStringExtra("com.selratia.belmirs.extra.STATE");
                intent.getIntExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Playing runs the full refreshPlayerUi, which also starts the once-per-second
                    // position updater, then shows pause and stops any blink.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Preparing shows the new title, switches to the pause button, and resets the
                    // seek bar and time to 0:00 until positions arrive.
                    case Preparing: {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // The seek bar may have been dropped in onStop, so it is looked up again. A
                    // title other than no_track is blanked.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change, so rows can reflect the playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selratia.belmirs.broadcast.POSITION_CHANGED".equals(responseAction)) {
                // The position extra is read as milliseconds and shown through TimeFormatter;
                // nothing happens while the seek bar is not cached.
                if (seekBar != null) {
                    int progressMillisecs = intent.getIntExtra("com.selratia.belmirs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progressMillisecs);
                    setCurrentTimeText(TimeFormatter.format(progressMillisecs));
                }
            } else if ("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(responseAction)) {
                String messageText = intent.getStringExtra("com.selratia.belmirs.extra.NOW_PLAYING_TEXT");
                // Example: an empty text becomes no_track. A non-empty text that arrives while the
                // service is Stopped and the title shows something other than no_track becomes an
                // empty title.
                if ((messageText == null) || (messageText.length() == 0)) {
                    messageText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            messageText = "";
                        }
                    }
                }
                setTrackTitle(messageText);
            } else if ("com.selratia.belmirs.broadcast.ERROR".equals(responseAction)) {
                // Error messages replace the title; a missing message leaves it as it is.
                String message = intent.getStringExtra("com.selratia.belmirs.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String responseAction = intent.getAction();
            if ("com.selratia.belmirs.SetRingtoneService.RINGTONE_SET".equals(responseAction)) {
            } else if ("com.selratia.belmirs.SetRingtoneService.ERROR".equals(responseAction)) {
            }
        }
    }

    // Hands a newly read playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist readPlaylist) {
        // Does nothing without a service or a read playlist. Both callers set playlist to
        // readPlaylist first, so isIdentical below compares the service's playlist with the new
        // list.
        if ((audioService != null) && (readPlaylist != null)) {
            Playlist savedPlaylist = audioService.getPlaylist();
            if (savedPlaylist != null) {
                Playlist.refreshState();
                // When the service holds a different playlist, it keeps that playlist, and the new
                // list is not handed over.
                if (!savedPlaylist.isIdentical(playlist)) {
                    if (!savedPlaylist.isSamePlaylist(readPlaylist)) {
                        return;
                    }
                    // The new list's cursor follows the service. It uses the service's own index
                    // while that still names the item being played, and otherwise the played item
                    // found in the new list by identity, then by uri. Example: a service index of
                    // -1 with the played item at position 6 of the new list gives 6.
                    int playlistIndex = savedPlaylist.getCurrentIndex();
                    if ((playlistIndex == -1) || !AudioItem.areSame(savedPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = readPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                String sourceUri = currentItem.uri;
                                playlistIndex = readPlaylist.indexOfUri(sourceUri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (readPlaylist.isValidIndex(playlistIndex)) {
                        readPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new list takes over the service's playback state.
                readPlaylist.playerState = audioService.getState();
            }
            // Unless the early return above was taken, the service ends up holding the read
            // playlist.
            audioService.setPlaylist(readPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED replace the playlist, apply the stored modes, sync the service and
         * redraw the list. LOADED also saves and refreshes the controls, while EXPANDED hides the
         * refresh progress. NOT_LOADED falls back to expanding from resources.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String responseAction = intent.getAction();
            if ("com.selratia.belmirs.Audio546667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(responseAction)) {
                // Computed before playlist is replaced: true when a service exists and holds
                // either no playlist or the same one as the old list, so the service should follow
                // the new list too.
                boolean playingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist readPlaylist = Audio546667_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list, now carrying the stored modes and the synced cursor,
                    // back through the manager.
                    savePlaylist();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.selratia.belmirs.Audio546667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(responseAction)) {
                // When no saved list could be loaded, the list is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.selratia.belmirs.Audio546667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(responseAction)) {
                // Same flow as LOADED but without saving, since the expand request already asked
                // the manager to save afterwards.
                boolean playingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist readPlaylist = Audio546667_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.selratia.belmirs.Audio546667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(responseAction)) {

            } else if ("com.selratia.belmirs.Audio546667.PlaylistManager.broadcast.ERROR".equals(responseAction)) {
                // The status extra has to name a PlaylistStatus constant. Loading and saving
                // errors end here without any change, and an expansion error only stops the
                // refresh progress.
                String statusName = intent.getStringExtra("com.selratia.belmirs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // Ask the playlist manager to load the saved playlist if it is not older than the given age
        Intent loadIntent = new Intent("com.selratia.belmirs.Audio546667.PlaylistManager.action.LOAD", null, this, Audio546667_PlaylistManager.class);
        // loadPlaylist, savePlaylist, expandPlaylist and the download-then-play load intent use
        // the same file name, so they all refer to one saved playlist.
        String filename = "Audio546667_playlist.json";
        loadIntent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.selratia.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.selratia.belmirs.Audio546667.PlaylistManager.action.SAVE", null, this, Audio546667_PlaylistManager.class);
        String filename = "Audio546667_playlist.json";
        saveIntent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", filename);
        // The list to save goes through the manager's static setCurrentPlaylist rather than the
        // intent, and it is set before the service is started.
        Audio546667_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Exactly one of play and pause is made visible. Pause shows only when playing and the service
     * plays this playlist; in every other case play shows. Each button is looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = false;

        if (isPlaying) {
            showPauseButton = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to the primary colour and keeps whatever icon is set; the
     * other modes reset the icon and use the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffle.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the plain repeat icon with the secondary tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, and both end tinted with the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is reused with its text replaced, so quick repeated taps update a single toast
     * rather than queueing several.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * The view is looked up on first use and then cached; a layout without it simply shows
     * nothing.
     */
    private void setTotalTimeText(String time_formatted) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time_formatted);
        }
    }

    private void setCurrentTimeText(String time_formatted) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time_formatted);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text is remembered and saved even when
     * no title view exists.
     */
    private void setTrackTitle(String nowShowing) {
        statusText = nowShowing;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(nowShowing);
        }
    }

    /**
     * Does nothing until setCurrentTimeText has cached the elapsed-time view.
     */
    private void stopBlink() {
        // Stop the current time text from blinking and show it
        if ((blinker != null) && (currentTimeView != null)) {
            // Make sure pending blink is cancelled
            blinker.stop();
            // Make current time visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run switches the current time between visible and invisible. stopBlink stops it and
     * leaves the time visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // blinkVisible holds the state for the next run, so with its initial false the first run
        // hides the view and the next run shows it.
        @Override
        public final void run() {
            // If current time view is not null
            if (currentTimeView != null) {
                // Blink it (toggle visibility)
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, showing 0:00 for -1, then
     * reposts itself on the seek bar every 1000 ms while the service plays. It stops rescheduling
     * once playback stops or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private void refreshPlayerUi() {
        // The seek bar is looked up on every call because onStop drops the cached one; without a
        // seek bar in the layout, nothing below runs.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The controls are live only for this playlist; otherwise they are disabled and reset
            // to no_track and 0:00.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int trackDuration = audioService.getDuration();
                    // The bar's maximum is the track duration, so positions from the service map
                    // directly onto it.
                    seekBar.setMax(trackDuration);

                    // The title is replaced only when it is not known to show anything: no cached
                    // view, no text yet, or the no_track placeholder.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String messageText = audioService.getNowPlayingText();

                        setTrackTitle(messageText);
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // The variable is reused for the duration; -1 shows 0:00 as the total time.
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        setTotalTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-per-second updater while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call. Only user drags seek, and only while this
                // playlist plays, but the elapsed text follows the drag as long as a service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean playingThisPlaylist = isPlayingThisPlaylist();
                                if (playingThisPlaylist) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // The list is redrawn so no row keeps a playing mark once the controls reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Checks whether the cached file with the given name is still on storage
    private boolean cachedFileExists(String fileName) {
        // The short-circuit order means the path is built only when a cache service is bound and
        // the name is non-empty.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Background pass that aligns the cache entries of this playlist with the files on storage and
     * with playback. owner has to be set before execute, since every step reads through it. A true
     * result asks onPostExecute to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio546667 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean retval = false;

            // Needs both a playlist and a bound cache service; without a bound audio service, only
            // the file checks further below run.
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                boolean cacheAllowed = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {
                    final boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is the item
                    // matched against, so that other playlist's playing item is not matched with
                    // items of this one.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int ndx = 0; ndx < count; ndx++) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop at the next item.
                        if (isCancelled()) break;
                        AudioItem smartItem = owner.playlist.getItem(ndx);
                        if (smartItem != null) {
                            String sourceUri = smartItem.uri;
                            boolean itemIsCurrent = smartItem.matches(currentItem);
                            if (owner.cacheService.containsItem(sourceUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(sourceUri);
                                // Reconciles the downloaded flag with the file. A flagged entry
                                // loses the flag when its file is missing or storage is
                                // unavailable. An entry in DOWNLOADED state without the flag gains
                                // it if the file exists, and otherwise drops to NONE.
                                if (cacheItem.downloaded) {
                                    // If the file has been deleted, automatically remove it from the cache
                                    if (!(cacheAllowed && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(sourceUri, false);
                                        retval = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(sourceUri, true);
                                    } else {
                                        owner.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    retval = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued downloads start when downloading is allowed, for remote
                                // items that are not live. A PLAYING or STREAMING mark on an item
                                // that is not the service's current track of this playlist becomes
                                // STOPPED.
                                if (downloadAllowed && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (smartItem.isRemote() && !smartItem.type.isLive()) {
                                        owner.cacheService.startDownload(smartItem.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !itemIsCurrent) {
                                        owner.cacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                        retval = true;
                                    }
                                }
                            }
                            // The current item of this playlist is marked STREAMING or PLAYING
                            // while the service plays, or PAUSED while it is paused, even when the
                            // cache does not contain that item.
                            if (samePlaylist && itemIsCurrent) {
                                boolean playing = owner.audioService.isPlaying();
                                if (playing) {
                                    boolean isStreaming = owner.audioService.isStreaming();
                                    if (isStreaming) {
                                        owner.cacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                    }
                                    retval = true;
                                } else {
                                    boolean paused = owner.audioService.isPaused();
                                    if (paused) {
                                        owner.cacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                        retval = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file reconciliation runs, since there
                    // is no playback to compare with.
                    int count = owner.playlist.size();
                    for (int ndx = 0; ndx < count; ndx++) {
                        if (isCancelled()) break;
                        AudioItem smartItem = owner.playlist.getItem(ndx);
                        if (smartItem != null) {
                            String sourceUri = smartItem.uri;
                            if (owner.cacheService.containsItem(sourceUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(sourceUri);
                                if (cacheItem.downloaded) {
                                    // If the file has been deleted, automatically remove it from the cache
                                    if (!(cacheAllowed && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(sourceUri, false);
                                        retval = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(sourceUri, true);
                                    } else {
                                        owner.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    retval = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return new Boolean(retval);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only when an entry changed and the task
            // was not cancelled.
            boolean refreshAdapter = ((Boolean) result).booleanValue();

            if (!isCancelled() && refreshAdapter && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
