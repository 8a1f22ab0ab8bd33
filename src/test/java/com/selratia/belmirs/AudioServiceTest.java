/*
 * Drives AudioService under Robolectric the way the screens do: each test gives the bound service
 * a Playlist, sends action intents through the service controller, then idles the main looper so
 * posted work and local broadcasts run. A shadow media-info provider gives each data source a
 * 10-second duration and records the sources and player shadows, so tests can check what was
 * opened and how many players were made. A receiver turns each broadcast into a short event
 * string, and tests compare that list or the service's getters with the expected steps. The
 * provider is set again before every test, and a test that registers a cache map clears it in a
 * finally block.
 */
package com.selratia.belmirs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * The second PlaylistBuilder argument; the asset track plays with it, while
	 * aMissingAssetReportsAnError's "nowhere" fails.
	 */
	private static final String FOLDER = "Audio546662/playlist_988814_841869_546662";
	/**
	 * The remote second track of twoTracks, also the key of the cached-copy test.
	 */
	private static final String URL = "http://localhost:8765/media/546662/session.mp3";
	/**
	 * Prefix of every action, extra and broadcast name the tests build.
	 */
	private static final String P = "com.selratia.belmirs.";

	private final Application app = RuntimeEnvironment.getApplication();
	/** what the service broadcast, as "ACTION extra" */
	private final List<String> events = new ArrayList<>();
	/**
	 * Each data source handed to a shadow player, in order; tests read the last one.
	 */
	private final List<DataSource> sources = new ArrayList<>();
	/**
	 * Each created player's shadow, so a test can count players or fire a completion listener.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void bind() {
		// A 10000 ms duration and no preparation delay, so getDuration is 10000 and playback
		// starts once the looper idles.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(10000, 0);
		});
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(P + "broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// When several known extras are present, the last in this order wins; with none,
				// only the action name is added, as for TRACK_CHANGED.
				String extra = null;
				for (String key : new String[] {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
					if (intent.hasExtra(P + "extra." + key))
						extra = String.valueOf(intent.getExtras().get(P + "extra." + key));
				}
				events.add(intent.getAction().substring((P + "broadcast.").length()) + (extra != null ? " " + extra : ""));
			}
		}, filter);
		// as a screen binds in onStart
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
		// create() runs only onCreate; commands come later through send.
		controller = Robolectric.buildService(AudioService.class, start).create();
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
	}

	@After
	public void destroy() {
		controller.destroy();
	}

	/**
	 * Index 0 is the asset "Overture" under FOLDER, index 1 the remote "Session"; the id lets a
	 * test tell playlists apart.
	 */
	private static Playlist twoTracks(String id) {
		return new Playlist.PlaylistBuilder(id, FOLDER).addTracks(new String[] {"morning_light.mp3", URL},
				new String[] {"Overture", "Session"}, new String[] {"", ""}, new String[] {"asset", "url"}).build();
	}

	/** sends the command as the screens do, and lets the main thread run what it posted */
	private void send(String action, int index) {
		Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
		// Integer.MIN_VALUE sends no TRACK_INDEX extra at all, unlike -1, which sends the extra
		// with no track chosen.
		if (index != Integer.MIN_VALUE)
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		send(intent);
	}

	private void send(Intent intent) {
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsAnAssetTrackAndReportsEachStep() {
		Playlist list = twoTracks("a");
		service.setPlaylist(list);
		send("PLAY", 0);
		// One PLAY of an asset walks all these steps, flushed by the single idle in send.
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Overture",
				"STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);
		assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
		assertEquals("Overture", service.getNowPlayingText());
		assertEquals(10000, service.getDuration());
		assertSame(list.getItem(0), service.getCurrentItem());
		assertEquals(AudioService.PlaybackState.Playing, list.playerState);
		assertEquals(service.getPlayAction(), P + "audio.action.PLAY");

		// a remote track streams from its URL
		send("PLAY", 1);
		// Compared with the last recorded source, because the asset track's source was recorded
		// first.
		assertEquals(DataSource.toDataSource(URL), sources.get(sources.size() - 1));
		assertTrue(service.isStreaming());
		assertEquals(1, list.getCurrentIndex());
	}

	@Test
	public void pausesResumesMovesAndStops() {
		Playlist list = twoTracks("a");
		service.setPlaylist(list);
		send("PLAY", -1); // no track chosen yet: the first one plays
		assertEquals(0, list.getCurrentIndex());
		send("PAUSE", Integer.MIN_VALUE);
		assertTrue(service.isPaused() && service.hasTrack());
		events.clear();
		send("PLAY", list.getCurrentIndex()); // the play button resumes the paused track
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), events);
		// Resuming reuses the paused player, so only the one from the first PLAY exists.
		assertEquals(1, players.size());
		// seekTo is called directly, not by intent, so the looper is idled by hand to deliver
		// POSITION_CHANGED.
		service.seekTo(4000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4000, service.getPosition());
		assertEquals("POSITION_CHANGED 4000", events.get(events.size() - 1));

		send("NEXT", Integer.MIN_VALUE);
		assertEquals(1, list.getCurrentIndex());
		send("PREVIOUS", Integer.MIN_VALUE);
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());
		send("STOP", Integer.MIN_VALUE);
		assertTrue(service.isStopped() && !service.hasTrack());
		// With no track the position reads -1, not 0.
		assertEquals(-1, service.getPosition());
		assertEquals(AudioService.PlaybackState.Stopped, list.playerState);
	}

	@Test
	public void aPauseWhileTheTrackPreparesHoldsOnceItIsReady() {
		// Replaces the provider for this test with a 1000 ms preparation delay, so the track stays
		// Preparing until the looper is advanced.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 1000));
		Playlist list = twoTracks("a");
		service.setPlaylist(list);
		send("PLAY", 1);
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());
		send("PAUSE", Integer.MIN_VALUE);
		// Two seconds let preparation finish; the pause sent meanwhile then holds instead of
		// playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(service.isPaused());
		send("PLAY", 1);
		assertTrue(service.isPlaying());
		// PLAY resumes the prepared player rather than building a second one.
		assertEquals(1, players.size());
	}

	@Test
	public void nextAndCompletionAtTheEndFollowTheRepeatMode() {
		Playlist list = twoTracks("a");
		service.setPlaylist(list);
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			service.setRepeatMode(mode);
			send("PLAY", 1);
			send("NEXT", Integer.MIN_VALUE); // a manual next starts again only when all tracks repeat
			assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 1, list.getCurrentIndex());
			assertTrue(service.isPlaying());

			send("PLAY", 1);
			// Completion of track 1, the last: ALL_TRACKS wraps to 0 and plays, OFF stays on 1 and
			// stops, any other mode stays on 1 and plays.
			players.get(players.size() - 1).invokeCompletionListener();
			shadowOf(Looper.getMainLooper()).idle();
			int expected = mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 1;
			assertEquals(mode.name(), expected, list.getCurrentIndex());
			assertEquals(mode.name(), mode != Playlist.RepeatMode.OFF, service.isPlaying());
		}
	}

	@Test
	public void aDownloadedTrackPlaysFromItsCopy() throws Exception {
		File copy = File.createTempFile("session", ".mp3");
		AudioCacheMap map = new AudioCacheMap(null);
		// The map's directory and file name point at the temp file, so the cached path for URL
		// resolves to it once marked downloaded.
		AudioCacheMap.directory = copy.getParentFile();
		map.setFileName(URL, copy.getName());
		map.setDownloaded(URL, true);
		// Registered under the name AudioCacheService uses; the finally block clears it for later
		// tests.
		AudioCacheService.registerMap("audio_cache.dat", map);
		try {
			service.setPlaylist(twoTracks("a"));
			send("PLAY", 1);
			// The player got the local path, not the URL, and the track does not count as
			// streaming.
			assertEquals(DataSource.toDataSource(copy.getPath()), sources.get(sources.size() - 1));
			assertTrue(service.isPlaying() && !service.isStreaming());
		} finally {
			AudioCacheService.registerMap("audio_cache.dat", null);
		}
	}

	@Test
	public void aMissingAssetReportsAnError() {
		Playlist list = new Playlist.PlaylistBuilder("b", "nowhere").addTracks(new String[] {"gone.mp3"},
				new String[] {"Gone"}, new String[] {""}, new String[] {"asset"}).build();
		service.setPlaylist(list);
		send("PLAY", 0);
		// The error is the last broadcast and names the track's title.
		assertEquals("ERROR Cannot play Gone", events.get(events.size() - 1));
		assertTrue(service.isStopped());
	}

	/** a track chosen in a screen that is gone plays once its manager has loaded the list */
	@Test
	public void playsWhenTheOtherPlaylistIsLoaded() throws Exception {
		Playlist saved = twoTracks("other");
		// The other playlist exists only as saved JSON, so it must be loaded before it can play.
		new Playlist.PlaylistCache(saved).save(app, "other.json");
		service.setPlaylist(twoTracks("a"));
		Intent load = Audio546663_PlaylistManager.createLoadIntent(app, "other.json");
		// Names a playlist id the service does not hold, plus a PendingIntent that loads it;
		// IdGenerator supplies the request code.
		send(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", "other")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.nextId(), load, 0)));
		assertTrue(service.isStopped());

		// The fired PendingIntent shows up as a started service; filterEquals compares action,
		// data, type, class and categories, not extras.
		Intent started = shadowOf(app).getNextStartedService();
		assertTrue(load.filterEquals(started));
		IntentServiceController<Audio546663_PlaylistManager> manager = Robolectric.buildIntentService(Audio546663_PlaylistManager.class, started).create();
		// The manager's work runs inline on the test thread; the idle then delivers its result,
		// and the service switches playlists and plays index 1.
		manager.get().onHandleIntent(started);
		shadowOf(Looper.getMainLooper()).idle();
		manager.destroy();
		assertEquals("other", service.getPlaylist().id);
		assertEquals(URL, service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}
}
