package com.selratia.belmirs;

/**
 * One Shoutcast v1 status line, the body of a stream server's /7.html: current listeners, stream
 * status (1 while a source is connected), peak, maximum and unique listeners, bit rate in kbit/s
 * and the song on air.
 */
final class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata();

	int currentListeners;
	int online;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String songTitle = "";

	/**
	 * The shared "no status" instance; callers compare it by identity.
	 */
	static StreamMetadata empty() {
		return EMPTY;
	}

	/**
	 * Reads a /7.html page: its text without tags is seven comma-separated fields, and the title,
	 * which may hold commas, is everything after the sixth. Returns null for any other page.
	 */
	static StreamMetadata parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
			return null;
		StreamMetadata metadata = new StreamMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		metadata.songTitle = fields[6];
		return metadata;
	}

	String getSongTitle() {
		return songTitle;
	}
}
