package com.selratia.belmirs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is an asset path relative to the playlist folder, or a URL; it
 * is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kinds of track. A playlist's track types array names them in lower case.
	 */
	public enum Type {
		/** a file in the playlist's asset folder */
		ASSET,
		/** a remote audio file: streamed, downloadable, cacheable */
		URL,
		/** a live Shoutcast stream */
		STREAM,
		/** an RSS feed whose items become URL tracks when the playlist expands */
		PODCAST;

		public boolean isLive() {
			return this == STREAM;
		}

		public static Type fromName(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.ASSET);

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * A sentinel that matches no real item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * True for a track fetched by URL; with !type.isLive() it can be downloaded and cached.
	 */
	public boolean isRemote() {
		return type != Type.ASSET;
	}

	/**
	 * True when the track's uri is a URL worth sharing with its title.
	 */
	public boolean showsUri() {
		return type != Type.ASSET;
	}

	/**
	 * True when the other item is the same track: both have the same uri.
	 */
	public boolean matches(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
