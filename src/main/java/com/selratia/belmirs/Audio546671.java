package com.selratia.belmirs;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as click listener for the control buttons and as the item-click and context-menu listener
 * that PlaylistAdapter calls back into, so one instance handles all user input for the list and
 * the control bar.
 */
public class Audio546671 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
	 * can be reached, passing this activity and the fixed key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Starts at -1 and is filled once in onCreate from AppUtils.getAppNameId; it supplies the app
	 * name for share text when no track text is available.
	 */
	int stationId = -1;
	private LocalBroadcastManager localBroadcastManager;
	private String statusText;
	/**
	 * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) across an asynchronous
	 * permission or settings round trip, and doubles as the storage permission request code; -1
	 * means no request is pending, and every outcome path resets it.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist index of the track waiting for a permission result, paired with
	 * permissionRequestCode; -1 means none, and onActivityResult only resumes when both fields are
	 * set.
	 */
	private int permissionTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use and then reused by showToast, so repeated taps on shuffle or repeat
	 * replace the visible text instead of queuing a new toast each time.
	 */
	private Toast toast = null;
	/**
	 * Starting tint for the control icons and labels, kept until applyColors reads a color from
	 * the toolbar theme or receives one from onToolbarSwatchReady.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state; applyColors sets it
	 * equal to primaryColor before trying the theme's secondary text color.
	 */
	private int secondaryColor = -536870913;
	private int swatchColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set by cacheServiceConnection when the cache service connects and cleared when it
	 * disconnects; cacheService itself stays null until then, and every use checks it for null.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private Audio546671.PlaylistCacheTask cacheTask;
	/**
	 * True from a bindService call until onStop, so onStart does not issue a second bind while the
	 * first is still connecting; onStop unbinds when either this or serviceBound is set, because a
	 * pending bind already holds the connection.
	 */
	private boolean bindingPending = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true, the next updateAdapter run or service connection starts track 0 if the service is
	 * stopped or paused on another playlist, and then clears the flag.
	 */
	private boolean playlistPending;
	/**
	 * Records a request to show the refresh progress made while the refresh menu item does not
	 * exist yet; onCreateOptionsMenu replays it, and it survives rotation through the instance
	 * state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists, either computed in onCreate or restored from saved state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Set true when the framework asks for a retained non-configuration instance and reset to
	 * false in every onPause.
	 */
	private boolean configRetained;
	/**
	 * Phase of the blink: each blinker tick applies the current value and then flips it, so
	 * successive ticks alternate the current-time label between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Blinks the current-time label while playback is paused; startBlinking and stopBlinking drive
	 * it, and stopBlinking forces the label back to visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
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
	/**
	 * Created on the thread that constructs the activity, so runnables that showTrackInfo and
	 * onPrepareDialog post run on that thread and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private MenuItem refreshItem;
	private Playlist playlist;
	/**
	 * Display rotation captured at the end of onCreate; -1 remains when no default display is
	 * returned.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever comes
	 * first of updateAdapter (with the service bound) and onServiceConnected consumes it once and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheOwner pendingCache;
	private boolean serviceBound = false;
	/**
	 * Reference taken from the binder on connection; it is not cleared in onStop or
	 * onServiceDisconnected, only in onDestroy, so code after a restart can still read the
	 * previous reference until the next connection replaces it.
	 */
	private AudioService audioService;
	/**
	 * Refreshes the seek bar and elapsed time from the service once a second. It reschedules
	 * itself only while the service reports playing, so pausing or stopping ends the loop, and
	 * once onStop nulls seekBar the next tick does nothing and does not reschedule. A position of
	 * -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio546671.this.audioService != null && Audio546671.this.seekBar != null) {
				int position = Audio546671.this.audioService.getPosition();
				if (position != -1) {
					Audio546671.this.seekBar.setProgress(position);
					Audio546671.this.setCurrentTime(TimeFormatter.format(position));
				} else {
					Audio546671.this.seekBar.setProgress(position);
					Audio546671.this.setCurrentTime("0:00");
				}

				if (Audio546671.this.audioService.isPlaying()) {
					Audio546671.this.seekBar.postDelayed(Audio546671.this.progressUpdater, 1000L);
				}
			}

		}
	};
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;

	/**
	 * Passes this activity and the fixed key "material" to the shared parent checker and returns
	 * its answer.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio546671_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Wires the controls and list, restores dialog and refresh state, picks up the autoplay extra,
	 * then obtains the playlist. The receivers that deliver an asynchronously loaded playlist are
	 * registered in onStart, which runs after this method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio546671_activity_title);
		// Inflates the music_controls layout in place of the stub; if inflation yields nothing the
		// stub is hidden so it takes no space.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up lazily here and again in updatePlayPauseButtons, so whichever
		// runs first caches them.
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler view is required: playTrack, updatePlaybackUi and the receivers call
		// getAdapter on it without a null check.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.stationId == -1) {
			this.stationId = AppUtils.getAppNameId(this);
		}

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// trackInfoPending becomes true when the track-info dialog was showing or a track-info
			// lookup was still running at save time; either case makes the playlist load below use
			// a zero maximum age.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				trackInfoPending = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Restoring statusText also writes it into the title view, so the last title shows
			// before the service reconnects.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			// The autoplay index is read on every creation, so a recreated activity whose intent
			// still carries the extra will try to start that track again.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.playlistPending = false;
		// When the playlist manager is idle, an expandable playlist is requested asynchronously
		// and arrives by broadcast, while a fixed playlist is built right here from four parallel
		// resource arrays. When the manager is busy loading or expanding, this activity just waits
		// for its broadcast; on recreation the saved flags are kept and only a fresh start
		// recomputes them.
		if (!Audio546671_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio546671_track_types, R.array.Audio546671_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// a saved playlist may be up to one day old unless track info is being restored
				this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// The folder is the asset directory used to build track paths for asset lookups;
				// shuffle and repeat come from the persisted preferences so a rebuilt playlist
				// keeps the user's modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio546671/playlist_988814_841869_546671";
				builder = builder.addTracks(this, R.array.Audio546671_track_files, R.array.Audio546671_track_titles, R.array.Audio546671_track_descriptions, R.array.Audio546671_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.owner = this.getClass().getName();
				this.playlist = builder.build();
				this.updateAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio546671_track_types, R.array.Audio546671_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// Shows refresh progress if an expansion is already running; startRefreshAnimation
			// defers it until the menu exists.
			if (Audio546671_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		this.setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// -1 means no toolbar color is supplied, so applyColors takes the primary color from the
		// toolbar theme.
		this.applyColors(-1);
	}

	/**
	 * Picks primaryColor from the argument, or from the toolbar theme's text color when the
	 * argument is -1, then derives secondaryColor from the theme with primaryColor as the
	 * fallback, and tints each control. A color whose int value is -1 cannot be passed through; it
	 * selects the theme path. If the theme attribute resolves to 0, primaryColor keeps its
	 * previous value.
	 */
	private void applyColors(int toolbarColor) {
		if (toolbarColor != -1) {
			this.primaryColor = toolbarColor;
		} else {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeResId));
			}
		}

		this.secondaryColor = this.primaryColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeResId), this.primaryColor);
		}

		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		textView = (TextView)this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		imageView = (ImageView)this.findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator later switch them to primaryColor for active modes.
		imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

	}

	/**
	 * A swatch of -1 leaves the control bar background unchanged; the toolbar color is applied in
	 * either case, and -1 there again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.swatchColor);
			}
		}

		this.applyColors(toolbarColor);
	}

	/**
	 * The override has an empty body, so no superclass behavior runs when the user leaves the
	 * screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Returns "audio_event"; the lowercase call turns "Audio" into "audio" before the suffix is
	 * appended.
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the audio service and registers three local receivers, each guarded by a null check so
	 * a second onStart without an onStop neither binds nor registers twice. The START intent
	 * carries player type 0. updatePlaybackUi runs at once and shows the no-track state until
	 * onServiceConnected refreshes it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindingPending) {
			this.bindingPending = true;
			Intent intent = new Intent("com.selratia.belmirs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, 1);
		}

		if (this.audioServiceReceiver == null) {
			// Covers every broadcast AudioServiceReceiver distinguishes: state, now-playing text,
			// position, track change and error.
			IntentFilter filter = new IntentFilter("com.selratia.belmirs.broadcast.STATE_CHANGED");
			filter.addAction("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selratia.belmirs.broadcast.POSITION_CHANGED");
			filter.addAction("com.selratia.belmirs.broadcast.TRACK_CHANGED");
			filter.addAction("com.selratia.belmirs.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new Audio546671.AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selratia.belmirs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selratia.belmirs.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new Audio546671.SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			// These actions carry the activity's own name, so playlist manager broadcasts for
			// other playlists do not reach this receiver.
			IntentFilter filter = new IntentFilter("com.selratia.belmirs.Audio546671.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selratia.belmirs.Audio546671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selratia.belmirs.Audio546671.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selratia.belmirs.Audio546671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selratia.belmirs.Audio546671.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new Audio546671.PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.updatePlaybackUi();
	}

	/**
	 * On return from the background, an expandable playlist is brought up to date: an EXPANDED
	 * manager status triggers a new expansion, a SAVED status reloads the saved file with a
	 * one-day age limit, and any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio546671_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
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
	 * Persists scroll position and player state on every pause, so updateAdapter can restore the
	 * list position after a rebuild.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.configRetained = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the expandable playlist first, while this.playlist is still set and the manager is not
	 * already saving or expanding, then tears down everything onStart set up. Nulling titleView
	 * and seekBar makes the next updatePlaybackUi look the views up again and lets the running
	 * progressUpdater stop at its next tick.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio546671_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound || this.bindingPending) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindingPending = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
		if (this.blinker != null) {
			this.blinker.stop();
		}
	}

	/**
	 * Cancels a running track-info lookup before the activity goes away, since its result would
	 * otherwise try to show a dialog on a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Key names must match those onCreate reads, including "LastBad7Html". The scroll offset is
	 * stored only while the track-info dialog is showing and its view exists; otherwise onCreate
	 * reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (this.pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds an empty playlist carrying only folder, modes and owner, publishes it as the
	 * manager's current playlist, and sends EXPAND with the four resource array ids and the shared
	 * file name. The manager reports back with PLAYLIST_EXPANDED, handled in
	 * PlaylistManagerReceiver, which also stops the refresh progress started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selratia.belmirs.Audio546671.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio546671_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio546671/playlist_988814_841869_546671";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.owner = this.getClass().getName();
		Audio546671_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546671_track_files);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546671_track_titles);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546671_track_descriptions);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546671_track_types);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546671_playlist.json");
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps the playlist into the existing
	 * one, then scrolls to the position savePlaylistState stored. With the service bound it starts
	 * playback if asked to: autoPlayTrack first, otherwise track 0 when playlistPending is set.
	 */
	private void updateAdapter() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio546671));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			// Playback starts only if the service is stopped, or paused on a different playlist
			// (the && binds tighter than ||). Example: autoPlayTrack 2 with the service paused on
			// this same playlist leaves it paused, yet autoPlayTrack is still reset to -1.
			if (this.playlist != null && this.audioService != null) {
				boolean isCurrentPlaylist;
				if (this.autoPlayTrack >= 0) {
					isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
						this.playTrack(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
				} else {
					// Without autoplay or a pending start there is nothing to do, and
					// playlistPending keeps its value.
					if (!this.playlistPending) {
						return;
					}

					isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
						this.playTrack(0);
					}
				}

				this.playlistPending = false;
			}
		}

	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index >= 0) {
			this.playTrack(index);
			getEventPrefix();
			this.getActivityTitleForAnalytics();
		}

	}

	/**
	 * Moves the local playlist's cursor first, then sends the play action only when the adapter
	 * has an item at the index and the service reference is set; otherwise the cursor change is
	 * all that happens. The service gets this playlist, startIndex 0 and autoplay off before the
	 * intent carries the index.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes updatePlaybackUi treat the title as stale and
			// rewrite it from the service's now-playing text.
			this.titleView = null;
			// If the binding was lost, binds again with the same play intent and leaves the UI
			// refresh to onServiceConnected.
			if (!this.serviceBound) {
				this.bindingPending = true;
				this.bindService(intent, this.serviceConnection, 1);
				return;
			}

			this.updatePlaybackUi();
		}
	}

	/**
	 * A named preferences file, unlike getPreferences, so any activity opening the same name reads
	 * and writes the same shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.selratia.belmirs.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then persists its
	 * enum name with a synchronous commit. A null or empty toastText, as the options menu passes,
	 * shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}

	}

	/**
	 * Switching to SHUFFLE shuffles the local playlist, then reshuffles the service's playlist
	 * only when its order now differs from the local one. When both fields refer to the same
	 * object, as after onServiceConnected adopts the service's playlist, the orders match and the
	 * list is shuffled once. Switching to SEQUENTIAL only sets the mode; no reorder is called
	 * here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		boolean reshuffle;
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
					reshuffle = !servicePlaylist.hasSameOrder(this.playlist);
				} else {
					reshuffle = true;
				}

				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(mode);
		SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}

	}

	/**
	 * Reads the stored enum name with OFF as the default; the stored value must name a RepeatMode
	 * constant, since valueOf throws IllegalArgumentException for any other string. The playlist,
	 * service and OFF fallbacks apply when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = this.getAudioPreferences();
		Playlist.RepeatMode mode = null;
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode with SEQUENTIAL as the default and the "PLAYLIST_MODE" key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = this.getAudioPreferences();
		Playlist.ShuffleMode mode = null;
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first completely visible row as "listIndex"; when no row is fully visible, such
	 * as an empty list, -1 is saved as 0. Player state and current track are added only when a
	 * playlist exists, all in one synchronous commit.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is pinned to the toolbar with its icon when sharing is enabled and removed
	 * otherwise. The refresh item is kept, and its reference stored for the progress animation,
	 * only when needRefreshAction is set; a progress request made before this point is replayed
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Runs each time the menu is shown, checking the submenu entries that match the persisted
	 * modes; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem;
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					checkedItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					checkedItem = subMenu.findItem(R.id.shuffle_mode_on);
				}

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat entries count as handled only when a playlist exists; otherwise the item falls
	 * through to super. Both shuffle entries set the mode but leave handled false, so
	 * super.onOptionsItemSelected also runs for them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Saves the scroll position before expanding, so the rebuilt list can return to where
			// the user was.
			case R.id.refresh:
				this.savePlaylistState();
				this.expandPlaylist();
				getEventPrefix();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			// Builds the text from the service when it has a track: its now-playing text unless
			// empty or equal to the no_track string, followed by the item's uri when the item
			// shows it. Otherwise it uses the local playlist's current item; when the text is
			// still empty, the app name fills the listening_to template. Example: now playing
			// "Song A" on an item that shows its uri gives the listening_to text for "Song A", a
			// space, then the uri.
			case R.id.share: {
				String shareText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUri()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}

						shareText = shareText + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.getNowPlayingText(this.playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.stationId));
				}

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			// The stop action goes to whichever service class is bound; with no service nothing is
			// sent, yet the item still counts as handled.
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}

				handled = true;
				break;
			default:
				handled = false;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is bound and holds the same playlist this screen shows; most
	 * controls and the receivers use it to decide whether service state applies here.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Each entry encodes its action in the group id and the track index in the item id, which
	 * onContextItemSelected decodes: 6 track info, 1 ringtone (only on devices with telephony), 2
	 * notification, 3 alarm, 4 share. An invalid index adds nothing, and a null item still gets
	 * the sound entries under a generic header.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && this.hasTelephony()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// An item id of -1 carries no track index, so the framework's default handling takes it.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 then starts
		// the lookup for pendingItem.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(id);
				if (audioItem != null) {
					audioItem.type.isLive();
					this.pendingItem = audioItem;
					this.showDialog(3);
				}
			}

			return true;
		}

		Intent shareIntent = null;
		boolean changed = false;
		switch (groupId) {
			// Each sound group needs the write-settings permission first; with it,
			// setSoundWithPermission continues to the storage check, without it the system
			// settings screen is requested and onActivityResult resumes the same pair of values.
			case 1:
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.setSoundWithPermission(1, id);
						break;
					}

					this.requestWriteSettings(1, id);
				}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.setSoundWithPermission(2, id);
						break;
					}

					this.requestWriteSettings(2, id);
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.setSoundWithPermission(3, id);
						break;
					}

					this.requestWriteSettings(3, id);
				}
				break;
			// A share text that comes back empty is replaced by the app name in the listening_to
			// template; a missing item or playlist gives an error toast instead of a share.
			case 4:
				if (this.shareEnabled) {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null) {
							String shareText = this.getNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.stationId));
							}

							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			// For a remote, non-live item, prepares a PendingIntent that targets AudioService's
			// PLAY action for this index and playlist, together with a second PendingIntent that
			// asks the playlist manager to load the saved file, and hands both to the cache
			// service's download. Each PendingIntent takes a fresh request code from IdGenerator,
			// so one does not match and reuse an earlier PendingIntent with the same intent.
			case 11:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.selratia.belmirs.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_MANAGER_PREFIX", Audio546671_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.selratia.belmirs.extra.TITLE", title);
						}

						Intent loadIntent = Audio546671_PlaylistManager.createLoadIntent(this, "Audio546671_playlist.json");
						playIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// With the cache service bound the download is queued directly;
							// otherwise the same request travels as a DOWNLOAD intent to
							// AudioCacheService.
							if (this.cacheService != null) {
								this.cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY_INTENT", autoplayIntent);
								this.startService(downloadIntent);
							}

							getEventPrefix();
							this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Starts a plain download of a remote, non-live item, either through the bound cache
			// service or by intent, without autoplay.
			case 12:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
						if (this.cacheService != null) {
							this.cacheService.startDownload(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				this.playTrack(id);
				getEventPrefix();
				this.getActivityTitleForAnalytics();
				break;
			case 15:
				this.playTrack(id);
				getEventPrefix();
				this.getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the item is the service's current track on this same
			// playlist; startIndex and autoplay are reset before the action intent is sent.
			case 16:
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			// Resets saved progress to 0: for the current track the service also seeks to the
			// start, and for any other track only the cache record changes, which needs the cache
			// service. The list is redrawn only when something changed.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress2(this.playlist.getItemUri(id), 0);
						}

						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress2(this.playlist.getItemUri(id), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy through the bound cache service, or with a DELETE intent
			// when it is not bound.
			case 19:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCached(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.selratia.belmirs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.selratia.belmirs.extra.FROM_URI", audioItem.uri);
							this.startService(deleteIntent);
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
	 * Maps context group 1, 2 or 3 to ringtone type 1, 2 or 4, matching getSoundTypeName. Without
	 * storage permission the group number becomes the permission request code, either directly or
	 * after the rationale dialog, and onRequestPermissionsResult switches on that code; with
	 * permission the sound is set at once and the pending fields are cleared.
	 */
	private void setSoundWithPermission(int type, int trackIndex) {
		this.permissionRequestCode = type;
		this.permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// A which value of -1 sends the permission request; -2 and any other value
						// drop the pending request.
						switch (which) {
							case -2:
								Audio546671.this.permissionRequestCode = -1;
								Audio546671.this.permissionTrackIndex = -1;
								break;
							case -1:
								ActivityCompat.requestPermissions(Audio546671.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio546671.this.permissionRequestCode);
								break;
							default:
								Audio546671.this.permissionRequestCode = -1;
								Audio546671.this.permissionTrackIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio546671.this.permissionRequestCode = -1;
						Audio546671.this.permissionTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}

		} else {
			switch (type) {
				case 1:
					this.setRingtoneOrSound(trackIndex, 1);
					break;
				case 2:
					this.setRingtoneOrSound(trackIndex, 2);
					break;
				case 3:
					this.setRingtoneOrSound(trackIndex, 4);
					break;
				default:
					break;
			}

			this.permissionRequestCode = -1;
			this.permissionTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog runs cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * An empty grantResults array, as when the request is interrupted, sets nothing; a first
	 * result of 0 means granted. Codes other than 1 to 3 go to super, and the pending fields are
	 * cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setRingtoneOrSound(this.permissionTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setRingtoneOrSound(this.permissionTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setRingtoneOrSound(this.permissionTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50, which onActivityResult recognizes; cancelling or the negative button drops the
	 * pending request.
	 */
	private void requestWriteSettings(int audioType, int trackIndex) {
		this.permissionRequestCode = audioType;
		this.permissionTrackIndex = trackIndex;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -2:
						Audio546671.this.permissionRequestCode = -1;
						Audio546671.this.permissionTrackIndex = -1;
						break;
					case -1:
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:com.selratia.belmirs"));
						Audio546671.this.startActivityForResult(settingsIntent, 50);
						break;
					default:
						Audio546671.this.permissionRequestCode = -1;
						Audio546671.this.permissionTrackIndex = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio546671.this.permissionRequestCode = -1;
				Audio546671.this.permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * Below API level 23 no separate write-settings grant exists, so the result is true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Track-info dialog state, kept in fields so onSaveInstanceState can store it and
	 * onPrepareDialog can fill the dialog from it after recreation.
	 */
	boolean showingTrackInfo;

	private View trackInfoView;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while dialog 3 is up, and saved so a recreated
	 * activity knows a lookup was running.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Live stream uri compared by isNewLastBad; a stream whose uri equals it skips the network
	 * lookup and shows empty metadata.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the pending task and item at once, then posts the dialog work to handler. With
	 * metadata, the title gains the song title after two line separators, so item "Station" and
	 * song "Tune" read "Station", a blank line, then "Tune"; without metadata, or with the empty
	 * instance, only the item title shows and the listener section is blank. Artist, album and
	 * year are cleared, and the scroll offset restarts at 0.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		this.pendingTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio546671.this.removeDialog(3);
					String separator = System.getProperty("line.separator");
					if (metadata != null && metadata != StreamMetadata.empty()) {
						if (metadata.getSongTitle().length() > 0) {
							Audio546671.this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
						} else {
							Audio546671.this.trackInfoTitle = item.title;
						}

						// A non-zero online flag reads as online. The lines are status, current
						// and unique listeners, peak, maximum and bitrate.
						Audio546671.this.trackInfoShoutcast = Audio546671.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Audio546671.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator + Audio546671.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator + Audio546671.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator + Audio546671.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
					} else {
						Audio546671.this.trackInfoTitle = item.title;
						Audio546671.this.trackInfoShoutcast = "";
					}

					Audio546671.this.trackInfoArtist = "";
					Audio546671.this.trackInfoAlbum = "";
					Audio546671.this.trackInfoYear = "";
					Audio546671.this.trackInfoDescription = item.description;
					Audio546671.this.trackInfoScrollY = 0;
					Audio546671.this.showingTrackInfo = true;
					Audio546671.this.showDialog(2);
					Audio546671.this.isNewLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Returns false for a null uri and for the uri equal to lastBadHtml, so only a different,
	 * non-null stream triggers a fresh lookup.
	 */
	private boolean isNewLastBad(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Dialog 2 is the info sheet; its inflated view is kept in trackInfoView so onPrepareDialog
	 * can fill it and onSaveInstanceState can read its scroll offset, and both ways of closing it
	 * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
	 * running task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio546671.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio546671.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (Audio546671.this.pendingTask != null) {
							Audio546671.this.pendingTask.cancel(true);
							Audio546671.this.pendingTask = null;
							Audio546671.this.pendingItem = null;
							// Removing rather than dismissing makes the next showDialog(3) build a
							// new dialog and run onPrepareDialog again.
							Audio546671.this.removeDialog(3);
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
	 * For dialog 2, fills each section from the saved fields and hides a section's heading,
	 * divider and text when its value is null or empty. For dialog 3, starts the lookup suited to
	 * pendingItem: a stream info task for a live stream with a new uri, empty metadata for a
	 * repeated one, an asset task for bundled files, and a metadata task otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting the scroll lets the scroll view lay out the newly set text
							// first, so the restored offset is not cut short.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == 3) {
			final AudioItem requestedItem = this.pendingItem;
			if (requestedItem != null) {
				if (requestedItem.type.isLive()) {
					if (this.isNewLastBad(requestedItem.uri)) {
						this.pendingItem = requestedItem;
						StreamInfoTask.DownloadListener streamCallback = new TrackInfoDownloadListener(this, requestedItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
						this.pendingTask = streamInfoTask;
						streamInfoTask.execute(new String[]{requestedItem.uri});
						return;
					}

					this.showTrackInfo(requestedItem, StreamMetadata.empty());
					return;
				}

				this.pendingItem = requestedItem;
				TrackInfoTask.Listener callback = new TrackInfoResultHandler(this, requestedItem);
				if (requestedItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					this.pendingTask = assetInfoTask;

					// The asset path joins folder and uri with "/", falling back to the fixed
					// folder when there is no playlist; a null or empty folder leaves the uri
					// alone. Example: folder "Audio546671/playlist_988814_841869_546671" and uri
					// "a.mp3" open "Audio546671/playlist_988814_841869_546671/a.mp3".
					try {
						String uri = requestedItem.uri;
						String folder = this.playlist != null ? this.playlist.folder : "Audio546671/playlist_988814_841869_546671";
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.pendingTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio546671.this.removeDialog(3);
									Toast.makeText(Audio546671.this, Audio546671.this.getString(R.string.error_getting_track_info, requestedItem.title), Toast.LENGTH_LONG).show();
								}
							});
						}

						return;
					}
				}

				StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
				this.pendingTask = metadataTask;
				metadataTask.execute(new String[]{requestedItem.uri});
				return;
			}

			// Without a pending item there is nothing to look up, so the progress dialog is
			// removed and an error toast with an empty title is shown.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio546671.this.removeDialog(3);
						Toast.makeText(Audio546671.this, Audio546671.this.getString(R.string.error_getting_track_info, ""), Toast.LENGTH_LONG).show();
					}
				});
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes back from the system write-settings screen; the grant is checked again
		// rather than trusting the result code, and on success the stored group and index resume
		// at the storage step.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
					this.setSoundWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
				}
			} else {
				this.permissionRequestCode = -1;
				this.permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as telephony; otherwise any phone type other than 0 does.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Requires mounted external storage and a valid index in the current playlist. Live streams
	 * are refused, and ringtone type 1 is refused on devices without telephony; otherwise
	 * SetRingtoneService gets the item, the playlist's asset folder and the type, and reports back
	 * by broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneOrSound(int index, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (this.hasTelephony() || ringtoneType != 1) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.selratia.belmirs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Names the sound type for user messages; only 1, 2 and 4 are accepted, which are the values
	 * setSoundWithPermission and onRequestPermissionsResult produce, and any other value throws.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case 1:
				return this.getString(R.string.ringtone);
			case 2:
				return this.getString(R.string.notification_sound);
			case 4:
				return this.getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Formats a track as title plus bracketed details and an optional uri. Album, artist and year
	 * are joined with ", " in that order, skipping empty ones: title "Song", album "LP", artist
	 * "Band" gives "Song (LP, Band)"; artist alone gives "Song (Band)". With no title the uri is
	 * used, and with neither the text is empty. Every result is passed through the listening_to
	 * string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String str = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details = details + album;
						if (hasArtist) {
							details = details + ", " + artist;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasArtist) {
						details = details + artist;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}

					title = details + ")";
				}

				if (item.showsUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}

					title = title + item.uri;
				}

				str = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					str = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, str);
	}

	/**
	 * Play hands the service this playlist and sends the play action for the playlist's current
	 * index, or 0 without a playlist. Prev and next go through the service while it is playing
	 * this playlist; otherwise they only move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventPrefix();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes, showing a toast for the new state.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
				Playlist.RepeatMode mode = this.getRepeatMode();
				switch (mode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * With the menu item present its action view is expanded at once; otherwise the request is
	 * stored in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Clears any deferred request too, so a menu built later does not start the progress again.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call, since onStop nulls it. When the service is playing
	 * this playlist, the bar is enabled, its maximum set to the track duration, times and title
	 * refreshed and the once-a-second updater scheduled while playing; otherwise everything is
	 * reset to the no-track state. A new change listener is attached on each enabled call.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is rewritten only when the view is not cached, no status is
					// stored, or it shows the no_track text, so a title already set by a broadcast
					// stays.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTime(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

					// A duration of -1 shows "0:00".
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTime(TimeFormatter.format(duration));
					} else {
						this.setTotalTime("0:00");
					}

					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBarIn, int progress, boolean fromUser) {
						// Only user drags act: the service seeks only while it still plays this
						// playlist, but the elapsed label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBarIn) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBarIn) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, accepting it only if no older than
	 * maxAgeMillis; the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the
	 * receiver answers by expanding.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.selratia.belmirs.Audio546671.PlaylistManager.action.LOAD", null, this, Audio546671_PlaylistManager.class);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546671_playlist.json");
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Publishes this.playlist as the manager's current playlist before sending SAVE, using the
	 * same file name as load and expand.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.selratia.belmirs.Audio546671.PlaylistManager.action.SAVE", null, this, Audio546671_PlaylistManager.class);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546671_playlist.json");
		Audio546671_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Pause shows only when playback is on and the service holds this playlist; when both buttons
	 * exist exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && this.isPlayingPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and gives it the active tint; SEQUENTIAL and any other
	 * mode reset the shuffle icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}

		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon and
	 * differ only in tint. In the ALL_TRACKS case the second setColorFilter replaces the first, so
	 * primaryColor is what shows.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}

		}
	}

	/**
	 * Null or empty text shows nothing; otherwise the single reused toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}

	}

	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}

	}

	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}

	}

	/**
	 * statusText is stored even when the view cannot be found, so onSaveInstanceState and
	 * updatePlaybackUi still see the latest title.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(title);
		}

	}

	/**
	 * Does nothing until the current-time view has been looked up; otherwise stops the blinker and
	 * makes sure the label is left visible rather than mid-blink.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False when the cache service is not bound or the file name is null or empty; otherwise
	 * checks that the path the cache service builds exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCacheFilePath(fileName)).exists();
	}

	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's playlist is the very playlist this screen holds, index
				// matching is skipped; when it is a different playlist altogether, the method
				// returns without touching the service.
				Playlist.refreshState();
				if (!servicePlaylist.isIdentical(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Keeps the service's current index if it still points at the item being
					// played; otherwise searches the new playlist for that item, first by item and
					// then by uri. A result of -1 or an out-of-range index leaves the new
					// playlist's own cursor as it was.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist inherits the service's player state so the list shows the right
				// playing or paused marker after the swap.
				newPlaylist.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * On connection, refreshes the UI, starts blinking when paused on this playlist, and
	 * reconciles playlists: a non-empty service playlist that matches is adopted as this.playlist
	 * and handed to the adapter, an empty or missing one receives this.playlist, and a non-empty
	 * different one is left alone. Pending autoplay or a pending start then runs once.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Audio546671.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			Audio546671.this.serviceBound = true;
			Audio546671.this.updatePlaybackUi();
			if (Audio546671.this.audioService != null && Audio546671.this.isPlayingPlaylist() && Audio546671.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio546671.this.startBlinking();
			}

			if (Audio546671.this.playlist != null && Audio546671.this.audioService != null) {
				Playlist servicePlaylist = Audio546671.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio546671.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio546671.this.playlist = servicePlaylist;
						Audio546671.this.audioService.startIndex = 0;
						Audio546671.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Audio546671.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio546671.this.audioService.setPlaylist(Audio546671.this.playlist);
					Audio546671.this.audioService.startIndex = 0;
					Audio546671.this.audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0) {
					// The same rule as updateAdapter: start only when stopped, or paused on a
					// different playlist.
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist()) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playlistPending = false;
				} else if (playlistPending) {
					playTrack(0);
					playlistPending = false;
				}
			}

			updateModeIndicators();
		}

		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio546671.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// After connecting, the cache service is pointed at the shared cache file and asked to
			// load and merge this activity's own cache file into it.
			Audio546671.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			Audio546671.this.cacheServiceBound = true;
			Audio546671.this.cacheService.setCurrentFile("audio_cache.dat");
			Audio546671.this.cacheService.loadAndMerge("Audio546671_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio546671.this.cacheServiceBound = false;
			Audio546671.this.pendingCache = null;
		}
	};

	/**
	 * Reconciles cache records for each playlist item with the files on disk in the background,
	 * and returns whether any record changed so onPostExecute can redraw the list. The activity
	 * field must be set before execute, and the task reads the activity's fields from its worker
	 * thread.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
		Audio546671 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist currentPlaylist = activity.playlist;
			boolean playlistChanged = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean storageReady = NetworkState.isStorageAvailable();
				boolean networkAvailable = NetworkState.isDownloadAllowed();
				// With the service bound, the current item is the service's track when it holds
				// this playlist and the empty item otherwise, so no item matches as current on
				// another playlist.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int j = 0; j < count && !isCancelled(); j++) {
						AudioItem item = activity.playlist.getItem(j);
						if (item != null) {
							String uri = item.uri;
							boolean isItemCurrent = item.matches(currentItem);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A record marked downloaded loses the flag when storage is
								// unavailable or the file is gone; a DOWNLOADED state without the
								// flag becomes downloaded when the file exists and NONE otherwise.
								if (cacheItem.downloaded) {
									if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(uri, false);
										playlistChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}

								CacheItem.CacheState itemState = cacheItem.state;
								// Queued items start downloading when downloads are allowed, but
								// only for remote, non-live tracks; items still marked PLAYING or
								// STREAMING that are no longer current become STOPPED.
								if (networkAvailable && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLive()) {
										activity.cacheService.startDownload(item.uri);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isItemCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// The current item takes STREAMING or PLAYING from the service while
							// playing, or PAUSED when paused; a stopped current item is left as it
							// is and does not count as a change.
							if (isCurrentPlaylist && isItemCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								playlistChanged = true;
							}
						}
					}
				} else {
					// Without the service only the download flags are reconciled, using the same
					// rules as above.
					int size = activity.playlist.size();
					for (int j = 0; j < size && !isCancelled(); j++) {
						AudioItem item = activity.playlist.getItem(j);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								playlistChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean playlistChanged = (Boolean) result;
			// The list is redrawn only if the task was not cancelled and at least one record
			// changed.
			if (!isCancelled() && playlistChanged.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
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
	 * Ignores every broadcast unless the service is playing this playlist, so another playlist's
	 * events never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio546671.this.isPlayingPlaylist()) {
				return;
			}

			if ("com.selratia.belmirs.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name a PlaybackState constant; valueOf throws for anything
				// else.
				String state = intent.getStringExtra("com.selratia.belmirs.extra.STATE");
				intent.getIntExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and the pause button at once, stops any blink
					// and restarts the time at "0:00"; Playing rebuilds the whole playback UI;
					// Paused swaps to the play button and blinks the time.
					case Preparing:
						if (Audio546671.this.audioService != null) {
							Audio546671.this.setTrackTitle(Audio546671.this.audioService.getNowPlayingText());
						}

						Audio546671.this.updatePlayPauseButtons(true);
						Audio546671.this.stopBlinking();
						if (Audio546671.this.seekBar != null) {
							Audio546671.this.seekBar.setProgress(0);
						}

						Audio546671.this.setCurrentTime("0:00");
						break;
					case Stopped:
						Audio546671.this.resetProgress();
						Audio546671.this.updatePlayPauseButtons(false);
						Audio546671.this.stopBlinking();
						// On stop the title is cleared unless it already shows the no_track text,
						// which is kept.
						if (Audio546671.this.statusText != null && !Audio546671.this.statusText.equals(Audio546671.this.getString(R.string.no_track))) {
							Audio546671.this.setTrackTitle("");
						}
						break;
					case Playing:
						Audio546671.this.updatePlaybackUi();
						Audio546671.this.updatePlayPauseButtons(true);
						Audio546671.this.stopBlinking();
						break;
					case Paused:
						Audio546671.this.updatePlayPauseButtons(false);
						Audio546671.this.startBlinking();
						break;
					default:
						break;
				}

				// Every state change redraws the list so row markers follow the playback state.
				RecyclerView.Adapter adapter = Audio546671.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.selratia.belmirs.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio546671.this.seekBar != null) {
					int position = intent.getIntExtra("com.selratia.belmirs.extra.SEEK_POSITION", 0);
					Audio546671.this.seekBar.setProgress(position);
					Audio546671.this.setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track string; non-empty text is blanked while the
				// service is stopped and the title is not the no_track text.
				String nowPlaying = intent.getStringExtra("com.selratia.belmirs.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (Audio546671.this.audioService != null && Audio546671.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio546671.this.statusText != null && !Audio546671.this.statusText.equals(Audio546671.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = Audio546671.this.getString(R.string.no_track);
				}

				Audio546671.this.setTrackTitle(nowPlaying);
			} else if (!"com.selratia.belmirs.broadcast.TRACK_CHANGED".equals(action) && "com.selratia.belmirs.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.selratia.belmirs.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio546671.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reacts to playlist manager results: loaded or expanded playlists replace this.playlist, a
	 * failed load falls back to expansion, and an expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selratia.belmirs.Audio546671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is decided against the old playlist before it is replaced: true
				// when the service has no playlist or holds the same playlist, false when no
				// service is bound.
				boolean updateService = true;
				if (Audio546671.this.audioService == null || Audio546671.this.audioService.getPlaylist() != null && !Audio546671.this.audioService.getPlaylist().isSamePlaylist(Audio546671.this.playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = Audio546671.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio546671.this.getShuffleMode();
				Playlist loadedPlaylist = Audio546671_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The persisted shuffle and repeat modes override the ones stored in the
					// loaded file, then the service is reconciled, the list rebuilt and the
					// playlist saved again.
					Audio546671.this.playlist = loadedPlaylist;
					Audio546671.this.playlist.repeatMode = repeatMode;
					Audio546671.this.playlist.shuffleMode = shuffleMode;
					Audio546671.this.syncServicePlaylist(Audio546671.this.playlist);
					Audio546671.this.updateAdapter();
					Audio546671.this.updateModeIndicators();
					Audio546671.this.savePlaylist();
					if (updateService) {
						Audio546671.this.audioService.setPlaylist(Audio546671.this.playlist);
						Audio546671.this.audioService.startIndex = 0;
					}

					Audio546671.this.updatePlaybackUi();
					if (Audio546671.this.audioService != null && Audio546671.this.isPlayingPlaylist() && Audio546671.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio546671.this.startBlinking();
					}
				}
			} else if ("com.selratia.belmirs.Audio546671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager cannot supply a saved playlist, a fresh expansion from the
				// resource arrays is requested.
				Audio546671.this.expandPlaylist();
			} else if ("com.selratia.belmirs.Audio546671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (Audio546671.this.audioService == null || Audio546671.this.audioService.getPlaylist() != null && !Audio546671.this.audioService.getPlaylist().isSamePlaylist(Audio546671.this.playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = Audio546671.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio546671.this.getShuffleMode();
				Playlist expandedPlaylist = Audio546671_PlaylistManager.getCurrentPlaylist();
				// No save follows here, since the EXPAND request already asked the manager to save
				// after expanding; the refresh progress stops whether or not a playlist came back.
				if (expandedPlaylist != null) {
					Audio546671.this.playlist = expandedPlaylist;
					Audio546671.this.playlist.repeatMode = repeatMode;
					Audio546671.this.playlist.shuffleMode = shuffleMode;
					Audio546671.this.syncServicePlaylist(Audio546671.this.playlist);
					Audio546671.this.updateAdapter();
					Audio546671.this.updateModeIndicators();
					if (updateService) {
						Audio546671.this.audioService.setPlaylist(Audio546671.this.playlist);
						Audio546671.this.audioService.startIndex = 0;
					}
				}

				Audio546671.this.stopRefreshAnimation();
			} else if (!"com.selratia.belmirs.Audio546671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.selratia.belmirs.Audio546671.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING affects the UI, by stopping the refresh progress; saving
				// and loading errors return without change, and a missing STATUS extra is skipped.
				String status = intent.getStringExtra("com.selratia.belmirs.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							Audio546671.this.stopRefreshAnimation();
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
			if (!"com.selratia.belmirs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selratia.belmirs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
