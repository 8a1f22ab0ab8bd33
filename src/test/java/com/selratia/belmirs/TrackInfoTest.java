/*
 * Tests the background tasks that read track tags, from a file descriptor (AssetInfoTask) or a URL
 * (StreamMetadataTask), and StreamInfoTask, which reads a stream's status line. Each listener
 * appends what it gets to calls, and finish() waits for the worker, checks nothing has been
 * delivered yet, then idles the main looper so the results arrive. Inputs come from the shared
 * stub server, from temp files, and from servers built by serve() that stopServers() shuts down.
 * id3v2() and id3v1Only() build tags byte by byte so each version and text encoding can be
 * checked.
 */
package com.selratia.belmirs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The listener's arguments, title, album, artist and year, when no tag is found.
     */
    private static final List<String> NO_TAGS = Arrays.asList("", "", "", "");
    private final List<Object> calls = new ArrayList<>();
    /**
     * Flattens each callback into calls in the order title, album, artist, year.
     */
    private final TrackInfoTask.Listener tagListener = (title, album, artist, year) -> calls.addAll(Arrays.asList(title, album, artist, year));
    private final StreamInfoTask.DownloadListener streamListener = new StreamInfoTask.DownloadListener() {
        @Override
        public void onMetadata(StreamMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };
    /**
     * Each server serve() starts, stopped in stopServers() without delay.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    @Before
    public void startStubServer() throws Exception {
        StubServer.ensureRunning();
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers)
            server.stop(0);
    }

    /** Waits for the task, checks that nothing reached the listener off the main thread, then runs the main looper. */
    private List<Object> finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() rethrows a failure of the worker and gives up after 20 seconds.
        task.get(20, TimeUnit.SECONDS);
        // The task is done but its results go through the main looper, so none may have arrived
        // yet.
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    private List<Object> fileTags(byte[] data) throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // The descriptor covers the whole temp file, from offset 0 to its length.
        return finish(new AssetInfoTask(tagListener).execute(new AssetFileDescriptor(descriptor, 0, file.length())));
    }

    /** A server at the returned base URL that answers every path with status and body, and a suffix Range with 206 and the body's tail. */
    private String serve(int status, byte[] body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            byte[] out = body;
            if (range != null && range.startsWith("bytes=-")) {
                // substring(7) drops "bytes=-" and leaves the count N; the last N bytes are sent,
                // e.g. N 128 of a 600-byte body gives bytes 472 to 599, and a larger N gives the
                // whole body.
                out = Arrays.copyOfRange(body, Math.max(0, body.length - Integer.parseInt(range.substring(7))), body.length);
                exchange.sendResponseHeaders(206, out.length);
            } else {
                exchange.sendResponseHeaders(status, out.length);
            }
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        servers.add(server);
        // Port 0 lets the system choose a free port, read back here.
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** An ID3v2 tag of the given major version, frames given as id, encoding, text. */
    private static byte[] id3v2(int version, Object... frames) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 3) {
            int encoding = (Integer) frames[i + 1];
            // The encoding number picks the charset the same way as an ID3v2 encoding byte: 0
            // ISO-8859-1, 1 UTF-16 with a byte order mark, 2 UTF-16BE, 3 UTF-8.
            byte[] text = ((String) frames[i + 2]).getBytes(new Charset[] {StandardCharsets.ISO_8859_1,
                    StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8}[encoding]);
            // A frame's size counts its encoding byte plus the text.
            int size = text.length + 1;
            body.write(((String) frames[i]).getBytes(), 0, version == 2 ? 3 : 4);
            if (version == 4)
                body.write(new byte[] {0, 0, (byte) (size >> 7), (byte) (size & 0x7F), 0, 0}, 0, 6);
            else
                body.write(new byte[] {0, (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0}, version == 2 ? 1 : 0, version == 2 ? 3 : 6);
            body.write(encoding);
            body.write(text, 0, text.length);
        }
        body.write(new byte[20], 0, 20);  // padding
        int size = body.size();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // The header holds "ID3", the major version, revision 0, flags 0, then a 7-bit-per-byte
        // size filling its last two bytes, e.g. 200 gives 1, 72; this holds for tags under 16384
        // bytes.
        tag.write(new byte[] {'I', 'D', '3', (byte) version, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7F)}, 0, 10);
        tag.write(body.toByteArray(), 0, size);
        tag.write(new byte[500], 0, 500);  // the audio
        return tag.toByteArray();
    }

    /**
     * Builds an ID3v1 tag in the last 128 bytes of a 600-byte file of zeros.
     */
    private static byte[] id3v1Only() {
        byte[] file = new byte[600];
        byte[] tag = new byte[128];
        int at = 0;
        for (String field : new String[] {"TAG", "Old Title", "Old Artist", "Old Album", "1999"}) {
            byte[] text = field.getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(text, 0, tag, at, text.length);
            // Offsets step 0, 3, 33, 63, 93: "TAG", then title, artist and album in 30-byte
            // fields, then the year; the last step is never used.
            at += at == 0 ? 3 : at == 93 ? 4 : 30;
        }
        System.arraycopy(tag, 0, file, file.length - 128, 128);
        return file;
    }

    @Test
    public void assetTagsReachTheListenerAndTheDescriptorCloses() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio546662/playlist_988814_841869_546662/morning_light.mp3");
        finish(new AssetInfoTask(tagListener).execute(asset));
        // The listener gets album before artist even though the asserts check nothing beyond these
        // four values.
        assertEquals(Arrays.asList("Morning Light Overture", "Morning Light Suite", "Belmirs Ensemble", "2015"), calls);
        // Reading the tags must close the asset's descriptor.
        assertFalse(asset.getFileDescriptor().valid());
    }

    @Test
    public void remoteFileTagsComeFromItsHead() throws Exception {
        finish(new StreamMetadataTask(tagListener).execute("http://localhost:8765/media/546663/session.mp3"));
        assertEquals(Arrays.asList("City Rain Session", "City Rain Live", "The Belmirs Trio", "2016"), calls);
    }

    @Test
    public void versions22And24AndTheirEncodings() throws Exception {
        assertEquals(Arrays.asList("Zwölf", "Album Ä", "Ärtist", "2001"),
                fileTags(id3v2(2, "TT2", 0, "Zwölf", "TP1", 1, "Ärtist", "TAL", 1, "Album Ä", "TYE", 0, "2001")));
        calls.clear();
        assertEquals(Arrays.asList("Straße", "Ålbum", "Artist", "2019"),
                fileTags(id3v2(4, "TIT2", 3, "Straße", "TPE1", 0, "Artist", "TALB", 2, "Ålbum", "TDRC", 3, "2019-05-01")));
    }

    @Test
    public void withoutId3v2TheId3v1TagIsRead() throws Exception {
        List<String> v1 = Arrays.asList("Old Title", "Old Album", "Old Artist", "1999");
        assertEquals(v1, fileTags(id3v1Only()));
        calls.clear();
        // The same tag over HTTP; serve() answers a suffix Range with the body's tail, which is
        // where the ID3v1 tag sits.
        assertEquals(v1, finish(new StreamMetadataTask(tagListener).execute(serve(200, id3v1Only()) + "/old.mp3")));
    }

    @Test
    public void untaggedOrUnreadableFilesGiveEmptyStrings() throws Exception {
        // A file of zeros has no tag; the next call uses a path the stub server does not serve.
        assertEquals(NO_TAGS, finish(new StreamMetadataTask(tagListener).execute(serve(200, new byte[600]) + "/plain.mp3")));
        calls.clear();
        assertEquals(NO_TAGS, finish(new StreamMetadataTask(tagListener).execute("http://localhost:8765/media/nope.mp3")));
    }

    @Test
    public void streamStatusLineComesFromItsHostsSevenHtml() throws Exception {
        finish(new StreamInfoTask(streamListener).execute("http://localhost:8765/stream"));
        assertEquals(1, calls.size());
        StreamMetadata metadata = (StreamMetadata) calls.get(0);
        // Values expected from the stub server's status page.
        assertEquals(1, metadata.online);
        assertEquals(32, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Belmirs Radio Hour", metadata.getSongTitle());
    }

    @Test
    public void theSongTitleKeepsItsCommas() throws Exception {
        // Judging by the asserted values, the listener counts sit at positions 1, 3 and 5 and the
        // bitrate at 6, and everything after the sixth comma is the title, commas included.
        String url = serve(200, "<html><body>3,1,5,32,4,64,Live, Loud, Late</body></html>".getBytes(StandardCharsets.UTF_8));
        finish(new StreamInfoTask(streamListener).execute(url + "/live"));
        StreamMetadata metadata = (StreamMetadata) calls.get(0);
        assertEquals(Arrays.asList(3, 5, 4, 64, "Live, Loud, Late"), Arrays.asList(metadata.currentListeners,
                metadata.peakListeners, metadata.uniqueListeners, metadata.bitrate, metadata.getSongTitle()));
    }

    @Test
    public void failuresGiveTheUrlAndCodeThenEmpty() throws Exception {
        String notStatus = serve(200, "<html><body>Icecast</body></html>".getBytes(StandardCharsets.UTF_8)) + "/live";
        String notFound = serve(404, new byte[0]) + "/live";
        // The port was bound and then closed before the request, so nothing listens on it.
        ServerSocket closed = new ServerSocket(0);
        String unreachable = "http://localhost:" + closed.getLocalPort() + "/live";
        closed.close();
        // Each failure must give "url code" and then StreamMetadata.empty(): -1 for a page that is
        // not a status line, -3 for a 404, -2 when nothing listens on the port.
        for (String[] failure : new String[][] {{notStatus, "-1"}, {notFound, "-3"}, {unreachable, "-2"}}) {
            calls.clear();
            finish(new StreamInfoTask(streamListener).execute(failure[0]));
            assertEquals(Arrays.asList(failure[0] + " " + failure[1], StreamMetadata.empty()), calls);
        }
    }

    @Test
    public void nothingArrivesAfterCancel() throws Exception {
        StreamInfoTask task = new StreamInfoTask(streamListener);
        task.execute("http://localhost:8765/stream").get(20, TimeUnit.SECONDS);
        // The worker has finished and its result is queued for the main looper; cancelling now
        // must keep it from the listener, while the status still reads FINISHED.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
        assertSame(AsyncTask.Status.FINISHED, task.getStatus());
    }
}
