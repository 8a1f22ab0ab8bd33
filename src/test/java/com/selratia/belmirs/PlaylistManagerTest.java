/*
 * Runs each generated playlist manager service through one fixed sequence of requests. For every
 * screen id, the test loads the manager class by name, reads its action prefix, and registers a
 * local receiver for the manager's five broadcasts. It then sends LOAD and EXPAND requests through
 * handle(), checking both the broadcasts and the status the manager reports. The steps depend on
 * their order: the unreadable file written early is overwritten by the save after expanding, and
 * the later LOAD reads that saved file back. The fields manager, prefix and received carry the
 * current manager's state between the helpers.
 */
package com.selratia.belmirs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Each of the eleven managers runs the same jobs, driven by its intents as the screens send them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Screen ids; each names a class Audio<id>_PlaylistManager, its action prefix, its playlist
	 * file and, where present, its track arrays.
	 */
	private static final String[] SCREENS = {"546662", "546663", "546665", "546666", "546667", "546668", "546669",
			"546670", "546671", "546672", "546673"};
	/**
	 * Prefix of every extra key the managers read and write, e.g. EXTRA + "FILENAME" or EXTRA +
	 * "STATUS".
	 */
	private static final String EXTRA = "com.selratia.belmirs.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in the test and cleared by handle() before each request,
	 * so it holds only that request's broadcasts, in order of delivery.
	 */
	private final List<Intent> received = new ArrayList<>();

	/**
	 * Set per screen at the top of the loop; call() and handle() both read these fields, so they
	 * must be assigned before any helper is used.
	 */
	private Class<? extends IntentService> manager;
	private String prefix;

	/** the manager's static helper, called as its screen calls it */
	private Object call(String name, Object... args) throws Exception {
		// Matches by name and argument count only, not by types, and invokes with a null receiver,
		// so only static methods are reachable; setAccessible lets non-public helpers be called
		// too.
		for (Method method : manager.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		// Reached when no declared method matches, failing the test with the helper's name.
		throw new NoSuchMethodException(name);
	}

	private PlaylistStatus status() throws Exception {
		// getStatus takes a context, and the application is passed for it.
		return (PlaylistStatus) call("getStatus", app);
	}

	private boolean is(String helper) throws Exception {
		return (Boolean) call(helper, app);
	}

	private Intent handle(String action, Intent intent) throws Exception {
		return handle(action, intent, false);
	}

	/**
	 * Runs one request on the manager, as its worker would, and delivers what it broadcast; when
	 * cancelled, a CANCEL reached the manager first.
	 */
	private Intent handle(String action, Intent intent, boolean cancelled) throws Exception {
		// The action is the per-screen prefix plus "action." and the verb, e.g. prefix +
		// "action.LOAD", and the class is set so the intent targets this manager.
		intent.setAction(prefix + "action." + action).setClass(app, manager);
		// create() runs the service's onCreate only; the request itself is handled below by
		// calling onHandleIntent directly on the test thread.
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent).create();
		if (cancelled)
			controller.get().onStartCommand(new Intent(prefix + "action.CANCEL").setClass(app, manager), 0, 1);
		Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		// Cleared just before the call, so broadcasts left over from earlier requests are not
		// counted.
		received.clear();
		try {
			onHandleIntent.invoke(controller.get(), intent);
		} finally {
			// Runs even when onHandleIntent throws, as in the last step of the test, so the
			// service is always destroyed.
			controller.destroy();
			// LocalBroadcastManager delivers through the main looper, so idling it is what moves
			// the queued broadcasts into received.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Returns the first broadcast, or null when none arrived; callers read any later ones,
		// such as the save after an expand, straight from received.
		return received.isEmpty() ? null : received.get(0);
	}

	/**
	 * Resolves an array id by name, e.g. Audio546663_track_files; getIdentifier returns 0 when no
	 * such array exists, which sends the lookup to the fallback below.
	 */
	private int array(String screen, String kind) {
		Resources res = app.getResources();
		int id = res.getIdentifier("Audio" + screen + "_track_" + kind, "array", app.getPackageName());
		// the manager without a screen has no arrays of its own
		return id != 0 ? id : res.getIdentifier("Audio546662_track_" + kind, "array", app.getPackageName());
	}

	@Test
	public void eachManagerLoadsExpandsAndSaves() throws Exception {
		// Expanding reads a podcast feed over HTTP, so the stub server must be running before the
		// first manager is driven.
		StubServer.ensureRunning();
		for (String screen : SCREENS) {
			manager = Class.forName("com.selratia.belmirs.Audio" + screen + "_PlaylistManager").asSubclass(IntentService.class);
			prefix = (String) call("getActionPrefix");
			assertEquals("com.selratia.belmirs.Audio" + screen + ".PlaylistManager.", prefix);
			IntentFilter filter = new IntentFilter();
			for (String what : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
				filter.addAction(prefix + "broadcast." + what);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					received.add(intent);
				}
			};
			// Registered per screen and unregistered at the end of the iteration, so one manager's
			// receiver does not collect broadcasts meant for the next.
			LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
			String file = "Audio" + screen + "_playlist.json";

			// no saved list yet
			Intent got = handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", file));
			assertEquals(screen, prefix + "broadcast.PLAYLIST_NOT_LOADED", got.getAction());
			assertEquals(screen, "NOT_FOUND", got.getStringExtra(EXTRA + "STATUS"));
			assertEquals(screen, PlaylistStatus.NOT_FOUND, status());

			// a saved list that can't be read ends the load, stored and told as ERROR_LOADING
			try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
				// A lone opening brace cannot be parsed as JSON, so the load that follows must
				// fail.
				out.write("{".getBytes());
			}
			got = handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", file));
			assertEquals(screen, "ERROR_LOADING", got.getStringExtra(EXTRA + "STATUS"));
			assertFalse(screen, is("isLoadingOrExpanding"));

			// nothing to expand
			call("setCurrentPlaylist", (Object) null);
			got = handle("EXPAND", new Intent());
			assertEquals(screen, prefix + "broadcast.ERROR", got.getAction());
			assertEquals(screen, "ERROR_EXPANDING", got.getStringExtra(EXTRA + "STATUS"));
			assertNull(got.getStringExtra(EXTRA + "PLAYLIST_ID"));

			// the screen's seed: folder, owner and modes, no tracks
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
			builder.folder = "Audio" + screen + "/playlist_988814_841869_" + screen;
			builder.loadMode = Playlist.LoadMode.AUTOMATIC;
			builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			Playlist seed = builder.build();
			call("setCurrentPlaylist", seed);
			// The four array ids give the manager its tracks; with SAVE_AFTER_EXPANDING set, a
			// second broadcast, PLAYLIST_SAVED, is expected and read at received.get(1).
			Intent expand = new Intent().putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
					.putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
					.putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"));
			got = handle("EXPAND", expand);
			assertEquals(screen, prefix + "broadcast.PLAYLIST_EXPANDED", got.getAction());
			assertEquals(screen, seed.id, got.getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(screen, prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
			Playlist expanded = (Playlist) call("getCurrentPlaylist");
			// three tracks as they are and the feed's two episodes, with the seed's folder, owner and modes
			assertEquals(screen, 5, expanded.size());
			assertEquals(screen, seed.folder, expanded.folder);
			assertEquals(screen, seed.owner, expanded.owner);
			assertEquals(screen, Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
			assertEquals(screen, Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
			assertEquals(screen, PlaylistStatus.SAVED, status());

			// an expand that comes after a cancel ends as cancelled, told once
			handle("EXPAND", new Intent(expand), true);
			assertEquals(screen, 1, received.size());
			assertEquals(screen, "CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
			assertEquals(screen, PlaylistStatus.CANCELLED_EXPANDING, status());

			call("setCurrentPlaylist", (Object) null);
			// With the current playlist cleared, this LOAD must rebuild it from the file saved
			// after expanding; index 4 is the last of the five tracks, the second episode.
			got = handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", file));
			assertEquals(screen, prefix + "broadcast.PLAYLIST_LOADED", got.getAction());
			assertEquals(screen, seed.id, got.getStringExtra(EXTRA + "PLAYLIST_ID"));
			Playlist loaded = (Playlist) call("getCurrentPlaylist");
			assertEquals(screen, expanded.getItemUri(4), loaded.getItemUri(4));
			assertEquals(screen, seed.folder, loaded.folder);
			assertEquals(screen, PlaylistStatus.FRESH, status());
			assertFalse(screen, is("isLoadingOrExpanding") || is("isSavingOrExpanding") || is("isExpanding"));

			// an EXPAND without its arrays throws on the worker and leaves EXPANDING stored
			call("setCurrentPlaylist", seed);
			try {
				// Without resource ids, the manager's array lookup throws
				// Resources.NotFoundException; reflection wraps it in InvocationTargetException,
				// which is unwrapped below.
				handle("EXPAND", new Intent());
				fail(screen);
			} catch (InvocationTargetException e) {
				assertTrue(screen, e.getCause() instanceof Resources.NotFoundException);
			}
			// The status left behind by the failed request must read as loading, saving and
			// expanding all at once.
			assertTrue(screen, is("isLoadingOrExpanding") && is("isSavingOrExpanding") && is("isExpanding"));
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		}
	}
}
