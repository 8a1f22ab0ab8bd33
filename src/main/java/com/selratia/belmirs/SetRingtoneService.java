package com.selratia.belmirs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound. It copies the asset, or
 * downloads the remote file, into the public folder of that type, adds the copy to MediaStore
 * flagged for the type and makes it the type's default (which needs WRITE_SETTINGS, asked for by
 * the screens). The outcome is broadcast locally: RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "com.selratia.belmirs.SetRingtoneService.AUDIO_ITEM";
	/** the playlist folder that an asset's uri is relative to; may be null or "" */
	static final String EXTRA_AUDIO_FOLDER = "com.selratia.belmirs.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM */
	static final String EXTRA_RINGTONE_TYPE = "com.selratia.belmirs.SetRingtoneService.RINGTONE_TYPE";
	static final String ACTION_RINGTONE_SET = "com.selratia.belmirs.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.selratia.belmirs.SetRingtoneService.ERROR";
	private static final int TIMEOUT = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
		String action = ACTION_ERROR;
		HttpURLConnection connection = null;
		try {
			String directory = directoryOf(type);
			InputStream in;
			String name;
			if (item.isAsset()) {
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
				in = getAssets().open(path);
				name = new File(path).getName();
			} else {
				connection = (HttpURLConnection) new URL(item.uri).openConnection();
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException(item.uri + ": HTTP " + connection.getResponseCode());
				in = connection.getInputStream();
				name = URLUtil.guessFileName(item.uri, null, null);
			}
			try {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, save(in, directory, name, item.title, type));
			} finally {
				in.close();
			}
			action = ACTION_RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * The public folder for sounds of the type.
	 */
	private static String directoryOf(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				throw new IllegalArgumentException("ringtone type " + type);
		}
	}

	/**
	 * Stores the sound as directory/name in public storage and adds it to MediaStore flagged for
	 * the type, in place of an earlier copy; returns its content uri. Before Android 10 the service
	 * writes the file and gives MediaStore its path; from Android 10 on MediaStore places the file
	 * and the service writes it through the uri.
	 */
	private Uri save(InputStream in, String directory, String name, String title, int type) throws IOException {
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			String relativePath = directory + "/";
			delete(resolver, table, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
					new String[] {relativePath, name});
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			Uri uri = insert(resolver, table, values);
			try {
				copy(in, resolver.openOutputStream(uri));
			} catch (IOException e) {
				resolver.delete(uri, null, null);
				throw e;
			}
			return uri;
		}
		File folder = Environment.getExternalStoragePublicDirectory(directory);
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new IOException("cannot create " + folder);
		File file = new File(folder, name);
		delete(resolver, table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
		copy(in, new FileOutputStream(file));
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		return insert(resolver, table, values);
	}

	/**
	 * Deletes the table's rows that match, one by one by their own uri.
	 */
	private static void delete(ContentResolver resolver, Uri table, String selection, String[] args) {
		Cursor rows = resolver.query(table, new String[] {BaseColumns._ID}, selection, args, null);
		if (rows == null)
			return;
		try {
			while (rows.moveToNext())
				resolver.delete(ContentUris.withAppendedId(table, rows.getLong(0)), null, null);
		} finally {
			rows.close();
		}
	}

	private static Uri insert(ContentResolver resolver, Uri table, ContentValues values) throws IOException {
		Uri uri = resolver.insert(table, values);
		if (uri == null)
			throw new IOException("MediaStore did not take " + values);
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		if (out == null)
			throw new IOException("no output");
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		} finally {
			out.close();
		}
	}
}
