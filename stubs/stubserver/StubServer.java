/*
 * Stand-in for the outside servers that the playlists name (http://localhost:8765/...): a small
 * HTTP server on the JDK's com.sun.net.httpserver. It serves the files under stubs/www (the tagged
 * MP3s, with Range requests, and the podcasts' RSS feeds), a live MP3 stream at /stream that loops
 * the files of stubs/www/stream, and that stream's Shoutcast v1 status line at /7.html. Tests and
 * the start command run it; `java stubserver.StubServer [folder]` runs it alone.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
	public static final int PORT = 8765;
	/** the most listeners the stream takes at once, as its status line reports */
	static final int MAX_LISTENERS = 32;
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
	// MPEG-1 Layer III bit rates in kbit/s, by the header's 4-bit index
	private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
	private static StubServer running;

	private final File root;
	private final HttpServer server;
	private final Set<String> uniqueListeners = new HashSet<>();
	private int listeners;
	private int peakListeners;
	private volatile File onAir;

	private StubServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::serveFile);
		server.createContext("/7.html", this::serveStatus);
		server.createContext("/stream", this::serveStream);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/**
	 * Starts the server on PORT with stubs/www once per process. A server that already holds the
	 * port (another class loader's, serving the same folder) is left to serve.
	 */
	public static synchronized void ensureRunning() throws IOException {
		if (running != null)
			return;
		try {
			running = new StubServer(new File("stubs/www"), PORT);
		} catch (BindException e) {
			// already served from this folder by another instance
		}
	}

	public static void main(String[] args) throws IOException {
		new StubServer(new File(args.length > 0 ? args[0] : "stubs/www"), PORT);
		System.out.println("serving on http://localhost:" + PORT + "/");
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, path).getCanonicalFile();
		if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath())) {
			send(exchange, 404, "text/html", "<html><body>404 Not Found</body></html>");
			return;
		}
		long length = file.length();
		long from = 0;
		long to = length - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		if (m != null && m.matches() && (m.group(1).length() > 0 || m.group(2).length() > 0)) {
			if (m.group(1).length() == 0) {
				from = Math.max(0, length - Long.parseLong(m.group(2)));
			} else {
				from = Long.parseLong(m.group(1));
				if (m.group(2).length() > 0)
					to = Math.min(to, Long.parseLong(m.group(2)));
			}
			if (from > to) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		long count = to - from + 1;
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", Long.toString(count));
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(status, count);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(from);
			byte[] buffer = new byte[8192];
			while (count > 0) {
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
				if (n < 0)
					break;
				out.write(buffer, 0, n);
				count -= n;
			}
		}
	}

	/**
	 * Shoutcast v1's status page: current listeners, stream status (1 while a source is on air),
	 * peak, maximum and unique listeners, bit rate and the song on air.
	 */
	private void serveStatus(HttpExchange exchange) throws IOException {
		File song = onAir != null ? onAir : firstStreamFile();
		String line;
		synchronized (this) {
			line = listeners + "," + (song != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
					+ uniqueListeners.size() + "," + (song != null ? bitrate(song) : 0) + "," + (song != null ? songTitle(song) : "");
		}
		send(exchange, 200, "text/html", "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line + "</body></html>");
	}

	/**
	 * The live stream: the stream folder's files in turn, paced at their bit rate, for as long as
	 * the listener stays.
	 */
	private void serveStream(HttpExchange exchange) throws IOException {
		File first = firstStreamFile();
		if (first == null) {
			send(exchange, 404, "text/html", "<html><body>No source</body></html>");
			return;
		}
		synchronized (this) {
			if (listeners >= MAX_LISTENERS) {
				send(exchange, 503, "text/html", "<html><body>Server full</body></html>");
				return;
			}
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", Integer.toString(bitrate(first)));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			while (true) {
				for (File song : streamFiles()) {
					onAir = song;
					byte[] data = Files.readAllBytes(song.toPath());
					int bytesPerSecond = Math.max(1, bitrate(song)) * 125;
					for (int at = 0; at < data.length; at += bytesPerSecond / 4) {
						out.write(data, at, Math.min(bytesPerSecond / 4, data.length - at));
						out.flush();
						Thread.sleep(250);
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			// the listener left
		} finally {
			synchronized (this) {
				listeners--;
			}
			exchange.close();
		}
	}

	private File[] streamFiles() {
		File[] files = new File(root, "stream").listFiles((dir, name) -> name.endsWith(".mp3"));
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	private File firstStreamFile() {
		File[] files = streamFiles();
		return files.length > 0 ? files[0] : null;
	}

	private static String songTitle(File song) {
		String name = song.getName();
		return name.substring(0, name.lastIndexOf('.'));
	}

	/**
	 * The bit rate of the first MPEG frame after the file's ID3v2 tag, in kbit/s.
	 */
	static int bitrate(File song) throws IOException {
		byte[] data = Files.readAllBytes(song.toPath());
		int at = 0;
		if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3')
			at = 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F));
		for (; at + 2 < data.length; at++)
			if ((data[at] & 0xFF) == 0xFF && (data[at + 1] & 0xE0) == 0xE0)
				return BITRATES[(data[at + 2] & 0xF0) >> 4];
		return 0;
	}

	private static String contentType(String name) {
		if (name.endsWith(".mp3"))
			return "audio/mpeg";
		if (name.endsWith(".xml"))
			return "application/rss+xml";
		return "text/html";
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
