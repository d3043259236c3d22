/*
 * Performs a GET and returns the body as a string. The request carries either a supplied cookie
 * header or the WebView cookie store's cookies for the host, and every response Set-Cookie is
 * copied back into that store. Redirect responses handed back by the connection are followed by
 * recursing into fetchUrl. Timeouts are rethrown as plain Exceptions carrying a user-facing
 * message.
 */
package com.peldavo.nplayer.utils;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.Nullable;

import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

public class HttpFetcher {
    /**
     * Returns null when the string cannot be parsed as a URI or has no host part, for example a
     * relative path.
     */
    private static String extractHost(String domain) {
        try {
            URI uri = new URI(domain);
            String host = uri.getHost();

            return host;
        } catch (Exception e) {
            return null;
        }
    }

    public static String fetchUrl(Context context, String httpUrl, String userAgent, @Nullable String targetCookie) throws Exception {
        URL url = new URL(httpUrl);
        String cur_cookie = targetCookie;
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        if (userAgent != null) {
            urlConnection.setRequestProperty("User-Agent", userAgent);
        }

        // Allows ten seconds each for connecting and for waiting on data.
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(10000);

        urlConnection.setRequestMethod("GET");
        urlConnection.setDoInput(true);

        // Automatic following does not cross protocols, so such 3xx responses still reach the
        // redirect branch below.
        urlConnection.setInstanceFollowRedirects(true);
        urlConnection.setRequestProperty("Accept-Charset", "UTF-8");

        if(userAgent != null && userAgent.length() > 0) {
            urlConnection.setRequestProperty("User-Agent", userAgent);
        }
        // A cookie supplied by the caller takes precedence, and the cookie store is not consulted.
        if(targetCookie != null) {
        	urlConnection.setRequestProperty("Cookie", targetCookie);
        } else {
            String host = extractHost(httpUrl);
            if (host != null) {
                String cookie = "";
                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
                CookieManager manager = CookieManager.getInstance();
                // Looked up by bare host name; cur_cookie keeps the value so that a same-host
                // redirect resends it.
                cookie = manager.getCookie(host);
                cookieSyncManager.sync();

                if (cookie != null && cookie.length() > 0) {
                    Logger.logDebug("HttpFetcher", "cookie : " + cookie);
                    urlConnection.setRequestProperty("Cookie", cookie);

                    cur_cookie = cookie;
                }
            }
        }

        String str = null;
        boolean isRedirect = false;
        try {
            int res = urlConnection.getResponseCode();
            // Runs for every response code, so cookies from error and redirect responses are kept
            // too.
            storeCookies(context, httpUrl, urlConnection);

            if(res == HttpURLConnection.HTTP_OK) {
                str = Util.convert_stream_to_string(urlConnection.getInputStream());
                Logger.logDebug("HttpFetcher", "getContentLength : " + urlConnection.getContentLength());
            } else {
                if(res == HttpURLConnection.HTTP_MOVED_TEMP || res == HttpURLConnection.HTTP_MOVED_PERM
                        || res == HttpURLConnection.HTTP_SEE_OTHER) {
                    // The raw Set-Cookie value, attributes included, replaces the cookie to send
                    // on the follow-up request.
                    String newUrlStr = urlConnection.getHeaderField("Set-Cookie");
                    if(newUrlStr != null) {
                        cur_cookie = newUrlStr;
                    }
                    newUrlStr = urlConnection.getHeaderField("Location");
                    isRedirect = true;
                    str = newUrlStr;
                } else {
                    // For other status codes, the error body is returned as the result instead of
                    // throwing, so callers receive it like a normal body.
                    InputStream inputStream = urlConnection.getErrorStream();
                    str = Util.convert_stream_to_string(inputStream);
                }
            }
        } catch (ConnectTimeoutException e) {
            // Both timeout kinds become an Exception with a retry message; other I/O errors
            // propagate unchanged.
            throw new Exception("네트워크 연결시간이 초과되었습니다. 다시 시도 하여 주십시오");
        } catch (SocketTimeoutException e) {
            Logger.logDebug("HttpFetcher", "SocketTimeoutException : " + e.getMessage());
            throw new Exception("네트워크 연결시간이 초과되었습니다. 다시 시도 하여 주십시오.");
        } finally {
            // Runs before any redirect recursion, so each hop's connection is closed before the
            // next one opens.
            urlConnection.disconnect();
        }

        // A redirect the connection did not follow is fetched again with the collected cookie
        // when it stays on the same host; another host gets its own cookies from the cookie store
        if(isRedirect) {
            String redirectUrl = str;
            String redirectHost = extractHost(redirectUrl);
            String redirectCookie = (redirectHost == null || redirectHost.equalsIgnoreCase(url.getHost())) ? cur_cookie : null;
            return fetchUrl(context, redirectUrl, userAgent, redirectCookie);
        } else {
            return str;
        }
    }

    /**
     * Stores only the name=value of the first cookie in each Set-Cookie header, under the request
     * host. Attributes such as path or expiry are dropped, and a malformed header throws
     * IllegalArgumentException out of fetchUrl.
     */
    private static void storeCookies(Context context, String domain, HttpURLConnection connection) {

        String host = extractHost(domain);
        Map<String, List<String>> headerFields = connection.getHeaderFields();

        if (headerFields.containsKey("Set-Cookie")) {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();

            // Copy the response cookies into the WebView cookie store
            for (String temp : headerFields.get("Set-Cookie")) {
                String cookieName = HttpCookie.parse(temp).get(0).getName() + "=";
                cookieName += HttpCookie.parse(temp).get(0).getValue();
                cookieManager.setCookie(host,cookieName);
                cookieSyncManager.getInstance().sync();
            }
        }
    }
}
