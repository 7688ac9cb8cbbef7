/*
 * MediaServer: a stand-in for the internet radio and podcast host the app's remote playlists name.
 * It is not the real service: a small JDK-only HTTP server for trying the app and its tests on
 * this machine. It binds to the loopback address (127.0.0.1) only.
 *
 * Start:  java stubs/MediaServer.java PORT FOLDER [--max=N] [--bitrate=KBPS] [--stream=FILE]
 *   PORT     port to listen on; 0 picks a free one. The server prints "MediaServer on BASE"
 *            once it listens, BASE being http://localhost:PORT with the real port.
 *   FOLDER   the data folder, e.g. stubs/media (a podcast feed and short mp3 files).
 *   --max      the maximum listeners reported on the status page (default 32).
 *   --bitrate  the stream's bitrate in kbit/s (default 32, as stubs/media/stream.mp3 is encoded);
 *              reported on the status page and in icy-br, and the rate the stream is sent at.
 *   --stream   the file of FOLDER the live stream sends (default stream.mp3).
 *
 * What it serves:
 *   GET /7.html   the Shoutcast v1 status page of the live stream, as text/html, exactly:
 *                   <HTML><meta http-equiv="Pragma" content="no-cache"></head><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
 *                 with no line break, all figures decimal integers computed from the server's state:
 *                   CURRENT   stream connections open now
 *                   STATUS    1 while the stream file is there to send, else 0
 *                   PEAK      the most stream connections ever open at once
 *                   MAX       the --max value
 *                   UNIQUE    distinct client IP addresses that ever opened the stream (all local
 *                             clients are one address, 127.0.0.1)
 *                   BITRATE   the --bitrate value
 *                   SONGTITLE the stream file's name without its extension (e.g. "stream"); it is
 *                             the last field and is sent as is, so it may itself hold commas.
 *   GET /stream   the live stream: 200, chunked, never ending until the client disconnects. It sends
 *                 the stream file over and over: the first copy at once, then paced at the bitrate.
 *                 Headers: Content-Type of the file (audio/mpeg for .mp3), icy-name: Stub Radio,
 *                 icy-br: BITRATE, Cache-Control: no-cache.
 *   GET /NAME     the file FOLDER/NAME with Content-Type by extension (.xml/.rss application/rss+xml,
 *                 .mp3 audio/mpeg, .wav audio/wav, .html text/html, else application/octet-stream)
 *                 and its Content-Length; 404 when there is no such file. In .xml and .rss files
 *                 every "{{BASE}}" is replaced with BASE (http://localhost:PORT), so a feed's links
 *                 name this server whatever port it got.
 *
 * The shipped folder stubs/media holds: feed.xml (RSS 2.0, two items whose enclosures are
 * {{BASE}}/episode1.mp3 and {{BASE}}/episode2.mp3), episode1.mp3, episode2.mp3, remote.mp3 (with
 * ID3 title/artist/album/year tags) and stream.mp3 (the stream's loop); 2 s, mono, 32 kbit/s each.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class MediaServer {
    private final Path root;
    private final Path streamFile;
    private final int maxListeners;
    private final int bitrate;
    private String base;

    // The stream's state, guarded by this.
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    MediaServer(Path root, String streamName, int maxListeners, int bitrate) {
        this.root = root.toAbsolutePath().normalize();
        this.streamFile = this.root.resolve(streamName);
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java MediaServer.java PORT FOLDER [--max=N] [--bitrate=KBPS] [--stream=FILE]");
            System.exit(2);
        }
        int max = 32, bitrate = 32;
        String stream = "stream.mp3";
        for (int i = 2; i < args.length; i++) {
            String a = args[i];
            if (a.startsWith("--max=")) max = Integer.parseInt(a.substring(6));
            else if (a.startsWith("--bitrate=")) bitrate = Integer.parseInt(a.substring(10));
            else if (a.startsWith("--stream=")) stream = a.substring(9);
            else throw new IllegalArgumentException("unknown option " + a);
        }
        new MediaServer(Paths.get(args[1]), stream, max, bitrate).start(Integer.parseInt(args[0]));
    }

    void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", this::serveFile);
        server.createContext("/7.html", this::serveStatus);
        server.createContext("/stream", this::serveStream);
        server.setExecutor(Executors.newCachedThreadPool()); // a stream holds its thread
        server.start();
        System.out.println("MediaServer on " + base);
    }

    private void serveFile(HttpExchange ex) throws IOException {
        Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String name = file.getFileName().toString();
        if (name.endsWith(".xml") || name.endsWith(".rss")) {
            data = new String(data, StandardCharsets.UTF_8).replace("{{BASE}}", base).getBytes(StandardCharsets.UTF_8);
        }
        send(ex, 200, contentType(name), data);
    }

    /**
     * The title here is always the stream file's name, whereas a Shoutcast server reports the
     * title its source last sent.
     */
    private void serveStatus(HttpExchange ex) throws IOException {
        String name = streamFile.getFileName().toString();
        String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        int status = Files.isRegularFile(streamFile) ? 1 : 0;
        String page;
        synchronized (this) {
            page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                    + currentListeners + "," + status + "," + peakListeners + "," + maxListeners + ","
                    + listenerAddresses.size() + "," + bitrate + "," + title + "</body></html>";
        }
        send(ex, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Request headers are never read. A client asking for Icy-MetaData still gets plain audio with
     * no icy-metaint header or in-stream title blocks, unlike a Shoutcast server.
     */
    private void serveStream(HttpExchange ex) throws IOException {
        if (!Files.isRegularFile(streamFile)) {
            send(ex, 404, "text/plain", "No stream\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(streamFile);
        ex.getResponseHeaders().set("Content-Type", contentType(streamFile.getFileName().toString()));
        ex.getResponseHeaders().set("icy-name", "Stub Radio");
        ex.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0); // 0: chunked, no length
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        long bytesPerSecond = bitrate * 1000L / 8;
        long started = System.nanoTime();
        long sent = 0;
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                for (int i = 0; i < data.length; i += 1024) {
                    int n = Math.min(1024, data.length - i);
                    out.write(data, i, n);
                    out.flush();
                    sent += n;
                    // The first copy goes at once so a player can start; the rest keeps to the bitrate.
                    long wait = started + (sent - data.length) * 1_000_000_000L / bytesPerSecond - System.nanoTime();
                    if (wait > 0) Thread.sleep(wait / 1_000_000);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "xml": case "rss": return "application/rss+xml";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }
}
