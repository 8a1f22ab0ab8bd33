package com.selratia.belmirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file for FileDownloader (audio files, despite the name). The body is
 * written beside the target as "name.part" and renamed once complete, so a file at the target is
 * always whole: FileDownloader takes an existing one as already downloaded.
 */
public final class ImageDownloadManager {
	public interface DownloadCallback {
		/**
		 * The most bytes read at once; progress is reported after each read.
		 */
		int getBufferSize();

		/**
		 * The response's length, or -1 when it is not known. Called before reading.
		 */
		void setTotalBytes(long totalBytes);

		/**
		 * Returns true to cancel: the download stops and leaves no file.
		 */
		boolean onProgress(long progressBytes);
	}

	private ImageDownloadManager() {
	}

	/**
	 * Throws when the server answers other than 2xx, or with a content type in
	 * unacceptableMimeTypes (e.g. an HTML error page), or when the connection fails. A cancelled
	 * download returns normally without a file.
	 */
	public static void download(String uri, File target, String acceptHeader,
			Collection<String> unacceptableMimeTypes, DownloadCallback cb) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		File part = new File(target.getPath() + ".part");
		boolean complete = false;
		try {
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			int status = connection.getResponseCode();
			if (status / 100 != 2) throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null) {
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptableMimeTypes.contains(mimeType)) throw new IOException("Unacceptable content type " + mimeType);
			}
			cb.setTotalBytes(connection.getContentLength());
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[cb.getBufferSize()];
				long progress = 0;
				int count;
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progress += count;
					cancelled = cb.onProgress(progress);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!cancelled) {
				if (!part.renameTo(target)) throw new IOException("Cannot write " + target);
				complete = true;
			}
		} finally {
			if (!complete) part.delete();
			connection.disconnect();
		}
	}
}
