/*
 * Activity that lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService. onCreate either builds the playlist directly from resource arrays or asks
 * Audio546668_PlaylistManager to load or expand it, and that service answers with local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the audio service and registers the receivers;
 * onStop saves an expandable playlist, unbinds and unregisters them. Once bound, playerConnection
 * hands the playlist to the service, and playback broadcasts then update the seek bar, title and
 * buttons. Shuffle and repeat modes live in shared preferences and are pushed into both the local
 * and the service playlists, while context menu entries route to sharing, track info dialogs,
 * cache downloads and ringtone setting behind permission checks.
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
 * Listens for its own control buttons, list row clicks and row context menus; refreshAdapter
 * passes this object to the adapter for both item callbacks.
 */
@SuppressWarnings("HardCodedStringLiteral")
public class Audio546668 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	@SuppressWarnings("unused")
	private static boolean featureEnabled = true;

	/**
	 * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them, and preparing
	 * the progress dialog is what starts the info lookup task.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS = 3;

	/**
	 * Handles playback broadcasts from AudioService; it is registered in onStart and removed in
	 * onStop, so it only runs between those two callbacks.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// isPlayingCurrentPlaylist is false while no service is bound or while the service
			// holds another playlist, so every broadcast is dropped in those cases and another
			// screen's playback never touches these controls.
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.selratia.belmirs.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr = intent.getStringExtra("com.selratia.belmirs.extra.STATE");
				intent.getIntExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
				// The extra must hold the exact name of a PlaybackState constant; Enum.valueOf
				// throws for any other string and for null.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
				// A new track is starting: the title comes from the service, and progress resets
				// to 0:00 before any position broadcast arrives.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				}
				// onStop clears seekBar, so it is looked up again here before it is reset.
				case Stopped: {
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayButtons(false);
					stopBlinking();
					// Clears the title only when it isn't already the no-track text, which
					// updateControls sets when nothing from this playlist is playing.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				case Playing: {
					updateControls();
					updatePlayButtons(true);
					stopBlinking();
					break;
				}
				// Paused is the only state that starts the blinker; every other handled state
				// calls stopBlinking, which leaves the current time visible.
				case Paused: {
					updatePlayButtons(false);
					if (blinker != null) blinker.start();
					break;
				}
				default:
					break;
				}

				// Rows are redrawn after any state change so that per-row playing or paused
				// markers follow the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.selratia.belmirs.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position uses the same units as seekBar's max, which updateControls
				// sets from getDuration, and TimeFormatter turns it into the current-time label.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.selratia.belmirs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}

			} else if ("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or absent text falls back to the no-track string, so this path never
				// leaves the title blank on its own.
				String nowPlayingText = intent.getStringExtra("com.selratia.belmirs.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// When the service is stopped and the title shows something other than the
					// no-track text, the new text is dropped and the title is blanked instead,
					// matching what the Stopped case does.
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.selratia.belmirs.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title; a broadcast without the extra
				// changes nothing.
				final String error = intent.getStringExtra("com.selratia.belmirs.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Receiver type for cache service broadcasts; its body does nothing with them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// results of SetRingtoneService are not shown
			intent.getAction();
		}
	}

	/**
	 * Reacts to results from Audio546668_PlaylistManager. A loaded or expanded playlist replaces
	 * the local one, a failed load falls back to expansion, and an expansion error hides the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.selratia.belmirs.Audio546668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced. It is true when the service has no
				// playlist yet or still holds the old one, and it decides whether the service is
				// switched to the new list below.
				boolean playingCurrentPlaylist =
						(audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes come from preferences, not from the loaded file, so the user's current
				// shuffle and repeat choice survives a reload.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio546668_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Keeps the service's current track selected in the new list before the
					// adapter shows it.
					adoptGlobalPlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Written back so the file reflects the modes just applied. The expanded path
					// below does not call savePlaylist, because expandPlaylist already sets
					// SAVE_AFTER_EXPANDING on its request.
					savePlaylist();
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					// A paused service playing this list keeps the current time blinking after the
					// reload.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			} else if ("com.selratia.belmirs.Audio546668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing to load, the playlist is rebuilt from resources; expandPlaylist
				// also shows the refresh spinner.
				expandPlaylist();

			} else if ("com.selratia.belmirs.Audio546668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrentPlaylist =
						(audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio546668_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptGlobalPlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner is hidden even when the manager had no playlist to return.
				hideRefreshProgress();

			} else if ("com.selratia.belmirs.Audio546668.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant, or valueOf throws. Only an
				// expansion error hides the spinner; save and load errors return with the UI
				// unchanged.
				String s = intent.getStringExtra("com.selratia.belmirs.PlaylistManager.extra.STATUS");
				if (s != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s);
					switch (playlistStatus) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records for this playlist with the cached files on disk and
	 * with what the service is playing. doInBackground reads owner's fields on a worker thread and
	 * returns whether any record changed; onPostExecute then redraws the list on the main thread.
	 * owner must be set before execute, and cancellation is checked once per item.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio546668 owner;

		@Override
		protected final Object doInBackground(final Object... params) {
			boolean updateView = false;

			if (owner.playlist != null && owner.cacheService != null) {
				// When isStorageAvailable returns false, fileExists is false for every item, so
				// every downloaded record below is cleared or reset to NONE.
				final boolean wifiOnly = NetworkState.isStorageAvailable();
				// QUEUED items are started here only when isDownloadAllowed is true.
				final boolean offlineMode = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					final boolean playingList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another list, a placeholder item stands in, so
					// nowPlayingItem compares each row against it rather than against the
					// service's track.
					final AudioItem nowPlayingAudioItem = playingList ? owner.audioService.getCurrentItem() : AudioItem.empty();

					final int nPlaylistItems = owner.playlist.size();
					for (int i=0;  i<nPlaylistItems;  ++i) {
						if (isCancelled()) break;
						final AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null) continue;
						final String fromUri = audioItem.uri;
						final boolean nowPlayingItem = audioItem.matches(nowPlayingAudioItem);

						if (owner.cacheService.containsItem(fromUri)) {
							final CacheItem cacheItem = owner.cacheService.getItem(fromUri);

							// Two mismatches are repaired. A downloaded flag whose file is gone is
							// cleared. A DOWNLOADED state without the flag gets the flag back if
							// the file exists, or drops to NONE if it doesn't.
							if (cacheItem.downloaded) {
								final boolean fileExists = (wifiOnly && owner.cachedFileExists(cacheItem.fileName));
								if (!fileExists) {
									owner.cacheService.setDownloaded(fromUri, false);
									updateView = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								final boolean fileExists = (wifiOnly && owner.cachedFileExists(cacheItem.fileName));
								if (fileExists) {
									owner.cacheService.setDownloaded(fromUri, true);
								} else {
									owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								updateView = true;
							}
							final CacheItem.CacheState cacheState = cacheItem.state;
							// Queued remote, non-live items start downloading; live streams and
							// local items stay queued.
							if (offlineMode && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isRemote() && !audioItem.type.isLive()) {
									owner.cacheService.startDownload(audioItem.uri);
								}
							} else {
								// A PLAYING or STREAMING marker left on an item the service is no
								// longer playing becomes STOPPED, so only the service's current
								// row stays marked active.
								if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (!playingList || !nowPlayingItem) {
										owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										updateView = true;
									}
								}
							}
						}

						// The current item's record is set from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. A stopped service leaves the record
						// as set above.
						if (playingList && nowPlayingItem) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								} else {
									owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
								updateView = true;
							} else if (owner.audioService.isPaused()) {
								owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								updateView = true;
							}
						}
					}
				} else {
					// Without a bound service only the file reconciliation runs, and playback
					// markers are left alone.
					final int nPlaylistItems = owner.playlist.size();
					for (int i = 0;  i < nPlaylistItems;  ++i) {
						if (isCancelled()) break;
						final AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null) continue;
						final String fromUri = audioItem.uri;
						if (owner.cacheService.containsItem(fromUri)) {
							final CacheItem cacheItem = owner.cacheService.getItem(fromUri);

							if (cacheItem.downloaded) {
								final boolean fileExists = (wifiOnly && owner.cachedFileExists(cacheItem.fileName));
								if (!fileExists) {
									owner.cacheService.setDownloaded(fromUri, false);
									updateView = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								final boolean fileExists = (wifiOnly && owner.cachedFileExists(cacheItem.fileName));
								if (fileExists) {
									owner.cacheService.setDownloaded(fromUri, true);
								} else {
									owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								updateView = true;
							}
						}
					}
				}
			}
			// The raw AsyncTask passes results as Object, so the flag travels boxed and is unboxed
			// in onPostExecute.
			return new Boolean(updateView);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean updateViewResult = (Boolean)result;
			// A task cancelled in onStop never touches the list.
			if (!isCancelled() && updateViewResult.booleanValue() == true) {
				if (owner.recyclerView != null) {
					final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * A single checker shared by all instances; isParentReachable asks it about this activity with
	 * a fixed key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		final Resources resources = getResources();
		// Parent class names come from a string array resource rather than from code.
		final String[] parentClassNames = resources.getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio546668_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// -----------------------------------------------------------------------
	// Activity state changed listeners
	// -----------------------------------------------------------------------

	@SuppressWarnings("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The local broadcast manager is fetched first because onStart and onStop use it for every
		// receiver.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio546668_activity_title);

		// The controls layout is inflated into the stub. When the layout has no such stub the
		// screen has no controls, which is why each button lookup below is null-checked.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			viewStub.setInflatedId(-1);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayButtons swaps their visibility on
		// every state change.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The findViewById result is used without a check, so audio_main must contain the recycler
		// view.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks an application name id that has not been looked up yet; the share actions turn
		// the id into text.
		if (appName == -1) {
			appName = AppUtils.getAppNameId(this);
		}

		// These locals remember whether the restored state had an open or pending track info
		// dialog, which decides the playlist's max age below.
		boolean isShowingTrackInfo = false;
		boolean isGettingTrackInfo = false;
		// Keys here must match those written in onSaveInstanceState. A null bundle means a fresh
		// launch, and every field keeps its default.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			isShowingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A parcelled item means a track info lookup was running when state was saved;
			// onPrepareDialog for the progress dialog starts a new lookup for it.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				isGettingTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);

			// The saved title text is pushed back into the title view straight away.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Index of a track to start once the service is bound, or -1 for none. refreshAdapter
			// and onServiceConnected each consume it once.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsPlaylistLoad = false;
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// arrives later through PlaylistManagerReceiver.
		boolean isLoadingOrExpanding = Audio546668_PlaylistManager
				.isLoadingOrExpanding(this);
		if (!isLoadingOrExpanding) {

			// An expandable playlist comes from the manager and shows the refresh menu action; a
			// plain one is built synchronously from resources.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio546668_track_types,
					R.array.Audio546668_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// 86400000 ms is 24 hours and is passed as the manager's max age; with a restored
				// dialog, 0 is passed instead.
				long maxTrackAgeMillis = 86400000L;
				// if had saved state then presumably just rotated. Otherwise
				// presumably just launched
				if (!isShowingTrackInfo && !isGettingTrackInfo) {
					loadPlaylist(maxTrackAgeMillis);
				} else {
					loadPlaylist(0);
				}

			} else {
				// Titles, descriptions and types are read from resource arrays parallel to the
				// file list, under the asset folder named here. The adapter is filled immediately
				// because nothing is pending.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio546668/playlist_988814_841869_546668";
				builder = builder.addTracks(this,
						R.array.Audio546668_track_files,
						R.array.Audio546668_track_titles,
						R.array.Audio546668_track_descriptions,
						R.array.Audio546668_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.owner = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}

		} else {
			// Only a fresh launch recomputes these flags; after rotation they came from the bundle
			// above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio546668_track_types,
						R.array.Audio546668_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If expansion is running, the spinner is requested; before the menu exists, this only
			// sets startProgressWhenReady.
			if (Audio546668_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// ad stuff
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation is stored; if there is no display, it stays -1.
		final WindowManager wmgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wmgr.getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}

		// default toolbar colors
		applyToolbarColors(-1);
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

	@SuppressWarnings("ConstantConditions")
	private void applyToolbarColors(final int toolbarColor) {
		// -1 means take the text color of the toolbar theme; a theme id of 0 leaves normalColor at
		// its current value.
		if (toolbarColor == -1) {
			final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		} else {
			normalColor = toolbarColor;
		}
		// Accent starts equal to normal and becomes the theme's secondary text color when a
		// toolbar theme exists. Shuffle and repeat use it as their inactive tint; every other
		// control uses normalColor.
		accentColor = normalColor;
		final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), normalColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(normalColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(normalColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(normalColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int statusBarColor, final int toolbarColor) {
		// -1 means there is no status bar swatch, so the controls keep their background. The
		// toolbar color is applied either way, and -1 there falls back to the theme.
		if (statusBarColor != -1) {
			swatchColor = statusBarColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(toolbarColor);
	}

	/**
	 * Returns "audio_event": the lowercased type name with a suffix.
	 */
	private static String analyticsEventName() {
		//noinspection HardCodedStringLiteral
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is re-read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bindService while the first connection is still pending;
		// onServiceConnected sets serviceBound.
		if (!serviceBound && !serviceBinding) {
			// Bind to the service
			serviceBinding = true;
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it isn't running.
			final Intent bindIntent = new Intent("com.selratia.belmirs.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters and nulls
		// them, so each start registers exactly one of each.
		if (serviceReceiver == null) {
			final IntentFilter audioIntentFilter = new IntentFilter("com.selratia.belmirs.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.selratia.belmirs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.selratia.belmirs.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.selratia.belmirs.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.selratia.belmirs.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, audioIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.selratia.belmirs.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.selratia.belmirs.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter playlistIntentFilter = new IntentFilter(
					"com.selratia.belmirs.Audio546668.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter
					.addAction("com.selratia.belmirs.Audio546668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.selratia.belmirs.Audio546668.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter
					.addAction("com.selratia.belmirs.Audio546668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.selratia.belmirs.Audio546668.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		// Before the service connects, audioService is null, and this shows the disabled, no-track
		// state.
		updateControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to a stopped screen re-syncs an expandable playlist. EXPANDED status triggers
		// another expansion, SAVED status reloads with a 24-hour max age, and any other status
		// does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus playlistStatus = Audio546668_PlaylistManager
					.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxTrackAgeMillis = 86400000L;
				loadPlaylist(maxTrackAgeMillis);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and current track are stored on every pause so that refreshAdapter can
		// scroll back.
		savePlaylistState();
		// onRetainCustomNonConfigurationInstance sets retaining to true; each pause resets it.
		retaining = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only if the manager isn't already saving or expanding, so no
		// second save request is queued while one is running.
		if (playlistExpandable &&
				!Audio546668_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling the sync task makes onPostExecute skip the list refresh.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even while the connection is still pending, and clears both flags so that
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so later lookups find them again when the activity comes
		// back.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		// Stops the blink ticks while the screen is hidden.
		if (blinker != null) blinker.stop();
	}

	@Override
	protected void onDestroy() {
		// Any running track info task is cancelled and the service reference is dropped before the
		// activity is torn down.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A pending item is saved so the lookup can restart after rotation; onCreate treats its
		// presence as a pending lookup.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo",
					pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog's scroll view only while the dialog is shown;
		// otherwise the key is left out and onCreate reads 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// -----------------------------------------------------------------------
	// playlist loading/expanding/saving
	// -----------------------------------------------------------------------

	private void expandPlaylist() {
		// Builds an empty playlist with this screen's folder, modes and owner, stores it in the
		// manager's static slot, and starts the EXPAND action with the resource ids of the four
		// track arrays and the file name. The manager reports back through PLAYLIST_EXPANDED or
		// ERROR, which hide the spinner shown at the end.
		Intent intent = new Intent(
				"com.selratia.belmirs.Audio546668.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio546668_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio546668/playlist_988814_841869_546668";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();
		Audio546668_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio546668_track_files);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio546668_track_titles);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio546668_track_descriptions);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio546668_track_types);
		intent.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME",
				"Audio546668_playlist.json");
		intent.putExtra(
				"com.selratia.belmirs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	// -----------------------------------------------------------------------
	// sets adapter for list
	// -----------------------------------------------------------------------

	private void refreshAdapter() {
		// Returns when the recycler view isn't set. Otherwise the adapter is created once and
		// afterwards only given the new playlist, and the scroll position saved by
		// savePlaylistState is restored.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio546668));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int firstVisibleItemIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItemIndex);
			}
		}

		// Runs only with a playlist and a bound service. A pending auto-play index wins over
		// needsPlaylistLoad, and both start playback only when the service is stopped, or paused
		// on another playlist; for example, a service paused on this same playlist is left paused.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !playingCurrentPlaylist).
				if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
					playTrack(autoPlayIndex);
				}
				// Reset so that the intent's track starts at most once.
				autoPlayIndex = -1;
			} else if (needsPlaylistLoad) {
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
					playTrack(0);
				}
			} else {
				return;
			}
			needsPlaylistLoad = false;
		}
	}

	// -----------------------------------------------------------------------
	// ItemClickListener
	// -----------------------------------------------------------------------

	@Override
	public final void onItemClick(final int itemIndex) {
		// Negative indexes are ignored.
		if (itemIndex < 0) return;
		playTrack(itemIndex);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	// -----------------------------------------------------------------------
	// Playback controls
	// -----------------------------------------------------------------------

	private void playTrack(final int i) {
		// Marks the track as current, hands the whole playlist to the service, and asks it to play
		// index i through a started-service intent. Nothing is sent when the adapter has no item
		// at i or when audioService is null.
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(i) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				final Intent bindIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				bindIntent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", i);
				startService(bindIntent);
				// Clearing the cached title view makes updateControls replace the title with the
				// service's now-playing text.
				trackTitleView = null;
				// If the connection was lost, binding again delivers onServiceConnected, which
				// refreshes the controls; otherwise they are refreshed now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes; the list index uses
	 * getPreferences, a separate per-activity file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.selratia.belmirs.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sets the mode on the service and the local playlist, updates the icon, and stores the name
	 * under REPEAT_MODE, which getRepeatMode reads back. commit writes synchronously before the
	 * toast is shown.
	 */
	private void applyRepeatMode(final Playlist.RepeatMode repeatMode,
								 final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		final SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Turning shuffle on reshuffles the local playlist. The service's list gets the same mode and
	 * is reshuffled only when its order differs from the local list's or there is no local list.
	 * The mode's name is stored under PLAYLIST_MODE.
	 */
	private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			// update both lists
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);

		final SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Preferences decide the mode, defaulting to OFF, and a stored name that is not a RepeatMode
	 * constant makes valueOf throw. Since valueOf never returns null, the fallback chain below
	 * runs only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences pref = getPrefs();
		Playlist.RepeatMode repeatMode = null;

		if (pref != null) {
			repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, but under PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences pref = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (pref != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example in an empty list; it is stored as 0 so
			// that refreshAdapter scrolls to the top.
			int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemIndex == -1) {
				firstVisibleItemIndex = 0;
			}

			final SharedPreferences listPrefs = getPreferences(MODE_PRIVATE);
			if (listPrefs != null) {
				final SharedPreferences.Editor editor = listPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemIndex);
					if (playlist != null) {
						// The player state and the current index are stored alongside the scroll
						// position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// -----------------------------------------------------------------------
	// Menu stuff
	// -----------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing allowed, the share item is pinned to the toolbar with its icon; otherwise
		// it is removed.
		if (allowShareMenu) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set. If showRefreshProgress ran
		// before the menu existed, the deferred spinner starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Each time the menu opens, the checked shuffle and repeat entries are taken from
		// preferences; any shuffle mode other than SEQUENTIAL checks the on item.
		MenuItem shuffleOptions = menu.findItem(R.id.shuffle_mode);
		if (shuffleOptions != null) {
			SubMenu subMenu = shuffleOptions.getSubMenu();
			if (subMenu != null) {
				int menuItemId = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				}
				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem menuItem = repeatModeSubMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean menuHandled = false;
		// unhandled items go to the superclass
		switch (item.getItemId()) {
		// This entry only shows a toast.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			menuHandled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.repeat_mode_off: {
			// The repeat entries need a playlist; without one they fall through to the superclass.
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				menuHandled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				menuHandled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				menuHandled = true;
			}
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				final Intent bindIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(bindIntent);
			}
			menuHandled = true;
			break;
		}
		case R.id.share: {
			// The shared text prefers the service's now-playing text, plus the item's uri when it
			// shows one. Otherwise the playlist's current item is formatted, and if the text is
			// still empty it names the app.
			String listeningTo = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem nowPlayingAudioItem = audioService.getCurrentItem();
				if (nowPlayingAudioItem != null && nowPlayingAudioItem.showsUri()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += nowPlayingAudioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningTo = formatListening(playlist.getCurrentItem());
			}

			if (listeningTo.length() == 0) {
				final String appName = AppUtils.getAppName(this, this.appName);
				listeningTo = getString(R.string.listening_to, appName);
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(intent);

			menuHandled = true;
			break;
		}
		// Saves the scroll state first, then starts a fresh expansion from resources.
		case R.id.refresh: {
			savePlaylistState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			menuHandled = true;
			break;
		}
		default:
			break;
		}
		return menuHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only with a bound service whose playlist is the same playlist as this screen's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// -----------------------------------------------------------------------
	// Context menu stuff
	// -----------------------------------------------------------------------

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int itemIndex) {
		// The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the track index; onContextItemSelected decodes both. An invalid
		// index adds nothing.
		if (playlist == null || !playlist.isValidIndex(itemIndex)) {
			return;
		}
		final AudioItem audioItem = playlist.getItem(itemIndex);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, itemIndex, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs telephony; hasTelephony also counts an absent telephony manager
		// as telephony.
		if (allowRingtone && hasTelephony()) {
			menu.add(1, itemIndex, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (allowNotificationSound) {
			menu.add(2, itemIndex, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (allowAlarmSound) {
			menu.add(3, itemIndex, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (allowShare) {
			menu.add(4, itemIndex, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// Item id -1 carries no track index, so such items go to the superclass.
		int itemId = menuItem.getItemId();
		if (itemId == -1) return super.onContextItemSelected(menuItem);
		int groupId = menuItem.getGroupId();
		switch (groupId) {
		///
		// set ringtone
		///
		case 1: {
			// Where system settings are already writable, the flow goes straight to the storage
			// permission. Otherwise the settings permission is asked for first, and
			// onActivityResult continues with storage.
			if (allowRingtone) {
				if (canWriteSettings()) {
					requestStoragePermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, itemId);
				} else {
					requestSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, itemId);
				}
			}
			break;
		}
		///
		// set notification sound
		///
		case 2: {
			if (allowNotificationSound) {
				if (canWriteSettings()) {
					requestStoragePermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, itemId);
				} else {
					requestSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, itemId);
				}
			}
			break;
		}
		///
		// set alarm sound
		///
		case 3: {
			if (allowAlarmSound) {
				if (canWriteSettings()) {
					requestStoragePermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, itemId);
				} else {
					requestSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, itemId);
				}
			}
			break;
		}
		///
		// SHARE
		///
		case 4: {
			// Shares the long-pressed item's formatted text. If the item or the playlist is
			// absent, an error toast is shown and nothing is started.
			if (allowShare) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						String listeningTo = formatListening(item);
						if (listeningTo.length() == 0) {
							final String appName = AppUtils.getAppName(this, Audio546668.this.appName);
							listeningTo = getString(R.string.listening_to, appName);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
		///
		// SHOW TRACK INFO
		///
		case 6: {
			// Storing the item and showing the progress dialog is what starts the lookup:
			// onPrepareDialog launches the task for pendingTrackItem.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLive();
					pendingTrackItem = audioItem;
					showDialog(TRACK_INFO_PROGRESS);
				}
			}
			break;
		}
		///
		// DOWNLOAD AND PLAY
		///
		case 11: {
			// Download then play, for remote, non-live items only. A PLAY intent carrying this
			// track, its playlist id and the manager prefix is wrapped in a PendingIntent for the
			// cache service to use, together with a second PendingIntent that reloads the playlist
			// file.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
					// Separate ids from IdGenerator give each PendingIntent its own request code.
					final int onCompletionIntentRequestCode = IdGenerator.nextId();
					Playlist mPlaylist = playlist;
					String autoPlayTitle = audioItem.title;
					Intent autoPlayIntent = new Intent("com.selratia.belmirs.audio.action.PLAY", null, this, AudioService.class);
					autoPlayIntent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", itemId);
					autoPlayIntent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
					if (mPlaylist != null) {
						autoPlayIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_ID", mPlaylist.id);
					}
					String playlistManagerPrefix = Audio546668_PlaylistManager.getActionPrefix();
					autoPlayIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
					if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
						autoPlayIntent.putExtra("com.selratia.belmirs.extra.TITLE", autoPlayTitle);
					}

					final Intent playlistLoadPendingIntent = Audio546668_PlaylistManager.createLoadIntent(this, "Audio546668_playlist.json");
					PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadPendingIntent, 0);
					autoPlayIntent.putExtra("com.selratia.belmirs.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
					PendingIntent onCompletionIntent = PendingIntent.getService(this, onCompletionIntentRequestCode, autoPlayIntent, 0);

					if (onCompletionIntent != null) {
						// A bound cache service takes the request directly; otherwise the DOWNLOAD
						// action is sent to AudioCacheService with the same autoplay intent.
						if (cacheService != null) {
							cacheService.enqueueDownload(audioItem.uri, false, true, onCompletionIntent);
						}
						else {
							Intent intent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selratia.belmirs.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", true);
							intent.putExtra("com.selratia.belmirs.extra.AUTOPLAY_INTENT", onCompletionIntent);
							this.startService(intent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		///
		// DOWNLOAD
		///
		case 12: {
			AudioItem audioItem;
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
					if (cacheService != null) {
						cacheService.startDownload(audioItem.uri);
					}
					else {
						Intent intent = new Intent("com.selratia.belmirs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.selratia.belmirs.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.selratia.belmirs.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		}
		///
		// PRIORITY UP
		///
		case 13: {
			// Calls cancelDownload for the item's uri, and only when the cache service is bound.
			AudioItem audioItem;
			if (playlist != null && cacheService != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}
		///
		// PLAY
		///
		case 14: {
			// Groups 14 and 15 both play the selected track.
			playTrack(itemId);
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case 15: {
			playTrack(itemId);
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}
		///
		// PAUSE
		///
		case 16: {
			// Pause, stop and restart act only when the selected row is the service's current
			// track in this same playlist.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					final Intent bindIntent = new Intent(audioService
							.getPauseAction(), null, this, audioService.getClass());
					startService(bindIntent);
				}
			}
			break;
		}
		///
		// STOP
		///
		case 17: {
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					final Intent bindIntent = new Intent(audioService
							.getStopAction(), null, this, audioService.getClass());
					startService(bindIntent);
				}
			}
			break;
		}
		///
		// RESTART
		///
		case 18: {
			// Restart seeks the service to 0 and resets the stored progress for the item. For any
			// other row only the stored progress is reset, which needs a bound cache service.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getItemUri(itemId), 0);
					}
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getItemUri(itemId), 0);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
		}
		///
		// DELETE CACHED FILE
		///
		case 19: {
			// Deletes the cached file directly through a bound cache service, or through the
			// DELETE action otherwise.
			if (playlist != null) {
				AudioItem audioItem;
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCached(audioItem.uri);
					}
					else {
						Intent intent = new Intent(
								"com.selratia.belmirs.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.selratia.belmirs.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		}
		///
		default: {
			return super.onContextItemSelected(menuItem);
		}
		}
		// Every handled group, including those whose conditions did nothing, reports the item as
		// consumed.
		return true;
	}

	/**
	 * The request code and track index are parked in fields because the rationale dialog and
	 * onRequestPermissionsResult run later and need them. When storage permission is already held,
	 * the matching ringtone type is set at once and the fields are cleared.
	 */
	private void requestStoragePermission(final int requestCode, final int context) {
		permissionRequestCode = requestCode;
		permissionRequestArg = context;
		int permissionWriteStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionWriteStorage != PackageManager.PERMISSION_GRANTED) {
			// A rationale dialog comes first when the system says one should be shown; its OK
			// button issues the request with the stored code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Audio546668.this,
											new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE,
											}, permissionRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE: {
									// Declining or cancelling clears both fields, so no track
									// index is left pending.
									permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
									permissionRequestArg = PERMISSION_REQUEST_CODE_NONE;
									break;
								}
								default: {
									permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
									permissionRequestArg = PERMISSION_REQUEST_CODE_NONE;
									break;
								}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialogInterface) {
								permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
								permissionRequestArg = PERMISSION_REQUEST_CODE_NONE;
							}
						}
				);
			} else {
				// no explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this,
						new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
						}, requestCode);
			}
		} else {
			// permission has been granted, continue
			switch (requestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST_CODE: {
				setRingtoneFromItem(context, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
				setRingtoneFromItem(context, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE: {
				setRingtoneFromItem(context, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
			}
			permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
			permissionRequestArg = PERMISSION_REQUEST_CODE_NONE;
		}
	}

	private void showPermissionDialog(final String prompt, final DialogInterface.OnClickListener okListener,
									  final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by which.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(prompt).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults) {
		switch (requestCode) {
		case SET_RINGTONE_PERMISSION_REQUEST_CODE: {
			// Only the first result is checked, since a single permission is requested; the track
			// index comes from the stored field.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(permissionRequestArg, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}

		// Cleared for every request code, including codes passed to the superclass.
		permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
		permissionRequestArg = PERMISSION_REQUEST_CODE_NONE;
	}

	/**
	 * Request code for the system write-settings screen, kept apart from the ringtone codes 1 to
	 * 3.
	 */
	private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Stores the pending request and asks the user to grant write-settings access. OK opens the
	 * system screen for this package, and the answer comes back in onActivityResult.
	 */
	private void requestSettingsPermission(final int requestCode, final int context) {
		permissionRequestCode = requestCode;
		permissionRequestArg = context;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.selratia.belmirs"));
						startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
						permissionRequestArg = PERMISSION_REQUEST_CODE_NONE;
						break;
					}
					default: {
						permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
						permissionRequestArg = PERMISSION_REQUEST_CODE_NONE;
						break;
					}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialogInterface) {
					permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
					permissionRequestArg = PERMISSION_REQUEST_CODE_NONE;
				}
			}
		);
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so this is always
	 * true there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this));
	}

	/**
	 * Called by the info callbacks once metadata is fetched; the UI work is posted to the main
	 * handler because the caller may be on another thread. Clearing the pending task and item
	 * first means saved state no longer records a lookup in flight.
	 */
	void onTrackInfoReady(final AudioItem audioItem, final StreamMetadata streamMetadata) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS);
					final String newline = System.getProperty("line.separator");
					// Null metadata, or the shared empty metadata, gives a plain title and no
					// stream section.
					if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
						trackTitle = audioItem.title;
						trackShoutcast = "";
					} else {
						// A song title is appended after a blank line: title A with song B becomes
						// A, newline, newline, B.
						if (streamMetadata.getSongTitle().length() > 0) {
							trackTitle = audioItem.title + newline
									+ newline + streamMetadata.getSongTitle();
						} else {
							trackTitle = audioItem.title;
						}
						// The stream section lists online status, current and unique listeners,
						// peak, maximum and bitrate, one per line.
						trackShoutcast = getString(streamMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newline
								+ getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, streamMetadata.bitrate);
					}
					// Artist, album and year are blanked here, so onPrepareDialog hides those
					// sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewStatus(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null value counts as new.
	 */
	private boolean isNewStatus(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Creates each of the two info dialogs once; onPrepareDialog fills them each time they show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		///
		// TRACK_INFO_PROGRESS
		///
		case TRACK_INFO_PROGRESS: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					// Cancelling the progress dialog cancels the running lookup and forgets its
					// item.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;
						removeDialog(TRACK_INFO_PROGRESS);
					}
				}
			});
			break;
		}
		///
		// TRACK_INFO_DIALOG
		///
		case TRACK_INFO_DIALOG: {
			// The view is kept in a field so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

			dialog = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG: {
			// Each section (artist, album, year, stream, description) is shown only when its text
			// is non-empty, with its heading, divider and text toggled together.
			if (showingTrackInfo) {
				if (trackInfoView != null) {

					// setup views, title, artist, album, year, description

					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackTitle != null && trackTitle.length() > 0) {
							titleText.setText(trackTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
					TextView yearText
							= (TextView)trackInfoView.findViewById(R.id.year_text);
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
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
							// The scroll is posted so it runs after the dialog lays out, restoring
							// the offset saved across rotation.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
			return;
		}
		// Showing the progress dialog picks the lookup: live streams query stream info, assets are
		// read from the APK, and other tracks are read remotely. Without a pending item, the
		// dialog is dismissed.
		case TRACK_INFO_PROGRESS: {
			if (pendingTrackItem != null) {
				// A live stream whose uri equals lastBadHtml skips the network and reports empty
				// metadata straight away.
				if (pendingTrackItem.type.isLive()) {
					if (isNewStatus(pendingTrackItem.uri)) {
						// live stream
						final AudioItem audioItem = pendingTrackItem;
						pendingTrackItem = audioItem;
						StreamInfoTask task = new StreamInfoTask(new Audio546668DownloadCallback(this, audioItem));
						pendingTask = task;
						task.execute(new String[] {audioItem.uri});
					} else {
						// stream doesn't have a new status
						onTrackInfoReady(pendingTrackItem, StreamMetadata.empty());
					}
				} else {
					// regular track
					final AudioItem audioItem = pendingTrackItem;
					pendingTrackItem = audioItem;
					// The file's tags fill artist, album and year (Audio546668TrackInfoCallback).
					TrackInfoTask.Listener callback = new Audio546668TrackInfoCallback(this, audioItem);
					if (pendingTrackItem.isAsset()) {
						// local asset
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try {
							String assetName = pendingTrackItem.uri;
							// Asset names are relative to the playlist folder: file a.mp3 in
							// folder F opens F/a.mp3, and an empty folder leaves the name as it
							// is.
							String assetDir = playlist != null ? playlist.folder : "Audio546668/playlist_988814_841869_546668";
							if (assetDir != null && !"".equals(assetDir)) {
								assetName = assetDir + "/" + assetName;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(assetName);
							task.execute(new AssetFileDescriptor[] {assetFd});
						}
						catch (IOException e) {
							// An asset that cannot be opened still ends in the info dialog, with
							// empty metadata, posted to the main thread.
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								final AudioItem finalTrackItem = audioItem;
								handler.post(new Runnable() {
									@Override
									public void run() {
										onTrackInfoReady(finalTrackItem, StreamMetadata.empty());
									}
								});
							}
						}
					}
					else {
						// remote file
						TrackInfoTask task = new StreamMetadataTask(callback);
						// Remote files are read from their uri by StreamMetadataTask.
						pendingTask = task;
						task.execute(new String[] {pendingTrackItem.uri});
					}
				}
			} else {
				// Nothing is pending, so the progress dialog is removed on the next main-thread
				// turn.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(TRACK_INFO_PROGRESS);
							showingTrackInfo = false;
						}
					});
				}
			}
			return;
		}
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if access is now granted and a request is still
		// stored, the storage step runs with it; otherwise the request is dropped.
		if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestCode != PERMISSION_REQUEST_CODE_NONE &&
					permissionRequestArg != PERMISSION_REQUEST_CODE_NONE) {
					requestStoragePermission(permissionRequestCode, permissionRequestArg);
				}
			} else {
				permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
				permissionRequestArg = PERMISSION_REQUEST_CODE_NONE;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// An absent telephony manager is treated as telephony, so only a reported PHONE_TYPE_NONE
		// hides phone features.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Request codes for the three ringtone types, used both for permission requests and for the
	 * already-granted path.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE                 = 1;
	private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE       = 2;
	private static final int SET_ALARM_SOUND_PERMISSION_REQUEST_CODE              = 3;

	/**
	 * Marks that no request is pending in permissionRequestCode and permissionRequestArg.
	 */
	private static final int PERMISSION_REQUEST_CODE_NONE                         = -1;

	private void setRingtoneFromItem(final int itemIndex, final int ringtoneType) {
		final String storageState = Environment.getExternalStorageState();
		// Ringtones need mounted external storage. Live streams are rejected, and the ringtone
		// type also needs telephony. Otherwise SetRingtoneService receives the item, its folder
		// and the type, and reports back through broadcasts.
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}

					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}

					else { // try to set ringtone/notification/alarm
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.selratia.belmirs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws.
	 */
	private String getRingtoneTypeLabel(final int ringtoneType) {
		final String stringForType;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: {
			stringForType = getString(R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			stringForType = getString(R.string.alarm_sound);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			stringForType = getString(R.string.notification_sound);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		}
		return stringForType;
	}

	/**
	 * Builds the share text from the title, then whichever of album, artist and year are present,
	 * in parentheses and joined by commas, then the uri when the item shows it. For example, title
	 * Song with album A and year Y gives Song (A, Y). Without a title the uri is used, and the
	 * result always goes through the listening_to format.
	 */
	private String formatListening(final AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String byline = item.album;
				final String speaker = item.artist;
				final String event = item.year;
				boolean hasByline, hasSpeaker, hasEvent;
				hasByline = (byline != null && byline.length() > 0);
				hasSpeaker = (speaker != null && speaker.length() > 0);
				hasEvent = (event != null && event.length() > 0);
				if (hasByline || hasSpeaker || hasEvent) {
					title += " (";
					String attribution = "";
					if (hasByline) {
						attribution += byline;
						if (hasSpeaker) {
							attribution += ", " + speaker;
						}
						if (hasEvent) {
							attribution += ", " + event;
						}
					} else if (hasSpeaker) {
						attribution += speaker;
						if (hasEvent) {
							attribution += ", " + event;
						}
					} else if (hasEvent) {
						attribution += event;
					}
					title += attribution;
					title += ")";
				}
				if (item.showsUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				listeningTo = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					listeningTo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Play hands the playlist to the service and starts the current index (0 without a playlist);
	 * pause and stop forward the service's own actions. These buttons do nothing when audioService
	 * is null.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			int mViewId = view.getId();
			if (mViewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent broadcastIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					final int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					broadcastIntent.putExtra("com.selratia.belmirs.extra.TRACK_INDEX", index);
					broadcastIntent.putExtra("com.selratia.belmirs.extra.PLAYER_TYPE", 0);
					startService(broadcastIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
				return;

			} else if (mViewId == R.id.pause) {
				if (audioService != null) {
					final Intent broadcastIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(broadcastIntent);
				}
				return;

			} else if (mViewId == R.id.stop) {
				if (audioService != null) {
					final Intent broadcastIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(broadcastIntent);
				}
				return;

			} else if (mViewId == R.id.prev) {
				// When the service plays this list, it moves between tracks itself. Otherwise only
				// the local current index moves and the list is redrawn, with no playback started.
				if (isPlayingCurrentPlaylist()) {
					final Intent broadcastIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(broadcastIntent);

				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;

			} else if (mViewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent broadcastIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(broadcastIntent);

				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;

			} else if (mViewId == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming
				// the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;

			} else if (mViewId == R.id.indicator_repeat) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Before the menu exists there is no item to expand, so the request is kept in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a spinner hidden before the menu exists never appears.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on each call because onStop clears it. With the service on this
	 * playlist, it sets the max from the duration and the progress from the position, wires the
	 * seek listener, and while playing schedules progressUpdater one second out. Otherwise every
	 * control resets to the no-track state.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service's title replaces the shown one only when the view was reset, or when
				// the title is null or the no-track text.
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int startPosition = audioService.getPosition();
				// -1 from the service means there is no position or duration yet, and both show as
				// 0:00.
				if (startPosition != -1) {
					seekBar.setProgress(startPosition);
					setCurrentTime(TimeFormatter.format(startPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int endPosition = audioService.getDuration();
				if (endPosition != -1) {
					setTotalTime(TimeFormatter.format(endPosition));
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
				public void onStopTrackingTouch(final SeekBar seekBar) {
				}
				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(final SeekBar seekBar, final int position, final boolean fromTouch) {
					// setProgress called from code also fires this callback, with fromTouch false,
					// and this guard keeps those calls from seeking the player.
					if (!fromTouch || audioService == null) return;
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(position);
					}
					setCurrentTime(TimeFormatter.format(position));
				}
			});
			updatePlayButtons(audioService.isPlaying());

		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Track info dialog state; it is saved in onSaveInstanceState and restored in onCreate so the
	 * dialog survives rotation.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being fetched and the task fetching it; both are cleared when the
	 * result arrives or the dialog is cancelled.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTask;
	/**
	 * Compared by isNewStatus; volatile, so writes are seen across threads.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources describe a playlist for the manager to expand; it enables the
	 * refresh and reload paths.
	 */
	private boolean playlistExpandable;

	/**
	 * Asks the manager to read the playlist file, passing the max age; the answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMilliseconds) {
		Intent intentLoadPlaylist = new Intent(
				"com.selratia.belmirs.Audio546668.PlaylistManager.action.LOAD", null,
				this, Audio546668_PlaylistManager.class);
		intentLoadPlaylist.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546668_playlist.json");
		intentLoadPlaylist.putExtra("com.selratia.belmirs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intentLoadPlaylist);
	}

	private void savePlaylist() {
		Intent intentSavePlaylist = new Intent("com.selratia.belmirs.Audio546668.PlaylistManager.action.SAVE", null,
				this, Audio546668_PlaylistManager.class);
		intentSavePlaylist.putExtra("com.selratia.belmirs.PlaylistManager.extra.FILENAME", "Audio546668_playlist.json");
		// The manager reads the playlist from its static slot, so the slot is set before the
		// service starts.
		Audio546668_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intentSavePlaylist);
	}

	private void updatePlayButtons(final boolean playing) {
		// Pause is shown only when playing and when the service is on this playlist; afterwards
		// exactly one of the two buttons is visible, provided both exist.
		final boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// Shuffle on is tinted normalColor and shuffle off uses accentColor, so the active
			// state stands out.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			case SHUFFLE:
				shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				return;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				return;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				// ALL_TRACKS ends tinted with normalColor, the last filter applied, and keeps the
				// plain repeat icon.
				repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				return;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// One toast is reused, so fast toggles replace its text instead of stacking.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(final String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void setCurrentTime(final String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * statusText mirrors the title; it is saved in the bundle and compared against the no-track
	 * text elsewhere.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void stopBlinking() {
		// Needs the time view to have been looked up already; the view is made visible again in
		// case the last tick hid it.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False without a bound cache service or a file name; otherwise checks the cache service's
	 * path on disk.
	 */
	private boolean cachedFileExists(final String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheFilePath(fileName)).exists();
	}

	// keeps the service's current track selected in the new playlist and hands it to the service
	private void adoptGlobalPlaylist(final Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist; a service with no playlist gets the
		// new one directly.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.refreshState();
				// When isIdentical reports that the service's list matches the local one, no
				// remapping is done. A service playing a different playlist keeps it, and this
				// returns without handing anything over.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept if it points at the service's current item;
					// otherwise the now-playing item is searched for in the new list, first by
					// item and then by uri. For example, if index 3 holds a different item than
					// the one playing, the search runs; an item that is not found gives -1, and
					// setCurrentIndex is skipped.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							index = newPlaylist.indexOf(nowPlaying);
							if (index == -1) {
								index = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list records the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * String resource id for the app name; -1 until onCreate looks it up.
	 */
	int appName = -1;

	private int swatchColor;
	private String statusText;
	/**
	 * Set when a spinner was requested before the refresh menu item existed.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action belongs in the menu; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by cacheConnection; other users check it for null and fall back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; null means there is no service to talk
	 * to, which the control paths check for.
	 */
	private AudioService audioService;

	/**
	 * Pending ringtone request: the request code and the track index, both -1 when none is
	 * pending.
	 */
	private int permissionRequestCode = PERMISSION_REQUEST_CODE_NONE;
	private int permissionRequestArg = PERMISSION_REQUEST_CODE_NONE;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Replaced from preferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true, refreshAdapter and onServiceConnected start track 0 and reset the flag.
	 */
	private boolean needsPlaylistLoad;
	private MenuItem refreshMenuItem;
	private CacheOwner playlistObserver;
	private Toast toast = null;
	/**
	 * Default tints until applyToolbarColors replaces them from the theme.
	 */
	private int normalColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * serviceBinding covers the wait between bindService and onServiceConnected; onStop clears
	 * both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	/**
	 * Switches for the context menu entries and the share action.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean allowShareMenu = true;
	/**
	 * Reconciliation task; onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Track index from the launching intent, consumed once playback can start.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Phase of the blink, flipped on each blinker tick.
	 */
	private boolean blinkVisible = false;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private View trackInfoView;
	/**
	 * Saved scroll offset of the info dialog, reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation at creation, or -1 if no display was available.
	 */
	private int initialRotation = -1;
	private boolean retaining;

	/**
	 * Connection for AudioService. On connect it stores the service, refreshes the controls and
	 * resumes blinking for a service paused on this list, then reconciles playlists: a service
	 * with no list or an empty one receives the local list, and a service already holding the same
	 * playlist shares its object with this screen. Finally any pending auto-play or initial load
	 * starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
			serviceBound = true;
			updateControls();
			if (audioService != null) {
				boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
				if (playingCurrentPlaylist && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist loadedPlaylist = audioService.getPlaylist();
				if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(loadedPlaylist)) {
					// Taking the service's object keeps both sides on the same index and state,
					// and the adapter is pointed at it.
					playlist = loadedPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(loadedPlaylist);
				}
				// Auto-play runs only if the service is stopped or paused on another list, and
				// both start flags are cleared either way.
				if (autoPlayIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					needsPlaylistLoad = false;
				} else {
					if (needsPlaylistLoad) {
						playTrack(0);
						needsPlaylistLoad = false;
					}
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service: on connect, the current cache file is set, and this
	 * screen's cache file is loaded and merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio546668_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Disconnection also drops the playlist observer.
			playlistObserver = null;
		}
	};

	// toggles the current time view on each tick while paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick shows or hides the current time according to blinkVisible and then flips
			// it, so the label blinks at the blinker's rate.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Runs on the seek bar's queue. Each run reposts itself one second later while the service is
	 * playing, and the cycle ends once the service pauses or stops, or once onStop has cleared
	 * seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			} else {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						// A -1 position is passed to setProgress, which ProgressBar clamps to its
						// minimum, and the label reads 0:00.
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					return;
				}
			}
		}
	};
}
