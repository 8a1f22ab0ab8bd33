package com.selratia.belmirs;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its play cursor and modes. One instance is shared by the screen,
 * AudioService and the playlist manager's worker; its tracks never change after it is built.
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum LoadMode {
		AUTOMATIC
	}

	/**
	 * Why the cursor moves on: COMPLETED when the player's track ended (ONE_TRACK repeats it),
	 * MANUAL when the user asks for the next track (it always moves on).
	 */
	public enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	private static final Random RANDOM = new Random();

	public String id;
	/** the asset folder that asset tracks' uris are relative to */
	public String folder;
	/** the class name of the screen that built the list */
	public String owner;
	public LoadMode loadMode;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** the player's state, mirrored from AudioService for the list rows */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private volatile int currentIndex = -1;
	/** the shuffled play order (item indexes), or null until shuffle() */
	private volatile int[] order;

	private Playlist(List<AudioItem> items) {
		this.items = Collections.unmodifiableList(new ArrayList<>(items));
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * @return the current track's index, or -1 when there is none
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * The track's uri, its key in the audio cache.
	 */
	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri))
				return i;
		}
		return -1;
	}

	/**
	 * Moves to the track before the current one in play order. The first track goes back to the
	 * last only when all tracks repeat; with no current track, the first one becomes current.
	 */
	public void previous() {
		int[] play = playOrder(true);
		if (play.length == 0)
			return;
		int at = positionOf(play, currentIndex);
		if (at > 0)
			currentIndex = play[at - 1];
		else if (at < 0)
			currentIndex = play[0];
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = play[play.length - 1];
	}

	/**
	 * Moves to the next track in play order; a completed track stays current when one track
	 * repeats. After the last track it starts again from the first only when all tracks repeat.
	 *
	 * @return false, with the current track unchanged, when there is no next track
	 */
	public boolean next(AdvanceReason reason) {
		int[] play = playOrder(true);
		if (play.length == 0)
			return false;
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		int at = positionOf(play, currentIndex);
		if (at + 1 < play.length)
			currentIndex = play[at + 1];
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = play[0];
		else
			return false;
		return true;
	}

	/**
	 * Draws a new random play order, which next and previous follow while the shuffle mode is
	 * SHUFFLE. The current track, if any, comes first so the others all play after it. The items
	 * keep their indexes.
	 */
	public void shuffle() {
		int[] play = new int[items.size()];
		for (int i = 0; i < play.length; i++) {
			int j = RANDOM.nextInt(i + 1);
			play[i] = play[j];
			play[j] = i;
		}
		int at = positionOf(play, currentIndex);
		if (at > 0) {
			play[at] = play[0];
			play[0] = currentIndex;
		}
		order = play;
	}

	/**
	 * The item indexes in the order they play. A list in SHUFFLE mode that was never shuffled
	 * is shuffled first when {@code shuffleIfNone}, and plays in sequence otherwise.
	 */
	private int[] playOrder(boolean shuffleIfNone) {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (order == null && shuffleIfNone)
				shuffle();
			int[] play = order;
			if (play != null)
				return play;
		}
		int[] play = new int[items.size()];
		for (int i = 0; i < play.length; i++)
			play[i] = i;
		return play;
	}

	private static int positionOf(int[] play, int index) {
		for (int i = 0; i < play.length; i++) {
			if (play[i] == index)
				return i;
		}
		return -1;
	}

	/**
	 * True when the other list is this playlist (the same id), whichever copy of it it is.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * True only for this very object.
	 */
	public boolean isIdentical(Object other) {
		return this == other;
	}

	/**
	 * True when the other list is this one, or plays the same tracks in the same order, so
	 * shuffling one does not call for shuffling the other.
	 */
	public boolean hasSameOrder(Playlist other) {
		if (this == other)
			return true;
		if (other == null || other.size() != size())
			return false;
		int[] mine = playOrder(false);
		int[] theirs = other.playOrder(false);
		for (int i = 0; i < mine.length; i++) {
			if (!AudioItem.areSame(items.get(mine[i]), other.items.get(theirs[i])))
				return false;
		}
		return true;
	}

	/**
	 * True when an entry of the resource arrays is a podcast feed, which only the playlist
	 * manager's worker can expand into its episodes.
	 */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayRes);
		int count = Math.min(types.length, resources.getStringArray(filesArrayRes).length);
		for (int i = 0; i < count; i++) {
			if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PODCAST)
				return true;
		}
		return false;
	}

	/**
	 * Called before a screen hands a new list to AudioService. A list keeps no state shared
	 * with other lists, so there is nothing to refresh.
	 */
	public static void refreshState() {
	}

	/**
	 * Builds a playlist: on a screen from its resource arrays as they are, or on the playlist
	 * manager's worker, which expands each podcast feed into its episodes. The worker's build can
	 * be cancelled from another thread.
	 */
	public static class PlaylistBuilder {
		private enum State {
			PENDING,
			RUNNING,
			DONE
		}

		private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

		public String id;
		public String folder;
		public String owner;
		public LoadMode loadMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;

		public PlaylistBuilder(Context context) {
			owner = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String folder) {
			this.id = id;
			this.folder = folder;
		}

		/**
		 * Adds one track per entry of the four parallel arrays, each as it is.
		 */
		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
			return this;
		}

		/**
		 * Adds one track per entry of the four parallel arrays, and in place of each podcast feed
		 * one URL track per episode. It blocks on the network and stops once cancelled.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = State.RUNNING;
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem.Type type = AudioItem.Type.fromName(types[i]);
				if (type == AudioItem.Type.PODCAST)
					items.addAll(readFeed(files[i]));
				else
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
			}
			return this;
		}

		/**
		 * The id is the folder unless set.
		 */
		public Playlist build() {
			Playlist playlist = new Playlist(items);
			playlist.id = id != null ? id : folder;
			playlist.folder = folder;
			playlist.owner = owner;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			state = State.DONE;
			return playlist;
		}

		/**
		 * Stops the build from another thread, closing the feed being read. It stays cancelled.
		 */
		public void cancel() {
			cancelled = true;
			HttpURLConnection open = connection;
			if (open != null)
				open.disconnect();
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * True until tracks are being added or the list is built.
		 */
		public boolean isPending() {
			return state == State.PENDING;
		}

		/**
		 * True while tracks are being added, until the list is built.
		 */
		public boolean isRunning() {
			return state == State.RUNNING;
		}

		/**
		 * The feed's episodes (RSS 2.0 items with an enclosure) as URL tracks; none when the feed
		 * cannot be read or the build is cancelled.
		 */
		private List<AudioItem> readFeed(String feedUrl) {
			List<AudioItem> episodes = new ArrayList<>();
			try {
				connection = (HttpURLConnection) new URL(feedUrl).openConnection();
				try (InputStream in = connection.getInputStream()) {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, null);
					String channelTitle = null;
					AudioItem episode = null;
					for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
						if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
							if (episode.uri != null)
								episodes.add(episode);
							episode = null;
						}
						if (event != XmlPullParser.START_TAG)
							continue;
						String tag = parser.getName();
						if ("item".equals(tag))
							episode = new AudioItem(null, null, null, AudioItem.Type.URL);
						else if (episode == null && "title".equals(tag) && parser.getDepth() == 3)
							channelTitle = parser.nextText().trim();
						else if (episode == null)
							continue;
						else if ("enclosure".equals(tag))
							episode.uri = parser.getAttributeValue(null, "url");
						else if ("title".equals(tag))
							episode.title = parser.nextText().trim();
						else if ("description".equals(tag))
							episode.description = parser.nextText().trim();
						else if ("author".equals(tag))
							episode.artist = parser.nextText().trim();
						else if ("pubDate".equals(tag)) {
							Matcher year = YEAR.matcher(parser.nextText());
							if (year.find())
								episode.year = year.group(1);
						}
					}
					for (AudioItem each : episodes)
						each.album = channelTitle;
				}
			} catch (IOException | XmlPullParserException e) {
				return Collections.emptyList();
			} finally {
				if (connection != null)
					connection.disconnect();
				connection = null;
			}
			return cancelled ? Collections.<AudioItem>emptyList() : episodes;
		}
	}

	/**
	 * A playlist saved as JSON in the app's private files, with the time it was saved. Loading or
	 * saving stops once the state is set to CANCELLED from another thread.
	 */
	public static class PlaylistCache {
		public enum LoaderState {
			IDLE,
			LOADING,
			LOADED,
			SAVING,
			SAVED,
			FAILED,
			CANCELLED
		}

		public volatile LoaderState state = LoaderState.IDLE;
		/** when the playlist was saved, in milliseconds since the epoch */
		public long timestamp;
		private Playlist playlist;

		/**
		 * A cache to load a playlist from.
		 */
		public PlaylistCache() {
		}

		/**
		 * A cache to save the playlist in.
		 */
		public PlaylistCache(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the saved playlist. A file that is not a saved playlist leaves the cache failed.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(Context context, String fileName) throws IOException {
			if (state == LoaderState.CANCELLED)
				return;
			state = LoaderState.LOADING;
			String text;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; )
					bytes.write(buffer, 0, n);
				text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				if (state != LoaderState.CANCELLED)
					state = LoaderState.FAILED;
				throw e;
			}
			if (state == LoaderState.CANCELLED)
				return;
			try {
				JSONObject json = new JSONObject(text);
				PlaylistBuilder builder = new PlaylistBuilder(string(json, "id"), string(json, "folder"));
				builder.owner = string(json, "owner");
				builder.loadMode = json.has("loadMode") ? LoadMode.valueOf(json.getString("loadMode")) : null;
				builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
							string(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
					item.album = string(track, "album");
					item.artist = string(track, "artist");
					item.year = string(track, "year");
					builder.items.add(item);
				}
				playlist = builder.build();
				timestamp = json.getLong("timestamp");
				if (state == LoaderState.LOADING)
					state = LoaderState.LOADED;
			} catch (JSONException | IllegalArgumentException e) {
				if (state == LoaderState.LOADING)
					state = LoaderState.FAILED;
			}
		}

		/**
		 * Writes the playlist and stamps it with the current time.
		 *
		 * @throws InterruptedIOException when cancelled before the file is written
		 */
		public void save(Context context, String fileName) throws IOException {
			if (state == LoaderState.CANCELLED)
				throw new InterruptedIOException("saving " + fileName + " was cancelled");
			state = LoaderState.SAVING;
			long now = System.currentTimeMillis();
			byte[] bytes;
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("folder", playlist.folder);
				json.put("owner", playlist.owner);
				json.put("loadMode", playlist.loadMode != null ? playlist.loadMode.name() : null);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("timestamp", now);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("album", item.album).put("artist", item.artist).put("year", item.year));
				}
				json.put("items", tracks);
				bytes = json.toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			if (state == LoaderState.CANCELLED)
				throw new InterruptedIOException("saving " + fileName + " was cancelled");
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(bytes);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			timestamp = now;
			if (state == LoaderState.SAVING)
				state = LoaderState.SAVED;
		}

		private static String string(JSONObject json, String name) throws JSONException {
			return json.isNull(name) ? null : json.getString(name);
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		/**
		 * The loaded playlist.
		 */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}
	}
}
