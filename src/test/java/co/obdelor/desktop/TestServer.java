/*
 * Runs an HTTP server on a loopback port and sends every https URL opened in the JVM to it, so
 * code that downloads from fixed https addresses gets the tests' responses. start installs the URL
 * redirect once and builds a server; tests then register per-path answers with put, fail or
 * handle, and count fetches from the requests log. tarBz2 and pack build the bzip2-compressed tar
 * bodies those answers serve.
 */
package co.obdelor.desktop;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/** Local HTTP server for the tests; every https URL opened in this JVM is routed to it (host dropped, path kept). */
final class TestServer {
    /**
     * Each new server overwrites this property and the redirect reads it on every connection, so
     * the newest server gets all traffic.
     */
    private static final String PORT = "kyber.test.port";
    final HttpServer server;
    final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
    /**
     * Each entry is "METHOD path Range", with the text "null" when no Range header came, e.g. "GET
     * /a.tar.bz2 null".
     */
    final List<String> requests = new CopyOnWriteArrayList<>();

    private TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Range"));
            // Matching is by exact path; a path with no handler gets 404 with no body.
            HttpHandler handler = handlers.get(path);
            if (handler == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                handler.handle(exchange);
            }
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
    }

    static TestServer start() throws IOException {
        try {
            // Once per JVM: the factory outlives Robolectric's sandboxes, so the port is read per call.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty(PORT) + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
        }
        // The factory can be set only once per JVM, so after the first test the call throws an
        // Error that is ignored, and the first factory keeps routing.
        return new TestServer();
    }

    /** Serves bytes, answering "Range: bytes=N-" with 206 and Content-Range. */
    void put(String path, byte[] body) {
        handlers.put(path, exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= body.length && range != null) {
                exchange.getResponseHeaders().add("Content-Range", "bytes */" + body.length);
                exchange.sendResponseHeaders(416, -1);
            } else {
                if (range != null) exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body, from, body.length - from); }
            }
            exchange.close();
        });
    }

    void fail(String path, int code) {
        handlers.put(path, exchange -> {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
    }

    void handle(String path, HttpHandler handler) {
        handlers.put(path, handler);
    }

    void stop() {
        server.stop(0);
    }

    static byte[] tarBz2(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the tar also finishes the bzip2 stream, which is why the bytes are taken only
        // after the try block.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new BZip2CompressorOutputStream(bytes))) {
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                TarArchiveEntry tarEntry = new TarArchiveEntry(entry.getKey(), true);
                tarEntry.setSize(entry.getValue().length);
                tar.putArchiveEntry(tarEntry);
                tar.write(entry.getValue());
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A pack holding dir/name for each name, each with the given body. */
    static byte[] pack(String dir, java.util.List<?> names, byte[] body) throws IOException {
        // The map keeps the entries in the order of names; a repeated name is written once.
        Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
        for (Object name : names) entries.put(dir + "/" + name, body);
        return tarBz2(entries);
    }
}
