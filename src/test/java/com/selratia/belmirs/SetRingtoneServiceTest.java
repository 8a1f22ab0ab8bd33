/*
 * Checks that SetRingtoneService copies an asset or a downloaded track into MediaStore, makes it
 * the default sound of the chosen type, and reports the outcome by local broadcast. Each test
 * calls set(), which runs the service's onHandleIntent on the test thread and then idles the main
 * looper, so the broadcasts queued by the service reach the receiver registered in listen() and
 * land in results. The stored row and bytes are then read back through the content resolver. One
 * test swaps in PathMediaStore and an older SDK level to cover the path-based MediaStore.
 */
package com.selratia.belmirs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Sent as AUDIO_FOLDER; the tests open the same asset path to compare bytes with what the
     * service stored.
     */
    private static final String FOLDER = "Audio546662/playlist_988814_841869_546662";
    /**
     * The two actions the receiver records; each test expects one of them per call of set().
     */
    private static final String SET = "com.selratia.belmirs.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.selratia.belmirs.SetRingtoneService.ERROR";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper, so it only changes after set() has idled it.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        StubServer.ensureRunning();
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        // A filter matches an intent only when it lists every category the intent carries, so
        // broadcasts that carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service with the screens' extras and returns the default sound of the type. */
    private Uri set(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.selratia.belmirs.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.selratia.belmirs.SetRingtoneService.RINGTONE_TYPE", type);
        // create() attaches the service to the application first; calling onHandleIntent directly
        // does the worker's job synchronously, so the work is finished when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers from the main looper, so nothing
        // reaches results until it runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the service set no default, which the error test checks.
        return RingtoneManager.getActualDefaultRingtoneUri(context, type);
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Stops at end of stream (-1), or on a read of 0 bytes.
            for (int n; (n = stream.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** The sound's MediaStore row: name, folder, title and its ringtone, notification and alarm flags. */
    private String row(Uri sound) {
        // The projection order fixes the indexes 0 to 5 read below.
        try (Cursor row = context.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The three flags are joined with no spaces, e.g. "010" means notification only, in
            // the order ringtone, notification, alarm.
            return row.getString(0) + " " + row.getString(1) + " " + row.getString(2) + " " + row.getInt(3) + row.getInt(4) + row.getInt(5);
        }
    }

    @Test
    public void assetBecomesTheDefaultNotificationSound() throws Exception {
        Uri sound = set(new AudioItem("morning_light.mp3", "Morning Light Overture", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(read(context.getAssets().open(FOLDER + "/morning_light.mp3")), read(context.getContentResolver().openInputStream(sound)));
        // Expects the asset's file name, a relative path under Notifications/, and the item's
        // title as the row title.
        assertEquals("morning_light.mp3 Notifications/ Morning Light Overture 010", row(sound));
        assertEquals(Collections.singletonList(SET), results);
    }

    @Test
    public void remoteFileIsDownloadedAsTheAlarm() throws Exception {
        String url = "http://localhost:8765/media/546662/session.mp3";
        Uri sound = set(new AudioItem(url, "Morning Light Session", "", AudioItem.Type.URL), RingtoneManager.TYPE_ALARM);
        // The URL is fetched again here so the stored bytes can be compared with what the stub
        // server serves.
        assertArrayEquals(read(new URL(url).openStream()), read(context.getContentResolver().openInputStream(sound)));
        assertEquals("session.mp3 Alarms/ Morning Light Session 001", row(sound));
        assertEquals(Collections.singletonList(SET), results);
    }

    /** MediaStore as it is before Android 10: rows name their file by path, and deleting a row deletes its file. */
    public static class PathMediaStore extends ContentProvider {
        /**
         * Row id to the file path from the DATA column; nothing else of an insert is kept.
         */
        private final Map<Long, String> paths = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri table, ContentValues values) {
            // Ids count up from 1 as rows are inserted.
            long id = paths.size() + 1;
            paths.put(id, values.getAsString(MediaStore.MediaColumns.DATA));
            return ContentUris.withAppendedId(table, id);
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Each result has _ID then DATA, so column 1 is the file path.
            MatrixCursor rows = new MatrixCursor(new String[] {BaseColumns._ID, MediaStore.MediaColumns.DATA});
            for (Map.Entry<Long, String> row : paths.entrySet())
                if (args == null ? row.getKey() == ContentUris.parseId(uri) : row.getValue().equals(args[0]))
                    rows.addRow(new Object[] {row.getKey(), row.getValue()});
            return rows;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Removing a row also deletes its file, and the count is 1 only if that file was
            // deleted.
            return new File(paths.remove(ContentUris.parseId(uri))).delete() ? 1 : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report no rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void beforeAndroid10SettingATrackAgainKeepsItsFile() throws Exception {
        // SDK_INT is set to P, and PathMediaStore is registered under MediaStore's authority so
        // that resolver calls there reach it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        Robolectric.setupContentProvider(PathMediaStore.class, MediaStore.AUTHORITY);
        AudioItem item = new AudioItem("morning_light.mp3", "Morning Light Overture", "", AudioItem.Type.ASSET);
        set(item, RingtoneManager.TYPE_RINGTONE);
        // The same item is set a second time; the file named by the row the second call returns
        // must still hold the asset's bytes, and both calls must report success.
        Uri sound = set(item, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = context.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertArrayEquals(read(context.getAssets().open(FOLDER + "/morning_light.mp3")), read(new FileInputStream(row.getString(1))));
        }
        assertEquals(Arrays.asList(SET, SET), results);
    }

    @Test
    public void anItemItCannotReadIsReportedAsError() {
        // No such asset is in the folder, so no default is set and only the error broadcast
        // arrives.
        assertNull(set(new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(Collections.singletonList(ERROR), results);
    }
}
