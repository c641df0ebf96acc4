/*
 * Stand-in for the content server, which can't be had here. It serves a content folder the way the
 * app's updater asks for it: every file by its md5 under md5s/<md5>, a generated directory index
 * per folder (sub-folders under "d", files under "f", each {"n": name, "m": md5}) also by its md5,
 * and the root index under the fixed hash that the app uses for it. POST .yins/UEH stores an error
 * report. Run on its own: java contentserver.ContentServer [contentDir] [port] [reportDir]
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the whole content folder into memory at construction and keys it by md5: every file, plus
 * a generated JSON index for each folder, with the top folder's index under ROOT_INDEX_HASH.
 * Changes made on disk after construction are not seen. handle answers /md5s/<hash> from that map,
 * gives 404 for unknown hashes, and records each served hash in order. Each POST to /.yins/UEH is
 * URL-decoded and written as a new file in reportDir.
 */
public class ContentServer {

    public static final String ROOT_INDEX_HASH = "0018154711890l8c0841d74522945347";

    private final Map<String, byte[]> byHash = new HashMap<>();
    private final List<String> served = Collections.synchronizedList(new ArrayList<>());
    private final File reportDir;
    private final HttpServer server;

    public ContentServer(File contentDir, int port, File reportDir) throws IOException {
        this.reportDir = reportDir;
        byHash.put(ROOT_INDEX_HASH, index(contentDir));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The md5s served so far, in order. */
    public List<String> getServed() {
        return new ArrayList<>(served);
    }

    private byte[] index(File dir) throws IOException {
        StringBuilder dirs = new StringBuilder();
        StringBuilder files = new StringBuilder();
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            byte[] data = child.isDirectory() ? index(child) : Files.readAllBytes(child.toPath());
            String md5 = md5(data);
            byHash.put(md5, data);
            StringBuilder list = child.isDirectory() ? dirs : files;
            list.append(list.length() == 0 ? "" : ",").append("{\"n\":\"").append(child.getName())
                    .append("\",\"m\":\"").append(md5).append("\"}");
        }
        return ("{\"d\":[" + dirs + "],\"f\":[" + files + "]}").getBytes(StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/.yins/UEH")) {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String report = URLDecoder.decode(body.startsWith("UEH=") ? body.substring(4) : body, StandardCharsets.UTF_8);
            reportDir.mkdirs();
            Files.write(new File(reportDir, System.nanoTime() + ".report").toPath(), report.getBytes(StandardCharsets.UTF_8));
            send(exchange, 200, new byte[0]);
            return;
        }
        byte[] data = path.startsWith("/md5s/") ? byHash.get(path.substring(6)) : null;
        if (data == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        served.add(path.substring(6));
        send(exchange, 200, data);
    }

    private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        File content = new File(args.length > 0 ? args[0] : "stubs/content");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8731;
        File reports = new File(args.length > 2 ? args[2] : "target/error-reports");
        ContentServer server = new ContentServer(content, port, reports);
        server.start();
        System.out.println("content stand-in serving " + content + " at " + server.getBaseUrl());
    }
}
