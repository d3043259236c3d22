/*
 * Holds one remote server's connection settings as JSON keys and builds a single connection URL
 * from them. The index lives in a field outside the JSON, so toString does not include it. Setters
 * store raw values, while the title, user and password getters pass stored text through
 * Util.urlDecoding on each read. buildUrl picks a URL layout from the case-insensitive type:
 * WebDAV or Yandex, SFTP, FTP, SMB or UPNP. Any other type gets a plain address-plus-path
 * fallback.
 */
package com.peldavo.nplayer.data2;

import com.peldavo.nplayer.utils.JsonOpt;
import com.peldavo.nplayer.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig {
    private long index = -1;
    private JSONObject json;
    public ServerConfig()
    {
        json = new JSONObject();
    }

    /**
     * The int index is widened to the long field. Throws JSONException when input is not valid
     * JSON object text.
     */
    public ServerConfig(int index, String input) throws JSONException {
        this.index = index;
        json = new JSONObject(input);
    }

    public String getAddress()
    {
        return JsonOpt.getString(json, "address", "");
    }
    public String getEncoding()
    {
        return JsonOpt.getString(json, "encoding", "");
    }
    public String getId()
    {
        return JsonOpt.getString(json, "id", "");
    }
    public long getIndex()
    {
        return index;
    }
    public String getPassword()
    {
        return Util.urlDecoding(JsonOpt.getString(json, "password", ""), "UTF-8");
    }
    public String getPath()
    {
        return JsonOpt.getString(json, "path", "");
    }
    public String getTitle()
    {
        return Util.urlDecoding(JsonOpt.getString(json, "title", ""), "UTF-8");
    }
    public String getType()
    {
        return JsonOpt.getString(json, "type", "");
    }
    public String getUser()
    {
        return Util.urlDecoding(JsonOpt.getString(json, "user", ""), "UTF-8");
    }
    public String getWorkGroup()
    {
        return JsonOpt.getString(json, "workGroup", "");
    }
    public boolean isPassiveMode()
    {
        return JsonOpt.getBoolean(json, "passiveMode", false);
    }
    public boolean isLockPassword() {
        return JsonOpt.getBoolean(json, "lockPassword", false);
    }

    public void setAddress(String address)
    {
        try {
            json.put("address", address);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void setEncoding(String encoding)
    {
        try {
            json.put("encoding", encoding);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void setPassiveMode(boolean passiveMode)
    {
        try {
            json.put("passiveMode", passiveMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void setId(String id)
    {
        try {
            json.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The index is kept only in the field, so it is not serialised by toString.
     */
    public void setIndex(long index)
    {
        this.index = index;
    }
    public void setLockPassword(boolean lockPassword)
    {
        try {
            json.put("lockPassword", lockPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Stored as given. getPassword decodes it on read, so what is read back may differ from what
     * was set.
     */
    public void setPassword(String password)
    {
        try {
            json.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void setPath(String path)
    {
        try {
            json.put("path", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public void setTitle(String title)
    {
        try {
            json.put("title", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void setType(String type)
    {
        try {
            json.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void setUser(String user)
    {
        try {
            json.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void setWorkGroup(String workGroup)
    {
        try {
            json.put("workGroup", workGroup);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String buildUrl()
    {
        String URL = null;
        String webDavType = "WebDAV";
        String yandexType = "Yandex";
        String sftpType = "SFTP";
        String ftpType = "FTP";
        String smbType = "SMB";
        String upnpType = "UPNP";
        String type = getType();
        String address = getAddress();
        String user = getUser();
        String password = getPassword();
        // The stored path is decoded once here, then each segment is encoded again, keeping "/".
        String path = Util.urlDecoding(getPath(), "UTF-8");

        if (path != null && path.length() > 0) {
            // The -1 limit keeps empty segments, so leading and trailing slashes survive. For
            // example, "/movies/a b/" splits into "", "movies", "a b" and "", which are encoded
            // and rejoined with "/".
            String[] parts = path.split("/", -1);
            for (int i = 0; i < parts.length; i++) {
                parts[i] = Util.urlEncoding(parts[i], "UTF-8");
            }
            path = android.text.TextUtils.join("/", parts);
        }

        if (webDavType.equalsIgnoreCase(type) ||
                yandexType.equalsIgnoreCase(type)) {
            String scheme = null;
            String address_wo_scheme = null;
            // An address without "://" is given an http scheme. For example, "host:8080/dav" gives
            // scheme "http" and the rest "host:8080/dav".
            int idx = address.indexOf("://");
            if (idx == -1) {
                address = "http://" + address;
                idx = address.indexOf("://");
            }
            scheme = address.substring(0, idx);
            address_wo_scheme = address.substring(idx + "://".length());
            String hostPart = "";
            if (user.length() > 0) {
                hostPart = String.format("%s://%s:%s@%s",
                        scheme,
                        Util.urlEncoding(user, "UTF-8"),
                        Util.urlEncoding(password, "UTF-8"),
                        address_wo_scheme);
            } else {
                hostPart = String.format("%s://%s",
                        scheme,
                        address_wo_scheme);
            }

            // If the host part already ends in "/", the path's leading "/" is dropped; otherwise
            // one "/" is inserted. So "host/" + "/a" and "host" + "a" both give "host/a".
            if (path.length() > 0) {
                if (hostPart.endsWith("/")) {
                    if (path.startsWith("/")) {
                        hostPart += path.substring(1);
                    } else {
                        hostPart += path;
                    }
                } else {
                    if (path.startsWith("/")) {
                        hostPart += "/" + path.substring(1);
                    } else {
                        hostPart += "/" + path;
                    }
                }
            }

            URL = hostPart;
        } else if (sftpType.equalsIgnoreCase(type)) {
            String encodedPassword = Util.urlEncoding(password, "UTF-8");
            // Unlike the WebDAV branch, the user:password@ part is always written, even when both
            // values are empty.
            String hostPart = String.format("sftp://%s:%s@%s",
                    Util.urlEncoding(user, "UTF-8"),
                    encodedPassword,
                    address);

            if (path.length() > 0) {
                if (hostPart.endsWith("/")) {
                    if (path.startsWith("/")) {
                        hostPart += path.substring(1);
                    } else {
                        hostPart += path;
                    }
                } else {
                    if (path.startsWith("/")) {
                        hostPart += "/" + path.substring(1);
                    } else {
                        hostPart += "/" + path;
                    }
                }
            }
            URL = hostPart;
        } else if (ftpType.equalsIgnoreCase(type)) {
            boolean passiveMode = isPassiveMode();
            String encoding = getEncoding();
            String scheme = null;
            String address_wo_scheme = null;
            if (address.indexOf("ftps://") == 0) {
                address_wo_scheme = address.replace("ftps://", "");
                scheme = "ftps://";
            } else {
                address_wo_scheme = address.replace("ftp://", "");
                scheme = "ftp://";
            }
            String hostPart = "";
            if (user.length() > 0) {
                hostPart = scheme +  String.format("%s:%s@%s",
                        Util.urlEncoding(user, "UTF-8"),
                        Util.urlEncoding(password, "UTF-8"),
                        address_wo_scheme);
            } else {
                hostPart = scheme + String.format("%s",
                        address_wo_scheme);
            }
            if (path.length() > 0) {
                if (hostPart.endsWith("/")) {
                    if (path.startsWith("/")) {
                        hostPart += path.substring(1);
                    } else {
                        hostPart += path;
                    }
                } else {
                    if (path.startsWith("/")) {
                        hostPart += "/" + path.substring(1);
                    } else {
                        hostPart += "/" + path;
                    }
                }
            }

            URL = hostPart;

            // The query comes after the path and carries the encoding as stored. An empty encoding
            // with passive mode gives "?_FTP_ENC_=&_FTP_TR_=Passive".
            if (passiveMode)
                URL += String.format("?_FTP_ENC_=%s&_FTP_TR_=%s", encoding, "Passive");
            else
                URL += String.format("?_FTP_ENC_=%s&_FTP_TR_=%s", encoding, "Active");
        } else if (smbType.equalsIgnoreCase(type)){
            String workGroup = getWorkGroup();
            String hostPart = "smb://";

            if (workGroup != null && workGroup.length() > 0) {
                hostPart += Util.urlEncoding(Util.urlDecoding(workGroup, "UTF-8"), "UTF-8") + ";";
            }

            // A password is added only after a non-empty user, so an empty password leaves
            // "user:@host".
            if (user != null && user.length() > 0) {
                hostPart += Util.urlEncoding(user, "UTF-8") + ":";

                if (password != null && password.length() > 0) {
                    hostPart += Util.urlEncoding(password, "UTF-8");
                }
            }

            hostPart += "@" + address;

            if (path.length() > 0) {
                if (hostPart.endsWith("/")) {
                    if (path.startsWith("/")) {
                        hostPart += path.substring(1);
                    } else {
                        hostPart += path;
                    }
                } else {
                    if (path.startsWith("/")) {
                        hostPart += "/" + path.substring(1);
                    } else {
                        hostPart += "/" + path;
                    }
                }
            }

            URL = hostPart;
        } else if (upnpType.equalsIgnoreCase(type)) {
            String hostPart = "";
            if (user != null && user.length() > 0) {
                hostPart = "upnp+http://" + Util.urlEncoding(user, "UTF-8") + ":";
                if (password != null && password.length() > 0) {
                     hostPart += Util.urlEncoding(password, "UTF-8");
                }
                hostPart += "@";
            } else {
                hostPart = "upnp+http://";
            }

            hostPart += address;
            if (path.length() > 0) {
                if (hostPart.endsWith("/")) {
                    if (path.startsWith("/")) {
                        hostPart += path.substring(1);
                    } else {
                        hostPart += path;
                    }
                } else {
                    if (path.startsWith("/")) {
                        hostPart += "/" + path.substring(1);
                    } else {
                        hostPart += "/" + path;
                    }
                }
            }

            URL = hostPart;
        } else {
            // For unrecognised types, the address is used as-is, with no scheme or credentials
            // added; only the path is appended.
            if (path.length() > 0) {
                if (address.endsWith("/")) {
                    if (path.startsWith("/")) {
                        address += path.substring(1);
                    } else {
                        address += path;
                    }
                } else {
                    if (path.startsWith("/")) {
                        address += "/" + path.substring(1);
                    } else {
                        address += "/" + path;
                    }
                }
            }

            URL = address;
        }

        return URL;
    }

}
