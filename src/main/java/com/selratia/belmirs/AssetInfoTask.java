/*
 * Reads an asset's tags in the background, trying readV2 from the start and then readV1 near the
 * end, and passes title, album, artist and year to the listener.
 */
package com.selratia.belmirs;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset file from its AssetFileDescriptor, which it closes.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, Id3Tags> {
	private final Listener listener;

	AssetInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Id3Tags doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		try (InputStream in = file.createInputStream()) {
			Id3Tags tags = Id3Tags.readV2(in);
			// Counts HEADER bytes as already read, so skipping the rest leaves only the last
			// V1_SIZE bytes; a file too short for that skips readV1.
			long skip = file.getLength() - Id3Tags.HEADER - Id3Tags.V1_SIZE;
			if (tags == null && skip >= 0) {
				// skip may move fewer bytes than asked, so it repeats until done or until no
				// progress is made.
				for (long n; skip > 0 && (n = in.skip(skip)) > 0; )
					skip -= n;
				tags = Id3Tags.readV1(in);
			}
			return tags != null ? tags : new Id3Tags();
		} catch (IOException e) {
			return new Id3Tags();
		} finally {
			try {
				file.close();
			} catch (IOException e) {
				// already closed with its stream
			}
		}
	}

	@Override
	protected void onPostExecute(Id3Tags tags) {
		listener.onTrackInfo(tags.title, tags.album, tags.artist, tags.year);
	}
}
