package com.selratia.belmirs;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track URI. The screens' tasks use it on worker
 * threads and the service's receivers on the main thread, so the entries sit in a concurrent map.
 * The audio files themselves lie in one folder, named by their entry's fileName.
 */
public class AudioCacheMap {
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	private static final int VERSION = 1;
	/**
	 * The folder of the cached audio files. The map has no Context, so AudioCacheService sets it
	 * when it is created.
	 */
	static File directory;

	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();
	CacheOwner.StatusListener statusListener;
	DeleteCallback deleteCallback;

	public interface DeleteCallback {
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	private CacheItem find(String key) {
		return key != null ? items.get(key) : null;
	}

	/**
	 * The entry under key, created blank when there is none.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			CacheItem created = CacheItem.empty();
			item = items.putIfAbsent(key, created);
			if (item == null) item = created;
		}
		return item;
	}

	public boolean contains(String key) {
		return find(key) != null;
	}

	/**
	 * Never null: a blank item stands in for a missing entry.
	 */
	public CacheItem getItem(String key) {
		CacheItem item = find(key);
		return item != null ? item : CacheItem.empty();
	}

	public boolean hasCachedFile(String key) {
		CacheItem item = find(key);
		return item != null && item.downloaded;
	}

	/**
	 * The cache folder plus the entry's fileName, or "" when the entry has no file name.
	 */
	public String getFilePath(String key) {
		CacheItem item = find(key);
		if (item == null || item.fileName.length() == 0) return "";
		return new File(getDirectory(), item.fileName).getPath();
	}

	public String getDirectory() {
		return directory.getAbsolutePath();
	}

	/**
	 * A bare name that differs between URIs: the URI's hash, then the name the URI suggests,
	 * e.g. "5f3a2c1_session.mp3".
	 */
	public String makeFileName(String key) {
		return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
	}

	public void setFileName(String key, String fileName) {
		entry(key).fileName = fileName;
	}

	public void setDownloaded(String key, boolean downloaded) {
		entry(key).downloaded = downloaded;
	}

	public void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	/**
	 * Creates a missing entry. A status that changes is reported to statusListener.
	 */
	public void setStatus(String key, CacheItem.CacheState status) {
		CacheItem item = entry(key);
		if (item.state == status) return;
		item.state = status;
		CacheOwner.StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, status);
	}

	public CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	/**
	 * Copies other's entries into this map; on a clash other's entry wins.
	 */
	public void mergeFrom(AudioCacheMap other) {
		items.putAll(other.items);
	}

	/**
	 * Reads a cache file from the app's files, as write stores it. An unknown state name reads as
	 * NONE.
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		InputStream in = context.openFileInput(fileName);
		try {
			DataInputStream data = new DataInputStream(new BufferedInputStream(in));
			if (data.readInt() != VERSION) throw new IOException("Unknown cache file version: " + fileName);
			AudioCacheMap map = new AudioCacheMap(null);
			for (int count = data.readInt(); count > 0; count--) {
				String key = data.readUTF();
				CacheItem item = CacheItem.empty();
				item.fileName = data.readUTF();
				item.downloaded = data.readBoolean();
				String state = data.readUTF();
				try {
					item.state = CacheItem.CacheState.valueOf(state);
				} catch (IllegalArgumentException e) {
					item.state = CacheItem.CacheState.NONE;
				}
				item.progress = data.readInt();
				map.items.put(key, item);
			}
			return map;
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the map to a private file of the app: a version, a count, then per entry its key,
	 * fileName, downloaded flag, state name and progress.
	 */
	void write(Context context, String fileName) throws IOException {
		Map<String, CacheItem> snapshot = new HashMap<>(items);
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
			data.writeInt(VERSION);
			data.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				CacheItem item = entry.getValue();
				data.writeUTF(entry.getKey());
				data.writeUTF(item.fileName);
				data.writeBoolean(item.downloaded);
				data.writeUTF(item.state.name());
				data.writeInt(item.progress);
			}
			data.flush();
		} finally {
			out.close();
		}
	}
}
