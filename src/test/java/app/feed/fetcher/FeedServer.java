/*
 * Serves files from stubs/feeds over HTTP on the loopback interface, on a port the system picks,
 * for feed-fetching tests. Every response carries a fixed Last-Modified value and an ETag built
 * from the requested name. A missing file gets 404. A request whose validator matches gets 304,
 * but only while conditional is true. Anything else gets the file's bytes with 200. The
 * constructor starts serving at once, url builds addresses against the picked port, and close
 * stops the server without delay.
 */
package app.feed.fetcher;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Serves stubs/feeds on 127.0.0.1 with validators; answers 304 to them only when conditional is set. */
final class FeedServer implements AutoCloseable {
    static final String LAST_MODIFIED = "Tue, 04 Jun 2024 09:00:00 GMT";
    final HttpServer server;
    /**
     * Tests set this flag while the server's dispatcher thread reads it on each request, hence
     * volatile.
     */
    volatile boolean conditional;

    FeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Drops the leading slash, so a request for /a.xml reads stubs/feeds/a.xml and gets
            // the ETag "a.xml" including the quotes.
            String name = ex.getRequestURI().getPath().substring(1);
            Path file = Paths.get("stubs/feeds", name);
            String etag = "\"" + name + "\"";
            ex.getResponseHeaders().add("Last-Modified", LAST_MODIFIED);
            ex.getResponseHeaders().add("ETag", etag);
            if (!Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
            } else if (conditional && (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))
                    || LAST_MODIFIED.equals(ex.getRequestHeaders().getFirst("If-Modified-Since")))) {
                ex.sendResponseHeaders(304, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        });
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
