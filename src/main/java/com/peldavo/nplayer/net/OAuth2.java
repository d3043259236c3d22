/*
 * Carries out the authorization-code login for one cloud drive and keeps its tokens fresh
 * afterwards. A factory such as newBox, or forScheme, fixes the endpoints and client registration;
 * getAuthorizeUrl sends the user to sign in, and login trades the returned code through
 * requestTokens, asks CloudProtocol.account for the account id and title, and stores the tokens
 * through saveTokens under "scheme:id". Later, tokens reads the stored tokens and refreshes them
 * with the same requestTokens once expires_at has passed. request is the shared HTTP helper, and
 * its failures, like the token checks, are CloudExceptions carrying an error type, a code and a
 * message.
 */
package com.peldavo.nplayer.net;

import android.os.Handler;
import android.os.Looper;

import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * OAuth 2.0 authorization code login to one cloud drive. getAuthorizeUrl is the page the user signs
 * in on; it redirects to getRedirectUri with a code, which login exchanges for tokens. login then
 * reads the account and reports {"id", "title", "url", "type"}: the saved server's URL is
 * "<scheme>://<account id>/". The tokens are kept per account (AppSettings2.setCloudTokens) and
 * refreshed when they expire (accessToken). The drives' hosts give way to
 * AppSettings2.getCloudServerUrl when it is set.
 */
public class OAuth2 {

    /**
     * Callbacks for login; both are called on the main thread.
     */
    public interface OnOAuth2Listener {
        void onError(OAuth2 oauth2, String errorType, int errCode, String errMessage);

        void onLogin(OAuth2 oauth2, JSONObject obj);
    }

    /** The loopback address OAuthCallbackServer answers on. */
    private static final String REDIRECT_URI = "http://127.0.0.1:15225/oauth2callback";

    // the app's client registration with each drive: placeholders a release build fills in
    private static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
    private static final String GOOGLE_CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
    private static final String BOX_CLIENT_ID = "YOUR_BOX_CLIENT_ID";
    private static final String BOX_CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
    private static final String DROPBOX_CLIENT_ID = "YOUR_DROPBOX_APP_KEY";
    private static final String DROPBOX_CLIENT_SECRET = "YOUR_DROPBOX_APP_SECRET";
    private static final String ONEDRIVE_CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID";
    private static final String ONEDRIVE_CLIENT_SECRET = "YOUR_ONEDRIVE_CLIENT_SECRET";
    private static final String PCLOUD_CLIENT_ID = "YOUR_PCLOUD_CLIENT_ID";
    private static final String PCLOUD_CLIENT_SECRET = "YOUR_PCLOUD_CLIENT_SECRET";

    /**
     * Display name, reported as "type" in the login result.
     */
    final String type;
    /**
     * URL scheme of the saved server, and the first part of the settings key for its tokens.
     */
    final String scheme;
    private final String authorizeEndpoint;
    private final String tokenEndpoint;
    private final String clientId;
    private final String clientSecret;
    /**
     * Extra query text appended after the standard parameters; each non-empty value begins with
     * "&".
     */
    private final String authorizeParams;

    private OAuth2(String type, String scheme, String authorizeEndpoint, String tokenEndpoint,
                   String clientId, String clientSecret, String authorizeParams) {
        this.type = type;
        this.scheme = scheme;
        this.authorizeEndpoint = authorizeEndpoint;
        this.tokenEndpoint = tokenEndpoint;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.authorizeParams = authorizeParams;
    }

    /**
     * The scope value is URL-encoded because it is appended as a single query value.
     */
    public static OAuth2 newGoogleDrive() {
        return new OAuth2("Google Drive", "googledrive", "https://accounts.google.com/o/oauth2/v2/auth",
                "https://oauth2.googleapis.com/token", GOOGLE_CLIENT_ID, GOOGLE_CLIENT_SECRET,
                "&scope=" + Util.urlEncoding("https://www.googleapis.com/auth/drive.readonly", "UTF-8") + "&access_type=offline&prompt=consent");
    }

    public static OAuth2 newBox() {
        return new OAuth2("Box", "box", "https://account.box.com/api/oauth2/authorize",
                "https://api.box.com/oauth2/token", BOX_CLIENT_ID, BOX_CLIENT_SECRET, "");
    }

    public static OAuth2 newDropBox() {
        return new OAuth2("Dropbox", "dropbox", "https://www.dropbox.com/oauth2/authorize",
                "https://api.dropboxapi.com/oauth2/token", DROPBOX_CLIENT_ID, DROPBOX_CLIENT_SECRET,
                "&token_access_type=offline");
    }

    public static OAuth2 newOneDrive() {
        return new OAuth2("OneDrive", "onedrive", "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
                "https://login.microsoftonline.com/common/oauth2/v2.0/token", ONEDRIVE_CLIENT_ID, ONEDRIVE_CLIENT_SECRET,
                "&scope=" + Util.urlEncoding("Files.Read offline_access", "UTF-8"));
    }

    public static OAuth2 newPCloud() {
        return new OAuth2("pCloud", "pcloud", "https://my.pcloud.com/oauth2/authorize",
                "https://api.pcloud.com/oauth2_token", PCLOUD_CLIENT_ID, PCLOUD_CLIENT_SECRET, "");
    }

    /** The login of the drive a saved server's URL scheme names, or null. */
    static OAuth2 forScheme(String scheme) {
        // Any other scheme gives null.
        switch (scheme) {
            case "googledrive": return newGoogleDrive();
            case "box": return newBox();
            case "dropbox": return newDropBox();
            case "onedrive": return newOneDrive();
            case "pcloud": return newPCloud();
        }
        return null;
    }

    public String getAuthorizeUrl() {
        // For a client id "abc" this is the authorize endpoint followed by
        // "?response_type=code&client_id=abc&redirect_uri=", the encoded redirect address, and
        // then authorizeParams.
        return endpoint(authorizeEndpoint) + "?response_type=code"
                + "&client_id=" + Util.urlEncoding(clientId, "UTF-8")
                + "&redirect_uri=" + Util.urlEncoding(REDIRECT_URI, "UTF-8")
                + authorizeParams;
    }

    public String getRedirectUri() {
        return REDIRECT_URI;
    }

    /**
     * Exchanges the code for tokens and reads the account, on a thread of its own; the listener
     * hears the result on the main thread.
     */
    public void login(final String code, final OnOAuth2Listener listener) {
        // Bound to the main Looper, so each listener call lands on the main thread whatever thread
        // login was called from.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The redirect_uri sent in the exchange must equal the one in the authorize
                    // URL, which is why both use REDIRECT_URI.
                    JSONObject tokens = requestTokens("grant_type=authorization_code&code=" + Util.urlEncoding(code, "UTF-8")
                            + "&redirect_uri=" + Util.urlEncoding(REDIRECT_URI, "UTF-8"));
                    // account[0] is the account id and account[1] its title; tokens are saved only
                    // after the account is read, so a failed lookup stores nothing.
                    String[] account = CloudProtocol.account(scheme, tokens);
                    saveTokens(account[0], tokens);
                    final JSONObject result = new JSONObject();
                    result.put("id", account[0]);
                    result.put("title", account[1]);
                    // The account id is encoded because it becomes the host part of the saved
                    // server's URL.
                    result.put("url", scheme + "://" + Util.urlEncoding(account[0], "UTF-8") + "/");
                    result.put("type", type);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLogin(OAuth2.this, result);
                        }
                    });
                } catch (final CloudException e) {
                    // Caught before the IOException branch, as CloudException is an IOException,
                    // so the drive's error type and code reach the listener.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(OAuth2.this, e.errorType, e.code, e.getMessage());
                        }
                    });
                } catch (final IOException | JSONException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // String.valueOf turns a null message into the text "null" rather than
                            // passing null on.
                            listener.onError(OAuth2.this, "io", NetClient.ERROR_IO, String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }, "OAuth2-login").start();
    }

    /**
     * The access token of a logged-in account; an expired one is refreshed first. Throws with code
     * 401 when the account has no tokens.
     */
    static JSONObject tokens(String scheme, String id) throws IOException {
        // Read under the same "scheme:id" key that saveTokens writes.
        String stored = AppSettings2.getCloudTokens(scheme + ":" + id);
        if (stored == null)
            throw new CloudException("unauthorized", 401, "Not logged in");
        try {
            JSONObject tokens = new JSONObject(stored);
            long expiresAt = tokens.optLong("expires_at", 0);
            // An expires_at of 0 means no known expiry and is never refreshed; expired tokens
            // without a refresh_token are returned as they are.
            if (expiresAt != 0 && expiresAt < System.currentTimeMillis() && tokens.has("refresh_token")) {
                OAuth2 oauth2 = forScheme(scheme);
                JSONObject fresh = oauth2.requestTokens("grant_type=refresh_token&refresh_token=" + Util.urlEncoding(tokens.getString("refresh_token"), "UTF-8"));
                // A refresh reply may omit refresh_token or hostname, so the old values are
                // carried over; without this the next refresh would have no refresh_token.
                if (!fresh.has("refresh_token"))
                    fresh.put("refresh_token", tokens.getString("refresh_token"));
                if (!fresh.has("hostname") && tokens.has("hostname"))
                    fresh.put("hostname", tokens.getString("hostname"));
                // saveTokens works out expires_at again from the new reply's expires_in.
                oauth2.saveTokens(id, fresh);
                tokens = fresh;
            }
            return tokens;
        } catch (JSONException e) {
            // Stored text that does not parse, or a missing field, is reported the same way as no
            // login.
            throw new CloudException("unauthorized", 401, "Not logged in");
        }
    }

    private void saveTokens(String id, JSONObject tokens) throws JSONException {
        if (tokens.has("expires_in"))
            tokens.put("expires_at", System.currentTimeMillis() + tokens.getLong("expires_in") * 1000L);
        AppSettings2.setCloudTokens(scheme + ":" + id, tokens.toString());
    }

    private JSONObject requestTokens(String grant) throws IOException {
        // The client credentials go in the form body, or in the query for the GET case, and not in
        // a header.
        String body = grant + "&client_id=" + Util.urlEncoding(clientId, "UTF-8")
                + "&client_secret=" + Util.urlEncoding(clientSecret, "UTF-8");
        JSONObject tokens;
        if ("pcloud".equals(scheme))   // pCloud takes the exchange as a GET with a query
            tokens = request("GET", endpoint(tokenEndpoint) + "?" + body, null, null, null);
        else
            tokens = request("POST", endpoint(tokenEndpoint), null, "application/x-www-form-urlencoded", body);
        // A successful reply without access_token is still a failure; the drive's "error" and
        // numeric "result" fields give the type and code, defaulting to "invalid_grant" and 400.
        if (!tokens.has("access_token"))
            throw new CloudException(tokens.optString("error", "invalid_grant"), tokens.optInt("result", 400), tokens.optString("error", "No access token"));
        return tokens;
    }

    /** url with its scheme and host replaced by the cloud server setting, when that is set. */
    static String endpoint(String url) {
        String server = AppSettings2.getCloudServerUrl();
        if (server == null || server.length() == 0)
            return url;
        int hostEnd = url.indexOf('/', url.indexOf("://") + 3);
        return server + (hostEnd == -1 ? "" : url.substring(hostEnd));
    }

    /** A failed request: the OAuth error type, the HTTP status (or drive's error code) and message. */
    static class CloudException extends NetClient.NetException {
        /**
         * The OAuth "error" string, "http_error", or one of the types this class sets, such as
         * "unauthorized".
         */
        final String errorType;

        CloudException(String errorType, int code, String message) {
            super(code, message);
            this.errorType = errorType;
        }
    }

    /**
     * One HTTP request answered with JSON. A status of 400 or more throws a CloudException with the
     * status and the error the body names.
     */
    static JSONObject request(String method, String url, String accessToken, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts: 15 s to connect, 30 s for each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (accessToken != null)
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = connection.getResponseCode();
            // For statuses of 400 and up the body comes from the error stream, which can be null;
            // the text then stays empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, n);
                in.close();
                text = bytes.toString("UTF-8");
            }
            JSONObject json;
            try {
                // An empty or non-JSON body becomes an empty object, so a success returns {} and
                // an error falls back to the HTTP status line for its message.
                json = text.length() > 0 ? new JSONObject(text) : new JSONObject();
            } catch (JSONException e) {
                json = new JSONObject();
            }
            if (status >= 400) {
                // error may be a string, OAuth style, or an object with its own message;
                // error_description, when present, wins over both.
                Object error = json.opt("error");
                String type = error instanceof String ? (String) error : "http_error";
                String message = json.optString("error_description", null);
                if (message == null && error instanceof JSONObject)
                    message = ((JSONObject) error).optString("message", null);
                // For example {"error":"invalid_grant"} with no description gives "invalid_grant"
                // as both type and message.
                if (message == null)
                    message = error instanceof String ? (String) error : connection.getResponseMessage();
                throw new CloudException(type, status, message);
            }
            return json;
        } finally {
            // Runs on every path, including the throw above.
            connection.disconnect();
        }
    }
}
