// Stand-in for the app's outside hosts (not the real servers): one small HTTP server on 127.0.0.1
// that plays a file host, a Shoutcast stream server and a podcast host for the tracks that
// src/main/res/values/arrays.xml points at. Start it with `java stubs/StubServer.java [port]`
// (port 8765 by default).
//   /files/<name>.wav  an audio file (a short tone, made here)
//   /stream            a live stream: an endless tone whose title changes every 30 seconds
//   /7.html            the stream's Shoutcast status line, computed from the server's own state:
//                      current listeners, status, peak listeners, max listeners, unique listeners,
//                      bitrate, song title
//   /podcast.xml       an RSS feed whose episode enclosures point back at /files/

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps listener counts that /stream updates and /7.html reports. It builds every file, tone,
 * status line and feed on each request instead of reading anything stored.
 */
public class StubServer {
    static final int RATE = 8000; // 8-bit mono samples per second
    static final int MAX_LISTENERS = 32;
    static final long STARTED = System.currentTimeMillis();
    static final AtomicInteger listeners = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();
    static final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/files/", StubServer::file);
        server.createContext("/stream", StubServer::stream);
        server.createContext("/7.html", StubServer::status);
        server.createContext("/podcast.xml", StubServer::podcast);
        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/");
    }

    static byte[] tone(int frequency, int samples) {
        byte[] data = new byte[samples];
        for (int i = 0; i < samples; i++) {
            data[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * i / RATE));
        }
        return data;
    }

    static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        if (!name.endsWith(".wav")) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Any name ending in .wav gets a freshly made two-second 8-bit mono tone, pitched 300 to
        // 799 Hz from the name's hash, so no stored file has to exist; other names get 404.
        byte[] samples = tone(300 + Math.floorMod(name.hashCode(), 500), RATE * 2);
        byte[] wav = new byte[44 + samples.length];
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples.length).put(samples);
        send(exchange, 200, "audio/wav", wav);
    }

    static String songTitle() {
        return "Live Song " + (1 + (System.currentTimeMillis() - STARTED) / 30000 % 5);
    }

    static void stream(HttpExchange exchange) throws IOException {
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/basic");
            exchange.getResponseHeaders().set("icy-name", "Live Radio");
            exchange.sendResponseHeaders(200, 0);
            byte[] second = tone(440, RATE);
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener hung up
        } finally {
            listeners.decrementAndGet();
        }
    }

    static void status(HttpExchange exchange) throws IOException {
        // Status is always 1 here, where a Shoutcast server reports 0 while no source is
        // connected. The bitrate is 8000 × 8 / 1000 = 64, which matches the unencoded tone /stream
        // sends.
        String line = listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                + "," + (RATE * 8 / 1000) + "," + songTitle();
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static void podcast(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        StringBuilder items = new StringBuilder();
        for (int episode = 1; episode <= 3; episode++) {
            items.append("<item><title>Episode ").append(episode).append("</title>")
                    .append("<description>Episode ").append(episode).append(" of the weekly show</description>")
                    .append("<enclosure url=\"").append(base).append("/files/episode").append(episode)
                    .append(".wav\" type=\"audio/wav\"/></item>");
        }
        String rss = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>The Weekly Show</title><description>A weekly show about songs</description>"
                + "<itunes:author>The Show Host</itunes:author><itunes:image href=\"" + base + "/files/cover.png\"/>"
                + "<itunes:category text=\"Music\"/>" + items + "</channel></rss>";
        send(exchange, 200, "application/rss+xml", rss.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
