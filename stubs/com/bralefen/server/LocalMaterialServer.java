package com.bralefen.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's material (sticker catalogue) server, which cannot be had: a small HTTP
 * server on 127.0.0.1 over a folder of sample data (stubs/material-data).
 * <ul>
 * <li>GET /&lt;path&gt; (no extension): the file &lt;path&gt;/&lt;cid or sid&gt;.json when the query has
 * cid= or sid=, else &lt;path&gt;.json, whose text is the payload {"error":0,"data":...}; the answer is
 * the 32-char lower-case MD5 of the payload, then the payload (what CameraCookieRequest checks).
 * A request without a cookie gets a new session cookie (Set-Cookie: sid=...); one with a sid this
 * server did not issue gets the payload {"error":1010,"data":[]} (expired session).</li>
 * <li>Any other file (sticker zips, images, APKs): its bytes; HEAD gives the size, and
 * "Range: bytes=N-" the rest from byte N (206).</li>
 * </ul>
 * Run: {@code java -cp target/classes com.bralefen.server.LocalMaterialServer stubs/material-data 18089}
 */
public class LocalMaterialServer {

    /** One request as received, for whoever runs the server to look at. */
    public static class Received {
        public String method;
        public String path;
        public String query;
        public Headers headers;
        public byte[] body;
    }

    private final File root;
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());
    private final BlockingQueue<Received> received = new LinkedBlockingQueue<>();
    private HttpServer server;

    public LocalMaterialServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        new LocalMaterialServer(new File(args[0])).start(Integer.parseInt(args[1]));
    }

    public LocalMaterialServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The next request received, waiting up to 5 s; null if none came. */
    public Received takeRequest() throws InterruptedException {
        return received.poll(5, TimeUnit.SECONDS);
    }

    private void handle(HttpExchange ex) throws IOException {
        Received r = new Received();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.query = ex.getRequestURI().getRawQuery();
        r.headers = ex.getRequestHeaders();
        r.body = readAll(ex.getRequestBody());
        received.add(r);
        try {
            File file = new File(root, r.path);
            String key = queryValue(r.query, "cid") != null ? queryValue(r.query, "cid") : queryValue(r.query, "sid");
            File json = key != null ? new File(file, key + ".json") : new File(root, r.path + ".json");
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())
                    || !json.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                send(ex, 403, new byte[0]);
            } else if (file.isFile()) {
                sendFile(ex, file);
            } else if (json.isFile()) {
                sendJson(ex, json);
            } else {
                send(ex, 404, new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private void sendJson(HttpExchange ex, File file) throws IOException {
        String sid = null;
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String c : header.split(";")) {
                    if (c.trim().startsWith("sid=")) {
                        sid = c.trim().substring(4);
                    }
                }
            }
        }
        String payload;
        if (sid != null && !sessions.contains(sid)) {
            payload = "{\"error\":1010,\"data\":[]}";
        } else {
            if (sid == null) {
                sid = UUID.randomUUID().toString().replace("-", "");
                sessions.add(sid);
                ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
            }
            payload = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        }
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, (md5(payload) + payload).getBytes(StandardCharsets.UTF_8));
    }

    private void sendFile(HttpExchange ex, File file) throws IOException {
        long length = file.length();
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
        }
        if (from > length) {
            send(ex, 416, new byte[0]);
            return;
        }
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        int code = 200;
        if (from > 0) {
            code = 206;
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().add("Content-Length", String.valueOf(length - from));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String queryValue(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
