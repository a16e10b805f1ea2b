/*
 * Stand-in for the app's servers (web pages with their metadata, an Elasticsearch search service, the push
 * inbox service and the device data collector): none of them can be reached here, so one small HTTP server on
 * the loopback interface does their work from the files in stubs/server.
 */
package com.ralnotor.troposphere.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Serves the files of a www folder (with {@code <file>.meta.json} as the X-Metadata header,
 * {@code <file>.headers.json} as extra headers and the request's cookies echoed in X-Cookie) and answers:
 * {@code <prefix>/_suggest}, {@code <prefix>/_search}, {@code <prefix>/_msearch} (over documents.json),
 * {@code push_inbox/<product>/<device>} (that product's notifications of inbox.json newer than the body's
 * after_id, for a request signed as the app signs it), {@code push_inbox/add} (adds one notification for the
 * body's product_id, or for every product) and {@code device_data} (POST stores the body, GET lists what was stored).
 * documents.json and inbox.json are read from the folder that holds www.
 */
public class StandInServer {
    private final HttpServer server;
    private final File www;
    private final JSONArray documents;
    /** Per product, each newest first. */
    private final JSONObject inbox;
    /** The secret the app's inbox requests are signed with. */
    private final String inboxSecret;
    private final JSONArray deviceData = new JSONArray();

    public StandInServer(int port) throws IOException {
        this(port, new File("stubs/server/www"));
    }

    public StandInServer(int port, File www) throws IOException {
        this.www = www.getAbsoluteFile();
        File data = this.www.getParentFile();
        documents = new JSONObject(Files.readAllBytes(new File(data, "documents.json").toPath())).getJSONArray("documents");
        JSONObject inboxData = new JSONObject(Files.readAllBytes(new File(data, "inbox.json").toPath()));
        inbox = inboxData.getJSONObject("products");
        inboxSecret = inboxData.getString("secret");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
        System.err.println("stand-in server: http://localhost:" + server.getAddress().getPort() + "/ serving " + www);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        try {
            status = route(ex, path, body);
        } catch (RuntimeException e) {
            // Malformed JSON in a request body: the JSON parser throws IllegalArgumentException.
            status = send(ex, 400, "text/plain; charset=utf-8", ("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
        String cookie = ex.getResponseHeaders().getFirst("X-Cookie");
        System.err.println("stand-in server: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status
                + (cookie == null ? "" : " (cookie: " + cookie + ")"));
        ex.close();
    }

    private int route(HttpExchange ex, String path, String body) throws IOException {
        if (path.matches(".*/_(suggest|search|msearch)")) {
            searches.add(path + " " + body);
        }
        if (path.endsWith("/_suggest")) {
            return sendJson(ex, 200, suggest(json(body)));
        } else if (path.endsWith("/_search")) {
            return sendJson(ex, 200, search(json(body)));
        } else if (path.endsWith("/_msearch")) {
            return sendJson(ex, 200, msearch(body));
        } else if (path.equals("/push_inbox/add")) {
            return sendJson(ex, 200, addNotification(json(body)));
        } else if (path.startsWith("/push_inbox/")) {
            return pushInbox(ex, path.substring("/push_inbox/".length()).split("/"), body);
        } else if (path.equals("/device_data")) {
            synchronized (deviceData) {
                if (ex.getRequestMethod().equals("GET")) {
                    return send(ex, 200, "application/json; charset=utf-8", deviceData.getBytes());
                }
                deviceData.put(json(body));
                return sendJson(ex, 200, new JSONObject("stored", deviceData.size()));
            }
        }
        return serveFile(ex, path);
    }

    private int serveFile(HttpExchange ex, String path) throws IOException {
        File file = new File(www, path);
        if (!file.getCanonicalPath().startsWith(www.getCanonicalPath())) {
            return send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (!file.isFile()) {
            return send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
        File meta = new File(file.getPath() + ".meta.json");
        if (meta.isFile()) {
            // Parsed and written again so the header is one line.
            ex.getResponseHeaders().set("X-Metadata", new JSONObject(Files.readAllBytes(meta.toPath())).toString());
        }
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            // Echoes the cookies the client sent back (logged too), so a client can see them arrive.
            ex.getResponseHeaders().set("X-Cookie", cookie);
        }
        File headers = new File(file.getPath() + ".headers.json");
        if (headers.isFile()) {
            for (Map.Entry<String, Object> e : new JSONObject(Files.readAllBytes(headers.toPath())).entrySet()) {
                ex.getResponseHeaders().set(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "html":
            case "htm":
                return "text/html; charset=utf-8";
            case "json":
                return "application/json; charset=utf-8";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "txt":
                return "text/plain; charset=utf-8";
            default:
                return "application/octet-stream";
        }
    }

    // ----- search -----

    /** The search requests received, oldest first: "path body" each. */
    public final List<String> searches = Collections.synchronizedList(new ArrayList<>());

    /** Documents whose title or text contains the term (any case), restricted to a section when given. */
    private List<JSONObject> matching(String term, String section) {
        String t = term == null ? "" : term.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject doc : documents.toJSONList()) {
            if (section != null && !section.equals(doc.optString("section"))) {
                continue;
            }
            if (doc.optString("title").toLowerCase(Locale.ROOT).contains(t)
                    || doc.optString("text").toLowerCase(Locale.ROOT).contains(t)) {
                found.add(doc);
            }
        }
        return found;
    }

    /** The term of a query body: the first "query" string anywhere, else a "prefix" or "text" string. */
    private static String term(JSONObject query) {
        for (String key : new String[]{"query", "prefix", "text"}) {
            Object value = find(query, key, String.class);
            if (value != null) {
                return (String) value;
            }
        }
        return "";
    }

    private JSONObject search(JSONObject query) {
        List<JSONObject> found = matching(term(query), (String) find(query, "section", String.class));
        int from = Math.max(0, intValue(query.opt("from"), 0));
        int size = intValue(query.opt("size"), 10);
        JSONArray hits = new JSONArray();
        for (int i = from; i < found.size() && i < from + size; i++) {
            hits.put(new JSONObject("_index", "documents", "_id", String.valueOf(documents.indexOf(found.get(i))),
                    "_score", 1.0, "_source", found.get(i)));
        }
        return new JSONObject("took", 1, "timed_out", false,
                "hits", new JSONObject("total", found.size(), "max_score", 1.0, "hits", hits));
    }

    /** NDJSON: a header line and a query line per search. */
    private JSONObject msearch(String body) {
        List<String> lines = new ArrayList<>();
        for (String line : body.split("\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line);
            }
        }
        JSONArray responses = new JSONArray();
        for (int i = 0; i + 1 < lines.size(); i += 2) {
            responses.put(search(new JSONObject(lines.get(i + 1))).put("status", 200));
        }
        return new JSONObject("took", 1, "responses", responses);
    }

    /** Titles that contain the term (any case), those starting with it first. */
    private JSONObject suggest(JSONObject body) {
        JSONObject suggesters = body.optJSONObject("suggest") != null ? body.optJSONObject("suggest") : body;
        String name = "suggest";
        for (Map.Entry<String, Object> e : suggesters.entrySet()) {
            if (e.getValue() instanceof Map) {
                name = e.getKey();
                break;
            }
        }
        String term = term(body);
        String t = term.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> starting = new ArrayList<>();
        List<JSONObject> containing = new ArrayList<>();
        for (JSONObject doc : matching(term, (String) find(body, "section", String.class))) {
            String title = doc.optString("title").toLowerCase(Locale.ROOT);
            if (title.startsWith(t)) {
                starting.add(doc);
            } else if (title.contains(t)) {
                containing.add(doc);
            }
        }
        starting.addAll(containing);
        int size = intValue(find(body, "size", Object.class), 5);
        JSONArray options = new JSONArray();
        for (int i = 0; i < starting.size() && i < size; i++) {
            JSONObject doc = starting.get(i);
            options.put(new JSONObject("text", doc.optString("title"), "_score", 1.0, "_source", doc));
        }
        JSONObject entry = new JSONObject("text", term, "offset", 0, "length", term.length(), "options", options);
        return new JSONObject("suggest", new JSONObject(name, new JSONArray().put(entry)));
    }

    // ----- push inbox -----

    /** The product's notifications newer than the body's after_id (all of them without one). */
    private int pushInbox(HttpExchange ex, String[] productDevice, String body) throws IOException {
        if (productDevice.length != 2) {
            return send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
        String product = productDevice[0];
        if (!authorized(ex.getRequestHeaders().getFirst("Authorization"), product, productDevice[1], body)) {
            return sendJson(ex, 401, new JSONObject("error", "unauthorized"));
        }
        Object afterId = json(body).opt("after_id");
        JSONArray newer = new JSONArray();
        synchronized (inbox) {
            for (Object n : inbox.containsKey(product) ? inbox.getJSONArray(product) : new JSONArray()) {
                if (afterId != null && String.valueOf(afterId).equals(((JSONObject) n).optString("id"))) {
                    break;
                }
                newer.put(n);
            }
        }
        return sendJson(ex, 200, new JSONObject("notifications", newer));
    }

    /**
     * Basic credentials as the app builds them: the product as user and, as password, the hex SHA-256 of the
     * secret, the body, the device id and the product, in that order.
     */
    private boolean authorized(String header, String product, String device, String body) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((inboxSecret + body + device + product).getBytes(StandardCharsets.UTF_8));
            String creds = product + ":" + String.format("%064x", new BigInteger(1, digest));
            return ("Basic " + Base64.getEncoder().encodeToString(creds.getBytes(StandardCharsets.UTF_8))).equals(header);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts a notification in front of the inbox of its product_id (of every product without one), giving it
     * the next id when it has none.
     */
    private JSONObject addNotification(JSONObject notification) {
        synchronized (inbox) {
            Object product = notification.remove("product_id");
            if (!notification.has("id")) {
                int max = 0;
                for (Object notifications : inbox.values()) {
                    for (Object n : (JSONArray) notifications) {
                        max = Math.max(max, intValue(((JSONObject) n).opt("id"), 0));
                    }
                }
                notification.put("id", String.valueOf(max + 1));
            }
            if (product != null) {
                ((JSONArray) inbox.computeIfAbsent(String.valueOf(product), p -> new JSONArray())).add(0, notification);
            } else {
                for (Object notifications : inbox.values()) {
                    ((JSONArray) notifications).add(0, notification);
                }
            }
        }
        return new JSONObject("id", notification.opt("id"));
    }

    // ----- helpers -----

    private static JSONObject json(String body) {
        return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    /** The first value of type under key (or "key.sub", as in "section.keyword") anywhere in the tree. */
    private static Object find(Object node, String key, Class<?> type) {
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                String k = String.valueOf(e.getKey());
                if ((k.equals(key) || k.startsWith(key + ".")) && type.isInstance(e.getValue())) {
                    return e.getValue();
                }
            }
            for (Object value : ((Map<?, ?>) node).values()) {
                Object found = find(value, key, type);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof List) {
            for (Object value : (List<?>) node) {
                Object found = find(value, key, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int intValue(Object value, int def) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? def : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        return send(ex, status, "application/json; charset=utf-8", json.getBytes());
    }

    private static int send(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
        return status;
    }
}
