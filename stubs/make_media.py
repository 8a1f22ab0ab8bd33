#!/usr/bin/env python3
"""Writes the playlists' data: each screen's track arrays (src/main/res/values/tracks.xml), its
tagged asset MP3, and what the stub server serves (stubs/www): the url and feed-episode MP3s, the
RSS feeds and the live stream's file. The MP3s are ID3v2.3 tags over a few silent MPEG-1 Layer III
frames. Run from the project folder: python3 stubs/make_media.py"""
import os
from xml.sax.saxutils import escape

BASE = "http://localhost:8765"
SCREENS = [("546662", "Morning Light"), ("546663", "City Rain"), ("546666", "Harbour Nights"),
           ("546667", "Mountain Echo"), ("546668", "Desert Road"), ("546669", "Winter Garden"),
           ("546670", "Ocean Drift"), ("546671", "Forest Path"), ("546672", "Summer Fair"),
           ("546673", "Autumn Lanes")]
STREAM_FILE = "Belmirs Radio Hour.mp3"


def text_frame(frame_id, text):
    body = b"\x00" + text.encode("latin-1")
    return frame_id.encode() + len(body).to_bytes(4, "big") + b"\x00\x00" + body


def mp3(title, artist, album, year, frames=20):
    tags = b"".join(text_frame(i, t) for i, t in
                    (("TIT2", title), ("TPE1", artist), ("TALB", album), ("TYER", year)))
    size = bytes((len(tags) >> s) & 0x7F for s in (21, 14, 7, 0))  # syncsafe
    # 128 kbit/s, 44.1 kHz, joint stereo: 417-byte frames, all-zero side info is silence
    frame = b"\xff\xfb\x90\x64" + bytes(413)
    return b"ID3\x03\x00\x00" + size + tags + frame * frames


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data if isinstance(data, bytes) else data.encode("utf-8"))


def feed(suffix, name, year, sizes):
    items = ""
    for n, topic in ((1, "First Steps"), (2, "Second Wind")):
        items += f"""    <item>
      <title>Episode {n}: {topic}</title>
      <description>{name}, episode {n}.</description>
      <author>Ana Belmir</author>
      <pubDate>Mon, 0{n} Jun {year} 08:00:00 GMT</pubDate>
      <enclosure url="{BASE}/media/{suffix}/episode{n}.mp3" length="{sizes[n - 1]}" type="audio/mpeg"/>
    </item>
"""
    return f"""<?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0">
  <channel>
    <title>{name} Podcast</title>
    <link>{BASE}/</link>
    <description>Weekly episodes of {name}.</description>
{items}  </channel>
</rss>
"""


def main():
    arrays = {"files": [], "titles": [], "descriptions": [], "types": []}
    out = ['<?xml version="1.0" encoding="utf-8"?>',
           "<!-- written by stubs/make_media.py: each screen's four tracks, one of each type -->",
           "<resources>"]
    for i, (suffix, name) in enumerate(SCREENS):
        year = str(2015 + i)
        slug = name.lower().replace(" ", "_")
        folder = f"src/main/assets/Audio{suffix}/playlist_988814_841869_{suffix}"
        write(f"{folder}/{slug}.mp3", mp3(f"{name} Overture", "Belmirs Ensemble", f"{name} Suite", year))
        write(f"stubs/www/media/{suffix}/session.mp3",
              mp3(f"{name} Session", "The Belmirs Trio", f"{name} Live", year))
        episodes = [mp3(f"{name} Episode {n}", "Ana Belmir", f"{name} Podcast", year) for n in (1, 2)]
        for n, data in enumerate(episodes, 1):
            write(f"stubs/www/media/{suffix}/episode{n}.mp3", data)
        write(f"stubs/www/feeds/{suffix}.xml", feed(suffix, name, year, [len(e) for e in episodes]))
        tracks = [(f"{slug}.mp3", f"{name} Overture", "From the playlist folder", "asset"),
                  (f"{BASE}/media/{suffix}/session.mp3", f"{name} Session", "A recording on the web", "url"),
                  (f"{BASE}/stream", f"{name} Radio", "Live around the clock", "stream"),
                  (f"{BASE}/feeds/{suffix}.xml", f"{name} Podcast", "Weekly episodes", "podcast")]
        for kind, values in zip(("files", "titles", "descriptions", "types"), zip(*tracks)):
            out.append(f'    <string-array name="Audio{suffix}_track_{kind}">')
            out += [f"        <item>{escape(v)}</item>" for v in values]
            out.append("    </string-array>")
    out.append("</resources>\n")
    write("src/main/res/values/tracks.xml", "\n".join(out))
    write(f"stubs/www/stream/{STREAM_FILE}", mp3("Belmirs Radio Hour", "Belmirs FM", "On Air", "2024", 40))


main()
