/*
 * Tests Playlist, its builder, its JSON cache and the parceling of AudioItem against the
 * Audio546662 resource arrays and the stub server. Two builder paths are covered: fromResources()
 * reads arrays through a Context, while expand() hands plain string arrays to a builder made from
 * a folder and an id. Tests whose lists contain podcast rows start the stub server first, since
 * such a row becomes the episodes of a fetched feed. The navigation tests rely on the resource
 * playlist having four rows, with index 3 the last.
 */
package com.selratia.belmirs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Used as both folder and id, so tests can check that a built list keeps each of them.
	 */
	private static final String FOLDER = "Audio546662/playlist_988814_841869_546662";
	private final Context context = RuntimeEnvironment.getApplication();
	private final Resources res = context.getResources();

	/** the screen's synchronous build */
	private Playlist fromResources() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.folder = FOLDER;
		builder.addTracks(context, R.array.Audio546662_track_files, R.array.Audio546662_track_titles,
				R.array.Audio546662_track_descriptions, R.array.Audio546662_track_types);
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		return builder.build();
	}

	/** the manager's build, on arrays of its own */
	private Playlist.PlaylistBuilder expand(String[] files, String[] types) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(FOLDER, FOLDER);
		// Titles and descriptions are copies of the file names, so only the addresses and types
		// matter to the result.
		builder.addTracks(files, files.clone(), files.clone(), types);
		return builder;
	}

	/**
	 * Collects each row's address in row order, so whole lists can be compared with
	 * assertArrayEquals.
	 */
	private static String[] uris(Playlist list) {
		String[] uris = new String[list.size()];
		for (int i = 0; i < uris.length; i++)
			uris[i] = list.getItemUri(i);
		return uris;
	}

	@Test
	public void resourcePlaylistKeepsOrderTitlesTypesAndFolder() {
		Playlist list = fromResources();
		// The resource build keeps its rows as given, the podcast row included, so its addresses
		// match the files array one to one.
		assertArrayEquals(res.getStringArray(R.array.Audio546662_track_files), uris(list));
		String[] titles = res.getStringArray(R.array.Audio546662_track_titles);
		String[] types = res.getStringArray(R.array.Audio546662_track_types);
		for (int i = 0; i < list.size(); i++) {
			assertEquals(titles[i], list.getItem(i).title);
			// Types are compared by lower-cased enum name, e.g. URL against the array entry "url".
			assertEquals(types[i], list.getItem(i).type.name().toLowerCase());
		}
		assertEquals(FOLDER, list.folder);
		assertEquals(FOLDER, list.id);
		assertEquals(AudioService.PlaybackState.Stopped, list.playerState);
		assertTrue(Playlist.isExpandable(context, R.array.Audio546662_track_types, R.array.Audio546662_track_files));
		// A builder given no tracks builds an empty list rather than failing.
		assertEquals(0, new Playlist.PlaylistBuilder(context).build().size());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist list = fromResources();
		// The first manual next lands on index 0 and returns true; previous at index 0 stays
		// there.
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(0, list.getCurrentIndex());
		list.setCurrentIndex(3);
		// With the builder's default repeat mode, a completed track at index 3, the last of four,
		// has no next: next returns false and the index stays at 3.
		assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(3, list.getCurrentIndex());

		// ONE_TRACK repeats on completion, so the index stays 3, but a manual next still moves on:
		// from the last row it returns false, and from 1 it reaches 2.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(3, list.getCurrentIndex());
		assertFalse(list.next(Playlist.AdvanceReason.MANUAL));
		list.setCurrentIndex(1);
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(3);
		// ALL_TRACKS wraps both ways: 3 goes to 0 on completion, and previous from 0 goes back to
		// 3.
		assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(3, list.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryOtherTrackOnceInItsOrder() {
		Playlist list = fromResources();
		Playlist copy = fromResources();
		String[] rows = uris(list);
		list.shuffleMode = copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Setting SHUFFLE alone does not change the order; only shuffle() does.
		assertTrue(list.hasSameOrder(copy));
		list.setCurrentIndex(1);
		// Shuffling from index 1 leaves the rows themselves in place, as the unchanged addresses
		// show, and changes only the play order, which is what hasSameOrder compares.
		list.shuffle();
		assertArrayEquals(rows, uris(list));
		assertFalse(list.hasSameOrder(copy));
		assertTrue(list.hasSameOrder(list));

		Set<Integer> played = new HashSet<>();
		played.add(1);
		int[] path = new int[4];
		path[0] = 1;
		// Three manual steps from row 1 must visit the other three rows once each, so played ends
		// with four distinct indices, and a fourth step returns false.
		for (int i = 1; i < 4; i++) {
			assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
			path[i] = list.getCurrentIndex();
			played.add(path[i]);
		}
		assertEquals(4, played.size());
		assertFalse(list.next(Playlist.AdvanceReason.MANUAL));
		// previous follows the shuffled order back from path[3] to path[2], not to the row above.
		list.previous();
		assertEquals(path[2], list.getCurrentIndex());
	}

	@Test
	public void podcastFeedExpandsIntoItsEpisodes() throws Exception {
		StubServer.ensureRunning();
		String[] files = res.getStringArray(R.array.Audio546662_track_files);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(FOLDER, FOLDER);
		builder.addTracks(files, res.getStringArray(R.array.Audio546662_track_titles),
				res.getStringArray(R.array.Audio546662_track_descriptions), res.getStringArray(R.array.Audio546662_track_types));
		Playlist list = builder.build();
		// The podcast row is replaced by its feed's two episodes, so three rows plus two give
		// five, and the episode's album, artist and year come from the feed.
		assertArrayEquals(new String[] {files[0], files[1], files[2],
				"http://localhost:8765/media/546662/episode1.mp3", "http://localhost:8765/media/546662/episode2.mp3"}, uris(list));
		AudioItem episode = list.getItem(4);
		assertEquals(AudioItem.Type.URL, episode.type);
		assertEquals("Episode 2: Second Wind", episode.title);
		assertEquals("Morning Light, episode 2.", episode.description);
		assertEquals("Morning Light Podcast", episode.album);
		assertEquals("Ana Belmir", episode.artist);
		assertEquals("2015", episode.year);
		assertEquals(FOLDER, list.folder);
		assertEquals(FOLDER, list.id);
	}

	@Test
	public void unreadableFeedsAddNothingAndTheRestBuilds() throws Exception {
		StubServer.ensureRunning();
		// An asset, three podcast rows that yield no readable feed, and one plain URL; only the
		// asset and the URL remain, in their original order.
		String[] files = {"a.mp3", "http://localhost:8765/feeds/none.xml", "http://localhost:1/feed.xml",
				"http://localhost:8765/media/546662/session.mp3", "http://localhost:8765/media/546662/session.mp3"};
		Playlist list = expand(files, new String[] {"asset", "podcast", "podcast", "url", "podcast"}).build();
		assertArrayEquals(new String[] {"a.mp3", files[3]}, uris(list));

		Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder(FOLDER, FOLDER);
		// Cancelling before addTracks makes the builder add nothing, so the built list is empty
		// and the cancel is still reported.
		cancelled.cancel();
		cancelled.addTracks(files, files, files, new String[] {"asset", "podcast", "podcast", "url", "podcast"});
		assertEquals(0, cancelled.build().size());
		assertTrue(cancelled.isCancelled());
	}

	@Test
	public void savedPlaylistLoadsBackEqualWithItsTimestamp() throws Exception {
		StubServer.ensureRunning();
		Playlist.PlaylistBuilder builder = expand(res.getStringArray(R.array.Audio546662_track_files),
				res.getStringArray(R.array.Audio546662_track_types));
		builder.owner = "Audio546662";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist list = builder.build();

		// The save's timestamp must fall between the clock readings taken just before and just
		// after saving.
		long before = System.currentTimeMillis();
		Playlist.PlaylistCache saver = new Playlist.PlaylistCache(list);
		saver.save(context, "Audio546662_playlist.json");
		assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());

		Playlist.PlaylistCache loader = new Playlist.PlaylistCache();
		loader.load(context, "Audio546662_playlist.json");
		assertFalse(loader.hasFailed() || loader.isCancelled());
		assertEquals(saver.timestamp, loader.timestamp);
		Playlist loaded = loader.toPlaylist(context);
		// The loaded list must pass isSamePlaylist but fail isIdentical against the list that was
		// saved.
		assertTrue(loaded.isSamePlaylist(list) && !loaded.isIdentical(list));
		assertEquals(list.folder, loaded.folder);
		assertEquals(list.owner, loaded.owner);
		assertEquals(list.loadMode, loaded.loadMode);
		assertEquals(list.shuffleMode, loaded.shuffleMode);
		assertEquals(list.repeatMode, loaded.repeatMode);
		assertEquals(5, loaded.size());
		for (int i = 0; i < list.size(); i++) {
			AudioItem a = list.getItem(i);
			AudioItem b = loaded.getItem(i);
			assertArrayEquals(new Object[] {a.uri, a.title, a.description, a.type, a.album, a.artist, a.year},
					new Object[] {b.uri, b.title, b.description, b.type, b.album, b.artist, b.year});
		}
		// indexOfUri finds the last episode at its saved position, 4.
		assertEquals(4, loaded.indexOfUri(list.getItemUri(4)));
	}

	@Test
	public void missingOrUnreadableFileLoadsNothing() throws Exception {
		try {
			// A file that was never written makes load throw FileNotFoundException, rather than
			// marking the cache as failed.
			new Playlist.PlaylistCache().load(context, "Audio546663_playlist.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		try (OutputStream out = context.openFileOutput("Audio546664_playlist.json", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes());
		}
		Playlist.PlaylistCache loader = new Playlist.PlaylistCache();
		loader.load(context, "Audio546664_playlist.json");
		assertTrue(loader.hasFailed());

		Playlist.PlaylistCache cancelled = new Playlist.PlaylistCache();
		// With the state set to CANCELLED before load, the cache stays cancelled and toPlaylist
		// yields null.
		cancelled.state = Playlist.PlaylistCache.LoaderState.CANCELLED;
		cancelled.load(context, "Audio546664_playlist.json");
		assertTrue(cancelled.isCancelled());
		assertNull(cancelled.toPlaylist(context));
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = new AudioItem("http://localhost:8765/media/546662/episode1.mp3", "Episode 1", "First", AudioItem.Type.URL);
		item.album = "Morning Light Podcast";
		item.artist = "Ana Belmir";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel, so createFromParcel reads from the first written field.
		parcel.setDataPosition(0);
		AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
		// year was never set, so null must come back as null through the parcel.
		assertArrayEquals(new Object[] {item.uri, item.title, item.description, item.type, item.album, item.artist, null},
				new Object[] {back.uri, back.title, back.description, back.type, back.album, back.artist, back.year});
	}
}
