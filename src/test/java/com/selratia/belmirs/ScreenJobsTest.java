/*
 * An abstract JUnit base that runs the same tests on each playlist screen. In open(), each test
 * opens the screen through ScreenTestSupport, then drives it by rows, menus and buttons, checking
 * what it shows, which intents it delivers and what it stores. A subclass passes its activity
 * class, the year its media are tagged with, and the order of album and artist in share text; it
 * also implements lastBadUrl() and may override the two hooks. Expected titles are built from
 * theme, read from the screen's own title array, so the same tests fit screens whose media differ
 * only in their words.
 */
package com.selratia.belmirs;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.selratia.belmirs.ScreenTestSupport.dialogText;
import static com.selratia.belmirs.ScreenTestSupport.dialogTitle;
import static com.selratia.belmirs.ScreenTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

/**
 * The six jobs every playlist screen does (open and refresh, playback, shuffle and repeat, track
 * info, ringtone/notification/alarm sounds, share), run through one screen as the dashboard opens
 * it. A subclass names its screen and what its media and code differ in; the hooks add the checks
 * of what was mended in that screen alone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest<A extends AndromoActivity> {
	/**
	 * Values for the constructor's albumFirst flag, naming the order used in the share text.
	 */
	static final boolean ALBUM_FIRST = true, ARTIST_FIRST = false;
	/** the context menu's groups */
	static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;

	/**
	 * The activity under test; its simple name, e.g. Audio546662, names its arrays, its playlist
	 * file, its media folder and its manager class.
	 */
	private final Class<A> screen;
	/** the year the screen's media are tagged with (stubs/make_media.py) */
	private final int year;
	/** whether the share text names a podcast episode's album (the feed) before its artist */
	private final boolean albumFirst;
	ScreenTestSupport<A> s;
	/** the playlist's theme, which its titles begin with: "Morning Light" */
	String theme;

	ScreenJobsTest(Class<A> screen, int year, boolean albumFirst) {
		this.screen = screen;
		this.year = year;
		this.albumFirst = albumFirst;
	}

	/** The stream address the screen recorded as failed. */
	abstract String lastBadUrl();

	/** Screen-specific checks while the first (asset) track's info dialog is open. */
	void assetInfoShown() throws Exception {
	}

	/** Screen-specific track-info checks, run last, with no dialog open. */
	void moreTrackInfo() throws Exception {
	}

	@Before
	public void open() throws Exception {
		s = new ScreenTestSupport<>(screen);
		Resources res = s.app.getResources();
		// Looked up by name because each screen has its own array; getIdentifier gives 0 for a
		// missing one, and getStringArray then throws.
		String[] titles = res.getStringArray(res.getIdentifier(screen.getSimpleName() + "_track_titles", "array", s.app.getPackageName()));
		theme = titles[3].replace(" Podcast", ""); // the feed's row: "Morning Light Podcast"
	}

	@After
	public void close() {
		s.close();
	}

	/** A file of the screen's folder on the stub server. */
	String media(String file) {
		// Drops the "Audio" prefix to get the folder, so Audio546662 and "episode1.mp3" give
		// media/546662/episode1.mp3.
		return "http://localhost:8765/media/" + screen.getSimpleName().substring("Audio".length()) + "/" + file;
	}

	PlaylistAdapter rows() {
		return (PlaylistAdapter) s.list().getAdapter();
	}

	private boolean shown(int viewId) {
		return s.activity.findViewById(viewId).getVisibility() == View.VISIBLE;
	}

	@Test
	public void opensWithThePlaylistExpandedByItsManager() throws Exception {
		Resources res = s.app.getResources();
		// Finds the dashboard tile whose class is this screen, so the activity title can be
		// compared with that tile's title; a screen absent from the dashboard gives -1, and the
		// array read then throws.
		int tile = Arrays.asList(res.getStringArray(R.array.activity_000_classes)).indexOf(screen.getName());
		assertEquals(res.getStringArray(R.array.activity_000_titles)[tile], s.activity.getTitle().toString());
		Class<?> manager = Class.forName(screen.getName() + "_PlaylistManager");
		// Delivered entries have the form "<manager simple name> <action>", so opening must send
		// exactly LOAD, then EXPAND.
		String action = manager.getSimpleName() + " " + screen.getName() + ".PlaylistManager.action.";
		assertEquals(Arrays.asList(action + "LOAD", action + "EXPAND"), s.delivered);
		// The feed row itself is not shown; its two episodes follow the three fixed rows, each as
		// "title / description".
		assertEquals(Arrays.asList(theme + " Overture / From the playlist folder", theme + " Session / A recording on the web",
				theme + " Radio / Live around the clock", "Episode 1: First Steps / " + theme + ", episode 1.", "Episode 2: Second Wind / " + theme + ", episode 2."),
				s.rows());
		// getStatus is static and takes a ContextWrapper, so the activity is passed as that
		// argument.
		assertEquals(PlaylistStatus.SAVED, manager.getDeclaredMethod("getStatus", ContextWrapper.class).invoke(null, s.activity));
		assertTrue(s.app.getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists());

		// refresh expands it again, showing its progress until the manager is done
		MenuItem refresh = s.menu().findItem(R.id.refresh);
		s.menu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		s.pump();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(action + "EXPAND", s.delivered.get(s.delivered.size() - 1));
		assertEquals(5, s.rows().size());
	}

	@Test
	public void playsPausesMovesAndStopsThroughTheService() throws Exception {
		s.tapRow(0);
		assertEquals("AudioService com.selratia.belmirs.audio.action.PLAY", s.delivered.get(s.delivered.size() - 1));
		assertTrue(s.player.isPlaying());
		assertEquals(theme + " Overture", s.text(R.id.track_title));
		assertEquals("0:10", s.text(R.id.time_total));
		assertEquals(ScreenTestSupport.TRACK_MILLIS, ((SeekBar) s.activity.findViewById(R.id.seekbar)).getMax());
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		assertTrue(s.row(0).isActivated() && !s.row(1).isActivated());

		// 4000 ms shows as 0:04, and the seek bar's maximum equals the track length in ms, so its
		// progress equals the position directly.
		s.player.seekTo(4000);
		s.pump();
		assertEquals("0:04", s.text(R.id.time_current));
		assertEquals(4000, ((SeekBar) s.activity.findViewById(R.id.seekbar)).getProgress());

		// the time blinks while paused, and stands still once playing again
		s.click(R.id.pause);
		assertTrue(s.player.isPaused() && shown(R.id.play) && !shown(R.id.pause));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(shown(R.id.time_current));
		s.click(R.id.play);
		assertTrue(s.player.isPlaying() && shown(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown(R.id.time_current));

		// next moves from the asset row to row 1, a remote file, so the player must be streaming
		// and that row activated.
		s.click(R.id.next);
		assertEquals(theme + " Session", s.text(R.id.track_title));
		assertTrue(s.player.isStreaming() && s.row(1).isActivated());
		s.click(R.id.prev);
		assertEquals(theme + " Overture", s.text(R.id.track_title));

		s.option(R.id.stop);
		assertTrue(s.player.isStopped() && shown(R.id.play) && !shown(R.id.pause));
		assertEquals("0:00", s.text(R.id.time_current));
	}

	/** An indicator shows its mode "on" when it takes the controls' colour, as the play button does. */
	private boolean on(int indicator) {
		ImageView view = s.activity.findViewById(indicator);
		// Only equality with the play button's filter counts; the actual colour is never read.
		return view.getColorFilter().equals(((ImageView) s.activity.findViewById(R.id.play)).getColorFilter());
	}

	private int icon(int indicator) {
		// Reports which drawable resource the indicator was created from, so the one-track and
		// all-tracks repeat icons can be told apart.
		return shadowOf(((ImageView) s.activity.findViewById(indicator)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu() throws Exception {
		// Modes are stored in the preferences file named after AudioActivity, under PLAYLIST_MODE
		// and REPEAT_MODE.
		SharedPreferences prefs = s.app.getSharedPreferences("com.selratia.belmirs.AudioActivity", 0);
		assertFalse(on(R.id.indicator_shuffle) || on(R.id.indicator_repeat));

		s.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", toast());
		assertTrue(on(R.id.indicator_shuffle));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, s.player.getShuffleMode());
		s.option(R.id.shuffle_mode_off);
		assertFalse(on(R.id.indicator_shuffle));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

		// Taps cycle the repeat mode: from off to ONE_TRACK, then to ALL_TRACKS, as the icon
		// change shows; the menu then turns it off.
		s.click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", toast());
		assertTrue(on(R.id.indicator_repeat));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, s.player.getRepeatMode());
		s.click(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		s.option(R.id.repeat_mode_off);
		assertFalse(on(R.id.indicator_repeat));
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.OFF, s.player.getRepeatMode());
	}

	/** The track-info dialog's sections as shown, "-" for a hidden one. */
	static String trackInfo() {
		// A title line, then five sections joined by " | ", e.g. "Track info: T | artist | album |
		// year | - | description" when the station status is hidden.
		String shown = dialogTitle() + ": " + dialogText(R.id.title_text);
		for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
			shown += " | " + (dialogText(id) != null ? dialogText(id) : "-");
		return shown;
	}

	@Test
	public void trackInfoShowsTagsOrTheStreamStatus() throws Exception {
		s.contextItem(0, TRACK_INFO);
		assertEquals("Track info: " + theme + " Overture | Belmirs Ensemble | " + theme + " Suite | " + year + " | - | From the playlist folder", trackInfo());
		assetInfoShown();
		s.dialogButton(BUTTON_POSITIVE);
		s.contextItem(1, TRACK_INFO);
		assertEquals("Track info: " + theme + " Session | The Belmirs Trio | " + theme + " Live | " + year + " | - | A recording on the web", trackInfo());
		s.dialogButton(BUTTON_POSITIVE);
		s.contextItem(2, TRACK_INFO);
		String[] status = dialogText(R.id.shoutcast_text).split(System.lineSeparator());
		assertEquals("The station is on air", status[0]);
		assertTrue(status[1].startsWith("Listeners: ") && status[4].startsWith("Bit rate: "));
		// While a status is shown, the title text holds the title followed by a blank line.
		assertTrue(dialogText(R.id.title_text).startsWith(theme + " Radio" + System.lineSeparator() + System.lineSeparator()));
		s.dialogButton(BUTTON_POSITIVE);

		// a station without a status page: title and description only, and it is not asked again
		int[] asked = {0};
		// Port 0 lets the system pick a free port; the handler counts each request and answers 404
		// with no body.
		HttpServer station = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		station.createContext("/", exchange -> { asked[0]++; exchange.sendResponseHeaders(404, -1); exchange.close(); });
		station.start();
		AudioItem radio = rows().getItem(2);
		radio.uri = "http://localhost:" + station.getAddress().getPort() + "/stream";
		// The info is asked for twice, yet the server must see one request, so the screen must
		// keep the failed address, which lastBadUrl reports.
		for (int time = 0; time < 2; time++) {
			s.contextItem(2, TRACK_INFO);
			assertEquals("Track info: " + theme + " Radio | - | - | - | - | Live around the clock", trackInfo());
			s.dialogButton(BUTTON_POSITIVE);
		}
		station.stop(0);
		assertEquals(1, asked[0]);
		assertEquals(radio.uri, lastBadUrl());
		moreTrackInfo();
	}

	/** Asks for the first track's info once its asset can't be opened. */
	void askInfoOfUnreadableAsset() throws Exception {
		// An asset name with no such file, so it cannot be opened.
		rows().getItem(0).uri = "missing.mp3";
		s.contextItem(0, TRACK_INFO);
	}

	/** A file without tags, and an asset that can't be opened, show the track's own title. */
	void untaggedFileAndUnreadableAssetShowTheTitle() throws Exception {
		// An address in the screen's media folder that the server has no file for.
		rows().getItem(1).uri = media("missing.mp3");
		s.contextItem(1, TRACK_INFO);
		assertEquals("Track info: " + theme + " Session | - | - | - | - | A recording on the web", trackInfo());
		s.dialogButton(BUTTON_POSITIVE);
		askInfoOfUnreadableAsset();
		assertEquals("Track info: " + theme + " Overture | - | - | - | - | From the playlist folder", trackInfo());
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSoundsAfterThePermissionSteps() throws Exception {
		// No ringtone is set at the start, so a non-null one afterwards shows that the screen set
		// it.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_RINGTONE));
		// Without write-settings permission, the ringtone item first explains the request and then
		// opens the system settings screen for this package.
		s.setCanWriteSettings(false);
		s.contextItem(0, RINGTONE);
		assertEquals(s.activity.getString(R.string.write_settings_permission_request), dialogText(android.R.id.message));
		s.dialogButton(BUTTON_POSITIVE);
		Intent settings = s.startedActivity();
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.selratia.belmirs", settings.getDataString());
		s.setCanWriteSettings(true);
		// Back from settings with the permission now granted, exactly one further permission
		// request is expected, and it is answered yes.
		s.finishStartedActivity(0);
		assertEquals(1, s.answerPermissions(true));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_RINGTONE));

		s.contextItem(1, NOTIFICATION);
		s.contextItem(0, ALARM);
		// Each of the three sounds goes to SetRingtoneService as an intent with no action.
		assertEquals(Arrays.asList("SetRingtoneService null", "SetRingtoneService null", "SetRingtoneService null"),
				s.delivered.subList(s.delivered.size() - 3, s.delivered.size()));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_ALARM));

		// Row 2 is the live radio, which is refused as an alarm sound.
		s.contextItem(2, ALARM);
		assertEquals("A live stream cannot be set as alarm sound", toast());
	}

	@Test
	public void sharesWhatPlaysOrTheChosenTrack() throws Exception {
		s.tapRow(0);
		s.option(R.id.share);
		Intent share = s.startedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Listening to " + theme + " Overture", share.getStringExtra(Intent.EXTRA_TEXT));
		// a remote track adds its address
		s.tapRow(1);
		s.option(R.id.share);
		assertEquals("Listening to " + theme + " Session " + media("session.mp3"), s.startedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// A context-menu share picks row 3, the first episode, instead of the playing track, and
		// its tags add album, artist and year in the subclass's order.
		s.contextItem(3, SHARE);
		String album = theme + " Podcast", artist = "Ana Belmir";
		assertEquals("Listening to Episode 1: First Steps (" + (albumFirst ? album + ", " + artist : artist + ", " + album) + ", " + year + ") " + media("episode1.mp3"),
				s.startedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
