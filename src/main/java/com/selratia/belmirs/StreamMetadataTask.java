package com.selratia.belmirs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote audio file without downloading it: the ID3v2 tag from the head of
 * the file, or else the ID3v1 tag from its last 128 bytes, each with a Range request.
 */
class StreamMetadataTask extends TrackInfoTask<String, Id3Tags> {
	private static final int TIMEOUT = 15000;

	private final Listener listener;

	StreamMetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Id3Tags doInBackground(String... urls) {
		try {
			HttpURLConnection head = open(urls[0], "bytes=0-" + (Id3Tags.HEADER + Id3Tags.HEAD_LIMIT - 1));
			Id3Tags tags;
			try {
				int code = head.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
					return new Id3Tags();
				tags = Id3Tags.readV2(head.getInputStream());
			} finally {
				head.disconnect();
			}
			if (tags == null) {
				// only a server that answers the suffix range sends the tail alone
				HttpURLConnection tail = open(urls[0], "bytes=-" + Id3Tags.V1_SIZE);
				try {
					tags = tail.getResponseCode() == HttpURLConnection.HTTP_PARTIAL ? Id3Tags.readV1(tail.getInputStream()) : new Id3Tags();
				} finally {
					tail.disconnect();
				}
			}
			return tags;
		} catch (IOException e) {
			return new Id3Tags();
		}
	}

	@Override
	protected void onPostExecute(Id3Tags tags) {
		listener.onTrackInfo(tags.title, tags.album, tags.artist, tags.year);
	}

	private static HttpURLConnection open(String url, String range) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestProperty("Range", range);
		return connection;
	}
}
