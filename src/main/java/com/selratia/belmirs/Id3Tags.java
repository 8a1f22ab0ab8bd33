package com.selratia.belmirs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The title, album, artist and year of an audio file: the tag reader that AssetInfoTask and
 * StreamMetadataTask share. It reads the ID3v2 tag (2.2, 2.3 or 2.4) at the start of the file and,
 * for a file without one, the ID3v1 tag in its last 128 bytes. An absent field is "".
 */
final class Id3Tags {
	/** the ID3v2 header: "ID3", version, revision, flags and the syncsafe tag size */
	static final int HEADER = 10;
	/** the ID3v1 tag: "TAG", title[30], artist[30], album[30], year[4], comment[30], genre */
	static final int V1_SIZE = 128;
	/** the most of an ID3v2 tag that is read; text frames come before large pictures */
	static final int HEAD_LIMIT = 1 << 20;
	// the ID3v2 text encodings, by their number
	private static final Charset[] ENCODINGS = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
			StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

	String title = "";
	String album = "";
	String artist = "";
	String year = "";

	/**
	 * Reads the ID3v2 tag at the start of in. Returns null when the file starts with none, having
	 * read the first HEADER bytes.
	 */
	static Id3Tags readV2(InputStream in) throws IOException {
		byte[] header = new byte[HEADER];
		new DataInputStream(in).readFully(header);
		int version = header[3];
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 2 || version > 4)
			return null;
		Id3Tags tags = new Id3Tags();
		int flags = header[5];
		// 2.2 used bit 6 for a compression that was never defined
		if (version == 2 && (flags & 0x40) != 0)
			return tags;
		byte[] tag = new byte[Math.min(syncsafe(header, 6), HEAD_LIMIT)];
		int length = 0;
		for (int n; length < tag.length && (n = in.read(tag, length, tag.length - length)) > 0; )
			length += n;
		if (version < 4 && (flags & 0x80) != 0)
			length = resync(tag, 0, length);
		int at = 0;
		if (version > 2 && (flags & 0x40) != 0)
			at = version == 3 ? 4 + int32(tag, 0) : syncsafe(tag, 0);
		int frameHeader = version == 2 ? 6 : 10;
		while (at >= 0 && at + frameHeader <= length && tag[at] != 0) {
			String id = new String(tag, at, version == 2 ? 3 : 4, StandardCharsets.ISO_8859_1);
			// 2.2 sizes take three bytes, 2.3 sizes four, 2.4 sizes four syncsafe ones
			int size = version == 2 ? int32(tag, at + 2) & 0xFFFFFF : version == 3 ? int32(tag, at + 4) : syncsafe(tag, at + 4);
			int start = at + frameHeader;
			if (size <= 0 || size > length - start)
				break;
			at = start + size;
			int format = version == 2 ? 0 : tag[start - 1];
			int end = at;
			if (version == 3) {
				// compressed or encrypted frames are skipped; a group id precedes the text
				if ((format & 0xC0) != 0)
					continue;
				start += (format & 0x20) != 0 ? 1 : 0;
			} else if (version == 4) {
				if ((format & 0x0C) != 0)
					continue;
				start += ((format & 0x40) != 0 ? 1 : 0) + ((format & 0x01) != 0 ? 4 : 0);
				if ((format & 0x02) != 0 || (flags & 0x80) != 0)
					end = start + resync(tag, start, end - start);
			}
			tags.set(id, text(tag, start, end));
		}
		return tags;
	}

	/**
	 * Reads the ID3v1 tag from the next V1_SIZE bytes of in: all "" when they hold none.
	 */
	static Id3Tags readV1(InputStream in) throws IOException {
		byte[] tag = new byte[V1_SIZE];
		new DataInputStream(in).readFully(tag);
		Id3Tags tags = new Id3Tags();
		if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
			tags.title = latin1(tag, 3, 30);
			tags.artist = latin1(tag, 33, 30);
			tags.album = latin1(tag, 63, 30);
			tags.year = latin1(tag, 93, 4);
		}
		return tags;
	}

	private void set(String id, String text) {
		if (id.equals("TIT2") || id.equals("TT2"))
			title = text;
		else if (id.equals("TPE1") || id.equals("TP1"))
			artist = text;
		else if (id.equals("TALB") || id.equals("TAL"))
			album = text;
		else if (id.equals("TYER") || id.equals("TDRC") || id.equals("TYE"))
			// TDRC holds a timestamp such as 2016-05-01: its year is the first four characters
			year = text.length() > 4 ? text.substring(0, 4) : text;
	}

	/**
	 * A text frame's body: its encoding byte, then the text, up to the first terminator.
	 */
	private static String text(byte[] data, int start, int end) {
		if (start >= end)
			return "";
		int encoding = data[start];
		return untilNul(new String(data, start + 1, end - start - 1,
				encoding >= 0 && encoding < ENCODINGS.length ? ENCODINGS[encoding] : StandardCharsets.ISO_8859_1));
	}

	private static String latin1(byte[] data, int start, int length) {
		return untilNul(new String(data, start, length, StandardCharsets.ISO_8859_1));
	}

	private static String untilNul(String text) {
		int nul = text.indexOf('\0');
		return (nul >= 0 ? text.substring(0, nul) : text).trim();
	}

	/**
	 * Undoes unsynchronisation in place (each 0xFF 0x00 back to 0xFF); returns the new length.
	 */
	private static int resync(byte[] data, int start, int length) {
		int to = start;
		for (int from = start; from < start + length; from++) {
			data[to++] = data[from];
			if ((data[from] & 0xFF) == 0xFF && from + 1 < start + length && data[from + 1] == 0)
				from++;
		}
		return to - start;
	}

	private static int syncsafe(byte[] data, int at) {
		return (data[at] & 0x7F) << 21 | (data[at + 1] & 0x7F) << 14 | (data[at + 2] & 0x7F) << 7 | (data[at + 3] & 0x7F);
	}

	private static int int32(byte[] data, int at) {
		return (data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16 | (data[at + 2] & 0xFF) << 8 | (data[at + 3] & 0xFF);
	}
}
