/*
 * Lists, deletes and opens files on SMB shares through jcifs-ng by turning NetUrl paths into
 * SmbFile objects. file builds each SmbFile with the credentials from context. codeOf maps jcifs
 * failures to the NetClient error codes that list, remove and open report. Folder URLs need a
 * trailing slash, so remove first checks what kind of entry its target is and rebuilds it as a
 * folder when needed.
 */
package com.peldavo.nplayer.net;

import jcifs.CIFSContext;
import jcifs.context.SingletonContext;
import jcifs.smb.NtStatus;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * smb://[workgroup;][user[:password]@]host[:port]/share/path through jcifs-ng. The top lists the
 * host's shares. A refused login or access reports 13, as the callers test it.
 */
class SmbProtocol implements NetClient.Protocol
{
    /**
     * An empty user name gives guest credentials; otherwise the workgroup, user and password from
     * the URL go into an NTLM authenticator over the shared singleton context.
     */
    static CIFSContext context(NetUrl url)
    {
        CIFSContext base = SingletonContext.getInstance();
        if(url.user.length() == 0)
            return base.withGuestCrendentials();
        return base.withCredentials(new NtlmPasswordAuthenticator(url.workGroup, url.user, url.password));
    }

    /** The SmbFile for the URL's path; folders end with "/", as jcifs wants them. */
    static SmbFile file(NetUrl url, boolean folder) throws IOException
    {
        SmbFile file = new SmbFile("smb://" + url.host + (url.port != -1 ? ":" + url.port : "") + "/", context(url));
        int count = url.segments.size();
        for(int i = 0; i < count; i++)
        {
            boolean last = i == count - 1;
            file = new SmbFile(file, url.segments.get(i) + (!last || folder ? "/" : ""));
        }
        return file;
    }

    static int codeOf(IOException e)
    {
        // An error that already carries a NetClient code keeps it. Otherwise authentication
        // failures and access or logon refusals map to ERROR_ACCESS_DENIED, missing names or paths
        // map to ERROR_NOT_FOUND, and everything else maps to ERROR_IO.
        if(e instanceof NetClient.NetException)
            return ((NetClient.NetException) e).code;
        if(e instanceof SmbAuthException)
            return NetClient.ERROR_ACCESS_DENIED;
        if(e instanceof SmbException)
        {
            int status = ((SmbException) e).getNtStatus();
            if(status == NtStatus.NT_STATUS_ACCESS_DENIED || status == NtStatus.NT_STATUS_LOGON_FAILURE)
                return NetClient.ERROR_ACCESS_DENIED;
            if(status == NtStatus.NT_STATUS_OBJECT_NAME_NOT_FOUND || status == NtStatus.NT_STATUS_OBJECT_PATH_NOT_FOUND
                    || status == NtStatus.NT_STATUS_BAD_NETWORK_NAME || status == NtStatus.NT_STATUS_NO_SUCH_FILE)
                return NetClient.ERROR_NOT_FOUND;
        }
        return NetClient.ERROR_IO;
    }

    private static String nameOf(SmbFile file)
    {
        // jcifs names folders with a trailing slash ("Movies/"), and the slash is cut so the name
        // fits into child URLs.
        String name = file.getName();
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }

    @Override
    public boolean list(String url, NetClient.Output out)
    {
        NetUrl u = NetUrl.parse(url);
        try
        {
            SmbFile dir = file(u, true);
            for(SmbFile child : dir.listFiles())
            {
                if(out.isCancelled())
                    return false;
                String name = nameOf(child);
                // At the host root, shares whose names end in "$" (such as IPC$) are left out.
                if(u.segments.isEmpty() && name.endsWith("$"))
                    continue;
                boolean folder = child.isDirectory();
                // Folders report size 0; files report their length and modification time.
                out.item(NetClient.describe(name, u.child(name), folder, folder ? 0 : child.length(), child.lastModified()));
            }
            return true;
        }
        catch (IOException e)
        {
            out.error(url, codeOf(e), e.getMessage());
            return false;
        }
        catch (JSONException e)
        {
            out.error(url, NetClient.ERROR_IO, e.getMessage());
            return false;
        }
    }

    @Override
    public JSONObject remove(String url, NetClient.Output out)
    {
        NetUrl u = NetUrl.parse(url);
        try
        {
            SmbFile file = file(u, false);
            // Probes the path without a slash first, and a folder is rebuilt with the slash before
            // it is deleted.
            boolean folder = file.isDirectory();
            if(folder)
                file = file(u, true);
            else if(!file.exists())
                throw new NetClient.NetException(NetClient.ERROR_NOT_FOUND, "No such file or directory");
            // The entry is described before the delete, while its length and time can still be
            // read; this description is what the caller gets back.
            JSONObject json = NetClient.describe(u.name(), url, folder, folder ? 0 : file.length(), file.lastModified());
            file.delete();
            return json;
        }
        catch (IOException e)
        {
            out.error(url, codeOf(e), e.getMessage());
            return null;
        }
        catch (JSONException e)
        {
            out.error(url, NetClient.ERROR_IO, e.getMessage());
            return null;
        }
    }

    @Override
    public NetClient.Source open(String url, long offset) throws IOException
    {
        NetUrl u = NetUrl.parse(url);
        try
        {
            SmbFile file = file(u, false);
            if(!file.isFile())
                throw new NetClient.NetException(NetClient.ERROR_NOT_FOUND, "Not a file");
            long length = file.length();
            InputStream in = file.openInputStream();
            long left = offset;
            // skip may skip fewer bytes than asked, so it is repeated until offset is reached or a
            // call makes no progress.
            while(left > 0)
            {
                long skipped = in.skip(left);
                if(skipped <= 0)
                    break;
                left -= skipped;
            }
            // The reported length is what remains after offset and is never negative: length 1000
            // at offset 1200 gives 0.
            return new NetClient.Source(in, Math.max(0, length - offset), u.name());
        }
        catch (SmbException e)
        {
            // Only jcifs errors are converted into a NetException with a code; other IOExceptions
            // pass through unchanged.
            throw new NetClient.NetException(codeOf(e), e.getMessage());
        }
    }
}
