package com.peldavo.metadata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the media info server the app reads titles' metadata and artwork from (the URL of
 * AppSettings2.getMediaInfoServerUrl), which cannot be had. It answers the TMDB-style requests of
 * media.MediaInfoFetcher on 127.0.0.1 from a catalogue file: {"movie": [entry...], "tv":
 * [entry...]}, each entry with an "id", a "title" (movie) or "name" (tv) and the other detail
 * fields as they are to be answered; "poster_path"/"backdrop_path" name image files beside the
 * catalogue.
 * <ul>
 * <li>GET /search/multi?query=q: {"results": [...]}, the entries whose title contains q or is
 * contained in it, ignoring case, each with its "media_type";</li>
 * <li>GET /movie/{id}, /tv/{id}: the entry;</li>
 * <li>GET /image/{file}: the image file.</li>
 * </ul>
 * Anything else is answered 404.
 */
public class MetadataServer {
    private final HttpServer server;
    private final File folder;
    private final JSONObject catalogue;
    private final AtomicInteger requests = new AtomicInteger();

    private MetadataServer(File catalogueFile) throws IOException, JSONException {
        folder = catalogueFile.getParentFile();
        catalogue = new JSONObject(new String(Files.readAllBytes(catalogueFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1 answering from the catalogue file. */
    public static MetadataServer start(File catalogueFile) throws IOException, JSONException {
        return new MetadataServer(catalogueFile);
    }

    /** The base URL, for the media info server setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** How many requests were answered so far. */
    public int getRequestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring(1).split("/", 2);
        byte[] body = null;
        String contentType = "application/json";
        try {
            if (parts.length == 2 && parts[0].equals("search") && parts[1].equals("multi")) {
                body = search(query(exchange, "query")).toString().getBytes(StandardCharsets.UTF_8);
            } else if (parts.length == 2 && (parts[0].equals("movie") || parts[0].equals("tv"))) {
                JSONObject entry = find(parts[0], parts[1]);
                if (entry != null) {
                    body = entry.toString().getBytes(StandardCharsets.UTF_8);
                }
            } else if (parts.length == 2 && parts[0].equals("image")) {
                File file = new File(folder, parts[1]);
                if (file.isFile() && file.getParentFile().equals(folder)) {
                    body = Files.readAllBytes(file.toPath());
                    contentType = "image/" + parts[1].substring(parts[1].lastIndexOf('.') + 1);
                }
            }
        } catch (JSONException e) {
            body = null;
        }

        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq != -1 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private JSONObject search(String query) throws JSONException {
        JSONArray results = new JSONArray();
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (String type : new String[] {"movie", "tv"}) {
            JSONArray entries = catalogue.optJSONArray(type);
            for (int i = 0; q.length() > 0 && entries != null && i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                String title = entry.optString(type.equals("movie") ? "title" : "name").toLowerCase(Locale.ROOT);
                if (title.length() > 0 && (title.contains(q) || q.contains(title))) {
                    JSONObject result = new JSONObject(entry.toString());
                    result.put("media_type", type);
                    results.put(result);
                }
            }
        }
        return new JSONObject().put("page", 1).put("results", results).put("total_results", results.length());
    }

    private JSONObject find(String type, String id) throws JSONException {
        JSONArray entries = catalogue.optJSONArray(type);
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (entry.optString("id").equals(id)) {
                return entry;
            }
        }
        return null;
    }
}
