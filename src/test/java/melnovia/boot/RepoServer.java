/*
 * Serves a folder over HTTP on the loopback address for tests and counts every request. Tests fill
 * the folder with put, jar or plugin, and answer registers an override for one path, which serve
 * checks before the folder. A path with neither an override nor a regular file gets 404. Close
 * stops the server at once.
 */
package melnovia.boot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The tests' Maven repository: a folder served on 127.0.0.1 as static files, counting requests.
 * A path can be given another answer instead (a redirect, a status or an HTML page).
 */
final class RepoServer implements AutoCloseable {

    final Path root;
    final AtomicInteger requests = new AtomicInteger();
    /**
     * Keyed by request path with its leading slash. The value holds the status as text, then a
     * header name and its value.
     */
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    RepoServer(Path root) throws IOException {
        this.root = root;
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Writes a file and its .sha1 sidecar. */
    RepoServer put(String path, String content) throws IOException {
        return put(path, content.getBytes(StandardCharsets.UTF_8));
    }

    RepoServer put(String path, byte[] data) throws IOException {
        write(path, data);
        // The sidecar holds only the lowercase hex digest.
        write(path + ".sha1", sha1(data).getBytes(StandardCharsets.UTF_8));
        return this;
    }

    void write(String path, byte[] data) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    /** Answers the path with this status and header, and a small HTML body, instead of a file. */
    void answer(String path, int status, String header, String value) {
        answers.put("/" + path, new String[]{String.valueOf(status), header, value});
    }

    static String sha1(byte[] data) throws IOException {
        try {
            // The %040x format pads to 40 hex digits. BigInteger drops leading zero bytes, so a
            // digest starting with 0x00 would otherwise come out shorter.
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Writes a jar from pairs of entry name and text. */
    static File jar(Path file, String... entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            // Entries are read as name and text pairs, so the count must be even. An odd count
            // throws ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file.toFile();
    }

    /** A plugin jar holding only its manifest, one property a line. */
    static File plugin(Path file, String... lines) throws IOException {
        return jar(file, PluginManifest.MANIFEST_PATH, String.join("\n", lines));
    }

    private void serve(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        String[] answer = answers.get(path);
        // Dropping the leading slash makes the path resolve under root instead of as an absolute
        // path.
        Path file = root.resolve(path.substring(1));
        // An override wins even when a file exists at that path, and its body is always this fixed
        // page.
        byte[] body = answer != null ? "<html></html>".getBytes(StandardCharsets.UTF_8)
            : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        if (answer != null) {
            exchange.getResponseHeaders().set(answer[1], answer[2]);
        }
        if (body == null) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(answer != null ? Integer.parseInt(answer[0]) : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
