package com.selratia.belmirs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String CACHE = "com.selratia.belmirs.AudioCache.broadcast.";
    private static final String EXTRA = "com.selratia.belmirs.extra.";
    private static final String SESSION = "http://localhost:8765/media/546662/session.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /** the running instance of each service, kept between its start commands */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private int startId;

    @Before
    public void setUp() throws Exception {
        StubServer.ensureRunning();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the maps outlive service instances within the process; each test starts with none
        AudioCacheService.registerMap("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction(CACHE + action);
        filter.addAction("com.selratia.belmirs.FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
    }

    /** What a screen's fallback does: an AudioCacheService command by intent. */
    private void send(String action, String uri) {
        app.startService(new Intent("com.selratia.belmirs.AudioCache.action." + action)
                .setClass(app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
    }

    /**
     * Plays Android's part until done: hands each started intent to its service's instance
     * (created on its first start) and runs the main looper, which delivers the local broadcasts
     * and the AsyncTask results. The IntentServices work on their own threads meanwhile.
     */
    private void runUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name))
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                services.get(name).withIntent(intent).startCommand(0, ++startId);
            }
            if (done.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    /** The broadcasts of an action about a track or file (FROM_URI, FILE or FILENAME). */
    private List<Intent> received(String action, String about) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(action) && (about.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                    || about.equals(intent.getStringExtra(EXTRA + "FILE")) || about.equals(intent.getStringExtra(EXTRA + "FILENAME"))))
                found.add(intent);
        return found;
    }

    private Intent await(String action, String about) throws Exception {
        runUntil(() -> !received(action, about).isEmpty());
        return received(action, about).get(0);
    }

    @Test
    public void downloadFetchesTheTrackAndANewInstanceLoadsItsSavedState() throws Exception {
        send("DOWNLOAD", SESSION);
        String path = await(CACHE + "DOWNLOADED", SESSION).getStringExtra(EXTRA + "TO_PATH");
        List<String> statuses = new ArrayList<>();
        for (Intent change : received(CACHE + "STATUS_CHANGE", SESSION))
            statuses.add(change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals(1, received(CACHE + "DOWNLOADING", SESSION).size());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/media/546662/session.mp3")), Files.readAllBytes(Paths.get(path)));
        assertTrue(cache().hasCachedFile(SESSION));
        assertEquals(path, cache().getFilePath(SESSION));
        // the last download done, the service leaves the foreground and saves the cache file
        assertTrue(shadowOf(cache()).isForegroundStopped());
        await(CACHE + "SAVED", "audio_cache.dat");
        // asked again, the track is already in the cache: nothing is downloaded, and the service
        // stays out of the foreground
        send("DOWNLOAD", SESSION);
        runUntil(() -> true);
        assertEquals(1, received(CACHE + "DOWNLOADING", SESSION).size());
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // a new process: no map left in memory, so the new instance reads the saved file
        services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerMap("audio_cache.dat", null);
        send("START", null);
        await(CACHE + "LOADED", "audio_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(SESSION).state);
        assertTrue(cache().hasCachedFile(SESSION));
        assertEquals(path, cache().getFilePath(SESSION));
    }

    @Test
    public void failedDownloadEndsInError() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // a missing file (404), an HTML page where audio was asked for, no server to reach
        for (String uri : new String[] {"http://localhost:8765/media/546662/missing.mp3",
                "http://localhost:8765/7.html", "http://localhost:" + closedPort + "/session.mp3"}) {
            send("DOWNLOAD", uri);
            assertFalse(await(CACHE + "ERROR", uri).getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
            assertEquals(CacheItem.CacheState.ERROR, cache().getItem(uri).state);
            assertFalse(cache().hasCachedFile(uri));
            assertFalse(new File(cache().getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelledDownloadEndsInCancelled() throws Exception {
        // the live stream never ends, so its download still runs when the cancel comes
        String stream = "http://localhost:8765/stream";
        send("DOWNLOAD", stream);
        await(CACHE + "DOWNLOADING", stream);
        cache().cancelDownload(stream);
        // reported at once, and again when the downloader's worker stops reading
        runUntil(() -> received("com.selratia.belmirs.FileDownloader.broadcast.CANCELLED", stream).size() == 2);
        Thread.sleep(100);
        runUntil(() -> true);
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(stream).state);
        assertTrue(received(CACHE + "ERROR", stream).isEmpty());
        String path = cache().getFilePath(stream);
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheFlagOrReportsWhyNot() throws Exception {
        send("DOWNLOAD", SESSION);
        String path = await(CACHE + "DOWNLOADED", SESSION).getStringExtra(EXTRA + "TO_PATH");
        send("DELETE", SESSION);
        assertEquals(path, await(CACHE + "DELETED", SESSION).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache().hasCachedFile(SESSION));

        // a folder with a file in it cannot be deleted: the flag stays and the error says why
        cache().setDownloaded(SESSION, true);
        assertTrue(new File(path, "inside").mkdirs());
        send("DELETE", SESSION);
        assertEquals(app.getString(R.string.unable_to_delete_file, path),
                await(CACHE + "ERROR", SESSION).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(cache().hasCachedFile(SESSION));
    }
}
