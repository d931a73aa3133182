/*
 * Stand-in for the download servers that the speed tests name (they can't be reached from here):
 * an HTTP server on 127.0.0.1 that answers any GET, proxy form included, with a stream of bytes as
 * long as the file's name says (100mb: 100 MiB, 10mb or any other name: 10 MiB), paced at a rate
 * in KB/s per connection. The app reaches it through the http.proxyHost/http.proxyPort settings.
 * Run on its own: java contentserver.ContentServer [port] [KB/s]
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentServer implements HttpHandler {

    public static final int DEFAULT_RATE_KB = 512;
    private static final long MIB = 1024 * 1024;
    private static final int CHUNK = 8192;

    private final HttpServer server;
    private final ExecutorService executor;
    private final int rateKBytesPerSec;

    public ContentServer(int port, int rateKBytesPerSec) throws IOException {
        this.rateKBytesPerSec = rateKBytesPerSec;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        // The quick test runs three downloads at once, so each exchange needs its own thread.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points Java's HTTP client at this server as its proxy. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    static long sizeOf(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        return name.contains("100mb") ? 100 * MIB : 10 * MIB;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            long size = sizeOf(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, size);
            byte[] chunk = new byte[CHUNK];
            long start = System.nanoTime();
            OutputStream out = exchange.getResponseBody();
            for (long sent = 0; sent < size; ) {
                int n = (int) Math.min(CHUNK, size - sent);
                out.write(chunk, 0, n);
                sent += n;
                long dueNanos = sent * 1_000_000_000L / (rateKBytesPerSec * 1024L);
                long waitMillis = (dueNanos - (System.nanoTime() - start)) / 1_000_000;
                if (waitMillis > 0) {
                    Thread.sleep(waitMillis);
                }
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // The client stopped reading or the server is stopping.
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int rate = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_RATE_KB;
        ContentServer server = new ContentServer(port, rate);
        System.out.println("Content server on 127.0.0.1:" + server.getPort() + " at " + rate + " KB/s per connection");
    }
}
