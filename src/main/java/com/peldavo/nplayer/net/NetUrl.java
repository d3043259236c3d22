package com.peldavo.nplayer.net;

import com.peldavo.nplayer.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a server URL in the form ServerConfig.buildUrl makes it:
 * scheme://[workgroup;][user[:password]@]host[:port][/path][?query], with user, password and each
 * path segment URL-encoded. The getters give them decoded.
 */
class NetUrl
{
    final String scheme;
    final String workGroup;
    final String user;
    final String password;
    final String host;
    final int port;
    /** Decoded path segments, without empty ones. */
    final List<String> segments = new ArrayList<>();
    /** The encoded path as written, without a trailing "/". */
    final String rawPath;
    /** The query as written, or null. */
    final String query;
    private final String prefix;

    private NetUrl(String url)
    {
        int idx = url.indexOf("://");
        scheme = url.substring(0, idx).toLowerCase();
        String rest = url.substring(idx + 3);
        int q = rest.indexOf('?');
        query = q == -1 ? null : rest.substring(q + 1);
        if(q != -1)
            rest = rest.substring(0, q);
        int slash = rest.indexOf('/');
        String authority = slash == -1 ? rest : rest.substring(0, slash);
        String path = slash == -1 ? "" : rest.substring(slash);
        while(path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        rawPath = path;
        prefix = url.substring(0, idx + 3) + authority;

        String group = "", name = "", pass = "";
        int at = authority.lastIndexOf('@');
        if(at != -1)
        {
            String info = authority.substring(0, at);
            authority = authority.substring(at + 1);
            int semi = info.indexOf(';');
            if(semi != -1)
            {
                group = info.substring(0, semi);
                info = info.substring(semi + 1);
            }
            int colon = info.indexOf(':');
            name = colon == -1 ? info : info.substring(0, colon);
            pass = colon == -1 ? "" : info.substring(colon + 1);
        }
        workGroup = Util.urlDecoding(group, "UTF-8");
        user = Util.urlDecoding(name, "UTF-8");
        password = Util.urlDecoding(pass, "UTF-8");

        int colon = authority.lastIndexOf(':');
        int p = -1;
        if(colon != -1)
        {
            try
            {
                p = Integer.parseInt(authority.substring(colon + 1));
                authority = authority.substring(0, colon);
            }
            catch (NumberFormatException e)
            {
                p = -1;
            }
        }
        host = authority;
        port = p;

        for(String part : path.split("/"))
        {
            if(part.length() > 0)
                segments.add(Util.urlDecoding(part, "UTF-8"));
        }
    }

    static NetUrl parse(String url)
    {
        return new NetUrl(url);
    }

    /** The decoded path, "/" for the top. */
    String path()
    {
        StringBuilder b = new StringBuilder();
        for(String part : segments)
            b.append('/').append(part);
        return b.length() == 0 ? "/" : b.toString();
    }

    /** The last decoded segment, or the host at the top. */
    String name()
    {
        return segments.isEmpty() ? host : segments.get(segments.size() - 1);
    }

    int port(int defaultPort)
    {
        return port == -1 ? defaultPort : port;
    }

    /** The URL of the item called name inside this folder, keeping the query. */
    String child(String name)
    {
        return prefix + rawPath + "/" + Util.urlEncoding(name, "UTF-8") + (query != null ? "?" + query : "");
    }

    /** The value of a query parameter, or def. */
    String param(String key, String def)
    {
        if(query == null)
            return def;
        for(String pair : query.split("&"))
        {
            int eq = pair.indexOf('=');
            if(eq != -1 && pair.substring(0, eq).equals(key))
                return Util.urlDecoding(pair.substring(eq + 1), "UTF-8");
        }
        return def;
    }
}
