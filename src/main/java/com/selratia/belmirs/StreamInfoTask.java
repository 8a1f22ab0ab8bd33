package com.selratia.belmirs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's Shoutcast v1 status line from /7.html on the stream's host and port.
 * On failure the listener gets onError(url, code) with the requested stream URL, then
 * onMetadata(StreamMetadata.empty()).
 */
class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {
	interface DownloadListener {
		void onMetadata(StreamMetadata metadata);

		void onError(String url, int code);
	}

	/** the page came but is not a status line (not a Shoutcast v1 server) */
	static final int ERROR_NOT_STATUS = -1;
	/** the server could not be reached or read (maybe for now only) */
	static final int ERROR_IO = -2;
	/** the server answered /7.html with another status than 200 */
	static final int ERROR_HTTP = -3;
	private static final int TIMEOUT = 15000;
	/** a status line is one short line; more is not read */
	private static final int PAGE_LIMIT = 8192;

	private final DownloadListener listener;
	private String url;
	private int error;

	StreamInfoTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Shoutcast v1 sends the page to browsers and its audio to other clients
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_HTTP;
					return null;
				}
				StreamMetadata metadata = StreamMetadata.parse(read(connection.getInputStream()));
				if (metadata == null)
					error = ERROR_NOT_STATUS;
				return metadata;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_IO;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if (metadata == null) {
			listener.onError(url, error);
			metadata = StreamMetadata.empty();
		}
		listener.onMetadata(metadata);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; page.size() < PAGE_LIMIT && (n = in.read(buffer)) > 0; )
				page.write(buffer, 0, n);
			return new String(page.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
