/*
 * Lists and opens files on cloud drives linked through OAuth2, for NetClient. handles accepts URLs
 * whose scheme OAuth2 knows. account asks a drive for the signed-in user's id and title. list
 * splits the URL into scheme, account and ref, and loads that account's tokens from OAuth2. It
 * then pages through the drive's folder listing, passing each entry to Output.item until the
 * listing ends or the output is cancelled. Child URLs are the base plus an id, or for Dropbox plus
 * the encoded path, so they feed straight back into list and open. open fetches a file's name and
 * content as a Source and maps drive errors to NetClient codes.
 */
package com.peldavo.nplayer.net;

import com.peldavo.nplayer.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The folders of a cloud drive account logged in through OAuth2: "<scheme>://<account id>/<ref>",
 * where ref is the folder's id (Google Drive, OneDrive, Box, pCloud; empty for the root) or its
 * path (Dropbox). Each drive is read through its own web API with the account's access token; a
 * file's content is fetched from an offset with an HTTP Range request.
 */
class CloudProtocol implements NetClient.Protocol
{
    /**
     * Expects a lowercased URL; schemeEnd > 0 rejects a missing "://" and an empty scheme.
     */
    static boolean handles(String lowerUrl)
    {
        int schemeEnd = lowerUrl.indexOf("://");
        return schemeEnd > 0 && OAuth2.forScheme(lowerUrl.substring(0, schemeEnd)) != null;
    }

    /** The account's id and a title for it, read with the tokens of a login. */
    static String[] account(String scheme, JSONObject tokens) throws IOException, JSONException
    {
        // Only pCloud uses more of the tokens than the access token, since pcloud also reads the
        // API hostname.
        String token = tokens.getString("access_token");
        switch (scheme)
        {
            case "googledrive": {
                JSONObject user = OAuth2.request("GET", OAuth2.endpoint("https://www.googleapis.com/drive/v3/about?fields=user"), token, null, null).getJSONObject("user");
                // The title falls back to the display name when no email address is returned.
                return new String[] { user.getString("permissionId"), user.optString("emailAddress", user.optString("displayName")) };
            }
            case "dropbox": {
                JSONObject user = OAuth2.request("POST", OAuth2.endpoint("https://api.dropboxapi.com/2/users/get_current_account"), token, null, null);
                return new String[] { user.getString("account_id"), user.optString("email", user.getJSONObject("name").optString("display_name")) };
            }
            case "onedrive": {
                JSONObject drive = OAuth2.request("GET", OAuth2.endpoint("https://graph.microsoft.com/v1.0/me/drive"), token, null, null);
                return new String[] { drive.getString("id"), drive.getJSONObject("owner").getJSONObject("user").optString("displayName") };
            }
            case "box": {
                JSONObject user = OAuth2.request("GET", OAuth2.endpoint("https://api.box.com/2.0/users/me"), token, null, null);
                return new String[] { user.getString("id"), user.optString("login", user.optString("name")) };
            }
            case "pcloud": {
                JSONObject user = pcloud(tokens, "userinfo");
                return new String[] { String.valueOf(user.getLong("userid")), user.optString("email") };
            }
        }
        // Reached for any scheme other than the five above.
        throw new OAuth2.CloudException("unsupported", NetClient.ERROR_UNSUPPORTED_PROTOCOL, "Unsupported cloud drive");
    }

    @Override
    public boolean list(String url, NetClient.Output out)
    {
        int schemeEnd = url.indexOf("://");
        String scheme = url.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
        int hostEnd = url.indexOf('/', schemeEnd + 3);
        String host = hostEnd == -1 ? url.substring(schemeEnd + 3) : url.substring(schemeEnd + 3, hostEnd);
        String ref = hostEnd == -1 ? "" : url.substring(hostEnd + 1);
        if(ref.endsWith("/"))
            ref = ref.substring(0, ref.length() - 1);
        String base = scheme + "://" + host + "/";
        try
        {
            // The host is the URL-encoded account id that the tokens are stored under.
            JSONObject tokens = OAuth2.tokens(scheme, Util.urlDecoding(host, "UTF-8"));
            String token = tokens.getString("access_token");
            switch (scheme)
            {
                case "googledrive":
                    // An empty ref means the root, which each drive names in its own way: "root"
                    // here, "0" for Box and pCloud, an empty path for Dropbox, and the root
                    // children call for OneDrive.
                    listGoogleDrive(token, ref.isEmpty() ? "root" : ref, base, out);
                    break;
                case "dropbox":
                    listDropbox(token, ref, base, out);
                    break;
                case "onedrive":
                    listOneDrive(token, ref, base, out);
                    break;
                case "box":
                    listBox(token, ref.isEmpty() ? "0" : ref, base, out);
                    break;
                case "pcloud":
                    // pCloud refs carry one leading character that the numeric folderid drops, so
                    // "x123" becomes "123".
                    listPCloud(tokens, ref.isEmpty() ? "0" : ref.substring(1), base, out);
                    break;
            }
            // A cancelled listing returns false without reporting an error.
            return !out.isCancelled();
        }
        catch (NetClient.NetException e)
        {
            // A NetException keeps its own code, while I/O and JSON failures become ERROR_IO;
            // String.valueOf turns a null message into "null".
            out.error(url, e.code, e.getMessage());
        }
        catch (IOException | JSONException e)
        {
            out.error(url, NetClient.ERROR_IO, String.valueOf(e.getMessage()));
        }
        return false;
    }

    @Override
    public JSONObject remove(String url, NetClient.Output out)
    {
        // Deletion is refused for every cloud URL.
        out.error(url, NetClient.ERROR_UNSUPPORTED_PROTOCOL, "Unsupported protocol");
        return null;
    }

    @Override
    public NetClient.Source open(String url, long offset) throws IOException
    {
        int schemeEnd = url.indexOf("://");
        String scheme = url.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
        int hostEnd = url.indexOf('/', schemeEnd + 3);
        String ref = url.substring(hostEnd + 1);
        JSONObject tokens = OAuth2.tokens(scheme, Util.urlDecoding(url.substring(schemeEnd + 3, hostEnd), "UTF-8"));
        try
        {
            String token = tokens.getString("access_token");
            switch (scheme)
            {
                case "googledrive": {
                    String file = "https://www.googleapis.com/drive/v3/files/" + Util.urlEncoding(ref, "UTF-8");
                    // Google Drive, OneDrive and Box need a metadata request for the name before
                    // the content request, so each open costs two calls.
                    String name = OAuth2.request("GET", OAuth2.endpoint(file + "?fields=name"), token, null, null).getString("name");
                    return download("GET", OAuth2.endpoint(file + "?alt=media"), token, null, offset, name);
                }
                case "dropbox": {
                    // Dropbox takes the name from the last path segment, so no metadata request is
                    // needed.
                    String path = dropboxPath(ref);
                    return download("POST", OAuth2.endpoint("https://content.dropboxapi.com/2/files/download"), token,
                            new JSONObject().put("path", path).toString(), offset, path.substring(path.lastIndexOf('/') + 1));
                }
                case "onedrive": {
                    String item = "https://graph.microsoft.com/v1.0/me/drive/items/" + Util.urlEncoding(ref, "UTF-8");
                    String name = OAuth2.request("GET", OAuth2.endpoint(item), token, null, null).getString("name");
                    return download("GET", OAuth2.endpoint(item + "/content"), token, null, offset, name);
                }
                case "box": {
                    String file = "https://api.box.com/2.0/files/" + Util.urlEncoding(ref, "UTF-8");
                    String name = OAuth2.request("GET", OAuth2.endpoint(file + "?fields=name"), token, null, null).getString("name");
                    return download("GET", OAuth2.endpoint(file + "/content"), token, null, offset, name);
                }
                case "pcloud": {
                    // The returned link is fetched from the first listed host without the bearer
                    // token, and the name is the decoded last segment of its path.
                    JSONObject link = pcloud(tokens, "getfilelink?fileid=" + Util.urlEncoding(ref.substring(1), "UTF-8"));
                    String path = link.getString("path");
                    return download("GET", OAuth2.endpoint("https://" + link.getJSONArray("hosts").getString(0) + path), null, null, offset,
                            Util.urlDecoding(path.substring(path.lastIndexOf('/') + 1), "UTF-8"));
                }
            }
        }
        catch (OAuth2.CloudException e)
        {
            // a missing file: HTTP 404, Dropbox's path error 409, pCloud's 2009; a refused token: pCloud's 1000 and 2094
            if(e.code == 404 || e.code == 409 || e.code == 2009)
                throw new NetClient.NetException(NetClient.ERROR_NOT_FOUND, e.getMessage());
            // Any other CloudException is rethrown unchanged.
            throw e.code == 1000 || e.code == 2094 ? new NetClient.NetException(401, e.getMessage()) : e;
        }
        catch (JSONException e)
        {
            // A malformed JSON answer becomes an I/O error.
            throw new NetClient.NetException(NetClient.ERROR_IO, e.getMessage());
        }
        // Only reached when the scheme matches no case.
        throw new NetClient.NetException(NetClient.ERROR_UNSUPPORTED_PROTOCOL, "Unsupported protocol: " + url);
    }

    /**
     * The content at url from offset on (a Range request), with the account's token (none for a
     * pCloud link) and Dropbox's argument header; a status of 400 or more throws a CloudException
     * with the status.
     */
    private static NetClient.Source download(String method, String url, String token, String dropboxArg, long offset, String name) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
        if(token != null)
            connection.setRequestProperty("Authorization", "Bearer " + token);
        if(dropboxArg != null)   // an HTTP header: characters beyond ASCII go as JSON escapes
        {
            StringBuilder arg = new StringBuilder();
            for(char c : dropboxArg.toCharArray())
                arg.append(c < 0x80 ? String.valueOf(c) : String.format(Locale.ROOT, "\\u%04x", (int) c));
            connection.setRequestProperty("Dropbox-API-Arg", arg.toString());
        }
        // Offset 0 sends no Range and asks for the whole file; offset 1000 sends "bytes=1000-".
        if(offset > 0)
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        int status = connection.getResponseCode();
        if(status >= 400)
        {
            String message = connection.getResponseMessage();
            // On an error no Source takes the connection, so it is closed here.
            connection.disconnect();
            throw new OAuth2.CloudException("http_error", status, message);
        }
        // getContentLengthLong gives -1 when the response states no length.
        return new NetClient.Source(connection.getInputStream(), connection.getContentLengthLong(), name);
    }

    /** Dropbox's path of a ref: its URL-encoded names decoded, each after a "/" ("" for the root). */
    private static String dropboxPath(String ref)
    {
        StringBuilder path = new StringBuilder();
        // Empty segments are skipped, so "a//b/" gives "/a/b" and "" gives the root "".
        for(String segment : ref.split("/"))
        {
            if(segment.length() > 0)
                path.append('/').append(Util.urlDecoding(segment, "UTF-8"));
        }
        return path.toString();
    }

    private static void listGoogleDrive(String token, String folderId, String base, NetClient.Output out) throws IOException, JSONException
    {
        // The folder id is quoted inside the query, and trashed files are left out.
        String query = Util.urlEncoding("'" + folderId + "' in parents and trashed=false", "UTF-8");
        String pageToken = null;
        do
        {
            JSONObject page = OAuth2.request("GET", OAuth2.endpoint("https://www.googleapis.com/drive/v3/files?q=" + query
                    + "&fields=" + Util.urlEncoding("nextPageToken,files(id,name,mimeType,size,modifiedTime)", "UTF-8")
                    + "&pageSize=1000" + (pageToken != null ? "&pageToken=" + Util.urlEncoding(pageToken, "UTF-8") : "")), token, null, null);
            JSONArray files = page.optJSONArray("files");
            for(int i = 0; files != null && i < files.length() && !out.isCancelled(); i++)
            {
                JSONObject file = files.getJSONObject(i);
                boolean folder = "application/vnd.google-apps.folder".equals(file.optString("mimeType"));
                out.item(NetClient.describe(file.getString("name"), base + file.getString("id"), folder,
                        file.optLong("size", 0), isoTime(file.optString("modifiedTime"))));
            }
            // A null default ends the loop when the page has no nextPageToken.
            pageToken = page.optString("nextPageToken", null);
        } while(pageToken != null && !out.isCancelled());
    }

    private static void listDropbox(String token, String path, String base, NetClient.Output out) throws IOException, JSONException
    {
        String folderPath = dropboxPath(path);
        // Children extend the folder's ref with their encoded name, so a child ref stays a path,
        // as "Music" plus "Rock" gives "Music/Rock".
        String folderUrl = base + (path.isEmpty() ? "" : path + "/");
        JSONObject page = OAuth2.request("POST", OAuth2.endpoint("https://api.dropboxapi.com/2/files/list_folder"), token,
                "application/json", new JSONObject().put("path", folderPath).toString());
        while(true)
        {
            JSONArray entries = page.optJSONArray("entries");
            for(int i = 0; entries != null && i < entries.length() && !out.isCancelled(); i++)
            {
                JSONObject entry = entries.getJSONObject(i);
                String name = entry.getString("name");
                String tag = entry.optString(".tag");
                // Entries tagged as deleted are skipped and not listed.
                if("deleted".equals(tag))
                    continue;
                out.item(NetClient.describe(name, folderUrl + Util.urlEncoding(name, "UTF-8"), "folder".equals(tag),
                        entry.optLong("size", 0), isoTime(entry.optString("server_modified"))));
            }
            // Further pages are read with the cursor until has_more is false.
            if(!page.optBoolean("has_more") || out.isCancelled())
                break;
            page = OAuth2.request("POST", OAuth2.endpoint("https://api.dropboxapi.com/2/files/list_folder/continue"), token,
                    "application/json", new JSONObject().put("cursor", page.getString("cursor")).toString());
        }
    }

    private static void listOneDrive(String token, String itemId, String base, NetClient.Output out) throws IOException, JSONException
    {
        String next = OAuth2.endpoint(itemId.isEmpty() ? "https://graph.microsoft.com/v1.0/me/drive/root/children"
                : "https://graph.microsoft.com/v1.0/me/drive/items/" + Util.urlEncoding(itemId, "UTF-8") + "/children");
        while(next != null && !out.isCancelled())
        {
            JSONObject page = OAuth2.request("GET", next, token, null, null);
            JSONArray items = page.optJSONArray("value");
            for(int i = 0; items != null && i < items.length() && !out.isCancelled(); i++)
            {
                JSONObject item = items.getJSONObject(i);
                // An item is a folder when it has a "folder" facet.
                out.item(NetClient.describe(item.getString("name"), base + item.getString("id"), item.has("folder"),
                        item.optLong("size", 0), isoTime(item.optString("lastModifiedDateTime"))));
            }
            // The next page's full URL, or null after the last page.
            next = page.optString("@odata.nextLink", null);
        }
    }

    private static void listBox(String token, String folderId, String base, NetClient.Output out) throws IOException, JSONException
    {
        int offset = 0;
        while(!out.isCancelled())
        {
            JSONObject page = OAuth2.request("GET", OAuth2.endpoint("https://api.box.com/2.0/folders/" + Util.urlEncoding(folderId, "UTF-8")
                    + "/items?fields=name,size,modified_at&limit=1000&offset=" + offset), token, null, null);
            JSONArray entries = page.optJSONArray("entries");
            int count = entries == null ? 0 : entries.length();
            for(int i = 0; i < count && !out.isCancelled(); i++)
            {
                JSONObject entry = entries.getJSONObject(i);
                out.item(NetClient.describe(entry.getString("name"), base + entry.getString("id"), "folder".equals(entry.optString("type")),
                        entry.optLong("size", 0), isoTime(entry.optString("modified_at"))));
            }
            offset += count;
            // The count == 0 test also ends the loop if total_count is larger than what the pages
            // actually return.
            if(count == 0 || offset >= page.optInt("total_count", 0))
                break;
        }
    }

    private static void listPCloud(JSONObject tokens, String folderId, String base, NetClient.Output out) throws IOException, JSONException
    {
        // A single request returns the whole folder, so there is no paging.
        JSONObject folder = pcloud(tokens, "listfolder?folderid=" + Util.urlEncoding(folderId, "UTF-8")).getJSONObject("metadata");
        JSONArray contents = folder.optJSONArray("contents");
        for(int i = 0; contents != null && i < contents.length() && !out.isCancelled(); i++)
        {
            JSONObject item = contents.getJSONObject(i);
            long modified = 0;
            try
            {
                // pCloud gives times such as "Tue, 02 Jan 2024 03:04:05 +0000", which need English
                // day and month names; an empty value fails to parse.
                modified = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(item.optString("modified")).getTime();
            }
            catch (ParseException e)
            {
                // left at 0
            }
            out.item(NetClient.describe(item.getString("name"), base + item.getString("id"), item.optBoolean("isfolder"),
                    item.optLong("size", 0), modified));
        }
    }

    /** A pCloud method on the account's API host; a "result" other than 0 is an error. */
    private static JSONObject pcloud(JSONObject tokens, String method) throws IOException, JSONException
    {
        // Tokens without a hostname use the default API host.
        String host = "https://" + tokens.optString("hostname", "api.pcloud.com");
        // The token goes in the query string, so the separator depends on existing parameters:
        // "userinfo" gets "?access_token=…" and "listfolder?folderid=0" gets "&access_token=…".
        JSONObject answer = OAuth2.request("GET", OAuth2.endpoint(host + "/" + method) + (method.indexOf('?') == -1 ? "?" : "&")
                + "access_token=" + Util.urlEncoding(tokens.getString("access_token"), "UTF-8"), null, null, null);
        // A missing result counts as success.
        int result = answer.optInt("result", 0);
        if(result != 0)
            throw new OAuth2.CloudException("pcloud", result, answer.optString("error"));
        return answer;
    }

    /** Milliseconds of an ISO 8601 time ("2024-01-02T03:04:05.123Z", "...+09:00"), or 0. */
    static long isoTime(String time)
    {
        // Null, empty or truncated times give 0.
        if(time == null || time.length() < 19)
            return 0;
        // "2024-01-02T03:04:05.123Z" leaves ".123Z", which loses its fraction and becomes "+00:00"
        // and then "+0000"; "+09:00" becomes "+0900", so milliseconds are always dropped.
        String zone = time.substring(19).replaceFirst("^\\.\\d+", "");
        if(zone.isEmpty() || zone.equals("Z"))
            zone = "+00:00";
        try
        {
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).parse(time.substring(0, 19) + zone.replace(":", ""));
            return date.getTime();
        }
        catch (ParseException e)
        {
            return 0;
        }
    }
}
