/*
 * Serves the NetClient list, remove and open calls from an NFSv3 server. Each call parses its URL,
 * gets the target from file(), which tries exports from the longest path prefix down, and then
 * works on the Nfs3File it returns. list and remove report failures to the Output with a code from
 * codeOf and return false or null, while open throws a NetException carrying that code. Nothing is
 * kept between calls: each call mounts again through file().
 */
package com.peldavo.nplayer.net;

import com.emc.ecs.nfsclient.mount.MountException;
import com.emc.ecs.nfsclient.nfs.NfsException;
import com.emc.ecs.nfsclient.nfs.io.Nfs3File;
import com.emc.ecs.nfsclient.nfs.io.NfsFileInputStream;
import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3;
import com.emc.ecs.nfsclient.rpc.CredentialUnix;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * nfs://host[:port]/export/path through the NFSv3 client library. The URL does not say where the
 * export ends and the path in it begins, so the longest leading part of the path that the server
 * mounts is taken as the export. The library finds the mount and NFS ports through the host's
 * portmapper (port 111); a port in the URL stays in the saved address only. NFS status values
 * (errno numbers, 13 for access denied) are the error codes.
 */
class NfsProtocol implements NetClient.Protocol
{
    /**
     * Retry count passed to each Nfs3 mount attempt.
     */
    private static final int RETRIES = 3;

    /** The file for the URL's path, on the export that holds it. */
    static Nfs3File file(NetUrl url) throws IOException
    {
        List<String> segments = url.segments;
        IOException failure = null;
        // split is how many leading segments form the export. For /a/b/c it tries export /a/b/c
        // with path /, then /a/b with /c, then /a with /b/c, and last / with /a/b/c, stopping at
        // the first that mounts.
        for(int split = segments.size(); split >= 0; split--)
        {
            StringBuilder export = new StringBuilder();
            for(int i = 0; i < split; i++)
                export.append('/').append(segments.get(i));
            StringBuilder rest = new StringBuilder();
            for(int i = split; i < segments.size(); i++)
                rest.append('/').append(segments.get(i));
            try
            {
                // Only a MountException moves on to a shorter export; any other IOException ends
                // the search and reaches the caller.
                Nfs3 nfs = new Nfs3(url.host, export.length() == 0 ? "/" : export.toString(), new CredentialUnix(0, 0, null), RETRIES);
                return new Nfs3File(nfs, rest.length() == 0 ? "/" : rest.toString());
            }
            catch (MountException e)
            {
                failure = e;
            }
        }
        // failure holds the mount error from the last attempt made, which is the root export.
        throw failure != null ? failure : new NetClient.NetException(NetClient.ERROR_NOT_FOUND, "No export");
    }

    /**
     * Uses the NFS or mount status value when the library gives one, so the caller sees the
     * server's own number; any other IOException becomes ERROR_IO.
     */
    static int codeOf(IOException e)
    {
        if(e instanceof NetClient.NetException)
            return ((NetClient.NetException) e).code;
        if(e instanceof NfsException)
            return ((NfsException) e).getStatus().getValue();
        if(e instanceof MountException)
            return ((MountException) e).getStatus().getValue();
        return NetClient.ERROR_IO;
    }

    @Override
    public boolean list(String url, NetClient.Output out)
    {
        NetUrl u = NetUrl.parse(url);
        try
        {
            Nfs3File dir = file(u);
            if(!dir.isDirectory())
                throw new NetClient.NetException(NetClient.ERROR_NOT_DIRECTORY, "Not a directory");
            for(Nfs3File child : dir.listFiles())
            {
                if(out.isCancelled())
                    return false;
                String name = child.getName();
                // Skips the directory's own and parent entries so they are not listed as items.
                if(name.equals(".") || name.equals(".."))
                    continue;
                boolean folder = child.isDirectory();
                // Folders are reported with size 0, files with their length.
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
            Nfs3File file = file(u);
            if(!file.exists())
                throw new NetClient.NetException(NetClient.ERROR_NOT_FOUND, "No such file or directory");
            boolean folder = file.isDirectory();
            // The description is built before the delete, while the attributes can still be read;
            // it is what remove returns on success.
            JSONObject json = NetClient.describe(u.name(), url, folder, folder ? 0 : file.length(), file.lastModified());
            delete(file);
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

    /**
     * Deletes depth-first: a directory's children go before the directory, so it is empty when its
     * own delete runs.
     */
    private static void delete(Nfs3File file) throws IOException
    {
        if(file.isDirectory())
        {
            for(Nfs3File child : file.listFiles())
            {
                if(!child.getName().equals(".") && !child.getName().equals(".."))
                    delete(child);
            }
        }
        file.delete();
    }

    @Override
    public NetClient.Source open(String url, long offset) throws IOException
    {
        NetUrl u = NetUrl.parse(url);
        try
        {
            Nfs3File file = file(u);
            if(!file.isFile())
                throw new NetClient.NetException(NetClient.ERROR_NOT_FOUND, "Not a file");
            // Reads from offset in 64 KiB chunks. The reported length is what remains after
            // offset, clamped to 0; for example a length of 1000 and an offset of 1200 give 0.
            return new NetClient.Source(new NfsFileInputStream(file, offset, 64 * 1024), Math.max(0, file.length() - offset), u.name());
        }
        catch (NfsException | MountException e)
        {
            // Library errors are rewrapped so callers get a NetException whose code is the status
            // value; other IOExceptions pass through unchanged.
            throw new NetClient.NetException(codeOf(e), e.getMessage());
        }
    }
}
