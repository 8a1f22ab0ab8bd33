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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is the click listener for the control buttons and also the adapter's item-click and
 * context-menu listener, which is why refreshPlaylistAdapter passes this three times when it
 * creates the PlaylistAdapter.
 */
public class Audio546672 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override
    protected boolean isParentReachable() {
        // The fixed theme name is passed to the shared ParentChecker, which decides whether the
        // parent activity can be reached.
        String themeName = "material";
        return activityHelper.isReachable(this, themeName);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, so they can change without
        // touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio546672_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity uses the same checker object in
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference so a stopped
     * activity holds no running task.
     */
    private CacheSyncTask cacheTask;

    /**
     * -1 marks the value as not yet set; onCreate fills it from AppUtils.getAppNameId, and the
     * share paths pass it to AppUtils.getAppName to build the fallback share text.
     */
    int themeColor = -1;
    /**
     * Last text written to the track title by setTrackTitle. It is saved in the instance state,
     * restored in onCreate, and compared against the no_track string to decide whether a new
     * now-playing text may replace it.
     */
    private String statusText;
    /**
     * Background color from onToolbarSwatchReady, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * normalTint and accentTint are both filled by applyToolbarColors; normalTint colors the play,
     * pause, previous and next buttons and the time and title texts, accentTint colors the shuffle
     * and repeat indicators while their mode is off.
     */
    private int normalTint = -536870913;
    private int accentTint = -536870913;

    /**
     * Views cached lazily and looked up again when null. onStop sets titleView and seekBar to null
     * and playTrack also clears titleView, so the next use finds the current view through
     * findViewById.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * together with bindPending it keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; almost every playback
     * path checks it for null because it stays null until the first connection completes.
     */
    private AudioService audioService;
    /**
     * One Toast reused by showMessage, so a quick series of shuffle or repeat messages replaces
     * the text of the visible toast instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Local broadcasts stay inside this app; all three receivers are registered with this manager.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True from the moment bindService is called until onStop; it stops a second onStart from
     * binding again while the first connection is still pending.
     */
    private boolean bindPending = false;
    /**
     * Whether the track list has to be built by the playlist manager; saved in the instance state
     * and used by onRestart and onStop to decide on reloading and saving.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu item is kept in the options menu; set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;

    /**
     * When set, track 0 is played once a playlist and the service are both available; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner when it finds this set.
     */
    private boolean refreshSpinnerPending;

    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no autoplay, and both
     * refreshPlaylistAdapter and onServiceConnected reset it to -1 after handling it so it runs
     * once.
     */
    private int autoPlayIndex = -1;
    private int lastRotation = -1;
    /**
     * Set when the activity is retained for a configuration change and cleared in onPause.
     */
    private boolean retainedForConfig;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item; the spinner methods use it to
     * expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * The activity's own playlist. It is replaced by the manager's result in
     * PlaylistManagerReceiver and by the service's instance in onServiceConnected when both
     * describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Handler created with the activity, on its main thread, so background task callbacks can post
     * dialog and toast work back to the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio546672_activity_title);

        // Becomes true when a track info lookup was in progress at save time; it then forces a
        // fresh playlist load with a max age of 0.
        boolean showingHistory = false;

        // The controls bar lives in a ViewStub; -1 is View.NO_ID, so the inflated root keeps the
        // id declared in its own layout instead of taking a new one.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(-1);
            View vv = v.inflate();
            if (vv == null) {
                v.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached yet, and each gets this activity as its click
        // listener so onClick can switch on the view id.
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

        ImageButton button;

        // Previous, next, shuffle and repeat are not cached; any that the layout lacks simply get
        // no listener.
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
		}
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
		}
		
		// The layout must supply R.id.recycler because the next line dereferences it without a
		// check; setHasFixedSize(true) lets RecyclerView skip a full relayout of itself when the
		// adapter content changes.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
        if (themeColor == -1) {
            themeColor = AppUtils.getAppNameId(this);
        }

        // The keys read here must match those written in onSaveInstanceState; a changed key
        // silently restores the default value.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a track info lookup was running when the state was saved; the
            // progress dialog restored by the framework calls onPrepareDialog, which restarts the
            // lookup from this item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingHistory = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title text at once avoids a blank title until the service reports its
            // now-playing text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent i = getIntent();
        if (i != null) {
            // Only the AutoPlayTrack extra is kept; the index is used later, once both the
            // playlist and the service exist.
            autoPlayIndex = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no second request is sent; the running
        // request answers through PlaylistManagerReceiver.
        if (!Audio546672_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is decided from the track types and files arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio546672_track_types, R.array.Audio546672_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // maxAge is sent to the manager as MAX_AGE_MILLISECS: one day normally, and 0 when
                // track info was showing or being fetched at save time.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || showingHistory) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
				// A list that needs no expansion is built here synchronously from the four
				// resource arrays and shown at once without a manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This folder string is also used by expandPlaylist and as the asset path fallback
                // in onPrepareDialog; all three have to stay equal for asset lookups to find the
                // track files.
                builder.folder = "Audio546672/playlist_988814_841869_546672";
                Playlist.PlaylistBuilder pb = builder.addTracks(this, R.array.Audio546672_track_files,
                        R.array.Audio546672_track_titles, R.array.Audio546672_track_descriptions,
                        R.array.Audio546672_track_types);
                pb.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from the stored preferences so a rebuilt playlist keeps the user's
                // last shuffle and repeat choice.
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.owner = getClass().getName();
                playlist = pb.build();
                refreshPlaylistAdapter();
            }

        }
        else {
            // On a fresh start the flags are recomputed; after a restore the values saved in the
            // bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio546672_track_types, R.array.Audio546672_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running shows the spinner; the PLAYLIST_EXPANDED or ERROR
            // broadcast stops it.
            if (Audio546672_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
		
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);

        // Stores the display rotation at creation in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take the colors from the toolbar theme instead of a
        // suggested color.
        applyToolbarColors(-1);
    }

    /**
     * With -1, normalTint comes from the text color of the theme named by the toolbar_theme
     * attribute and is left unchanged when that attribute resolves to 0; any other value is used
     * directly. Because -1 is the sentinel, opaque white, whose ARGB int is also -1, is read as no
     * suggestion. accentTint starts equal to normalTint and is then replaced by the theme's
     * secondary text color, with normalTint as that lookup's fallback.
     */
    private void applyToolbarColors(int suggested) {
        View view;
        if (suggested == -1) {
            int themeRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                normalTint = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeRef));
            }
        }
        else {
            normalTint = suggested;
        }
        accentTint = normalTint;
        int themeRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeRef), normalTint);
        }
        view = findViewById(R.id.play);
        if (view != null) {
            ImageView v = (ImageView) view;
            // SRC_IN keeps the icon's alpha shape and replaces its color with the tint.
            v.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            ImageView v = (ImageView) view;
            v.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.track_title);
        if (view != null) {
            TextView v = (TextView)view;
            v.setTextColor(normalTint);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            TextView v = (TextView)view;
            v.setTextColor(normalTint);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            ImageView v = (ImageView) view;
            v.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            ImageView v = (ImageView) view;
            v.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in accentTint; updateShuffleIcon and updateRepeatIcon later
        // switch them to normalTint when their mode is on.
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ImageView v = (ImageView) view;
            v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ImageView v = (ImageView) view;
            v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.time_total);
        if (view != null) {
            TextView v = (TextView)view;
            v.setTextColor(normalTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(fg);
    }
	
	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

    @Override
	protected void onStart() {
        super.onStart();

        // Reread on each start so a change made in preferences while the activity was stopped
        // takes effect.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
			// bindPending is set before bindService so that a second onStart, or playTrack, does
			// not bind again while this connection is still pending.
			bindPending = true;
            Intent i = new Intent("com.selratia.belmirs.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so each start and stop pair registers it exactly once.
        if (audioServiceReceiver == null) {
            // The service broadcasts handled by AudioServiceReceiver: playback state, now-playing
            // text, position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.selratia.belmirs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selratia.belmirs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selratia.belmirs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selratia.belmirs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // SetRingtoneService results for the requests sent by setAsSound.
            IntentFilter intentFilter = new IntentFilter("com.selratia.belmirs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selratia.belmirs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error, handled by
            // PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.selratia.belmirs.Audio546672.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selratia.belmirs.Audio546672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selratia.belmirs.Audio546672.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selratia.belmirs.Audio546672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selratia.belmirs.Audio546672.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On the first start audioService is still null here, so the controls show the empty state
        // until onServiceConnected refreshes them again.
        refreshPlaybackControls();
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// When coming back to an expandable playlist, the manager's status decides the next step:
		// EXPANDED expands again, SAVED reloads the saved file with a one-day limit, and other
		// statuses do nothing.
		if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio546672_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

        // Saves the scroll position and player state each time the activity leaves the foreground,
        // so refreshPlaylistAdapter can scroll back to it.
        savePlaybackState();

        // onRetainCustomNonConfigurationInstance runs later, between onStop and onDestroy, so
        // clearing the flag here does not undo a retain for the same configuration change.
        retainedForConfig = false;
    }
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the content ad into the same layout that onCreate used.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onStop() {

        super.onStop();

        // The playlist is saved only when it came from the manager and the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio546672_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, and both flags are cleared so
        // the next onStart binds again.
        if (serviceBound || bindPending) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after a restart instead of keeping stale references.
        titleView = null;
        seekBar = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        // Also clears refreshSpinnerPending, so a stopped activity does not start the spinner when
        // its menu is next built.
        stopRefreshSpinner();
    }

    @Override
	protected void onDestroy() {

        // Cancels a running track info lookup so it cannot post dialogs to a destroyed activity.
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
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // flag.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys mirror the reads in onCreate. The scroll offset is written only while the info
        // dialog is showing and its view exists; otherwise onCreate reads the default 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a playlist carrying only folder, modes and owner, hands it to the manager through
     * setCurrentPlaylist, then sends EXPAND with the ids of the four resource arrays, the file
     * name and SAVE_AFTER_EXPANDING set to true. The expanded list comes back as a
     * PLAYLIST_EXPANDED broadcast that PlaylistManagerReceiver reads through getCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selratia.belmirs.Audio546672.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio546672_PlaylistManager.class);
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.folder = "Audio546672/playlist_988814_841869_546672";
        b.loadMode = Playlist.LoadMode.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.owner = getClass().getName();
        Audio546672_PlaylistManager.setCurrentPlaylist(b.build());
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546672_track_files);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546672_track_titles);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546672_track_descriptions);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546672_track_types);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546672_playlist.json");
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshSpinner();
    }
	
	/**
	 * The adapter is created once with this activity as its listeners; later calls only swap the
	 * playlist in. The list then scrolls to the listIndex saved by savePlaybackState, defaulting
	 * to 0, and any pending autoplay is tried if the service is already connected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) { return; }
		
		if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio546672));
        }
        else {
            PlaylistAdapter tla = (PlaylistAdapter) recyclerView.getAdapter();
            if (tla != null) {
                tla.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's own preferences file, separate from the shared file
        // used by getAudioPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayIndex >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or is paused on another
                // playlist. A paused track of this same playlist stays paused. The request is
                // cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int i) {
		
        // Negative indexes are ignored; RecyclerView.NO_POSITION is -1.
        if (i < 0) { return; }

        playTrack(i);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index, then reads the item through the adapter, so the adapter must
     * already be set. With an item and a service it hands over this playlist, resets startIndex
     * and autoplay, and sends the play action with TRACK_INDEX. startService keeps the service
     * running beyond the binding.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter tla = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (tla != null) {
            item = (AudioItem) tla.getItem(i);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", i);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // After onServiceDisconnected, audioService stays set but serviceBound is false, so
            // this branch binds again with the same intent.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackControls();
            }
        }
    }

    private SharedPreferences getAudioPrefs() {
		// A named preferences file rather than getPreferences, so the shuffle and repeat modes are
		// read back by any activity using the same name.
		return getSharedPreferences("com.selratia.belmirs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then stores its name under
     * REPEAT_MODE with a synchronous commit. The options menu passes null as the message, so only
     * the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * The activity's list is shuffled here. The service's list is shuffled separately only when
     * hasSameOrder reports another order, so one track order is not shuffled twice. The
     * mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling happens only when switching to SHUFFLE; switching to SEQUENTIAL only
                // changes the mode field here.
                playlist.shuffle();
            }
        }
        Playlist p = null;

        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !p.hasSameOrder(playlist);
                }
                if (shuffle) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Enum.valueOf either returns a constant or throws IllegalArgumentException for a
            // stored name outside the enum, so the fallbacks below run only when getAudioPrefs
            // returns null.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Stored under PLAYLIST_MODE with SEQUENTIAL as the default; as in getRepeatMode,
            // valueOf never returns null, so the fallbacks apply only without a preferences
            // object.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved. For example, with row 3 partly scrolled off
            // and row 4 the first whole row, 4 is stored; when no row is fully visible the result
            // is NO_POSITION (-1) and 0 is stored.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) { i = 0; }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", i);
                    if (playlist != null) {
                        // The player state name and current index are written next to the scroll
                        // position whenever a playlist exists.
                        ed.putString("playerState", playlist.playerState.name());
                        int ci = playlist.getCurrentIndex();
                        ed.putInt("currentTrack", ci);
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

        // With sharing on, the share item is forced into the action bar with the share icon; with
        // it off the item is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Its reference is stored so
        // startRefreshSpinner can expand it, and a spinner asked for before the menu existed is
        // started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = null;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.shuffle_mode_off;
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                // ONE_TRACK checks single, ALL_TRACKS checks all, and every other mode leaves
                // "off" checked.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // Saves the scroll position and player state first, so refreshPlaylistAdapter can
                // return to the same row once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.share: {
                // Share text is the service's current title and URL when it has a track. Otherwise
                // it is the activity's current item, and failing that a line with the name from
                // AppUtils.getAppName. The no_track placeholder title is never shared.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, text);
                    }
                    AudioItem item_ = audioService.getCurrentItem();
                    if (item_ != null && item_.showsUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item_.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }

                // Fallback share text built from AppUtils.getAppName when no description came
                // back.
                if (listeningTo.length() == 0) {
                    String theme = AppUtils.getAppName(this, themeColor);
                    listeningTo = getString(R.string.listening_to, theme);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
            }
            break;

            // Shuffle entries leave handled false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;

            case R.id.repeat_mode_all: {
                handled = false;
                // Without a playlist the repeat entries are not applied and fall through to the
                // superclass.
                if (playlist == null) { break; }
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

            case R.id.repeat_mode_off: {
                handled = false;
                if (playlist == null) { break; }
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

            case R.id.repeat_mode_single: {
                handled = false;
                if (playlist == null) { break; }
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    // Stop is sent to the service's own stop action; with no service the item is
                    // still reported as handled.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is connected and its playlist is the same playlist as the
        // activity's; the UI follows the service's state only in that case.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Each entry's group id selects the action and its item id carries the list position, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone (only on devices with telephony),
     * 2 notification sound, 3 alarm sound, 4 share. An invalid position adds nothing; a null item
     * still gets the sound and share entries under a generic header.
     */
    @Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id is the row position set by onCreateItemContextMenu; -1 marks an entry that
        // is not for a row.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        if (menuItem.getGroupId() == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    item.type.isLive();
                    // pendingItem must be set before showDialog(3), because onPrepareDialog for
                    // dialog 3 starts the lookup from it.
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 first need permission to write system settings; if that is already
            // granted the flow goes straight to the storage permission step. The group id becomes
            // the request type and the position the request code.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
            }
            break;

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
            }
            break;

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
            }
            break;

            // The share text comes from describeItem for the chosen row, not from the currently
            // playing track; without a playlist or item a toast explains why nothing is shared.
            case 4: {
            	if (shareEnabled) {
            		Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String listeningTo = describeItem(item);
							if (listeningTo.length() == 0) {
								String theme = AppUtils.getAppName(this, themeColor);
								listeningTo = getString(R.string.listening_to, theme);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			}
			break;

			// Download then play, only for remote items that are not live streams. The play intent
			// for the service is wrapped in a PendingIntent, and a second PendingIntent for
			// reloading the saved playlist is put inside it. Each gets a new request code from
			// IdGenerator, because PendingIntents for the same component with equal request codes
			// are treated as the same one.
			case 11: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isRemote() && !item.type.isLive()) {
						int action_id = IdGenerator.nextId();
						Playlist p = playlist;
						String trackTitle = item.title;
						Intent intent = new Intent("com.selratia.belmirs.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", position);
						intent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
						if (p != null) {
							intent.putExtra("com.selratia.belmirs.extra.PLAYLIST_ID", p.id);
						}
						intent.putExtra("com.selratia.belmirs.extra.PLAYLIST_MANAGER_PREFIX", Audio546672_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							intent.putExtra("com.selratia.belmirs.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio546672_PlaylistManager.createLoadIntent(this, "Audio546672_playlist.json");
						intent.putExtra("com.selratia.belmirs.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent pi = PendingIntent.getService(this, action_id, intent, 0);

						if (pi != null) {
							// A connected cache service queues the download directly; otherwise
							// AudioCacheService is started with a DOWNLOAD intent carrying the
							// URL, autoplay flag and play PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(item.uri, false, true, pi);
							} else {
								Intent audioCacheIntent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								audioCacheIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", item.uri);
								audioCacheIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", true);
								audioCacheIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY_INTENT", pi);
								startService(audioCacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

			// Download without autoplay for remote, non-live items, directly or through a DOWNLOAD
			// intent with AUTOPLAY false.
			case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri);
                        }
                        else {
                            Intent audioCacheIntent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", item.uri);
                            audioCacheIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", false);
                            startService(audioCacheIntent);
                        }
                    }
                }
            }
            break;

            // Cancelling works only through a connected cache service; with no connection nothing
            // happens.
            case 13: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
            }
            break;

            // Groups 14 and 15 both play the row through playTrack.
            case 14: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Pause and stop (groups 16 and 17) act only when the service plays this playlist and
            // the position is its current track.
            case 16: {
                if (audioService != null) {
                    boolean enabled = false;
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                enabled = true;
                            }
                        }
                    }
                    if (enabled) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case 17: {
				if (audioService != null) {
					boolean enabled = false;
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								enabled = true;
							}
						}
					}
					if (enabled) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;

			// Resets the stored progress of the track to 0. If the service plays this playlist at
			// its current track, it also seeks to 0. The list repaints only when some reset
			// happened.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean enabled = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							enabled = true;
						}
					}
					if (enabled) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						enabled = true;
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getItemUri(position), 0);
							enabled = true;
						}
					}
					else {
                        if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getItemUri(position), 0);
							enabled = true;
                        }
                    }
                    if (enabled) {
						RecyclerView lv  = recyclerView;
						RecyclerView.Adapter wrapper = lv.getAdapter();
						if (wrapper != null) {
							wrapper.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			// Deletes the cached copy of the row's file, directly or through a DELETE intent to
			// AudioCacheService.
			case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                        }
                        else {
                            Intent audioCacheIntent = new Intent("com.selratia.belmirs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", item.uri);
                            startService(audioCacheIntent);
                        }
                    }
                }
            }
            break;

            default:
                // Groups not handled here go to the superclass, which then decides the return
                // value.
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Carry the sound action (1 to 3) and row position across the permission dialog, the settings
     * screen and the permission result; -1 means none, and every end of the flow sets both back to
     * -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestCode = -1;

    /**
     * With WRITE_EXTERNAL_STORAGE already granted, the sound is set at once, mapping request type
     * 1 to sound type 1, 2 to 2 and 3 to 4. Otherwise the system request uses the request type as
     * its code, so onRequestPermissionsResult knows which sound to set, and the rationale dialog
     * is shown first when the framework says one is due.
     */
    private void requestStoragePermission(int requestType, int requestCode) {
        pendingRequestType = requestType;
        pendingRequestCode = requestCode;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from the field at click time, which
                                    // still holds the value stored above unless the dialog was
                                    // dismissed.
                                    ActivityCompat.requestPermissions(Audio546672.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType); break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestCode = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestCode = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            switch (requestType) {
                case 1:
                    setAsSound(requestCode, 1); break;
                case 2:
                    setAsSound(requestCode, 2); break;
                case 3:
                    setAsSound(requestCode, 4); break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestCode = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel; it tells them apart by the button constant it
        // receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1, 2 and 3 set sound types 1, 2 and 4 for the row kept in pendingRequestCode.
     * An empty grantResults array, which happens when the request is interrupted, sets nothing.
     * The pending fields are cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, 1);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, 2);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, 4);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    /**
     * OK opens the system screen for this package's write-settings permission with request code
     * 50; onActivityResult continues from there by checking the permission again.
     */
    private void requestWriteSettings(int requestType, int requestCode) {
        pendingRequestType = requestType;
        pendingRequestCode = requestCode;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selratia.belmirs"));
                        startActivityForResult(intent, 50); break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        });
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so true is returned;
     * from API 23 on, Settings.System.canWrite reports the user's current choice.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    /**
     * Contents of the track info dialog (id 2), filled by showTrackInfo and saved and restored
     * with the instance state so the dialog survives a configuration change.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * pendingItem is the row whose info is being fetched and pendingTask the running lookup; both
     * are cleared when the result arrives or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * volatile, so a value written on one thread is seen by the others; hasNewLastHtml compares
     * stream URLs with it.
     */
    volatile String lastBadHtml;

    /**
     * May be called from a background task's callback, so the UI work is posted to the main
     * thread's handler. It closes the progress dialog, fills the track info fields and shows
     * dialog 2. With stream metadata and a song title, the title becomes the item title, two line
     * separators and the song title, for example "Radio One", a blank line, then "Song A".
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // StreamMetadata.empty() is compared by reference. For it, or for null, only
                    // the item title is shown and the stream section stays hidden.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String line_separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line_separator + line_separator + metadata.getSongTitle();
                        }
						else {
							trackInfoTitle = item.title;
						}
						int statusId;
						// A non-zero online field selects the online status string; 0 selects
						// offline.
						if (metadata.online != 0) {
							statusId = R.string.metadata_status_online;
						}
						else {
							statusId = R.string.metadata_status_offline;
						}
						String statusStr = getString(statusId);
						String current = getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String max = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
						// The stream section is five lines: status, current and unique listeners,
						// peak, maximum and bitrate.
						trackInfoShoutcast = statusStr + line_separator + current + line_separator + peak +
								line_separator + max + line_separator + bitrate;
					}
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
					trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; a null URL gives false, and
     * while lastBadHtml is null every non-null URL counts as new.
     */
    private boolean hasNewLastHtml(String html) {
        boolean newLast = false;
        if (html != null && !html.equals(lastBadHtml)) {
            newLast = true;
        }
        return newLast;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            // track info modal

            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog ad = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // asking for the dialog to be shown again after a restore.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return ad;
            }

            // track info modal progress

            case 3: {
                // An indeterminate progress dialog shown while the lookup runs; cancelling it
                // cancels the task and removes the dialog so the next showDialog(3) builds a fresh
                // one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown, including when the framework restores it after a
     * configuration change. For dialog 2 the title falls back to track_has_no_title, and each
     * optional section shows its heading, divider and text only when its text is non-empty,
     * otherwise all three are GONE.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        }
                        else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling earlier would be limited by the old content height.
							final ScrollView a = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (a != null) {
                                a.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        a.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        else if (id == 3) {
            // Showing dialog 3 starts the lookup for pendingItem. A live stream fetches stream
            // metadata unless its URL equals lastBadHtml; in that case unknown metadata is shown
            // at once. Other items read their tags from the assets or from the URL.
            final AudioItem item = pendingItem;
            if (item != null) {
				if (item.type.isLive()) {
					boolean newLast = hasNewLastHtml(item.uri);
					if (newLast) {
						pendingItem = item;
						StreamInfoTask.DownloadListener listener = new Audio546672DownloadCallback(this, item);
						StreamInfoTask getStreamMetadataTask = new StreamInfoTask(listener);
						pendingTask = getStreamMetadataTask;
						getStreamMetadataTask.execute(item.uri);
					}
					else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
                else {
                    pendingItem = item;
					TrackInfoTask.Listener trackInfoListener = new Audio546672TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(trackInfoListener);
						pendingTask = task;
                        try {
                        	String url = item.uri;
                        	// Asset items sit under the playlist folder, for example folder
                        	// "Audio546672/playlist_988814_841869_546672" and uri "intro.mp3" give
                        	// "Audio546672/playlist_988814_841869_546672/intro.mp3"; an empty or
                        	// null folder leaves the uri as it is.
                        	String path = playlist != null ? playlist.folder : "Audio546672/playlist_988814_841869_546672";
							if (path != null && !"".equals(path)) {
								url = path + "/" + url;
							}
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the failure path below.
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // On failure the pending state is cleared and, on the main thread, the
                            // progress dialog is removed and a failure toast shown.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio546672.this, R.string.track_info_failed, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Items that are neither live nor assets have their tags read from the URL
                        // by a StreamMetadataTask.
                        StreamMetadataTask task = new StreamMetadataTask(trackInfoListener);
						pendingTask = task;
						task.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed and a failure toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio546672.this, R.string.track_info_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the write-settings screen. The decision uses canWriteSettings
        // rather than resultCode; when permission is now granted and an action is pending, the
        // flow goes on to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestCode != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestCode);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // False only when the device reports PHONE_TYPE_NONE; a missing TelephonyManager is
        // treated as having telephony.
        return (tm == null ||
            tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * type is 1 for ringtone, 2 for notification sound and 4 for alarm, matching getSoundTypeName.
     * Mounted external storage, a valid row, a non-live item and, for ringtones, telephony are
     * required; each failure shows its own toast. The work is then handed to SetRingtoneService
     * with the item, the playlist folder and the type.
     */
    private void setAsSound(int item, int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(item)) {
                    audioItem = playlist.getItem(item);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        String typeDesc = getSoundTypeName(type);
                        String warning = getString(R.string.unable_to_set_live_stream, typeDesc);
                        Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    String playlistFolder = playlist.folder;
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_FOLDER", playlistFolder);
                    intent.putExtra("com.selratia.belmirs.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeDesc = getSoundTypeName(type);
            String warning = getString(R.string.unable_to_set_no_external_storage, typeDesc);
            Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException, which the
     * callers avoid by mapping request types 1, 2 and 3 to these values.
     */
    private String getSoundTypeName(int type) {
        String typeName = "";
        switch (type) {
            case 1: {
                typeName = getString(R.string.ringtone);
            }
            break;

            case 2: {
                typeName = getString(R.string.notification_sound);
            }
            break;

            case 4: {
                typeName = getString(R.string.alarm_sound);
            }
            break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    // Builds the "listening to" share text: title (artist, album, year) and the URL if there is one.
    private String describeItem(AudioItem item) {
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
                // Details go in parentheses, separated by commas and in the order artist, album,
                // year. For example, title "Song", no artist, album "LP", year "1999" gives "Song
                // (LP, 1999)"; only artist "Band" gives "Song (Band)".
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
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // When the item shows its URL, the URL follows the title after one space.
                if (item.showsUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                // Without a title the URL alone is used, and with neither the text stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to format string even when the text is empty.
        return getString(R.string.listening_to, text);
    }

    // Hands the new playlist to the service, keeping the playing track selected when the service already plays this playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.refreshState();
                // Both callers assign playlist = newPlaylist first, so here playlist and
                // newPlaylist are the same object. A service playlist that is not the same
                // playlist as the new one makes the method return without handing anything to the
                // service.
                if (!oldServicePlaylist.isIdentical(playlist)) {
                    if (!oldServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is kept when its item still matches the
                    // track the service is playing. Otherwise the playing item is searched in the
                    // new list, first as an item and then by URL; for example, an old index of -1
                    // with the service playing X at position 6 of the new list makes 6 the current
                    // index.
                    int indexOfPlaying = oldServicePlaylist.getCurrentIndex();
                    if (indexOfPlaying == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(indexOfPlaying), audioService.getCurrentItem())) {
                        AudioItem similarItem = audioService.getCurrentItem();
                        if (similarItem != null) {
                            indexOfPlaying = newPlaylist.indexOf(similarItem);
                            if (indexOfPlaying == -1) {
                                indexOfPlaying = newPlaylist.indexOfUri(similarItem.uri);
                            }
                        }
                        else {
                            indexOfPlaying = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(indexOfPlaying)) {
                        newPlaylist.setCurrentIndex(indexOfPlaying);
                    }
                }
                // The new playlist takes the service's playback state so the adapter can mark the
                // playing row.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED swap in the manager's playlist, keep the
     * stored modes, sync it to the service and refresh the list and icons; LOADED also saves the
     * list back and refreshes the controls, while EXPANDED stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.belmirs.Audio546672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    // wasPlaying compares the service's playlist with the old local one before it
                    // is replaced; it is also true when the service has no playlist, and false
                    // whenever audioService is null, which guards the later dereference.
                    wasPlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                // Modes are read before the swap so the stored preferences override whatever modes
                // the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio546672_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving also makes this playlist the manager's current one.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackControls();
                    // A paused service on this playlist makes the time blink, as it does after a
                    // Paused broadcast.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.selratia.belmirs.Audio546672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no playlist loaded, the list is rebuilt by expanding it from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.selratia.belmirs.Audio546672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    wasPlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio546672_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager has no playlist to give, so the spinner does not keep
                // running.
                stopRefreshSpinner();
            }
            else if ("com.selratia.belmirs.Audio546672.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.selratia.belmirs.Audio546672.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.selratia.belmirs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name outside the
                    // enum. Only ERROR_EXPANDING needs handling, since expanding is the only work
                    // that shows the spinner.
                    PlaylistStatus parsedStatus = PlaylistStatus.valueOf(status);
                    switch (parsedStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                        }
                        break;
                        case ERROR_LOADING: {

                        }
                        break;
                        case ERROR_SAVING: {

                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            // The service comes from the binder's serviceRef, and serviceBound is set only now.
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            refreshPlaybackControls();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // If the service already holds a non-empty list that is the same playlist, the
            // activity adopts that very object so both share one current index and track order,
            // and the adapter shows it. A null or empty service list receives the local playlist.
            // A different non-empty list is left in the service untouched.
            if (playlist != null && audioService != null) {
                Playlist oldServicePlaylist = audioService.getPlaylist();
                if (oldServicePlaylist != null && oldServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(oldServicePlaylist)) {
                        playlist = oldServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter tla = (PlaylistAdapter) recyclerView.getAdapter();
                        if (tla != null) {
                            tla.setPlaylist(oldServicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay requested by the launching intent runs here once the service is bound.
                // The index is then cleared so a later rebind does not replay it. As in
                // refreshPlaylistAdapter, playback already running on this playlist is not restarted.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // autoPlayPending starts track 0 without the stopped or paused check used for
                    // an explicit index.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are redrawn after connecting, since the modes may have been applied to the
            // service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference, which is why playTrack
            // checks serviceBound to decide whether to bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            // Once connected, the cache service first gets "audio_cache.dat" as its current file
            // and then merges the data in CACHE_FILE.
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILE);

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The cache service reference is kept on disconnect; only the bound flag and
            // trackInfoTask are cleared.
            cacheBound = false;
            trackInfoTask = null;
        }
    };

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text is still saved and
        // restored.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops the blinker and makes the time visible again in case a tick left it hidden.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * blinkVisible is the visibility the next tick applies, toggled after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Each run of the Runnable switches the current time view between visible and invisible;
     * resetTitleBlink stops it and makes the time visible again.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position; -1 means unknown and shows "0:00", with setProgress clamping the
     * negative value to the bar's minimum. The Runnable posts itself again every 1000 ms while the
     * service is playing, so the chain ends once playback stops or the seek bar or service is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeStr = TimeFormatter.format(position);
                        setCurrentTimeText(timeStr);
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTotalTimeText(String text) {
        // Looked up lazily and kept; both time setters do nothing when the layout has no such
        // view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            // The single toast is created on first use with empty text and then reused with
            // setText.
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
	 * With the refresh item present its action view is expanded now; otherwise the request is
	 * remembered and onCreateOptionsMenu starts the spinner when it builds the menu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerPending = false;
		}
		else {
			refreshSpinnerPending = true;
		}
	}

	/**
	 * Collapses the action view if there is one and in every case drops a remembered request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerPending = false;
	}

	/**
	 * The seek bar is looked up again on each call. When the service is not playing this playlist
	 * the controls are reset to the empty state with the no_track title; otherwise they show the
	 * service's track, position and duration, start the progress updater while playing, and attach
	 * a seek listener.
	 */
	private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView lv  = recyclerView;
                RecyclerView.Adapter wrapper = lv.getAdapter();
                if (wrapper != null) {
                    wrapper.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no text has been
					// set yet, or it still shows the no_track placeholder, so the text last set by
					// a broadcast is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeStr = TimeFormatter.format(position);
						setCurrentTimeText(timeStr);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					// A duration of -1 means unknown and shows "0:00".
					if (duration != -1) {
						String durationStr = TimeFormatter.format(duration);
						setTotalTimeText(durationStr);
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist;
						// the time label follows the thumb in any case.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								String timeStr = TimeFormatter.format(progress);
								setCurrentTimeText(timeStr);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

    /**
     * Asks the manager to load the saved playlist file, accepting it only within the given age;
     * the answer arrives as a LOADED, NOT_LOADED or ERROR broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selratia.belmirs.Audio546672.PlaylistManager.action.LOAD", null, this, Audio546672_PlaylistManager.class);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546672_playlist.json");
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.belmirs.Audio546672.PlaylistManager.action.SAVE", null, this, Audio546672_PlaylistManager.class);
        intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546672_playlist.json");
        // The intent carries only the file name, so the playlist to save is handed over through
        // the manager's current-playlist slot before the service starts.
        Audio546672_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only when playing and the service plays this playlist; the two buttons are
        // shown one at a time.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * SHUFFLE draws in normalTint and keeps the current drawable; SEQUENTIAL and any other mode
     * reset the shuffle icon and draw it in accentTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes draw the repeat icon in accentTint; ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS keeps the repeat icon, both in normalTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a cache service or with an empty name; otherwise the file at the path the
        // cache service gives for the name must exist.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    @Override
    public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the local playlist's current index, or 0 when there is no playlist.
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
				// While the service plays this playlist, previous and next are forwarded to it.
				// Otherwise they only move the local playlist's current index and repaint the
				// list, without starting playback.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView lv = recyclerView;
						RecyclerView.Adapter wrapper = lv.getAdapter();
						if (wrapper != null) {
							wrapper.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView lv = recyclerView;
						RecyclerView.Adapter wrapper = lv.getAdapter();
						if (wrapper != null) {
							wrapper.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
							R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
							R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
				// mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
								R.string.repeating_current_song));
					}
					break;

					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
								R.string.repeating_all_songs));
					}
					break;

					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(
								R.string.repeat_is_off));
					}
					break;

					default:
						break;
				}
			}
		}
    }

    /**
     * Reconciles the cache entry of each playlist item with the cached file's presence and with
     * the service's playback state on a background thread, and returns whether any entry changed.
     * The activity field must be set before execute. wifi holds NetworkState.isStorageAvailable()
     * and metered holds NetworkState.isDownloadAllowed().
     */
    final class CacheSyncTask extends AsyncTask {
        Audio546672 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean interesting = false;
            Playlist playlist_ = activity.playlist;
            if (playlist_ != null && activity.audioCacheService != null) {
                boolean wifi = NetworkState.isStorageAvailable();
                boolean metered = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (isSamePlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        serviceItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each row, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameTrack = item.matches(serviceItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // An entry marked downloaded loses the mark unless wifi holds
                                    // and its file exists; an entry in state DOWNLOADED without
                                    // the mark gains it under the same test and is reset to NONE
                                    // otherwise.
                                    if (!(wifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        interesting = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    interesting = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With metered true, queued remote non-live items start
                                // downloading; PLAYING or STREAMING entries for any track the
                                // service is not playing on this playlist become STOPPED.
                                if (metered && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isSameTrack)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    interesting = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service; any other service state leaves the entry
                            // unchanged.
                            if (isSamePlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                interesting = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service only the downloaded-flag reconciliation runs, and only
                    // rows whose entry changes mark the result as interesting.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                interesting = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            return new Boolean(interesting);
        }

        @Override
        protected final void onCancelled() {}

        @Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread and repaints the list only when the task was not cancelled
			// and some entry changed.
			boolean interesting = ((Boolean) result).booleanValue();
			if (!isCancelled() && interesting && activity.recyclerView != null) {
				RecyclerView.Adapter wrapper = activity.recyclerView.getAdapter();
				if (wrapper != null) {
					wrapper.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Reflects service broadcasts in the controls, but only while the service plays this playlist;
     * broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
                return;
            }
			if ("com.selratia.belmirs.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.selratia.belmirs.extra.STATE");
                intent.getIntExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
				// valueOf throws for a state name outside the enum and for a missing extra.
				switch (AudioService.PlaybackState.valueOf(name)) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        resetTitleBlink();
                        // On Stopped the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Playing: {
                        // Playing refreshes all controls, which also restarts the progress
                        // updater.
                        refreshPlaybackControls();
                        updatePlayButtons(true);
                        resetTitleBlink();
                    }
                    break;
                    // While preparing, the title shows the new track and the pause button appears
                    // before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    // Pausing starts the blinker, so the time blinks while paused.
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                	default:
                		break;
                }
                // The list is repainted after every state change so the rows can reflect the new
                // state.
                RecyclerView lv  = recyclerView;
                RecyclerView.Adapter wrapper = lv.getAdapter();
                if (wrapper != null) {
                    wrapper.notifyDataSetChanged();
                }
            }
			else if ("com.selratia.belmirs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing, which moves the bar to the
                    // start.
                    int position = intent.getIntExtra("com.selratia.belmirs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeStr = TimeFormatter.format(position);
                    setCurrentTimeText(timeStr);
                }
            }
			else if ("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selratia.belmirs.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. With the service stopped, a title
                // other than the placeholder is blanked instead of showing the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
			else if ("com.selratia.belmirs.broadcast.TRACK_CHANGED".equals(action)) {
            }
			else if ("com.selratia.belmirs.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.selratia.belmirs.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Cache data file merged into the cache service by cacheConnection.
     */
    private static final String CACHE_FILE = "Audio546672_cache.dat";
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheOwner trackInfoTask;
    /**
     * Null until cacheConnection connects; the context-menu cache actions fall back to starting
     * AudioCacheService with intents while it is null.
     */
    private AudioCacheService audioCacheService;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
		}
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService, which
     * setAsSound starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if ("com.selratia.belmirs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
			else if ("com.selratia.belmirs.SetRingtoneService.ERROR".equals(action)) {
            }
		}
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void onUserLeaveHint() {}

    /**
     * Both are set in onCreate; several methods use recyclerView without a null check and rely on
     * that having happened.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

}
