/*
 * An IntentService that downloads a URI to a file on its worker thread and reports through local
 * broadcasts. onStartCommand intercepts the CANCEL action on the main thread and sets the volatile
 * cancel flags. Other intents queue normally. onHandleIntent records the current URI and
 * timestamp, then download resolves the target file, holds a Wi-Fi lock and streams through
 * ImageDownloadManager with a per-download listener. The listener broadcasts progress and hands
 * back its cancel flag. Every broadcast copies the request's extras and then writes its own result
 * fields over them.
 */
package com.selratia.belmirs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * A new listener is created for each download. It relays byte counts and exposes a cancel flag
	 * that the main thread sets.
	 */
	private final class DownloadProgressListener implements ImageDownloadManager.DownloadCallback {
		private long totalBytes;
		private String uri;
		private Intent intent;
		boolean cancelled;

		DownloadProgressListener(String uri, Intent intent) {
			this.uri = uri;
			this.intent = intent;
		}

		@Override
		public final int getBufferSize() {
			// Takes the larger of 5% of the total and 2097152 bytes. A 100,000,000-byte file gets
			// 5,000,000. A 10,000,000-byte file gets 500,000, so the 2097152 floor applies, as it
			// also does before setTotalBytes, when totalBytes is 0.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, progress is no longer broadcast. The returned flag tells the caller
			// that a cancel was requested.
			if (!cancelled)
				FileDownloader.this.broadcastProgress(uri, progressBytes, totalBytes, intent);
			return cancelled;
		}
	}

	/**
	 * Replaced at the start of each download, so a cancel or onDestroy flags only the latest
	 * listener.
	 */
	DownloadProgressListener progressListener;
	private volatile boolean cancelled;
	LocalBroadcastManager broadcastManager;
	private volatile String currentUri;
	/**
	 * A value of 0 means the request carried no timestamp, and it turns off the age check on
	 * cancels.
	 */
	private volatile long currentTimestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Setting both flags lets a download still running on the worker thread see the stop and
		// end its progress broadcasts.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	/**
	 * IntentService runs this on the main thread while onHandleIntent works on its worker thread.
	 * A cancel can therefore land mid-download, which is why the shared fields are volatile. A
	 * cancel is handled here alone and never queued as a download.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.selratia.belmirs.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.selratia.belmirs.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.selratia.belmirs.extra.TIMESTAMP", 0);
				// Ignore cancel requests that are older than the current download
				boolean checkTimestamp = timestamp == 0 || currentTimestamp == 0 || timestamp >= currentTimestamp;
				// A null URI cancels whatever is running. An empty URI never matches. Any other
				// URI must equal the current one and pass the age check. The CANCELLED broadcast
				// carries currentUri.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && checkTimestamp)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(currentUri, intent);
					stopSelf();
				}
				// The cancel intent never reaches super, so it is never queued to onHandleIntent,
				// whether it matched or not.
				return START_NOT_STICKY;
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// These are written before downloading so that a cancel arriving meanwhile is matched
		// against this request.
		currentUri = intent.getStringExtra("com.selratia.belmirs.extra.FROM_URI");
		currentTimestamp = intent.getLongExtra("com.selratia.belmirs.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.selratia.belmirs.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.selratia.belmirs.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.selratia.belmirs.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.selratia.belmirs.extra.OVERWRITE", true);
		if (currentUri != null && toPath != null) {
			File f = download(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// A cancel takes precedence: a returned file still yields CANCELLED rather than
			// DOWNLOADED. A null file means the error was already broadcast, so nothing more is
			// sent.
			if (cancelled) {
				broadcastCancelled(currentUri, intent);
			} else {
				if (f != null) {
					broadcastDownloaded(currentUri, f.getAbsolutePath(), intent);
				}
			}
		} else {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	private File download(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean forceOverwrite, Intent intent) {
		File f = null;
		if (uri != null && path != null) {
			f = new File(path);
			// A directory target gets a file name guessed from the URI alone. If none can be
			// guessed, the exception propagates out of onHandleIntent.
			if (f.isDirectory()) {
				String filename = URLUtil.guessFileName(uri, null, null);
				if (filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				f = new File(f, filename);
			}
			// An existing file kept without overwriting is returned untouched, and onHandleIntent
			// then reports it as DOWNLOADED.
			if (!forceOverwrite && f.exists()) {
				return f;
			}

			WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if (lock != null) {
					// Without reference counting, a single release frees the lock however often it
					// was acquired. An unsupported acquire is logged and the download continues
					// unlocked.
					lock.setReferenceCounted(false);
					try {
						lock.acquire();
					} catch(UnsupportedOperationException ex) {
						ex.printStackTrace();
					}
				}

				broadcastDownloading(uri, f.getAbsolutePath(), intent);
				// The listener gets its own copy of the request intent to attach to progress
				// broadcasts.
				progressListener = new DownloadProgressListener(uri, new Intent(intent));
				ImageDownloadManager.download(uri, f, acceptHeader, unacceptableMimeTypes, progressListener);
				return f;
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(uri, e.getMessage(), intent);
			} finally {
				if (lock != null && lock.isHeld()) {
					lock.release();
				}
			}
		}
		return null;
	}

	/**
	 * The request's extras go in first, so the fields put afterwards replace any keys of the same
	 * name.
	 */
	private void broadcastProgress(String uri, long progressBytes, long totalBytes, Intent intent) {
		Intent i = new Intent();
		i.setAction("com.selratia.belmirs.FileDownloader.broadcast.PROGRESS");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			i.putExtras(intent.getExtras());
		}
		i.putExtra("com.selratia.belmirs.extra.FROM_URI", uri);
		i.putExtra("com.selratia.belmirs.extra.PROGRESS_BYTES", progressBytes);
		i.putExtra("com.selratia.belmirs.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastDownloading(String uri, String path, Intent intent) {
		Intent i = new Intent();
		i.setAction("com.selratia.belmirs.FileDownloader.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			i.putExtras(intent.getExtras());
		}
		i.putExtra("com.selratia.belmirs.extra.FROM_URI", uri);
		// Overrides the request's TO_PATH with the resolved absolute path, which includes a
		// guessed file name when the request named a directory.
		i.putExtra("com.selratia.belmirs.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastCancelled(String fromUri, Intent intent) {
		Intent i = new Intent();
		i.setAction("com.selratia.belmirs.FileDownloader.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			i.putExtras(intent.getExtras());
		}
		i.putExtra("com.selratia.belmirs.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent intent) {
		Intent i = new Intent();
		i.setAction("com.selratia.belmirs.FileDownloader.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			i.putExtras(intent.getExtras());
		}
		i.putExtra("com.selratia.belmirs.extra.FROM_URI", fromUri);
		i.putExtra("com.selratia.belmirs.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
		Intent i = new Intent();
		i.setAction("com.selratia.belmirs.FileDownloader.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			i.putExtras(intent.getExtras());
		}
		i.putExtra("com.selratia.belmirs.extra.FROM_URI", fromUri);
		i.putExtra("com.selratia.belmirs.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(i);
	}
}
