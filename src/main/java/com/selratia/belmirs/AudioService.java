package com.selratia.belmirs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist that the screens hand over, one at a time, with MediaPlayer.
 * Screens bind to it to read its state and send it their commands as intents (startService), so
 * it keeps playing after they unbind. It moves the playlist's current track on NEXT, PREVIOUS and
 * when a track ends, writes its state into the playlist, and reports each change as a local
 * broadcast. It runs on the main thread; the getters may be read from other threads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String ACTION_PREFIX = "com.selratia.belmirs.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

	private static final String EXTRA_PREFIX = "com.selratia.belmirs.extra.";
	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

	private static final String BROADCAST_PREFIX = "com.selratia.belmirs.broadcast.";
	private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/** the running service, for the statics; only used on the main thread */
	private static AudioService instance;

	/** Set by the screens before each command; nothing here reads it. */
	public int startIndex;

	private volatile Playlist playlist;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile AudioItem currentItem;
	private volatile boolean streaming;
	private volatile String nowPlayingText;
	private volatile MediaPlayer player;
	private int playerType;
	/** A PLAY for a playlist not loaded yet waits here for onPlaylistLoaded with its id. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	/** A PAUSE that came while the track was preparing; onPrepared pauses instead of playing. */
	private boolean pauseWhenPrepared;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		release();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// a newer command replaces a PLAY still waiting for its playlist
		pendingPlaylistId = null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			Playlist list = playlist;
			if (id != null && (list == null || !id.equals(list.id)))
				playWhenLoaded(id, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
			else
				play(index);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			Playlist list = playlist;
			if (list != null && list.next(Playlist.AdvanceReason.MANUAL))
				startTrack(list);
		} else if (ACTION_PREVIOUS.equals(action)) {
			Playlist list = playlist;
			if (list != null) {
				int before = list.getCurrentIndex();
				list.previous();
				if (list.getCurrentIndex() != before)
					startTrack(list);
			}
		}
		return START_NOT_STICKY;
	}

	/*
	 * The playlist managers call these on their worker threads.
	 */

	/**
	 * A saved playlist was loaded. When a PLAY waits for the playlist with its id, it plays now.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	/**
	 * A playlist was expanded; the source it was expanded from has no tracks, and the screen hands
	 * the expanded list over with setPlaylist, so there is nothing to do here.
	 */
	public static void onPlaylistExpanded(Playlist source) {
	}

	/*
	 * What the screens call.
	 */

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the list to play from; the track playing goes on until the next command.
	 */
	public void setPlaylist(Playlist list) {
		Playlist old = playlist;
		if (old != null && old != list)
			old.playerState = PlaybackState.Stopped;
		playlist = list;
		if (list != null)
			list.playerState = state;
	}

	public PlaybackState getState() {
		return state;
	}

	/**
	 * The track being played, paused or last played; null before the first.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True while a track is ready to play: playing or paused.
	 */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/**
	 * True when the track comes over the network rather than from the app or the audio cache.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * @return the position in the track in milliseconds, or -1 when no track is ready
	 */
	public int getPosition() {
		MediaPlayer mp = player;
		return mp != null && hasTrack() ? mp.getCurrentPosition() : -1;
	}

	/**
	 * @return the track's length in milliseconds, or -1 when unknown (a live stream) or no track
	 *         is ready
	 */
	public int getDuration() {
		MediaPlayer mp = player;
		int duration = mp != null && hasTrack() ? mp.getDuration() : -1;
		return duration > 0 ? duration : -1;
	}

	public void seekTo(int millis) {
		MediaPlayer mp = player;
		if (mp == null || !hasTrack())
			return;
		mp.seekTo(millis);
		Intent broadcast = broadcast(BROADCAST_POSITION_CHANGED);
		broadcast.putExtra(EXTRA_SEEK_POSITION, millis);
		send(broadcast);
	}

	/**
	 * The current track's title (its uri when it has none), or null before the first track.
	 */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		Playlist list = playlist;
		if (list != null)
			list.repeatMode = mode;
	}

	/**
	 * Playback starts only on a PLAY intent; no request starts it by itself.
	 */
	public void setAutoPlay(boolean autoPlay) {
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/*
	 * Playing
	 */

	/**
	 * Plays the playlist's track at the index from its start, or resumes it when it is the paused
	 * track. An index out of range (-1: none chosen) plays the first track in play order.
	 */
	private void play(int index) {
		Playlist list = playlist;
		if (list == null)
			return;
		if (!list.isValidIndex(index)) {
			list.setCurrentIndex(-1);
			if (!list.next(Playlist.AdvanceReason.MANUAL))
				return;
			index = list.getCurrentIndex();
		}
		MediaPlayer mp = player;
		if (state == PlaybackState.Paused && mp != null && AudioItem.areSame(currentItem, list.getItem(index))) {
			list.setCurrentIndex(index);
			mp.start();
			setState(PlaybackState.Playing);
			return;
		}
		list.setCurrentIndex(index);
		startTrack(list);
	}

	/**
	 * Sends the playlist's load intent and keeps the request until the list with that id loads.
	 */
	private void playWhenLoaded(String playlistId, int index, PendingIntent loadIntent) {
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		if (loadIntent == null)
			return;
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			pendingPlaylistId = null;
		}
	}

	/**
	 * Starts the playlist's current track from its start: the player stops, the new title is
	 * reported, and it prepares, then plays once ready.
	 */
	private void startTrack(Playlist list) {
		AudioItem item = list.getCurrentItem();
		if (item == null)
			return;
		release();
		setState(PlaybackState.Stopped);
		currentItem = item;
		send(broadcast(BROADCAST_TRACK_CHANGED));
		nowPlayingText = !TextUtils.isEmpty(item.title) ? item.title : item.uri;
		Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		send(text);

		MediaPlayer mp = new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
		player = mp;
		try {
			String cached = item.isRemote() ? cachedFilePath(item.uri) : null;
			if (item.isAsset()) {
				String path = TextUtils.isEmpty(list.folder) ? item.uri : list.folder + "/" + item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
				streaming = false;
			} else if (cached != null) {
				mp.setDataSource(cached);
				streaming = false;
			} else {
				mp.setDataSource(item.uri);
				streaming = true;
			}
			setState(PlaybackState.Preparing);
			mp.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			fail(getString(R.string.audio_error_playing, nowPlayingText));
		}
	}

	/**
	 * The path of the track's downloaded copy in the audio cache, or null when it has none.
	 */
	private String cachedFilePath(String uri) {
		AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
		if (map != null && map.hasCachedFile(uri) && new File(map.getFilePath(uri)).isFile())
			return map.getFilePath(uri);
		return null;
	}

	private void pause() {
		MediaPlayer mp = player;
		if (state == PlaybackState.Preparing && mp != null) {
			pauseWhenPrepared = true;
			return;
		}
		if (state != PlaybackState.Playing || mp == null)
			return;
		mp.pause();
		setState(PlaybackState.Paused);
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void release() {
		MediaPlayer mp = player;
		player = null;
		pauseWhenPrepared = false;
		if (mp != null)
			mp.release();
	}

	private void fail(String message) {
		release();
		setState(PlaybackState.Stopped);
		Intent error = broadcast(BROADCAST_ERROR);
		error.putExtra(EXTRA_ERROR_MESSAGE, message);
		send(error);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player)
			return;
		if (pauseWhenPrepared) {
			pauseWhenPrepared = false;
			setState(PlaybackState.Paused);
			return;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The track ended: the next one in play order plays, the same one when one track repeats;
	 * after the last track playback stops unless all tracks repeat.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player)
			return;
		Playlist list = playlist;
		if (list != null && list.next(Playlist.AdvanceReason.COMPLETED))
			startTrack(list);
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player)
			fail(getString(R.string.audio_error_playing, nowPlayingText));
		return true;
	}

	/*
	 * Broadcasts
	 */

	private void setState(PlaybackState newState) {
		state = newState;
		Playlist list = playlist;
		if (list != null)
			list.playerState = newState;
		Intent broadcast = broadcast(BROADCAST_STATE_CHANGED);
		broadcast.putExtra(EXTRA_STATE, newState.name());
		broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
		send(broadcast);
	}

	private static Intent broadcast(String action) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcast;
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
