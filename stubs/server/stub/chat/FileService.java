// Stand-in for the chat server's HTTP file service, which can't be had: uploads, file-id lookups,
// downloads, the operator's system-text endpoint and feedback, kept in memory.
package stub.chat;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

/** Every reply carries an explicit Content-Length (no chunking). */
final class FileService {
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-chat-http");
        t.setDaemon(true);
        return t;
    });
    private final StubChatServer chat;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<Map<String, String>> feedbacks = new ArrayList<>();

    FileService(int port, StubChatServer chat) throws IOException {
        this.chat = chat;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    int port() { return server.getAddress().getPort(); }

    void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    synchronized List<Map<String, String>> feedbacks() { return new ArrayList<>(feedbacks); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/file/get/")) {
                byte[] file = files.get(path.substring("/file/get/".length()));
                reply(ex, file == null ? 404 : 200, file == null ? new byte[0] : file, "application/octet-stream");
                return;
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            Map<String, String> form = path.equals("/file/put") ? Map.of() : form(body);
            JSONObject out = new JSONObject();
            switch (path) {
            case "/file/upload": {
                String token = UUID.randomUUID().toString().replace("-", "");
                out.put("token", token).put("key", form.getOrDefault("hash", token)).put("url", base + "/file/put");
                break;
            }
            case "/file/put": {
                byte[] file = filePart(ex.getRequestHeaders().getFirst("Content-Type"), body);
                if (file == null) { out.put("errcode", 1); break; }
                String fid = md5Hex(file);
                files.put(fid, file);
                out.put("fid", fid);
                break;
            }
            case "/file/download": case "/file/image": {
                String fid = form.get("fid");
                if (fid != null && files.containsKey(fid)) out.put("url", base + "/file/get/" + fid);
                else out.put("errcode", 1);
                break;
            }
            case "/system/send":
                try {
                    long id = chat.sendSystemText(form.get("appkey"), form.get("cid"), form.get("text"));
                    out.put("errcode", 0).put("systemmsgid", id);
                } catch (IllegalArgumentException e) {
                    out.put("errcode", 101);
                }
                break;
            case "/feedback":
                synchronized (this) { feedbacks.add(form); }
                out.put("errcode", 0);
                break;
            default:
                reply(ex, 404, new byte[0], "text/plain");
                return;
            }
            reply(ex, 200, out.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (Exception e) {
            reply(ex, 500, new byte[0], "text/plain");
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length); // -1: Content-Length 0
        ex.getResponseBody().write(bytes);
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    /** The part named "file", up to the last "\r\n--boundary" (lenient: no closing delimiter); null if a part has no Content-Disposition. */
    static byte[] filePart(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String s = new String(body, StandardCharsets.ISO_8859_1); // one char per byte: indexes match
        String[] parts = ("\r\n" + s).split(Pattern.quote("\r\n--" + boundary), -1);
        for (int i = 1; i < parts.length - 1; i++) if (!parts[i].contains("Content-Disposition: form-data")) return null;
        int name = s.indexOf("name=\"file\"");
        int start = name < 0 ? -1 : s.indexOf("\r\n\r\n", name);
        if (start < 0) return null;
        start += 4;
        int end = s.lastIndexOf("\r\n--" + boundary);
        return Arrays.copyOfRange(body, start, end < start ? body.length : end);
    }

    private static String md5Hex(byte[] data) throws NoSuchAlgorithmException {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
