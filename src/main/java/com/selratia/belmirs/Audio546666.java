/*
 * Runs one audio playlist screen: it builds or loads a Playlist, lists it in a RecyclerView, and
 * drives a bound AudioService with start intents, while the service's local broadcasts update the
 * buttons, seek bar, times and title. Expandable playlists go through Audio546666_PlaylistManager,
 * which loads, expands and saves a JSON file and answers with broadcasts; other playlists are
 * built straight from string-array resources. Binding and receiver registration happen in onStart
 * and are undone in onStop, so service events reach the screen only between those calls. Row
 * context menus lead to track info lookups shown in dialogs 3 and 2, and to setting ringtones
 * behind a write-settings then storage permission chain.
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
import android.content.res.Resources;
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

/**
 * The three interfaces let one object receive control-button clicks, row taps and row context-menu
 * creation; refreshPlaylistAdapter passes this object three times to the PlaylistAdapter
 * constructor for that purpose.
 */
public class Audio546666 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Text shown in the track info dialog (id 2). setTrackInfo fills these fields, onPrepareDialog
	 * copies each into its section, and onSaveInstanceState and onCreate carry them across
	 * recreation so an open dialog is rebuilt with the same content. setTrackInfo always sets
	 * album, artist and year to empty strings, so onPrepareDialog hides those three sections.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoTitle;
	String trackInfoYear;

	/**
	 * Uri that isNewTrackInfo rejects: a live item whose uri equals this value gets empty metadata
	 * at once instead of a StreamInfoTask lookup. volatile makes a write on one thread visible to
	 * reads on another; the value is saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched behind progress dialog 3. It must be set before
	 * showDialog(3), because onPrepareDialog reads it to choose the lookup. showTrackInfo, the
	 * progress dialog's cancel listener, an asset open failure and onDestroy clear it. When
	 * non-null it is parcelled into the saved state, and onCreate treats its presence as a
	 * track-info restore.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The running lookup, kept so that cancelling the progress dialog or destroying the activity
	 * can call cancel(true) on it; null when no lookup runs.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * True while dialog 2 is up. showTrackInfo sets it, the dialog's OK and cancel listeners clear
	 * it, and onSaveInstanceState reads it to decide whether to capture the scroll position.
	 */
	boolean showingTrackInfo;

	/**
	 * Vertical scroll offset of the track info ScrollView. Captured in onSaveInstanceState,
	 * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 in showTrackInfo so fresh
	 * info opens at the top.
	 */
	int trackInfoScrollY;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	private static String getEventName()
	{
		// Lower-casing "Audio" and appending "_event" gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

	// Set while the audio service is bound, and while a binding is in progress
	private boolean serviceBound = false;
	/**
	 * onStart binds only when both flags are false, so repeated starts do not stack bindings;
	 * onStop unbinds when either is true and clears both, and playTrack sets bindingService when
	 * it binds with a play intent.
	 */
	private boolean bindingService = false;

	// Which context menu and toolbar actions are offered
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareTrackEnabled = true;
	/**
	 * shareActionEnabled governs the toolbar Share action in onCreateOptionsMenu, while
	 * shareTrackEnabled governs the Share entry of each row's context menu; the ringtone,
	 * notification and alarm flags are checked both when the menu is built and again when an entry
	 * is selected.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * A Handler built with no arguments attaches to the looper of the constructing thread, which
	 * for an activity's field initialisers is the main thread, so runnables posted here may touch
	 * views and dialogs. showTrackInfo and the asset failure path post through it rather than
	 * acting directly.
	 */
	final private Handler mainHandler = new Handler();

	@Override
	protected boolean isParentReachable()
	{
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Get the fixed activity title defined in preferences
		return getString(R.string.Audio546666_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The playlist shown in the list. onCreate builds it from resources, PlaylistManagerReceiver
	 * replaces it with the loaded or expanded one, and onServiceConnected swaps in the service's
	 * own object when both describe the same playlist, so index and state changes are seen by both
	 * sides.
	 */
	private Playlist playlist;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set only by cacheServiceConnection. Context menu actions fall back to startService intents
	 * aimed at AudioCacheService when it is null, and CacheSyncTask skips its reconciliation then.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Set true when the framework asks for a non-configuration instance, and reset to false on
	 * every onPause.
	 */
	private boolean retainingInstance;

	private boolean cacheServiceBound;

	private CacheSyncTask cacheSyncTask;

	private CacheOwner serviceHolder;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * When true, the next onServiceConnected or refreshPlaylistAdapter call that finds a service
	 * plays track 0 and clears it; a pending AutoPlayTrack index takes precedence and clears it
	 * too. onCreate starts it false.
	 */
	private boolean reloadPending;

	private static boolean defaultFlag = true;

	/**
	 * Remembers a request to expand the refresh action view made before onCreateOptionsMenu has
	 * stored refreshMenuItem; onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the refresh entry stays in the options menu; it is set true for expandable
	 * playlists, otherwise onCreateOptionsMenu removes the entry.
	 */
	private boolean needRefreshAction;

	/**
	 * Result of Playlist.isExpandable on the track types and files arrays. It chooses between the
	 * PlaylistManager path (load, expand, save) and building the playlist directly from resources,
	 * and onRestart and onStop act on the playlist only when it is true.
	 */
	private boolean playlistExpandable;

	/**
	 * Null before onCreateOptionsMenu runs and when the refresh entry was removed; showRefreshMenu
	 * and hideRefreshMenu test it before touching the action view.
	 */
	private MenuItem refreshMenuItem;

	private AudioServiceReceiver audioServiceReceiver;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Obtained from the binder in onServiceConnected and cleared in onDestroy;
	 * onServiceDisconnected leaves it set. Uses check it for null because clicks, menus and
	 * broadcasts can arrive before the first connection.
	 */
	private AudioService audioService;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio546666_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// Passing -1 (View.NO_ID) lets the inflated root keep whatever id its own layout gives
			// it instead of taking one from the stub.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Buttons are looked up once and cached in fields; setPlayPauseVisible relies on the same
		// fields with the same lazy lookup. Every control routes its click to onClick, which
		// dispatches on the view id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Not null-checked: audio_main must contain R.id.recycler, and later code such as
		// playTrack and the receivers calls recyclerView.getAdapter() directly.
		// setHasFixedSize(true) tells the RecyclerView that adapter changes do not alter its own
		// size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks listColor as unset; the value from AppUtils.getAppNameId is later handed to
		// AppUtils.getAppName to build the fallback share text.
		if (listColor == -1)
		{
			listColor = AppUtils.getAppNameId(this);
		}

		boolean restoringTrackInfo;

		// check whether a track info dialog is showing
		if (savedInstanceState != null)
		{
			// A track-info restore is assumed when dialog 2 was showing or a lookup was pending;
			// an expandable playlist is then loaded further down with an age limit of 0 instead of
			// one day.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// which track's info is being loaded?
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The last title is written to the view before any service broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// check if an intent requests to start playing a certain track
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent. A non-negative index is consumed once, by
			// onServiceConnected or refreshPlaylistAdapter, whichever first finds both a playlist
			// and a service.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		reloadPending = false;

		// Playlist may be in the process of being expanded

		if (Audio546666_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The manager is already busy, so no second load starts here; its broadcast will
			// deliver the playlist. Only a fresh start computes expandability, since after
			// recreation the restored flags already hold it.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio546666_track_types,
						R.array.Audio546666_track_files);
			// An expansion in progress keeps the refresh action expanded; if the menu does not
			// exist yet, showRefreshMenu defers through startProgressWhenReady.
			if (Audio546666_PlaylistManager.isExpanding(this))
			{
				showRefreshMenu();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio546666_track_types, R.array.Audio546666_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				if (showingTrackInfo || restoringTrackInfo)
				{
					// Load regardless of the file's age while track info is restored
					loadPlaylist(0);
				}
				else
				{
					// Tell the PlaylistManager to load from the playlist file.
					final long maxAgeMillis = 1000L * 60L * 60L * 24L; // 1 day
					// 1000 × 60 × 60 × 24 = 86,400,000 ms, the same limit onRestart passes as a
					// literal.
					loadPlaylist(maxAgeMillis);
				}
			}
			else
			{
				// Get the playlist directly from the Playlist resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The folder is also where asset track files live: onPrepareDialog prefixes it to
				// asset uris and setAsRingtone passes it to SetRingtoneService.
				builder.folder = "Audio546666/playlist_988814_841869_546666";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio546666_track_files,
						R.array.Audio546666_track_titles, R.array.Audio546666_track_descriptions,
						R.array.Audio546666_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.owner = getClass().getName();
				playlist = tracksBuilder.build();

				// In a new instance onStart has not bound the service yet, so audioService is
				// still null and refreshPlaylistAdapter only attaches the adapter and restores the
				// scroll position; any autoplay waits for onServiceConnected.
				refreshPlaylistAdapter();
			}
		}

		// Make sure the volume keys control the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyToolbarTint(-1);
	}

	/**
	 * Both start as white with alpha 0xDF and are replaced by applyToolbarTint, which onCreate
	 * calls at its end.
	 */
	private int themeColorAlt = 0xDFFFFFFF;
	private int themeColor = 0xDFFFFFFF;
	/**
	 * Sets themeColor from the given tint, or from the toolbar theme's text color when tintColor
	 * is -1 (unchanged if the theme attribute is absent), then derives themeColorAlt from the
	 * theme's secondary text color. Main controls and time texts get themeColor; the shuffle and
	 * repeat indicators get themeColorAlt, their inactive look, which applyShuffleMode and
	 * applyRepeatMode later override per mode.
	 */
	private void applyToolbarTint(int tintColor)
	{
		// Without a tint color (-1), use the toolbar theme's tint color.

		if (tintColor == -1)
		{
			int toolbarTintResource = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (toolbarTintResource != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this,
						toolbarTintResource));
			}
		}
		else
		{
			themeColor = tintColor;
		}

		// themeColorAlt stays equal to themeColor when the toolbar theme attribute cannot be
		// resolved.
		themeColorAlt = themeColor;
		int toolbarTintResource = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if (toolbarTintResource != 0)
		{
			themeColorAlt = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this,
					toolbarTintResource), themeColor);
		}

		// Apply the text tint color to the main activity's toolbar buttons
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(themeColor);

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(themeColor);

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(themeColor);
	}

	private int toolbarColor;
	int listColor = -1;
	/**
	 * Called with the color picked for the toolbar; -1 means none, so only the tint is reapplied.
	 * Otherwise the same color fills the controls bar background.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tintColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			// Apply the color to the music controls
			LinearLayout accessControls = (LinearLayout) findViewById(R.id.music_controls);
			if (accessControls != null)
			{
				accessControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTint(tintColor);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is revisited on restart. EXPANDED starts another expansion
		// and returns; SAVED reloads the file with the one-day limit (86,400,000 ms). Any other
		// status leaves the current playlist untouched.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio546666_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Do not finish the activity here.
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Category and track index of an action waiting on a permission, kept across the explanation
	 * dialog, the system write-settings screen and the runtime permission callback; -1 means
	 * nothing is pending. The category doubles as the requestCode passed to requestPermissions.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionValue = -1;

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindService returns before the connection exists; onServiceConnected runs later on the
		// main thread. BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !bindingService)
		{
			bindingService = true;
			Intent intent = new Intent("com.selratia.belmirs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
		// process through the same manager arrive. Each is registered once per start and
		// unregistered and nulled in onStop.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.selratia.belmirs.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.selratia.belmirs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.selratia.belmirs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.selratia.belmirs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selratia.belmirs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selratia.belmirs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selratia.belmirs.Audio546666.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selratia.belmirs.Audio546666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selratia.belmirs.Audio546666.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selratia.belmirs.Audio546666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selratia.belmirs.Audio546666.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// On the very first start audioService is still null here, so this shows the idle state;
		// onServiceConnected calls it again once the binding completes.
		updatePlayerControls();
	}

	/**
	 * Turns service broadcasts into control updates. Broadcasts are ignored while the service
	 * plays another playlist, but the receiver stays registered so it reacts again when this
	 * playlist is played.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If this is not the playlist being played, ignore the broadcast,
			// but keep subscribed in case playback is resumed later.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.selratia.belmirs.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.selratia.belmirs.extra.STATE");
				intent.getIntExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the exact name of a PlaybackState constant, since
				// Enum.valueOf throws for null or any other string. Preparing resets the position
				// to 0:00 and shows pause, Playing reloads all controls, Paused shows play and
				// blinks the time.
				switch (Enum.valueOf(AudioService.PlaybackState.class, state))
				{
					case Preparing:
						// Show the service's now playing text while preparing
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Example: between tracks statusText still holds the previous title, so the
					// title goes blank until NOW_PLAYING_TEXT_CHANGED reports the next one; if it
					// holds the "No track" string, that stays.
					case Stopped:
						resetProgress();
						setPlayPauseVisible(false);
						stopBlinking();

						// Are we in the transition between tracks?
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							// Go blank until the next track's title is reported
							setTrackTitle("");
						}
						// Else keep any track title or "No track" on the screen
						break;
					// updatePlayerControls reads duration and position from the service and
					// schedules progressUpdater, which keeps the seek bar moving while playing.
					case Playing:
						isControlsRefreshEnabled();
						updatePlayerControls();
						setPlayPauseVisible(true);
						stopBlinking();
						break;
					case Paused:
						setPlayPauseVisible(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Rows are rebound after every state change so they reflect the service's new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.selratia.belmirs.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position goes onto the seek bar as-is; updatePlayerControls sets the
					// bar's maximum from getDuration, so both use the service's units. A missing
					// extra reads as 0.
					int position = intent.getIntExtra("com.selratia.belmirs.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					isLoggingEnabled();
				}
			}
			else if ("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingEnabled();
				String nowPlayingText = intent.getStringExtra("com.selratia.belmirs.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the "No track" string. Otherwise, while the service is
				// stopped, a new text is blanked unless "No track" is showing: with statusText
				// "Song A", the service stopped and incoming "Song B", the title becomes "".
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// While stopped, blank the text unless "No track" is shown
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.selratia.belmirs.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.selratia.belmirs.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.selratia.belmirs.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with the service's current playback, returning true when any entry changed so onPostExecute
	 * redraws the list. The activity field must be set before execute, because doInBackground
	 * dereferences it without a check; the loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio546666 activity;

		@Override
		protected final void onPostExecute(Object o)
		{
			// A cancelled task never refreshes the list, even when entries changed before
			// cancellation.
			Boolean changed = (Boolean) o;
			if (!isCancelled()
					&& changed && activity.recyclerView != null)
			{
				// Let the adapter get the updated rows
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null
					&& activity.audioCacheService != null)
			{
				boolean isWifiConnected = NetworkState.isStorageAvailable();
				boolean isMobileConnected = NetworkState.isDownloadAllowed();

				// With a service, the rendered track is the service's current item only when it
				// plays this playlist; otherwise AudioItem.empty() stands in, so
				// item.matches(rendered) has something to compare with.
				if (activity.audioService != null)
				{
					// Get the displayed track and rendered track
					boolean isPlaying
							= activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem rendered;
					if (isPlaying)
					{
						rendered = activity.audioService.getCurrentItem();
					}
					else // may be stopped or on a different playlist
					{
						rendered = AudioItem.empty();
					}

					int count = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item == null)
							continue;
						String fromUri = item.uri;
						boolean currentTrack = item.matches(rendered);
						if (activity.audioCacheService.containsItem(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
							// An entry flagged downloaded keeps the flag only while both checks
							// below hold; otherwise the flag is cleared. An entry in state
							// DOWNLOADED with the flag false is resolved either way: the flag is
							// set when the file exists, the state reset to NONE when not.
							if (cacheItem.downloaded)
							{
								if (!(isWifiConnected && activity.cacheFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setDownloaded(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Check if the file still exists
								if (isWifiConnected && activity.cacheFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setDownloaded(fromUri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading only for remote, non-live items,
							// and only when isMobileConnected allows it.
							if (isMobileConnected && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isRemote()
										&& !item.type.isLive())
								{
									activity.audioCacheService.startDownload(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!isPlaying || !currentTrack))
							{
								// An entry still marked PLAYING or STREAMING that is not the
								// service's current track on this playlist is demoted to STOPPED.
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// Update the state for the rendered track
						if (isPlaying && currentTrack)
						{
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. When it is neither, continue
							// skips the changed flag and leaves the entry as it is.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
									continue;
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				}
				else
				{
					// No audio service

					int count = activity.playlist.size();
					// Without a service only the downloaded-file reconciliation runs; playback
					// states are left alone.
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item == null)
							continue;
						String fromUri = item.uri;

						if (activity.audioCacheService.containsItem(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
							if (cacheItem.downloaded)
							{
								if (isWifiConnected && activity.cacheFileExists(cacheItem.fileName))
									continue;
								activity.audioCacheService.setDownloaded(fromUri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (isWifiConnected && activity.cacheFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setDownloaded(fromUri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// Wrapped for the raw AsyncTask, whose result type is Object; onPostExecute casts it
			// back.
			return new Boolean(changed);
		}
	}

	/**
	 * The binder must be a ServiceBinder whose serviceRef yields the AudioService, since the cast
	 * is unchecked. On connect, controls are refreshed, a paused session on this playlist resumes
	 * blinking, and playlists are reconciled: an empty service receives this playlist, a service
	 * holding the same playlist lends its object to the activity and adapter, and a service busy
	 * with another playlist is left untouched.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to the audio service, cast the IBinder and get the local service instance
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlayerControls();
			isLoggingEnabled();

			// Paused on this playlist means the time display blinks, as the Paused broadcast would
			// make it.
			if (audioService != null
					&& isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null
					&& audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null
						|| servicePlaylist.size() == 0)
				{
					// Service has no or an empty playlist:
					// set it to play this activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isCachingEnabled());
				}
				else
				{
					// The service has the same playlist,
					// so make sure the activity uses its object.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's object means index and shuffle changes made by
						// either side are visible to both, and the adapter is pointed at the same
						// instance.
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();

						PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
						if (pa != null)
						{
							pa.setPlaylist(servicePlaylist);
						}
					}
				}
				isCachingEnabled();

				// The track from the launching intent takes precedence over reloadPending. Both
				// are cleared after one use, so a later rebind does not restart playback. As in
				// refreshPlaylistAdapter, playback already running on this playlist is not restarted.
				if (autoPlayTrackIndex >= 0)
				{
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isPlayingThisPlaylist()))
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					reloadPending = false;
				}
				else if (reloadPending)
				{
					playTrack(0);
					reloadPending = false;
				}
			}

			// Redraws the shuffle and repeat indicators for the modes getShuffleMode and
			// getRepeatMode report.
			applyModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding;
		// expandPlaylist asks the manager to save after expanding.
		if (playlistExpandable && !Audio546666_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Either flag triggers the unbind, so a binding still in progress is released too. A
		// service also started with startService, as playTrack does, keeps running after the
		// unbind.
		if (serviceBound || bindingService)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingService = false;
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

		// Cached views are dropped so they are looked up again later. With seekBar null,
		// progressUpdater returns without rescheduling itself.
		trackTitleView = null;
		seekBar = null;

		hideRefreshMenu();

		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// List position, player state and current index are written on every pause;
		// refreshPlaylistAdapter later scrolls back to the stored position.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Load the custom content ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	}

	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		// Cleared so the destroyed activity no longer refers to the service.
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Written only when set, so onCreate's getParcelable returns null otherwise and no restore
		// is assumed.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// nothing is stored under that key and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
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
		// Tell the PlaylistManager to expand the playlist. A save operation
		// will be pending after the expansion, so we don't have to write the
		// playlist at this point.

		Intent intent = new Intent("com.selratia.belmirs.Audio546666.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio546666_PlaylistManager.class);

		// The playlist handed to the manager carries folder, modes and owner and is built without
		// addTracks; the resource array ids travel in the intent. It passes through the static
		// setCurrentPlaylist, a slot shared between this activity and the manager service.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio546666/playlist_988814_841869_546666";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();

		Audio546666_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546666_track_files);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546666_track_titles);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio546666_track_descriptions);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio546666_track_types);

		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546666_playlist.json");
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The expansion runs in the manager service; PLAYLIST_EXPANDED, or an ERROR broadcast with
		// ERROR_EXPANDING, later collapses the refresh action.
		startService(intent);

		showRefreshMenu();
	}

	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		// The adapter is created on the first call; later calls reuse it and only hand it the
		// current playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio546666));
		}
		else
		{
			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null)
			{
				pa.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// The position comes from the per-activity preferences file (getPreferences) written
			// by savePlaybackState, defaulting to row 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null
				&& audioService != null)
		{
			// Example: AutoPlayTrack 3 while the service is paused on another playlist plays track
			// 3; while it is paused on this playlist nothing restarts. Either way the index is
			// cleared so it fires only once.
			if (autoPlayTrackIndex >= 0)
			{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingThisPlaylist))
				{
					// Play the track like a tap in the list
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				reloadPending = false;
			}
			else if (reloadPending)
			{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingThisPlaylist))
				{
					playTrack(0);
				}
				reloadPending = false;
			}
		}
	}

	/**
	 * Negative positions are ignored; a valid row starts playback of that index.
	 */
	@Override
	public final void onItemClick(int v)
	{
		// called by OnClick handler via PlaylistAdapter.ItemClickListener

		if (v < 0)
			return;

		playTrack(v);

		getEventName();
		getActivityTitleForAnalytics();

	}

	/**
	 * Moves the playlist's current index first, so the selection changes even without a service.
	 * The item is looked up through the adapter, and nothing is sent unless that item exists and
	 * the service is known.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null)
		{
			// The service gets this playlist with autoplay off and is then told through a start
			// intent to play the index; a started service keeps playing after this activity
			// unbinds.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropping the cached title view makes setTrackTitle look it up again.
			trackTitleView = null;

			// Binding with the play intent reconnects after onStop has unbound.
			if (!serviceBound)
			{
				bindingService = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerControls();
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes live in this named preferences file, separate from the
		// per-activity file that holds the list position.
		return getSharedPreferences("com.selratia.belmirs.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Always prefer the application settings preference

		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// valueOf either returns a constant or throws for an unknown stored string, so the
			// fallback below runs only when getPrefs returns null.
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}

		// Else use the repeat mode assigned to the current playlist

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

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Always prefer the application settings preference

		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}

		// Else use the shuffle mode assigned to the current playlist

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

	/**
	 * Applies a repeat mode everywhere it is kept: the service, the activity's playlist, the
	 * indicator (through the one-argument overload) and the REPEAT_MODE preference, then shows the
	 * optional message.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		applyRepeatMode(mode);

		// Save the preference
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", mode.name());
				// commit writes the preference to disk before returning.
				edit.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shuffling reorders the activity's playlist. The service's playlist is shuffled only when its
	 * order differs from the activity's or there is no activity playlist: when both are the same
	 * object, as after onServiceConnected adopts it, the first shuffle already reordered it and
	 * hasSameOrder keeps it from being shuffled twice.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Both the activity's and the service's playlist objects are updated.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();

			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				Playlist curPlaylist = playlist;
				if (curPlaylist != null ? !servicePlaylist.hasSameOrder(curPlaylist) : true)
					servicePlaylist.shuffle();
			}
		}

		applyShuffleMode(mode);

		// Save the preference
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 comes back when no row is fully visible, such as with an empty list; it is stored
			// as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences p = getPreferences(MODE_PRIVATE);
			if (p != null)
			{
				SharedPreferences.Editor e = p.edit();
				if (e != null)
				{
					e.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}

					e.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar with its icon, or removed when disabled.
		if (shareActionEnabled)
		{
			// Set Share as an Action Bar button
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is remembered for showRefreshMenu; an expand request made before the
		// menu existed is replayed now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshMenu();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int shuffleId;
				// Any mode other than SEQUENTIAL checks the "on" entry; for repeat, each mode maps
				// to its entry and unknown modes count as off.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					shuffleId = R.id.shuffle_mode_off;
				else
					shuffleId = R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(shuffleId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatId;
				switch (mode)
				{
					case OFF:
					default:
						repeatId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
				}
				MenuItem modeItem = subMenu.findItem(repeatId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		switch (menuItem.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent cancelIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(cancelIntent);
				}
				handled = true;
				break;

			// This entry always answers with the "no current track" toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The list position is saved before the expansion starts, so refreshPlaylistAdapter
			// can scroll back to it when the expanded playlist arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;

				break;

			case R.id.share:
				String shareText = "";
				// Share text prefers what the service reports: its now-playing title inside
				// listening_to, unless that title is empty or "No track", followed by a space and
				// the current item's uri when showsUri allows.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null
							&& nowPlayingItem.showsUri())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += nowPlayingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a service track, the playlist's current item is formatted by
					// getListeningToText.
					shareText = getListeningToText(playlist.getCurrentItem());
				}

				// When nothing yielded text, the app name is shared instead.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, listColor));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

				startActivity(shareIntent);

				handled = true;
				break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * True only with both objects present and the service holding the same playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));

	}

	// Context menu groups
	private static final int SET_RINGTONE_CATEGORY = 1;
	private static final int SET_NOTIFICATION_CATEGORY = 2;
	private static final int SET_ALARM_CATEGORY = 3;
	private static final int SHARE_CATEGORY = 4;
	private static final int GET_TRACK_INFO_CATEGORY = 6;
	private static final int PLAY_WHEN_CACHED_CATEGORY = 11;
	private static final int DOWNLOAD_FILE_CATEGORY = 12;
	private static final int CANCEL_DOWNLOAD_CATEGORY = 13;
	private static final int PLAY_TRACK_CATEGORY = 14;
	private static final int PLAY_TRACK_AGAIN_CATEGORY = 15;
	private static final int PAUSE_TRACK_CATEGORY = 16;
	private static final int STOP_TRACK_CATEGORY = 17;
	private static final int RESTART_TRACK_CATEGORY = 18;
	private static final int DELETE_CACHE_CATEGORY = 19;

	/**
	 * Each entry's group id is its action category and its item id the track index, which
	 * onContextItemSelected reads back. An invalid index leaves the menu empty; an index whose
	 * item is null gets a generic header and no info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		AudioItem item = playlist.getItem(trackIndex);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(GET_TRACK_INFO_CATEGORY, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only on devices that report telephony.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(SET_RINGTONE_CATEGORY, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled)
		{
			menu.add(SET_NOTIFICATION_CATEGORY, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled)
		{
			menu.add(SET_ALARM_CATEGORY, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareTrackEnabled)
		{
			menu.add(SHARE_CATEGORY, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index; -1 is not one of these entries and goes to the
		// superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// The item is stored before showDialog(3), because the progress dialog's
			// onPrepareDialog reads it to start the lookup.
			case GET_TRACK_INFO_CATEGORY:
				if (playlist != null)
				{
					AudioItem clickedTrackItem = playlist.getItem(trackIndex);
					if (clickedTrackItem != null)
					{
						clickedTrackItem.type.isLive();
						pendingTrackItem = clickedTrackItem;
						showDialog(3);
					}
				}
				break;

			// Ringtone, notification and alarm share one path: with write-settings access the
			// storage permission is checked next, otherwise the write-settings screen is requested
			// first and onActivityResult resumes the chain.
			case SET_RINGTONE_CATEGORY:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestPermission(SET_RINGTONE_CATEGORY,
								trackIndex);
					}
					else
					{
						requestWriteSettingsAndSet(SET_RINGTONE_CATEGORY,
								trackIndex);
					}
				}
				break;

			case SET_NOTIFICATION_CATEGORY:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestPermission(SET_NOTIFICATION_CATEGORY,
								trackIndex);
					}
					else
					{
						requestWriteSettingsAndSet(SET_NOTIFICATION_CATEGORY,
								trackIndex);
					}
				}
				break;

			case SET_ALARM_CATEGORY:
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestPermission(SET_ALARM_CATEGORY,
								trackIndex);
					}
					else
					{
						requestWriteSettingsAndSet(SET_ALARM_CATEGORY,
								trackIndex);
					}
				}
				break;

			case SHARE_CATEGORY:
				if (shareTrackEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(trackIndex);
						if (shareItem != null)
						{
							String shareText = getListeningToText(shareItem);

							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, listColor));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			case PLAY_WHEN_CACHED_CATEGORY:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null
							&& trackItem.isRemote()
							&& !trackItem.type.isLive())
					{
						// Download the track and let the cache service start
						// playback through a PendingIntent.
						final int playFileIndex = IdGenerator.nextId();
						Playlist servicePlaylist = playlist;

						String sourceTitle = trackItem.title;

						// The play intent names the track, the playlist id and the manager's
						// action prefix, and carries a PendingIntent that loads the saved playlist
						// file, so the cache service can start playback once the download
						// completes.
						Intent playFileIntent = new Intent("com.selratia.belmirs.audio.action.PLAY", null, this,
								AudioService.class);
						playFileIntent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", trackIndex);
						playFileIntent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);

						if (servicePlaylist != null)
						{
							playFileIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_ID",
									servicePlaylist.id);
						}
						playFileIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_MANAGER_PREFIX",
								Audio546666_PlaylistManager.getActionPrefix());

						if (sourceTitle != null && !sourceTitle.isEmpty())
							playFileIntent.putExtra("com.selratia.belmirs.extra.TITLE", sourceTitle);

						// Add an intent to load the playlist
						Intent loadPlaylistIntent = Audio546666_PlaylistManager.createLoadIntent(this,
								"Audio546666_playlist.json");
						// Each PendingIntent gets its own request code from IdGenerator;
						// PendingIntents that differ only in extras would otherwise match an
						// existing one, which flags 0 returns unchanged with its old extras.
						PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this,
								IdGenerator.nextId(), loadPlaylistIntent, 0);
						playFileIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_LOAD_INTENT",
								loadPlaylistPendingIntent);

						final PendingIntent pendingIntent = PendingIntent.getService(this,
								playFileIndex, playFileIntent, 0);

						if (pendingIntent != null)
						{
							// With the cache service bound the download is enqueued directly with
							// the play PendingIntent; otherwise a DOWNLOAD start intent with
							// AUTOPLAY true carries it.
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(trackItem.uri, false, true,
										pendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", trackItem.uri);
								cacheIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Only remote, non-live tracks are downloaded, through the bound cache service when
			// present, else with a start intent whose AUTOPLAY is false.
			case DOWNLOAD_FILE_CATEGORY:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null
							&& trackItem.isRemote()
							&& !trackItem.type.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(trackItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case CANCEL_DOWNLOAD_CATEGORY:
				if (playlist != null
						&& audioCacheService != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null)
					{
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;

			case PLAY_TRACK_CATEGORY:
				playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case PLAY_TRACK_AGAIN_CATEGORY:
				playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop apply only when this row is the service's current track on this
			// playlist; for any other row they do nothing.
			case PAUSE_TRACK_CATEGORY:
				if (audioService != null
						&& playlist != null)
				{
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case STOP_TRACK_CATEGORY:
				if (audioService != null
						&& playlist != null)
				{
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case RESTART_TRACK_CATEGORY:
				if (audioService != null
						&& playlist != null)
				{
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isPlayingThisTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex);

					// Restarting the current track seeks to 0 and resets its stored progress; for
					// any other row only the stored progress is reset, and only while the cache
					// service is bound.
					if (isPlayingThisTrack)
					{
						// Restart the track from the beginning
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getItemUri(trackIndex),
									0);
						}
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getItemUri(trackIndex),
								0);
					}

					if (isPlayingThisTrack
							|| audioCacheService != null)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the cached copy through the bound service, or with a DELETE start intent
			// when it is not bound.
			case DELETE_CACHE_CATEGORY:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService
									.deleteCached(trackItem.uri);
						}
						else
						{
							Intent deleteCacheIntent = new Intent("com.selratia.belmirs.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteCacheIntent.putExtra("com.selratia.belmirs.extra.FROM_URI",
									trackItem.uri);
							startService(deleteCacheIntent);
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
	 * Records the pending action, then makes sure WRITE_EXTERNAL_STORAGE is granted. When an
	 * explanation should be shown, a dialog precedes the system request; otherwise the request is
	 * made at once. Either request uses the category as requestCode so onRequestPermissionsResult
	 * can tell the three actions apart. When the permission is already held, the sound type for
	 * the category is set immediately and the pending state cleared.
	 */
	private void requestPermission(int category, int trackIndex)
	{
		pendingPermissionRequest = category;
		pendingPermissionValue = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// OK starts the system request for the recorded category; Cancel or dismissing the
				// dialog drops the pending action.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio546666.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionValue = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionRequest = -1;
								pendingPermissionValue = -1;
							}
						});
			}
			else
			{

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						category);
			}
		}
		else
		{
			switch (category)
			{
				case SET_RINGTONE_CATEGORY:
					setAsRingtone(trackIndex,
							RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_CATEGORY:
					setAsRingtone(trackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_CATEGORY:
					setAsRingtone(trackIndex,
							RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionValue = -1;
		}
	}

	/**
	 * The grant result for the one requested permission decides; an empty grantResults array
	 * counts as denied. Pending values are cleared whatever the outcome, so a request runs its
	 * action at most once.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE_CATEGORY:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionValue,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_CATEGORY:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionValue,
							RingtoneManager.TYPE_NOTIFICATION);

				}
				break;
			case SET_ALARM_CATEGORY:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionValue,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionValue = -1;
	}

	/**
	 * Both buttons share one listener, which switches on the button id it receives.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener onClickListener,
									  DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(Audio546666.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Records the action, then offers to open the system write-settings screen for this package;
	 * onActivityResult continues when the user comes back.
	 */
	private void requestWriteSettingsAndSet(int category, int trackIndex)
	{
		pendingPermissionRequest = category;
		pendingPermissionValue = trackIndex;

		// Ask the user to allow writing the system settings
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The screen's result returns under WRITE_SETTINGS_REQUEST_CODE
								// (50).
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.selratia.belmirs"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionValue = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionValue = -1;
					}
				});
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so access is treated as held.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Finishes a track info lookup. It may be called from a task listener, so all dialog work is
	 * posted to the main thread: the progress dialog is removed, the texts are filled, scrolling
	 * resets to the top and dialog 2 opens.
	 */
	void showTrackInfo(final AudioItem trackItem, final StreamMetadata data)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		// when done, update the track info dialog
		if (this.mainHandler != null)
		{
			this.mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog discards the managed progress dialog rather than only hiding
					// it.
					removeDialog(3);
					setTrackInfo(trackItem, data);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewTrackInfo(trackItem.uri);
				}
			});
		}

	}

	/**
	 * Builds the dialog texts from the item and optional stream metadata. StreamMetadata.empty()
	 * is compared by reference, so only that instance counts as no metadata.
	 */
	private void setTrackInfo(AudioItem trackItem, StreamMetadata data)
	{
		// Shoutcast metadata

		if (data != null
				&& data != StreamMetadata.empty())
		{
			final String nl = System.getProperty("line.separator");

			if (data.getSongTitle().length() > 0)
			{
				// Example: item title "Station" and song title "Song" give "Station", a blank
				// line, then "Song".
				trackInfoTitle = trackItem.title + nl + nl + data.getSongTitle();
			}
			else
			{
				trackInfoTitle = trackItem.title;
			}

			// online 0 reads as offline and any other value as online; each statistic line comes
			// from a format string filled with the metadata's counts.
			trackInfoShoutcast = getString(data.online != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(
					R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + nl
					+ getString(R.string.metadata_peak_listeners, data.peakListeners) + nl
					+ getString(R.string.metadata_max_listeners, data.maxListeners) + nl
					+ getString(R.string.metadata_bitrate, data.bitrate);
		}
		else // no metadata
		{
			trackInfoTitle = trackItem.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = trackItem.description;
	}

	/**
	 * A null uri never counts as new, so a live item without a uri gets empty metadata straight
	 * away.
	 */
	private boolean isNewTrackInfo(String uri)
	{
		// The track info is new unless the uri is the one marked as bad.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private Toast toast = null;
	/**
	 * One Toast is reused, so quick repeated mode changes replace its text instead of queueing
	 * toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private View trackInfoView;

	/**
	 * Managed dialogs: id 2 shows track info, id 3 an indeterminate progress during a lookup. Each
	 * is created once and refilled by onPrepareDialog on every show; trackInfoView is kept for
	 * onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2: // track information
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
						null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}

						})
						.create();
				break;

			case 3: // fetching data
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and removes the
				// dialog; with no task running it simply closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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

	/**
	 * For id 2 each section is visible only when its text is non-empty; otherwise its heading,
	 * divider and text are all set to GONE. For id 3 the lookup starts here, so it runs on every
	 * showDialog(3).
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// Show track information
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeader != null)
						artistHeader.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeader != null)
						artistHeader.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeader != null)
						albumHeader.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeader != null)
						albumHeader.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeader != null)
						yearHeader.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeader != null)
						yearHeader.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeader != null)
						shoutcastHeader.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeader != null)
						shoutcastHeader.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeader != null)
						descriptionHeader.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting runs the scroll after layout, once the ScrollView has
							// measured its content.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeader != null)
						descriptionHeader.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// The lookup depends on the item. Streams use StreamInfoTask, unless isNewTrackInfo
			// rejects the uri, in which case empty metadata is shown at once. Assets use
			// AssetInfoTask on a file descriptor. All other items use StreamMetadataTask. A stream
			// ends in showTrackInfo through its listener, a file in its tags shown by its listener.
			AudioItem trackItem = pendingTrackItem;
			if (trackItem != null)
			{
				if (trackItem.type.isLive())
				{
					if (isNewTrackInfo(trackItem.uri))
					{
						pendingTrackItem = trackItem;
						final AudioItem startItem = trackItem;
						// The listener also records a stream whose status page failed, so it is
						// not asked again.
						StreamInfoTask.DownloadListener callback = new Audio546666DownloadCallback(this, startItem);
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{trackItem.uri});
					}
					else
					{
						showTrackInfo(trackItem, StreamMetadata.empty());
					}
				}
				else
				{
					// Save a reference to the item being loaded
					pendingTrackItem = trackItem;
					final AudioItem startItem = trackItem;
					// The file's tags fill dialog 2.
					TrackInfoTask.Listener callback = new Audio546666TrackInfoCallback(this, startItem);

					// Asset files are read through an AssetManager file descriptor; any other file
					// goes to StreamMetadataTask by uri.
					if (trackItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;

						try
						{
							String path = trackItem.uri;

							// Assets are in the playlist folder
							String filesFolder = playlist != null ? playlist.folder : "Audio546666/playlist_988814_841869_546666";
							// Example: the default folder and uri "track.mp3" give
							// "Audio546666/playlist_988814_841869_546666/track.mp3". An empty
							// folder leaves the uri as the path.
							if (filesFolder != null
									&& !"".equals(filesFolder))
							{
								// AssetManager expects forward slash separators
								path = filesFolder + "/" + path;
							}

							// openFd throws IOException when the asset is absent or cannot be
							// opened as a file descriptor; the catch below then ends the lookup.
							task.execute(new AssetFileDescriptor[]{
									getAssets().openFd(path)
							});
						}
						catch (IOException e)
						{
							// The failure clears the lookup state and, on the main thread, removes
							// the progress dialog and names the track in a toast.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (this.mainHandler != null)
							{
								this.mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										Toast.makeText(Audio546666.this, getString(R.string
												.reading_asset_error_message, startItem.title), Toast.LENGTH_SHORT)
												.show();
									}
								});
							}
						}
					}
					else
					{
						// Remote file
						StreamMetadataTask task = new StreamMetadataTask(callback);

						trackInfoTask = task;
						task.execute(new String[]{trackItem.uri});
					}
				}
			}
			else
			{
				if (this.mainHandler != null)
				{
					this.mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Nothing to look up: remove the progress dialog
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings())
				{
					// Back from the write-settings screen: if access is now granted, the recorded
					// action continues with the storage check; if not, it is dropped.
					if (pendingPermissionRequest != -1
							&& pendingPermissionValue != -1)
					{
						requestPermission(pendingPermissionRequest,
								pendingPermissionValue);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionValue = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A null TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE means no
	 * phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Validates the request, then hands the item, the playlist folder and the sound type to
	 * SetRingtoneService, whose results come back as broadcasts to SetRingtoneReceiver. Each
	 * rejection ends in a toast: no mounted external storage, no playlist, an invalid index, a
	 * live stream, or a ringtone on a device without telephony.
	 */
	private void setAsRingtone(int trackIndex, int type)
	{
		// This action requires the use of external storage,
		// so first make sure it is available.

		String state = Environment.getExternalStorageState();

		final boolean externalStorageAvailable
				= Environment.MEDIA_MOUNTED.equals(state);
		if (externalStorageAvailable)
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				else
				{
					item = null;
				}
			}
			else
			{
				Toast.makeText(Audio546666.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (item != null)
			{
				// Live streams are refused for every sound type.
				if (item.type.isLive())
				{
					String toastStr = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
					Toast.makeText(Audio546666.this, toastStr, Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony()
						&& type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(Audio546666.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else
			{
				Toast.makeText(Audio546666.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Intent serviceIntent = new Intent(Audio546666.this,
					SetRingtoneService.class);

			serviceIntent.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_ITEM", item);
			serviceIntent.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			serviceIntent.putExtra("com.selratia.belmirs.SetRingtoneService.RINGTONE_TYPE", type);
			startService(serviceIntent);
		}
		else
		{
			String toastStr = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(Audio546666.this, toastStr, Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeLabel(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
		}

		// Callers pass only the three RingtoneManager types above; any other value throws.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Receives SetRingtoneService's result broadcasts while registered between onStart and onStop;
	 * neither action changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.selratia.belmirs.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do
			}
			else if ("com.selratia.belmirs.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCachingEnabled();
		}
	}

	/**
	 * Formats a track for sharing inside the listening_to string. Present parts among artist,
	 * album and year go in parentheses, and the uri follows when showsUri allows. Example: title
	 * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A track without a title
	 * falls back to its uri, and a null item to an empty string.
	 */
	private String getListeningToText(AudioItem trackItem)
	{
		String shareText = "";

		if (trackItem != null)
		{
			String title = trackItem.title;
			if (title != null && title.length() > 0)
			{
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;
				if (artist != null && artist.length() > 0)
					hasArtist = true;
				if (album != null && album.length() > 0)
					hasAlbum = true;
				if (year != null && year.length() > 0)
					hasYear = true;
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (trackItem.showsUri())
				{
					if (title.length() > 0)
						title += " ";
					title += trackItem.uri;
				}
				shareText = title;
			}
			else
			{
				String url = trackItem.uri;
				if (url != null && url.length() > 0)
				{
					shareText = trackItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Dispatches control bar clicks by view id.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		final int viewId = view.getId();

		if (viewId == R.id.play)
		{
			// Start or continue playback on the current track.

			if (audioService != null)
			{
				// Play hands this playlist to the service and plays its current index, or index 0
				// without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}

		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// While the service plays this playlist, previous and next are sent to it; otherwise
			// only the local index moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist())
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
			{
				Toast.makeText(Audio546666.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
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
			{
				Toast.makeText(Audio546666.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
			// state in a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (mode)
			{
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}


	/**
	 * Expands the refresh item's action view or, when the menu is not built yet, sets
	 * startProgressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void showRefreshMenu()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view and drops any deferred expand request.
	 */
	private void hideRefreshMenu()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		}
		startProgressWhenReady = false;
	}

	/**
	 * Brings the controls in line with the service. They are active only while the service plays
	 * this playlist: seek bar range, position, times, title and play/pause come from the service,
	 * and a progress tick is scheduled while playing. Otherwise everything returns to the idle "No
	 * track" state and the rows are redrawn.
	 */
	private void updatePlayerControls()
	{
		// Looked up on every call because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service's title replaces the shown one only when no title view is cached
					// yet or the screen shows nothing or "No track", so a title set by a broadcast
					// is kept.
					if (trackTitleView == null
							|| (statusText == null || statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}


					// -1 means no position is known, and the time then reads 0:00.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					// Each call made while playing posts another tick one second later.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is set on each call. Dragging seeks only while the service plays
				// this playlist, but the time text follows the thumb in every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Seek when the user moves the slider
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// Nothing to do
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// Nothing to do
					}
				});

				boolean isPlaying = audioService.isPlaying();
				setPlayPauseVisible(isPlaying);
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// ---- Events ----

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs once per second while playing and reposts itself only if the service is still
			// playing, so a pause stops the ticks. With seekBar null, as after onStop, it returns
			// without reposting.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}
				isLoggingEnabled();
			}
		}
	};

	// ---- Indicators ----

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the manager's results. LOADED and EXPANDED both install the manager's current
		 * playlist, reapply the stored modes, carry over the service's track, refresh list and
		 * indicators, and give the service the new object when it had no playlist or the same one.
		 * LOADED also saves the playlist and refreshes the player controls; EXPANDED collapses the
		 * refresh action. NOT_LOADED starts an expansion.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.selratia.belmirs.Audio546666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced, by comparing the service's playlist with
				// the old one.
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Modes come from the preferences, overriding whatever the loaded playlist held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio546666_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					applyModeIndicators();

					savePlaylist();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					isControlsRefreshEnabled();
					updatePlayerControls();
					isLoggingEnabled();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
					isCachingEnabled();
				}
			}
			else if ("com.selratia.belmirs.Audio546666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.selratia.belmirs.Audio546666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio546666_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					applyModeIndicators();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCachingEnabled();
				}

				hideRefreshMenu();
			}
			else if ("com.selratia.belmirs.Audio546666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.selratia.belmirs.Audio546666.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS must be a PlaylistStatus constant name, since valueOf throws otherwise;
				// only ERROR_EXPANDING changes the screen, by collapsing the refresh action.
				String statString = intent.getStringExtra("com.selratia.belmirs.PlaylistManager.extra.STATUS");
				if (statString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statString);
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// UI elements
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Track to play once the service is bound, or -1
	private int autoPlayTrackIndex = -1;

	/**
	 * Rotation of the default display, read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * On connect the cache service gets "audio_cache.dat" as its current file and loadAndMerge is
	 * called with this screen's cache file; on disconnect the bound flag and serviceHolder are
	 * cleared while audioCacheService keeps its reference.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to the cache service, cast the IBinder and get the local service instance.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio546666_cache.dat");
			isCachingEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			serviceHolder = null;
			isCachingEnabled();
		}
	};

	// Current visibility of the blinking time display
	private boolean blinkVisible = false;

	// Toggle the current time display on and off
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		// Each tick flips the time view's visibility. blinkVisible starts false, so the first tick
		// hides the time and the next shows it; without a current time view nothing changes.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void setPlayPauseVisible(boolean isVisible)
	{
		// Set the main view's Play button to Pause
		boolean setPause = isVisible && isPlayingThisPlaylist();

		// Exactly one of play and pause is visible: pause only while isVisible is true and the
		// service plays this playlist.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (setPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			// Hide the pause button when not playing
			if (setPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks the manager to load the JSON playlist, passing maxAgeMillis as the allowed file age;
	 * the outcome arrives through the broadcasts PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.selratia.belmirs.Audio546666.PlaylistManager.action.LOAD", null, this,
				Audio546666_PlaylistManager.class);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546666_playlist.json");
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.selratia.belmirs.Audio546666.PlaylistManager.action.SAVE", null, this,
				Audio546666_PlaylistManager.class);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546666_playlist.json");
		// The playlist travels through the manager's static slot rather than the intent, so it
		// must be set before startService.
		Audio546666_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Updates only the indicator: SEQUENTIAL, and any unexpected mode, restores the plain icon in
	 * the inactive color; SHUFFLE keeps the icon and uses the full tint.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode)
	{
		// Update the shuffle indicator for the mode

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			Resources resources = getResources();
			switch (mode)
			{
				default:
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the repeat icon, the last two ending with the full tint.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode)
	{
		// Update the repeat indicator for the mode

		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			Resources resources = getResources();
			switch (mode)
			{
				default:
				case OFF:
					repeatButton.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatButton.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorAccent = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatButton.setColorFilter(colorAccent);
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * The view is looked up lazily and cached; nothing is written while the layout lacks it.
	 */
	private void setCurrentTimeText(String text)
	{
		// Display the current position within the current track

		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private String statusText;

	private void setTrackTitle(String text)
	{
		// statusText is updated even when no view exists; the receivers compare against it and it
		// is saved across recreation.
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	// Stop blinking the current time
	private void stopBlinking()
	{
		// Nothing happens until the time view has been found; when it runs, the time is left
		// visible.
		if (blinkTimer != null)
		{
			if (currentTimeView != null)
			{
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the service's
	 * cache path.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping its place. When the service's object is not
	 * identical to the activity's playlist but describes the same playlist as newPlaylist, the
	 * service's track is located in newPlaylist; a different playlist returns early with no
	 * hand-over. The service's state is then copied and the service switched to newPlaylist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Carry the service's current track and state over to the new playlist object
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.refreshState();
				if (!servicePlaylist.isIdentical((Object) playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's index is kept if it still points at the rendered item;
					// otherwise the item is searched with indexOf, then indexOfUri. Example: index
					// 4 while the rendered item sits at position 2 of newPlaylist gives 2; not
					// found leaves -1 and the index unchanged.
					int servicePosition = servicePlaylist.getCurrentIndex();
					if (servicePosition == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem()))
					{
						AudioItem rendererItem = audioService.getCurrentItem();
						if (rendererItem != null)
						{
							servicePosition = newPlaylist.indexOf(rendererItem);
							if (servicePosition == -1)
								servicePosition = newPlaylist.indexOfUri(rendererItem.uri);
						}
						else
						{
							servicePosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(servicePosition))
						newPlaylist.setCurrentIndex(servicePosition);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Redraws both indicators from the modes getShuffleMode and getRepeatMode report.
	 */
	private void applyModeIndicators()
	{
		applyShuffleMode(getShuffleMode());
		applyRepeatMode(getRepeatMode());
	}

	// Fixed switches; their results are not used by the callers
	private static boolean isControlsRefreshEnabled()
	{
		return true;
	}

	private static boolean isLoggingEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingEnabled()
	{
		return true;
	}

	private static boolean isCachingEnabled()
	{
		return false;
	}
}
