/*
 * Plays the five drives' servers over an in-memory node table, built once from the folder, with
 * one lock (codes) guarding the codes, tokens and links. handle checks each request in a fixed
 * order: authorization, token exchange, pCloud links, the access token, file content, and then the
 * listing and account replies of api. Unlike the real services, the access tokens it gives never
 * expire, although expires_in says 3600.
 */
package com.peldavo.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud drives' OAuth 2.0 and API servers (Google Drive, Dropbox, OneDrive, Box,
 * pCloud), which cannot be had. On 127.0.0.1 it plays one account whose drive holds the files and
 * folders of a folder on disk; the app's cloud server setting points net.OAuth2 and the cloud
 * listing at it, so the drives' paths arrive here unchanged.
 * <ul>
 * <li>authorization (".../authorize", "/o/oauth2/v2/auth"): signs the account in at once and
 * redirects to redirect_uri with a new code, URL-encoded (and the scope, when one was asked for);</li>
 * <li>token exchange ("/token", "/oauth2/token", ".../v2.0/token", and pCloud's GET
 * "/oauth2_token"): a code it gave out, once, or a refresh token, for an access token; any other
 * code is refused (400 invalid_grant; pCloud: result 2012);</li>
 * <li>the account and the listing of a folder in each drive's own form: Google Drive
 * "/drive/v3/about", "/drive/v3/files?q='id' in parents"; Dropbox "/2/users/get_current_account",
 * "/2/files/list_folder"; OneDrive "/v1.0/me/drive", ".../root/children",
 * ".../items/{id}/children"; Box "/2.0/users/me", "/2.0/folders/{id}/items"; pCloud "/userinfo",
 * "/listfolder?folderid=". These need a live access token (else 401).</li>
 * <li>a file's name and its bytes, whole (200) or from a "bytes=N-" or "bytes=N-M" Range (206),
 * with a live access token: Google Drive "/drive/v3/files/{id}" and its "?alt=media"; Dropbox
 * "/2/files/download" with the path in Dropbox-API-Arg; OneDrive ".../items/{id}" and its
 * "/content"; Box "/2.0/files/{id}" and its "/content"; pCloud "/getfilelink?fileid=", whose link
 * "/dl/{secret}/{name}" is read without a token. A file removed from the folder on disk is
 * answered 404 (Dropbox: 409 path/not_found; pCloud: result 2009).</li>
 * </ul>
 * Anything else is answered 404.
 */
public class CloudDriveServer {
    private static final String ACCOUNT_ID = "1001";

    private final HttpServer server;
    private final String email;
    /** The drive: node number to file, the root being 0. */
    private final List<File> nodes = new ArrayList<>();
    private final Set<String> codes = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Set<String> accessTokens = new HashSet<>();
    /** pCloud file links handed out: secret to node number. */
    private final Map<String, Integer> links = new HashMap<>();

    private CloudDriveServer(File drive, String email) throws IOException {
        this.email = email;
        nodes.add(drive);
        // The folder is walked breadth-first only here, so a file added to it after start gets no
        // node and never shows in a listing, unlike a real drive.
        for (int i = 0; i < nodes.size(); i++) {
            File[] children = nodes.get(i).listFiles();
            if (children != null) {
                Arrays.sort(children);
                nodes.addAll(Arrays.asList(children));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1 for the account email, its drive being the folder. */
    public static CloudDriveServer start(File drive, String email) throws IOException {
        return new CloudDriveServer(drive, email);
    }

    /** Scheme, host and port, for the cloud server setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());
        if (body.indexOf('=') != -1 && !body.startsWith("{"))
            params.putAll(params(body));
        try {
            if (path.endsWith("/authorize") || path.equals("/o/oauth2/v2/auth")) {
                String code = (path.equals("/o/oauth2/v2/auth") ? "4/" : "") + UUID.randomUUID();   // Google's codes hold a '/'
                synchronized (codes) {
                    codes.add(code);
                }
                String redirect = params.get("redirect_uri") + "?code=" + URLEncoder.encode(code, "UTF-8")
                        + (params.containsKey("scope") ? "&scope=" + URLEncoder.encode(params.get("scope"), "UTF-8") : "")
                        + (params.containsKey("state") ? "&state=" + URLEncoder.encode(params.get("state"), "UTF-8") : "");
                exchange.getResponseHeaders().set("Location", redirect);
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            if (path.equals("/oauth2_token")) {
                JSONObject tokens = grant(params);
                answer(exchange, 200, tokens != null ? tokens.put("result", 0).put("userid", Long.parseLong(ACCOUNT_ID))
                        : new JSONObject().put("result", 2012).put("error", "Invalid 'code' provided."));
                return;
            }
            if (path.equals("/token") || path.endsWith("/oauth2/token") || path.endsWith("/v2.0/token")) {
                JSONObject tokens = grant(params);
                answer(exchange, tokens != null ? 200 : 400, tokens != null ? tokens
                        : new JSONObject().put("error", "invalid_grant").put("error_description", "The code is not valid."));
                return;
            }

            if (path.startsWith("/dl/")) {
                Integer link;
                synchronized (codes) {
                    link = links.get(path.split("/")[2]);
                }
                if (link == null)
                    answer(exchange, 404, new JSONObject().put("error", "not_found"));
                else
                    send(exchange, nodes.get(link), 404);
                return;
            }

            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : params.get("access_token");
            boolean live;
            synchronized (codes) {
                live = token != null && accessTokens.contains(token);
            }
            if (!live) {
                answer(exchange, 401, new JSONObject().put("error", "invalid_token").put("error_description", "The access token is not valid."));
                return;
            }
            File content = content(path, params, exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
            if (content != null) {
                send(exchange, content, path.equals("/2/files/download") ? 409 : 404);
                return;
            }
            JSONObject result = api(path, params, body);
            if (result == null)
                answer(exchange, 404, new JSONObject().put("error", "not_found").put("error_description", path));
            else
                answer(exchange, 200, result);
        } catch (JSONException | RuntimeException e) {
            byte[] error = "{\"error\":\"invalid_request\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, error.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(error);
            }
        }
    }

    /** New tokens for a code given out (once) or a refresh token, or null. */
    private JSONObject grant(Map<String, String> params) throws JSONException {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        synchronized (codes) {
            // Unlike the real OAuth servers, it checks no client_id, client_secret or
            // redirect_uri. A refresh token also stays valid after use and can be exchanged again.
            boolean ok = "refresh_token".equals(params.get("grant_type"))
                    ? refreshTokens.contains(params.get("refresh_token"))
                    : codes.remove(params.get("code"));
            if (!ok)
                return null;
            accessTokens.add(access);
            refreshTokens.add(refresh);
        }
        return new JSONObject().put("access_token", access).put("token_type", "bearer")
                .put("expires_in", 3600).put("refresh_token", refresh);
    }

    private JSONObject api(String path, Map<String, String> params, String body) throws JSONException {
        switch (path) {
            case "/drive/v3/about":
                return new JSONObject().put("user", new JSONObject().put("permissionId", ACCOUNT_ID)
                        .put("emailAddress", email).put("displayName", email));
            case "/drive/v3/files": {
                String q = params.get("q");
                String id = q.substring(q.indexOf('\'') + 1, q.indexOf('\'', q.indexOf('\'') + 1));
                JSONArray files = new JSONArray();
                // Every child comes in one reply with no nextPageToken, and pageSize is ignored;
                // the real Drive API pages long listings.
                for (int n : children(id.equals("root") ? 0 : Integer.parseInt(id))) {
                    File file = nodes.get(n);
                    files.put(new JSONObject().put("id", String.valueOf(n)).put("name", file.getName())
                            .put("mimeType", file.isDirectory() ? "application/vnd.google-apps.folder" : "application/octet-stream")
                            .put("size", String.valueOf(file.length())).put("modifiedTime", iso(file)));
                }
                return new JSONObject().put("files", files);
            }
            case "/2/users/get_current_account":
                return new JSONObject().put("account_id", "dbid:" + ACCOUNT_ID).put("email", email)
                        .put("name", new JSONObject().put("display_name", email));
            case "/2/files/list_folder": {
                String folderPath = new JSONObject(body).getString("path");
                // A path that is not found throws here and gets 400 invalid_request, where Dropbox
                // answers 409 with path/not_found.
                int folder = node(folderPath);
                JSONArray entries = new JSONArray();
                for (int n : children(folder)) {
                    File file = nodes.get(n);
                    JSONObject entry = new JSONObject().put(".tag", file.isDirectory() ? "folder" : "file")
                            .put("name", file.getName()).put("path_display", folderPath + "/" + file.getName());
                    if (!file.isDirectory())
                        entry.put("size", file.length()).put("server_modified", iso(file));
                    entries.put(entry);
                }
                // Each entry comes at once with an empty cursor and has_more false; the real
                // Dropbox API pages large folders through the cursor.
                return new JSONObject().put("entries", entries).put("cursor", "").put("has_more", false);
            }
            case "/v1.0/me/drive":
                return new JSONObject().put("id", ACCOUNT_ID)
                        .put("owner", new JSONObject().put("user", new JSONObject().put("displayName", email)));
            case "/2.0/users/me":
                return new JSONObject().put("id", ACCOUNT_ID).put("login", email).put("name", email);
            case "/userinfo":
                return new JSONObject().put("result", 0).put("userid", Long.parseLong(ACCOUNT_ID)).put("email", email);
            case "/listfolder": {
                int folder = Integer.parseInt(params.get("folderid"));
                JSONArray contents = new JSONArray();
                SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                for (int n : children(folder)) {
                    File file = nodes.get(n);
                    contents.put(new JSONObject().put("isfolder", file.isDirectory()).put("name", file.getName())
                            .put("id", (file.isDirectory() ? "d" : "f") + n).put("size", file.length())
                            .put("modified", rfc.format(new Date(file.lastModified()))));
                }
                return new JSONObject().put("result", 0).put("metadata", new JSONObject().put("folderid", folder).put("contents", contents));
            }
            case "/getfilelink": {
                int n = Integer.parseInt(params.get("fileid"));
                if (!nodes.get(n).isFile())
                    return new JSONObject().put("result", 2009).put("error", "File not found.");
                String secret = UUID.randomUUID().toString();
                synchronized (codes) {
                    links.put(secret, n);
                }
                return new JSONObject().put("result", 0).put("hosts", new JSONArray().put(getUrl().substring(7)))
                        .put("path", "/dl/" + secret + "/" + URLEncoder.encode(nodes.get(n).getName(), StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
        String[] parts = path.substring(1).split("/");
        if ((parts.length == 4 && path.startsWith("/drive/v3/files/")) || (parts.length == 5 && path.startsWith("/v1.0/me/drive/items/"))
                || (parts.length == 3 && path.startsWith("/2.0/files/"))) {
            File file = nodes.get(Integer.parseInt(parts[parts.length - 1]));
            return file.isFile() ? new JSONObject().put("id", parts[parts.length - 1]).put("name", file.getName()).put("size", file.length()) : null;
        }
        if (path.equals("/v1.0/me/drive/root/children") || (parts.length == 6 && path.startsWith("/v1.0/me/drive/items/") && parts[5].equals("children"))) {
            JSONArray value = new JSONArray();
            for (int n : children(parts.length == 6 ? Integer.parseInt(parts[4]) : 0)) {
                File file = nodes.get(n);
                JSONObject item = new JSONObject().put("id", String.valueOf(n)).put("name", file.getName())
                        .put("size", file.length()).put("lastModifiedDateTime", iso(file));
                item.put(file.isDirectory() ? "folder" : "file", new JSONObject());
                value.put(item);
            }
            return new JSONObject().put("value", value);
        }
        if (parts.length == 4 && path.startsWith("/2.0/folders/") && parts[3].equals("items")) {
            JSONArray entries = new JSONArray();
            for (int n : children(Integer.parseInt(parts[2]))) {
                File file = nodes.get(n);
                entries.put(new JSONObject().put("type", file.isDirectory() ? "folder" : "file").put("id", String.valueOf(n))
                        .put("name", file.getName()).put("size", file.length()).put("modified_at", iso(file)));
            }
            // offset and limit are fixed and no paging parameter is read, unlike Box, which pages
            // by them.
            return new JSONObject().put("entries", entries).put("total_count", entries.length()).put("offset", 0).put("limit", 1000);
        }
        return null;
    }

    /**
     * The file a content request names (Google Drive "?alt=media", Dropbox "/2/files/download",
     * OneDrive's and Box's ".../content"), or null for any other request.
     */
    private File content(String path, Map<String, String> params, String dropboxArg) throws JSONException {
        String[] parts = path.substring(1).split("/");
        if (parts.length == 4 && path.startsWith("/drive/v3/files/") && "media".equals(params.get("alt")))
            return nodes.get(Integer.parseInt(parts[3]));
        if (path.equals("/2/files/download"))
            return nodes.get(node(new JSONObject(dropboxArg).getString("path")));
        if (((parts.length == 6 && path.startsWith("/v1.0/me/drive/items/")) || (parts.length == 4 && path.startsWith("/2.0/files/")))
                && path.endsWith("/content"))
            return nodes.get(Integer.parseInt(parts[parts.length - 2]));
        return null;
    }

    /** The file's bytes, whole or the asked range; a file no longer on disk gets the status given. */
    private static void send(HttpExchange exchange, File file, int goneStatus) throws IOException, JSONException {
        if (!file.isFile()) {
            answer(exchange, goneStatus, new JSONObject().put("error", "not_found").put("error_summary", "path/not_found/"));
            return;
        }
        long start = 0, end = file.length() - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            // Only "bytes=N-" and "bytes=N-M" are read. A suffix range "bytes=-N" fails to parse
            // and gets 400, and a start past the end gets a 206 with no body. An HTTP server sends
            // the last N bytes for the first and 416 for the second.
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            start = Long.parseLong(bounds[0]);
            if (bounds[1].length() > 0)
                end = Math.min(end, Long.parseLong(bounds[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length());
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(range != null ? 206 : 200, end < start ? -1 : end - start + 1);
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(start);
            byte[] buffer = new byte[8192];
            for (long left = end - start + 1; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    /** The node of a Dropbox path ("/a/b", "" for the root); a name not found throws. */
    private int node(String path) {
        int node = 0;
        for (String name : path.split("/")) {
            if (name.length() > 0)
                node = child(node, name);
        }
        return node;
    }

    /** Node numbers of a folder's children; a number that is no folder throws. */
    private List<Integer> children(int folder) {
        File dir = nodes.get(folder);
        if (!dir.isDirectory())
            throw new IllegalArgumentException("not a folder: " + folder);
        List<Integer> children = new ArrayList<>();
        for (int n = 1; n < nodes.size(); n++) {
            if (dir.equals(nodes.get(n).getParentFile()))
                children.add(n);
        }
        return children;
    }

    private int child(int folder, String name) {
        for (int n : children(folder)) {
            if (nodes.get(n).getName().equals(name))
                return n;
        }
        throw new IllegalArgumentException("not found: " + name);
    }

    private static String iso(File file) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(file.lastModified()));
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq != -1)
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
