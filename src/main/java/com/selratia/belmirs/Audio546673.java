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
 * Receives clicks for the transport and mode buttons through onClick, and row taps and long-press
 * menus through the two PlaylistAdapter interfaces; updateAdapter passes this activity as all
 * three listener arguments when it builds the adapter.
 */
public class Audio546673 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * whether the parent keyed "material" can be reached from here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	/**
	 * Names of the classes that count as parents, read from a string-array resource each time the
	 * base activity asks.
	 */
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	/**
	 * The analytics title is the same string resource that onCreate uses for the toolbar title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio546673_activity_title); }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * The audio_main layout must provide R.id.recycler, because onCreate configures it without a
	 * null check; the music controls are added later by inflating a view stub.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background color for the controls bar, taken from onToolbarSwatchReady; it is only replaced
	 * when a swatch other than 0xffffffff arrives.
	 */
	private int swatchColor;

	/**
	 * True once playerConnection has delivered the service; onServiceDisconnected and onStop clear
	 * it.
	 */
	private boolean serviceBound = false;
	/**
	 * Set just before bindService so a second onStart does not bind again while the first bind is
	 * still pending; onStop clears it together with serviceBound after unbinding.
	 */
	private boolean serviceBinding = false;
	/**
	 * Service reference taken from the binder's serviceRef; it stays null until the first
	 * connection, keeps its value on disconnect, and is set to null in onDestroy.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Phase of the paused-time blink; each blinker tick applies it and then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
	 * in instance state and can be compared with the no_track string.
	 */
	private String statusText;
	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as the dialog
	 * work in showTrackInfoDialog, run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Background cache reconciliation; onStop cancels it with interruption and drops the
	 * reference.
	 */
	private Audio546673.CacheSyncTask cacheTask;
	/**
	 * Set by cacheConnection; when audioCacheService is non-null cache actions call it directly,
	 * otherwise several context-menu actions send started-service intents instead.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Registered in onStart and unregistered in onStop, so manager results broadcast while the
	 * activity is stopped are not delivered to it.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the track arrays hold expandable entries, so the list is loaded, expanded and
	 * saved through Audio546673_PlaylistManager instead of being built inline; it gates saving in
	 * onStop and reloading in onRestart, and is saved under the key "PlaylistIsExpandable".
	 */
	private boolean playlistLoaded;
	/**
	 * When true, a track is played once both the playlist and the service are available; onCreate
	 * starts it as false.
	 */
	private boolean autoPlayPending;
	/**
	 * The list shown in the recycler; after a service connection with a matching list it is
	 * replaced by the service's own object, so both work on one current index and order.
	 */
	private Playlist playlist;
	protected RecyclerView recycler;
	/**
	 * Its first fully visible position is saved as "listIndex" in savePlaybackState and scrolled
	 * back to in updateAdapter.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view is expanded as a busy indicator; null before the menu
	 * exists or when the refresh action was removed.
	 */
	private MenuItem refreshItem;

	/**
	 * Flags gating the context-menu entries and the share toolbar action; all start true and this
	 * class only reads them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Tint for enabled controls and for an active shuffle or repeat mode; applyToolbarColors
	 * replaces this starting value from the toolbar theme or a given primary color.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; the theme's secondary
	 * text color when the toolbar theme resolves, otherwise equal to activeColor.
	 */
	private int inactiveColor = 0xdfffffff;

	/**
	 * Content view of track-info dialog 2, inflated in onCreateDialog and searched in
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * True while dialog 2 is meant to be visible; its OK button and cancel listener clear it, and
	 * onCreate uses it to pick a zero maximum age when reloading the playlist.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the dialog's content; each one that is null or empty hides its
	 * heading, divider and text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Running metadata lookup behind dialog 3; cleared when a result is shown, when the progress
	 * dialog is cancelled, and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched; saved as a parcelable so that after recreation onCreate
	 * treats a lookup as still in progress.
	 */
	AudioItem pendingItem;
	/**
	 * URL of the last stream whose info lookup failed with an HTTP or status error; volatile, so a
	 * write made by TrackInfoDownloadListener.onError on another thread is seen by later readers.
	 * Saved under "LastBad7Html".
	 */
	volatile String lastBadUrl;
	/**
	 * Set when a refresh animation is requested before refreshItem exists; onCreateOptionsMenu
	 * then starts the animation, which clears the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu action is kept; set from the same expandability test as
	 * playlistLoaded or restored from the bundle.
	 */
	private boolean needRefreshAction;

	/**
	 * Set in onRetainCustomNonConfigurationInstance; onPause resets it to false.
	 */
	private boolean retainingConfig;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheOwner pendingLoader;

	/**
	 * Resource id of the app's name, resolved once in onCreate; -1 means not yet resolved. Used in
	 * share text when there is no track to mention.
	 */
	int appLabelId = -1;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one already shown
	 * instead of queueing another.
	 */
	private Toast toast = null;

	/**
	 * Request code and playlist position waiting on the permission dialogs or the system
	 * write-settings screen; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Codes 1 to 3 name the sound type: they are the permission request codes and also select the
	 * RingtoneManager type in requestSoundPermissionAndSet and onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Request code for the write-settings screen started in requestWriteSettingsAndSet and checked
	 * in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// maximum age of the saved playlist: one day
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	/**
	 * Display rotation recorded at creation; it stays -1 if no default display is returned.
	 */
	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; whichever of
	 * onServiceConnected and updateAdapter first sees both the service and the playlist resets it
	 * to -1, so it is applied at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService: on connect it repaints the controls, reconciles this activity's
	 * playlist with the one the service holds, applies any pending autoplay and repaints the mode
	 * icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder sBinder = (ServiceBinder) iBinder;
			// serviceRef.get() can yield null, so each step below that touches audioService checks
			// it first.
			audioService = (AudioService) sBinder.serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// A paused service that is playing this list starts the blinker, so the frozen current
			// time flashes.
			if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) blinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// Three cases: the service holds a non-empty list equal to ours, so ours is
				// swapped for the service's object; it holds nothing or an empty list, so ours is
				// handed to it; or it holds a different list, which is left untouched.
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(svcPlaylist)) {
						// share the service's playlist object
						playlist = svcPlaylist;
						// As elsewhere in this class, handing over the playlist resets startIndex
						// to 0 and turns autoplay off.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// The adapter is pointed at the shared object so rows and the service work
						// on the same list.
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) adapter.setPlaylist(svcPlaylist);
					}
				} else {
					// sync service to current list
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A launch request plays only if the service is stopped, or paused on another
				// list; e.g. AutoPlayTrack 3 with a stopped service plays track 3, while a service
				// already playing leaves playback alone. Either way the request and
				// autoPlayPending are cleared.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !isServicePlayingPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The icons follow the stored modes, which getShuffleMode and getRepeatMode read from
			// preferences.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service: on connect it sets the shared cache file as current and
	 * then loads and merges this activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			ServiceBinder sBinder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) sBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio546673_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The pending loader is dropped along with the connection.
			pendingLoader = null;
		}
	};

	// toggles the visibility of the current time while paused
	private Blinker blinker = new Blinker(new Runnable() {
		// Each tick applies blinkVisible and then flips it: starting from false, the first tick
		// hides the time, the second shows it, and so on; nothing happens until the time view has
		// been looked up.
		public final void run() {
			if (currentTimeView == null) return;
			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Polls the service position once a second and reposts itself only while the service reports
	 * playing, so it stops by itself on pause or stop; updatePlayerUi posts it again when it finds
	 * the service playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int currentTime = audioService.getPosition();
				// -1 is treated as no position: SeekBar clamps the -1 progress to 0 and the label
				// shows 0:00.
				if (currentTime != -1) {
					seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormatter.format(currentTime));
				} else {
					seekBar.setProgress(currentTime);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) seekBar.postDelayed(this, 1000L);
			}
		}
	};


	/**
	 * Builds the UI, restores saved dialog and flag state, reads the autoplay extra, and then gets
	 * the playlist in one of three ways: load it through the manager, build it inline from array
	 * resources, or wait for a load or expansion already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio546673_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// The stub is replaced by the music_controls layout; if inflation yields no view the
			// stub is hidden.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsContent = controlsStub.inflate();
			if (controlsContent == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields so updatePlayPauseButtons can toggle them without
		// new lookups; the other buttons only need their click listener.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// The recycler is required: it is used without a null check here and in playTrack.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppUtils.getAppNameId(this);
		}

		// Becomes true when the saved state shows the info dialog open or an info lookup still
		// pending; either one makes the playlist load below pass a maximum age of 0.
		boolean isPreviousTrackInfo;
		if (savedInstanceState != null) {
			isPreviousTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isPreviousTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isPreviousTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once, before the service reconnects and updatePlayerUi
			// runs.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistLoaded = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			isPreviousTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Consumed later, once the service and the playlist are both available.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, the track arrays decide: expandable lists are loaded from the
		// manager's saved file, all others are built inline here and shown immediately.
		if (!Audio546673_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistLoaded = Playlist.isExpandable(this, R.array.Audio546673_track_types, R.array.Audio546673_track_files);
			if (playlistLoaded) {
				needRefreshAction = true;
				// A normal start passes PLAYLIST_MAX_AGE_MILLIS, 86400000 ms; a restart with the
				// info dialog open or pending passes 0.
				loadPlaylist(!showingTrackInfo && !isPreviousTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
			} else {
				// The inline list takes files, titles, descriptions and types from four parallel
				// arrays, uses a fixed folder for asset paths and starts with the stored shuffle
				// and repeat modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio546673/playlist_988814_841869_546673";
				builder = builder.addTracks(
					this,
					R.array.Audio546673_track_files,
					R.array.Audio546673_track_titles,
					R.array.Audio546673_track_descriptions,
					R.array.Audio546673_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.owner = this.getClass().getName();
				playlist = builder.build();
				updateAdapter();
			}

		} else {	// already loading or expanding
			// While the manager is busy no playlist is built here; the result arrives through
			// PlaylistManagerReceiver. Only a fresh creation recomputes the flags, since a
			// restored one already read them from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistLoaded = Playlist.isExpandable(this, R.array.Audio546673_track_types, R.array.Audio546673_track_files);
			}
			// An expansion in progress shows the refresh animation, deferred until the menu exists
			// if needed.
			if (Audio546673_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) this.lastRotation = display.getRotation();

		// 0xffffffff is the value applyToolbarColors treats as "no primary color", so the active
		// tint comes from the toolbar theme.
		applyToolbarColors(0xffffffff);
	}

	/**
	 * Works out the active tint (the given primary, or the toolbar theme's text color when primary
	 * is 0xffffffff) and the inactive tint (the theme's secondary text color, else the active
	 * one), then paints the controls. Shuffle and repeat get the inactive tint here;
	 * updateShuffleIcon and updateRepeatIcon recolor them by mode.
	 */
	private void applyToolbarColors(int primary) {

		if (primary == 0xffffffff) {
			// If the theme attribute does not resolve (id 0), activeColor keeps its previous
			// value.
			int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (id != 0) this.activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, id));
		} else {
			this.activeColor = primary;
		}
		this.inactiveColor = this.activeColor;

		int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (id != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, id), this.activeColor);
		}
		ImageView ctrlPlay = (ImageView) findViewById(R.id.play);
		if (ctrlPlay != null) ctrlPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView ctrlPause = (ImageView) findViewById(R.id.pause);
		if (ctrlPause != null) ctrlPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView ctrlTitle = (TextView) findViewById(R.id.track_title);
		if (ctrlTitle != null) ctrlTitle.setTextColor(activeColor);
		TextView ctrlCurrent = (TextView) findViewById(R.id.time_current);
		if (ctrlCurrent != null) ctrlCurrent.setTextColor(activeColor);
		ImageView ctrlPrev = (ImageView) findViewById(R.id.prev);
		if (ctrlPrev != null) ctrlPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView ctrlNext = (ImageView) findViewById(R.id.next);
		if (ctrlNext != null) ctrlNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView ctrlShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (ctrlShuffle != null) ctrlShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView ctrlRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (ctrlRepeat != null) ctrlRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView ctrlTotal = (TextView) findViewById(R.id.time_total);
		if (ctrlTotal != null) ctrlTotal.setTextColor(activeColor);
	}

	/**
	 * Receives the toolbar's swatch and primary colors; a swatch of 0xffffffff leaves the controls
	 * background alone, and the tints are recomputed either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int primary) {
		if (swatch != 0xffffffff) {
			this.swatchColor = swatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(this.swatchColor);
		}
		applyToolbarColors(primary);
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}


	/**
	 * Binds the player service unless already bound or binding, registers the three local
	 * receivers that onStop removes, and repaints the controls from whatever service state is
	 * known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action and player type 0 travel with the bind intent; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent playerIntent = new Intent("com.selratia.belmirs.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters and nulls
		// them, so each start and stop cycle registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.belmirs.broadcast.STATE_CHANGED");
			filter.addAction("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selratia.belmirs.broadcast.POSITION_CHANGED");
			filter.addAction("com.selratia.belmirs.broadcast.TRACK_CHANGED");
			filter.addAction("com.selratia.belmirs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.belmirs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selratia.belmirs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.belmirs.Audio546673.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selratia.belmirs.Audio546673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selratia.belmirs.Audio546673.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selratia.belmirs.Audio546673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selratia.belmirs.Audio546673.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlayerUi();
	}

	/**
	 * Runs when the activity comes back from stopped. Only manager-backed lists react: an EXPANDED
	 * status re-expands the playlist, a SAVED status reloads it with the one-day maximum age, and
	 * other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistLoaded) {
			AdManager.refresh();
			PlaylistStatus status = Audio546673_PlaylistManager.getStatus(this);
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
	 * Each pause records the list position and player state in this activity's preferences.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Undoes onStart: saves a manager-backed playlist unless the manager is already saving or
	 * expanding, cancels cache work, unbinds, unregisters the receivers, and drops cached views so
	 * the next updatePlayerUi and setTrackTitle look them up afresh.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistLoaded && !Audio546673_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// A null titleView also makes updatePlayerUi take the title from the service next time.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
		if (blinker != null) blinker.stop();
	}

	/**
	 * The info task is cancelled and the pending item and service reference dropped before the
	 * base class tears the activity down.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Records that the activity is being retained across a configuration change; the base class
	 * still supplies the returned object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, title and playlist flags that onCreate reads back; the keys here must
	 * match those in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise no scroll
		// key is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistLoaded);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to expand the track arrays into a full playlist. A skeleton with
	 * folder, modes and owner goes into the manager's static slot, the intent carries the four
	 * array resource ids and the file name, and SAVE_AFTER_EXPANDING asks for a save afterwards;
	 * the result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selratia.belmirs.Audio546673.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio546673_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio546673/playlist_988814_841869_546673";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = this.getClass().getName();
		Audio546673_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546673_track_files);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546673_track_titles);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546673_track_descriptions);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546673_track_types);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546673_playlist.json");
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops
		// it.
		startRefreshAnimation();
	}

	/**
	 * Attaches the playlist to the recycler, creating the adapter on first use, restores the saved
	 * scroll position, and applies a pending autoplay when the service is present.
	 */
	private void updateAdapter() {
		if (recycler == null) return;
		RecyclerView.Adapter savedAdapter = recycler.getAdapter();
		if (savedAdapter == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio546673);
			recycler.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Position saved by savePlaybackState under "listIndex", 0 when none.
			int existingIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) this.layoutManager.scrollToPosition(existingIndex);
		}

		// Unlike onServiceConnected, both requests here play only when the service is stopped or
		// paused on another list. With neither pending the method returns and clears nothing;
		// otherwise autoPlayPending is cleared after either branch, e.g. autoPlayTrack 2 with a
		// service paused on another list plays track 2 and resets both.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
			} else return;
			autoPlayPending = false;
		}
	}

	/**
	 * Row taps; negative positions, such as RecyclerView's NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index to position, then, if the adapter has an item there and
	 * the service reference exists, hands the list to the service and sends a play intent carrying
	 * the index.
	 */
	private void playTrack(int position) {
		if (playlist != null) playlist.setCurrentIndex(position);
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		if (adapter != null) item = (AudioItem) adapter.getItem(position);
		if (item == null) return;

		if (audioService != null) {
			// always sync the service to the current list
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached title view makes updatePlayerUi replace the title with the
			// service's now-playing text.
			titleView = null;

			// The bind branch is only reached when audioService is set but the bound flag is down,
			// as after onServiceDisconnected; it reuses the play intent for binding.
			if (serviceBound) {
				updatePlayerUi();
			} else {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Mode preferences live in a named file, unlike the list position and player state, which
	 * getPreferences stores per activity.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.selratia.belmirs.AudioActivity", MODE_PRIVATE);
	}

	private static final String KEY_LAST_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * The shuffle mode is stored under the key "PLAYLIST_MODE".
	 */
	private static final String KEY_LAST_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * Applies a repeat mode to the service and the shown list, repaints the indicator, persists
	 * the mode name synchronously with commit, and shows the toast text if one was given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPlayerPrefs();
		SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);
		if (editor != null) {
			editor.putString(KEY_LAST_REPEAT_MODE, repeatMode.name());
			editor.commit();
		}
		if (toastString != null && toastString.length() > 0) showToast(toastString);
	}

	/**
	 * Applies a shuffle mode to the shown list and to the service's list, reshuffling when SHUFFLE
	 * is chosen. Going back to SEQUENTIAL only records the mode; nothing in this method reorders
	 * the list for it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		// The service's list may be a separate object from playlist, so its mode is set as well.
		Playlist svsPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (svsPlaylist != null) {
			svsPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svsPlaylist.hasSameOrder(playlist))) {
				// the service's list is shuffled separately only when it is not the same list
				svsPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPlayerPrefs();
		SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);
		if (editor != null) {
			editor.putString(KEY_LAST_SHUFFLE_MODE, shuffleMode.name());
			editor.commit();
		}
		if (toastString != null && toastString.length() > 0) showToast(toastString);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. Enum.valueOf throws rather than returning
	 * null, so the fallback to the playlist or service runs only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_LAST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		// Same scheme with SEQUENTIAL as the default; a stored name that is not a ShuffleMode
		// constant throws IllegalArgumentException.
		if (prefs != null) shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_LAST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, when a playlist
	 * exists, its player state name and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) return;
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);
		if (editor != null) {
			editor.putInt("listIndex", firstVisible);
			if (playlist != null) {
				editor.putString("playerState", playlist.playerState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}

	/**
	 * Inflates the options menu, pins the share action when enabled, and keeps the refresh item
	 * only for lists that support it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// An animation requested before the menu existed starts here, now that refreshItem is
			// set.
			if (startProgressWhenReady) startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Finishes through the base class's three-argument overload with the same inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Before each display, checks the radio items that match the stored modes; e.g. a stored
	 * ALL_TRACKS checks repeat_mode_all, and any mode other than ONE_TRACK or ALL_TRACKS checks
	 * repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int idRepeat = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					idRepeat = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					idRepeat = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = subMenu.findItem(idRepeat);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the toolbar menu; choices not marked handled, including both shuffle choices, are
	 * passed on to the base class as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// This entry only shows the no-current-track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat choices are ignored without a playlist and then fall through to the base
			// class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			{
				// Share text, in priority order: the service's now-playing text (skipped when it
				// equals the no_track string) plus the item URI when the item shows it; else the
				// selected playlist item through buildListeningText; else a line naming the app.
				String listeningText = "";

				boolean isPlaying = (audioService != null && audioService.hasTrack());
				if (isPlaying) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.showsUri()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = buildListeningText(playlist.getCurrentItem());
				}
				if (listeningText.length() == 0) {
					// nothing is playing or selected: mention the app instead
					listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", listeningText);
				startActivity(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first, then the manager re-expands the playlist.
			savePlaybackState();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			{
				// Stop goes to the service as an intent; without a service reference nothing is
				// sent.
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Gate used by the controls and broadcast handling: true only when both objects exist and
	 * isSamePlaylist accepts the service's list as this one.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Builds a row's long-press menu. Each entry's group id names the action and its item id
	 * carries the row position, which onContextItemSelected decodes; an invalid position gets no
	 * entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the row has an item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio, as reported by hasTelephony.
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

	/**
	 * Dispatches a context-menu choice by group id; the item id is the row position, and -1 goes
	 * straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
		case 1:	//ctx set ringtone
			// Setting a sound passes two gates: the system write-settings permission, requested
			// through the settings screen when missing, then the storage permission handled by
			// requestSoundPermissionAndSet.
			if (ringtoneEnabled) {
				if (canWriteSettings()) requestSoundPermissionAndSet(PERMISSION_REQUEST_RINGTONE, position);
				else requestWriteSettingsAndSet(PERMISSION_REQUEST_RINGTONE, position);
			}
			handled = true;
			break;
		case 2:	//ctx set notification
			if (notificationEnabled) {
				if (canWriteSettings()) requestSoundPermissionAndSet(PERMISSION_REQUEST_NOTIFICATION, position);
				else requestWriteSettingsAndSet(PERMISSION_REQUEST_NOTIFICATION, position);
			}
			handled = true;
			break;
		case 3:	//ctx set alarm
			if (alarmEnabled) {
				if (canWriteSettings()) requestSoundPermissionAndSet(PERMISSION_REQUEST_ALARM, position);
				else requestWriteSettingsAndSet(PERMISSION_REQUEST_ALARM, position);
			}
			handled = true;
			break;
		case 4:	//ctx share
			if (shareEnabled) {
				Intent intent = null;
				// A missing playlist or item shows an error toast and sends no intent.
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						String listeningText = buildListeningText(item2);
						if (listeningText.length() == 0) {
							listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
						}
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", listeningText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			handled = true;
			break;
		case 6:	//ctx track info
			// Storing the item and showing dialog 3 starts the lookup, because onPrepareDialog for
			// id 3 launches the task for pendingItem.
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					item2.type.isLive();
					pendingItem = item2;
					showDialog(3);
				}
			}
			handled = true;
			break;
		case 11:	//ctx download and play
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				// Only remote items that are not live streams are downloaded.
				if (item2 != null && item2.isRemote() && !item2.type.isLive()) {
					// Each PendingIntent gets its own request code from IdGenerator.nextId(), so
					// requests with equal intents are not folded into one by the system.
					int requestCode = IdGenerator.nextId();
					Playlist currentPlaylist = playlist;
					String title = item2.title;
					// The play intent carries the index, player type 0, the playlist id, the
					// manager's action prefix, the title when non-empty, and a PendingIntent
					// wrapping a LOAD of the saved playlist file.
					Intent playIntent = new Intent("com.selratia.belmirs.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_MANAGER_PREFIX", Audio546673_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.selratia.belmirs.extra.TITLE", title);
					}
					Intent loadIntent = Audio546673_PlaylistManager.createLoadIntent(this, "Audio546673_playlist.json");
					playIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// A bound cache service queues the download with the play PendingIntent;
						// otherwise the same request goes out as a DOWNLOAD intent with autoplay
						// set.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(item2.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", item2.uri);
							downloadIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			handled = true;
			break;
		case 12:	//ctx download
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null && item2.isRemote() && !item2.type.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(item2.uri);
					} else {
						Intent downloadIntent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", item2.uri);
						downloadIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			handled = true;
			break;
		case 13:	//ctx cancel download
			// Cancelling needs the bound cache service; there is no intent route for it.
			if (playlist != null && audioCacheService != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					audioCacheService.cancelDownload(item2.uri);
				}
			}
			handled = true;
			break;
		case 14:
		case 15:
			// Groups 14 and 15 both just play the row.
			playTrack(position);
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case 16:	//ctx pause
			// Pause acts only when the long-pressed row is the service's current track in this
			// same list; stop below uses the same test.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case 17:	//ctx stop
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case 18:	//ctx rewind to start
			// Rewinding the current track seeks the service to 0 and resets its stored progress;
			// for any other row only the stored progress is reset, which needs the cache service.
			// The rows are refreshed when either happened.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getItemUri(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getItemUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			handled = true;
			break;
		case 19:	//ctx delete download
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					if (audioCacheService != null) {
						// Deletion goes to the bound cache service, or else as a DELETE intent
						// naming the item URI.
						audioCacheService.deleteCached(item2.uri);
					} else {
						Intent deleteIntent = new Intent("com.selratia.belmirs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", item2.uri);
						startService(deleteIntent);
					}
				}
			}
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Second gate for setting a sound: records the request, then asks for storage write
	 * permission, with a rationale dialog when the system suggests one, or, when already granted,
	 * sets the sound at once and clears the pending pair. A granted request resumes in
	 * onRequestPermissionsResult using pendingItemIndex.
	 */
	private void requestSoundPermissionAndSet(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingItemIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored code, so the result maps back to the sound type.
							ActivityCompat.requestPermissions(Audio546673.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showPermissionRationale(getString(R.string.file_save_permission_request), listener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM:
				setItemAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by its which argument; dismissing
	 * without a button goes to the cancel listener.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(Audio546673.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Finishes a storage permission request: on a grant the stored row is set as the sound named
	 * by the code, e.g. code 2 with a grant sets pendingItemIndex as the notification sound. The
	 * pending pair is cleared whatever the outcome, and other codes go to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * First gate: records the request and, once the user agrees, opens the system write-settings
	 * screen for this package; onActivityResult continues with the storage step if permission was
	 * then granted.
	 */
	private void requestWriteSettingsAndSet(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingItemIndex = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.selratia.belmirs"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showPermissionRationale(getString(R.string.write_settings_permission_request), listener, onCancelListener);
	}

	/**
	 * Write-settings permission exists from API 23; older systems are treated as allowing it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Clears the lookup state at once, then on the handler's thread closes the progress dialog,
	 * fills the dialog fields and shows dialog 2. Null or empty metadata gives just the item's
	 * title; otherwise a non-empty song title follows after two line separators, e.g. "Radio" and
	 * "News" give "Radio", a blank line, then "News", and the status text lists online state,
	 * listeners, peak, maximum and bitrate on separate lines.
	 */
	private void showTrackInfoDialog(final AudioItem item, final StreamMetadata info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					if (info == null || info == StreamMetadata.empty()) {
						Audio546673.this.trackInfoTitle = item.title;
						Audio546673.this.trackInfoShoutcast = "";
					} else {
						String nl = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) trackInfoTitle = item.title + nl + nl + info.getSongTitle();
							else trackInfoTitle = item.title;
						trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl + getString(R.string.metadata_max_listeners, info.maxListeners) + nl + getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadUrl(item.uri);
				}
			});
	}

	/**
	 * True when the URI is non-null and differs from lastBadUrl: the URL that failed last time
	 * gives false, any other non-null one gives true.
	 */
	private boolean isNotLastBadUrl(String uri) {
		boolean canTry = false;
		if (uri != null && !uri.equals(lastBadUrl)) canTry = true;
		return canTry;
	}

	// checks whether a cached file still exists on storage
	private boolean isCachedFileAvailable(String fileName) {
		// False when the cache service is unbound or the name is empty; otherwise the file at the
		// service's cache path must exist.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	// keeps the service's playlist in step with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers assign playlist = newPlaylist before calling, so the identity test below
		// compares the service's list with the new one.
		if (audioService == null || newPlaylist == null) return;
		Playlist svcPlaylist = audioService.getPlaylist();
		if (svcPlaylist != null) {
			Playlist.refreshState();
			// If the service already holds this very object, only the player state is copied.
			// Otherwise it must be the same playlist or nothing changes; the service's index is
			// kept if it still points at the playing item, else that item is found in the new list
			// by item and then by URI, e.g. a stale index 4 with the playing item at 2 gives index
			// 2.
			if (!svcPlaylist.isIdentical((Object) playlist)) {
				if (!svcPlaylist.isSamePlaylist(newPlaylist)) return;
				int index = svcPlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						index = newPlaylist.indexOf(current);
						if (index == -1) index = newPlaylist.indexOfUri(current.uri);
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
			}
			// The new list takes over the service's playback state before being handed to it.
			newPlaylist.playerState = audioService.getState();
		}
		// The new list is handed to the service even when the service had none.
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Creates the two managed dialogs: 2 shows track info from the trackInfo fields, 3 is an
	 * indeterminate progress dialog shown while a lookup runs. Content is filled in
	 * onPrepareDialog, which runs on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:	//track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:	//getting track info
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog cancels a running lookup and removes
							// dialog 3 so it is created anew next time.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For dialog 2, fills each section from its field and hides empty ones; for dialog 3, starts
	 * the lookup that matches the pending item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (!this.showingTrackInfo || trackInfoView == null) return;
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) titleText.setText(trackInfoTitle);
					else titleText.setText(getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// The saved offset is applied by posting, after layout; it is restored only
					// inside the description branch, so an empty description leaves the scroll as
					// it is.
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) scroll.post(new Runnable() {
							public final void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			} else {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
		} else if (id == 3) {
			// Without a pending item the progress dialog removes itself; the removal is posted
			// because this runs as part of showing that same dialog.
			final AudioItem item = this.pendingItem;
			if (item == null) {
				if (handler != null) handler.post(new Runnable() {
						public final void run() {
							removeDialog(3);
						}
					});
				return;
			}
			// Live streams are queried with StreamInfoTask unless their URL failed last time, in
			// which case empty metadata is shown straight away.
			if (item.type.isLive()) {
				if (isNotLastBadUrl(item.uri)) {
					pendingItem = item;
					StreamInfoTask.DownloadListener listener = new TrackInfoDownloadListener(this, item);
					StreamInfoTask task = new StreamInfoTask(listener);
					infoTask = task;
					task.execute(new String[] { item.uri });
				} else showTrackInfoDialog(item, StreamMetadata.empty());
			} else {
				pendingItem = item;
				TrackInfoTask.Listener listener = new TrackInfoResultCallback(this, item);
				// Bundled assets are opened at folder/uri, or at uri alone when the folder is
				// empty; e.g. folder "Audio546673/playlist_988814_841869_546673" and uri
				// "song.mp3" give "Audio546673/playlist_988814_841869_546673/song.mp3".
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try {
						String uri = item.uri;
						// A missing playlist takes the same IOException path as an asset that
						// cannot be opened, which clears the lookup and shows the item-only info
						// dialog.
						if (playlist == null) throw new IOException();
						String folder = playlist.folder;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) handler.post(new Runnable() {
								public final void run() {
									removeDialog(3);
									showTrackInfoDialog(item, null);
								}
							});
					}
				} else {
					// Other items that are not live go to StreamMetadataTask with their URI.
					StreamMetadataTask task = new StreamMetadataTask(listener);
					infoTask = task;
					task.execute(new String[] { item.uri });
				}
			}
		}
	}

	/**
	 * Resumes a sound request after the write-settings screen: if permission now holds and a
	 * request is pending, the storage step runs; if permission is still missing, the pending pair
	 * is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestSoundPermissionAndSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Treats the device as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing
	 * manager also counts as a phone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager)(getSystemService(Context.TELEPHONY_SERVICE));
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * Validates and hands off setting a row as ringtone, notification or alarm sound: external
	 * storage must be mounted, the playlist and item must exist, the item must not be a live
	 * stream, and ringtones need telephony. Each failure shows a toast; success starts
	 * SetRingtoneService with the item, its folder and the type.
	 */
	private void setItemAsSound(int position, int soundType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			if (playlist.isValidIndex(position)) item = playlist.getItem(position);
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			if (item.type.isLive()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				return;
			}
			if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.selratia.belmirs.SetRingtoneService.RINGTONE_TYPE", soundType);
			startService(intent);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, so callers must pass only these constants.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName = null;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	/**
	 * Formats an item for sharing as its title plus a parenthesized list of whichever of artist,
	 * album and year are non-empty, then the URI when the item shows it; with no title the URI
	 * alone is used. E.g. title "Song", artist "A" and album "B" give "Song (A, B)". The result is
	 * always wrapped in the listening_to string, even when the text is empty.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					listeningText = title + " (";
					if (hasArtist) {
						listeningText += artist;
						if (hasAlbum) listeningText += ", " + album;
						if (hasYear) listeningText += ", " + year;
					} else if (hasAlbum) {
						listeningText += album;
						if (hasYear) listeningText += ", " + year;
					} else {
						listeningText += year;
					}
					listeningText += ")";
				} else {
					listeningText = title;
				}
				if (item.showsUri()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					listeningText = item.uri;
				}
			}
		}
		listeningText = getString(R.string.listening_to, listeningText);
		return listeningText;
	}

	/**
	 * Handles the control-bar buttons by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Play hands the shown list to the service and starts its current index, or index
				// 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go through the service when it plays this list; otherwise they
				// only move the shown list's index and refresh the rows.
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
				// mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}


	/**
	 * Expands the refresh item's action view as a busy indicator.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			// start once the menu item exists
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the indicator and clears any deferred start, so a later onCreateOptionsMenu will
	 * not start it again.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * Repaints the controls from the service. With the service playing this list it enables the
	 * seek bar, sets its range to the duration, refreshes the title when needed, shows position
	 * and total time, posts the progress poller while playing and installs the seek listener;
	 * otherwise it disables and zeroes everything, shows the no_track title, stops the blink and
	 * refreshes the rows.
	 */
	private void updatePlayerUi() {
		// Looked up on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view was dropped, nothing was shown yet,
					// or the no_track text is showing, so a title set by a broadcast is not
					// overwritten.
					if (this.titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					boolean playing = audioService.isPlaying();
					if (playing) seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this list; the
						// time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar seekBar) { }

					public final void onStopTrackingTouch(SeekBar seekBar) { }
				});
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file no older than the given age; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an expansion.
	 */
	private void loadPlaylist(long expirationMillis) {
		Intent intent = new Intent("com.selratia.belmirs.Audio546673.PlaylistManager.action.LOAD", null, this, Audio546673_PlaylistManager.class);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546673_playlist.json");
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
		startService(intent);
	}

	/**
	 * Places the current playlist in the manager's static slot, then asks the manager to save it
	 * to the playlist file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.selratia.belmirs.Audio546673.PlaylistManager.action.SAVE", null, this, Audio546673_PlaylistManager.class);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546673_playlist.json");
		Audio546673_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Exactly one of play and pause stays visible; pause shows only when playing and the service
	 * holds this list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton = (isPlaying && isServicePlayingPlaylist());
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE only retints the button and keeps its current drawable; the other modes reset the
	 * shuffle drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the inactive tint; ONE_TRACK switches to
	 * the repeat-one icon and ALL_TRACKS keeps the plain icon, both ending in the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Time labels are looked up once and cached; calls made before the views exist do nothing.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text still reaches instance
	 * state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}

	// stops blinking and leaves the current time visible
	private void stopTimeBlink() {
		if (blinker == null || currentTimeView == null) return;
		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Empty body: the base class's handling is not invoked.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reconciles each playlist row's cache entry with the files on storage and with the service's
	 * playback, off the main thread, and returns whether anything changed; onPostExecute then
	 * refreshes the rows. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio546673 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService svc = activity.audioCacheService;
				}
				return new Boolean(changed);
			}
			// isOnline comes from NetworkState.isStorageAvailable and decides whether a downloaded
			// file can count as present; isWifi decides whether queued downloads start.
			boolean isOnline = NetworkState.isStorageAvailable();
			boolean isWifi = NetworkState.isDownloadAllowed();
			// Without a service only the download flags are reconciled: downloaded entries whose
			// file is gone are unmarked, and entries in state DOWNLOADED but not flagged are
			// flagged if the file exists or reset to NONE if not.
			if (activity.audioService == null) {
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					if (activity.audioCacheService.containsItem(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						if (cacheItem.downloaded) {
							if (isOnline && activity.isCachedFileAvailable(cacheItem.fileName)) continue;
							// offline or has been deleted
							activity.audioCacheService.setDownloaded(uri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
							if (isOnline && activity.isCachedFileAvailable(cacheItem.fileName)) {
								activity.audioCacheService.setDownloaded(uri, true);
							} else {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
				return new Boolean(changed);
			}

			// With a service the same reconciliation runs, and in addition queued downloads start
			// when allowed, PLAYING or STREAMING entries that are not the playing item become
			// STOPPED, and the playing item is marked STREAMING, PLAYING or PAUSED.
			boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
			// When the service plays another list, the comparison item is AudioItem.empty().
			AudioItem playingItem = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
			int count = activity.playlist.size();
			for (int i = 0; i < count && !isCancelled(); i++) {
				AudioItem item = activity.playlist.getItem(i);
				if (item == null) continue;
				String uri = item.uri;
				boolean audioItemIsPlayingItem = item.matches(playingItem);
				if (activity.audioCacheService.containsItem(uri)) {
					CacheItem cacheItem = activity.audioCacheService.getItem(uri);
					if (cacheItem.downloaded) {
						if (!(isOnline && activity.isCachedFileAvailable(cacheItem.fileName))) {
							// offline or has been deleted
							activity.audioCacheService.setDownloaded(uri, false);
							changed = true;
						}
					} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
						if (isOnline && activity.isCachedFileAvailable(cacheItem.fileName)) {
							activity.audioCacheService.setDownloaded(uri, true);
						} else {
							activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
						}
						changed = true;
					}
					CacheItem.CacheState state = cacheItem.state;
					if (isWifi && state == CacheItem.CacheState.QUEUED) {
						if (item.isRemote() && !item.type.isLive()) activity.audioCacheService.startDownload(item.uri);
					} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !audioItemIsPlayingItem)) {
						activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
						changed = true;
					}
				}
				if (isPlaying && audioItemIsPlayingItem) {
					if (activity.audioService.isPlaying()) {
						if (activity.audioService.isStreaming()) {
							activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
						} else {
							activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
						}
					} else if (activity.audioService.isPaused()) {
						activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
					} else continue;
					changed = true;
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Rows are refreshed only when the task was not cancelled and reported a change.
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
	 * stored modes, sync it to the service and refresh the list; NOT_LOADED falls back to
	 * expanding; ERROR stops the animation for a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean autoPlay = true;
			if ("com.selratia.belmirs.Audio546673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Autoplay is dropped when there is no service or it holds a list other than the
				// one shown before this update; a service holding no list keeps it.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					autoPlay = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist retrievedPlaylist = Audio546673_PlaylistManager.getCurrentPlaylist();
				if (retrievedPlaylist != null) {
					playlist = retrievedPlaylist;
					// The adopted list takes its modes from preferences, not from what was stored
					// with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateModeIcons();
					// The adopted list is saved back straight away.
					savePlaylist();

					if (autoPlay) {
						// autoPlay stays true only when audioService was non-null, so these calls
						// have a service.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();
					if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			} else if ("com.selratia.belmirs.Audio546673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.selratia.belmirs.Audio546673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					autoPlay = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist retrievedPlaylist = Audio546673_PlaylistManager.getCurrentPlaylist();
				if (retrievedPlaylist != null) {
					playlist = retrievedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();	// handles autoplay
					updateModeIcons();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation ends whether or not a playlist was retrieved.
				stopRefreshAnimation();
			} else if ("com.selratia.belmirs.Audio546673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.selratia.belmirs.Audio546673.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.selratia.belmirs.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selratia.belmirs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selratia.belmirs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the title, buttons, seek bar and rows from the service's local broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isServicePlayingPlaylist()) {
				// ignore messages while this playlist is not playing
				return;
			}

			// Preparing resets the time and shows pause, Playing repaints through updatePlayerUi,
			// Paused starts the blink, and Stopped zeroes the controls and blanks a real title;
			// the rows are refreshed after any state.
			if ("com.selratia.belmirs.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.selratia.belmirs.extra.STATE");
				intent.getIntExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) blinker.start();
					break;
				case Stopped:
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.selratia.belmirs.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is null between onStop and the next updatePlayerUi, and position
				// broadcasts are skipped meanwhile.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.selratia.belmirs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text shows the no_track string.
				String nowPlayingText = intent.getStringExtra("com.selratia.belmirs.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// a stopped player clears the title
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.selratia.belmirs.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.selratia.belmirs.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.selratia.belmirs.extra.ERROR_MESSAGE");
				// An error message replaces the title text.
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Forwards StreamInfoTask results for one item to the activity; metadata goes to
	 * showTrackInfoDialog, which posts its UI work to the handler.
	 */
	static final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
		private final AudioItem item;
		TrackInfoDownloadListener(Audio546673 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		@Override
		public final void onMetadata(StreamMetadata result) {
			audio.showTrackInfoDialog(item, result);
		}
		@Override
		public final void onError(String badURL, int errorCode) {
			// Only ERROR_HTTP and ERROR_NOT_STATUS record the bad URL; every other code is ignored.
			switch (errorCode) {
				case StreamInfoTask.ERROR_HTTP:
				case StreamInfoTask.ERROR_NOT_STATUS:
					// Recording the URL makes isNotLastBadUrl refuse it, so the next info request
					// for that stream shows empty metadata without a network call.
					audio.lastBadUrl = badURL;
					break;
				default:
					break;
			}
		}

		private final Audio546673 audio;
	}

	/**
	 * Posted form of the failure path: removes the progress dialog and toasts that no track info
	 * could be fetched; the held field is the activity itself.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		TrackInfoErrorRunnable(Audio546673 _trackInfoDialog) {
			trackInfoDialog = _trackInfoDialog;
		}
		@Override
		public final void run() {
			trackInfoDialog.removeDialog(3);
			Toast.makeText(
				trackInfoDialog, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
		private final Audio546673 trackInfoDialog;
	}

	/**
	 * Closes the progress dialog and shows dialog 2 with the item's own title and description and
	 * empty metadata sections; it calls showDialog and writes the activity's fields, so it belongs
	 * on the main thread.
	 */
	static final class TrackInfoFallbackRunnable implements Runnable {
		private final AudioItem item;
		TrackInfoFallbackRunnable(Audio546673 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		@Override
		public final void run() {
			// Same fields as a null result, but the pending item is dropped before they are filled
			// and before showingTrackInfo is set.
			audio.removeDialog(3);
			audio.infoTask = null;
			audio.pendingItem = null;
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}

		private final Audio546673 audio;
	}
}
