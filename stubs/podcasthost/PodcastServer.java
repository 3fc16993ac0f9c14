package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the podcast host: a small HTTP server on loopback that serves the files of one
 * folder (an RSS feed and audio files) with their content types. The JVM's HTTP proxy setting
 * is pointed at it, so the app's own http:// uris on any host name reach it unchanged: the
 * path of the requested uri names the file inside the folder.
 */
public final class PodcastServer {
    private final File folder;
    private final HttpServer server;
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private volatile int chunkDelayMillis;

    private PodcastServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Serves the folder on a free loopback port and makes it the JVM's HTTP proxy. */
    public static PodcastServer start(File folder) throws IOException {
        PodcastServer podcastServer = new PodcastServer(folder);
        InetSocketAddress address = podcastServer.server.getAddress();
        System.setProperty("http.proxyHost", address.getHostString());
        System.setProperty("http.proxyPort", String.valueOf(address.getPort()));
        return podcastServer;
    }

    /** Pauses this long after each 1 KiB sent, so a transfer can be caught while it runs. */
    public void setChunkDelayMillis(int millis) {
        chunkDelayMillis = millis;
    }

    /** How many times the path was asked for. */
    public int requestCount(String path) {
        return requests.getOrDefault(path, 0);
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.merge(path, 1, Integer::sum);
        File file = new File(folder, path);
        try {
            if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, file.length());
            try (InputStream in = Files.newInputStream(file.toPath());
                 OutputStream out = exchange.getResponseBody()) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    if (chunkDelayMillis > 0) {
                        out.flush();
                        Thread.sleep(chunkDelayMillis);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith(".xml") || lower.endsWith(".rss")) {
            return "application/rss+xml";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }
}
