/*
 * Connects to an FTP or implicit-TLS FTPS server for each call and uses it to list a folder,
 * delete a file or folder tree, or stream a file from a byte offset. Every operation starts with
 * connect, which sets the encoding, timeouts, login and transfer mode on a fresh FTPClient. list
 * and remove close that client in a finally block. open instead hands it to the returned stream,
 * which disconnects when closed. Failures become NetException codes, which codeOf passes on to the
 * Output.
 */
package com.peldavo.nplayer.net;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * ftp:// and ftps:// (TLS from the first byte, port 990 by default) through commons-net. The query
 * carries the server's options: _FTP_ENC_ the file name encoding ("AUTO": UTF-8 when the server
 * offers it) and _FTP_TR_ Passive or Active data connections. A refused login reports 67. An ftps
 * server's certificate must chain to the system's trusted roots and name the host.
 */
class FtpProtocol implements NetClient.Protocol
{
    static final int ERROR_LOGIN_DENIED = 67;
    private static final int TIMEOUT = 15000;

    static FTPClient connect(NetUrl url) throws IOException
    {
        boolean secure = url.scheme.equals("ftps");
        // The true argument makes FTPSClient start TLS at once on connect, before any FTP command.
        FTPClient ftp = secure ? new FTPSClient(true) : new FTPClient();
        if(secure)
        {
            ((FTPSClient) ftp).setTrustManager(null);
            ((FTPSClient) ftp).setEndpointCheckingEnabled(true);
        }
        String encoding = url.param("_FTP_ENC_", "AUTO");
        // An empty value, "AUTO" in any case, or a charset name Java lacks all fall back to UTF-8
        // with server autodetection. A supported name such as "Shift_JIS" is used as given.
        if(encoding.length() == 0 || encoding.equalsIgnoreCase("AUTO") || !Charset.isSupported(encoding))
        {
            ftp.setControlEncoding("UTF-8");
            ftp.setAutodetectUTF8(true);
        }
        else
        {
            ftp.setControlEncoding(encoding);
        }
        ftp.setConnectTimeout(TIMEOUT);
        ftp.setDefaultTimeout(TIMEOUT);
        ftp.connect(url.host, url.port(secure ? 990 : 21));
        ftp.setSoTimeout(TIMEOUT);
        // PBSZ 0 and PROT P make the data connections encrypted as well as the control one; here
        // they are sent after connecting and before login.
        if(secure)
        {
            ((FTPSClient) ftp).execPBSZ(0);
            ((FTPSClient) ftp).execPROT("P");
        }
        // An empty user logs in as "anonymous"; the password is passed unchanged.
        String user = url.user.length() > 0 ? url.user : "anonymous";
        if(!ftp.login(user, url.password))
        {
            // Quit before throwing, because the caller never receives this client and could not
            // close it.
            quit(ftp);
            throw new NetClient.NetException(ERROR_LOGIN_DENIED, "Login denied");
        }
        // Any value but "Active", in any letter case, gives passive mode.
        if("Active".equalsIgnoreCase(url.param("_FTP_TR_", "Passive")))
            ftp.enterLocalActiveMode();
        else
            ftp.enterLocalPassiveMode();
        // Binary type keeps the server from rewriting line endings in file data.
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        return ftp;
    }

    /**
     * Logs out, then disconnects, only while connected, and swallows IOException. This lets a
     * finally block call it without hiding the error being reported.
     */
    static void quit(FTPClient ftp)
    {
        try
        {
            if(ftp.isConnected())
            {
                ftp.logout();
                ftp.disconnect();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    static int codeOf(IOException e)
    {
        return e instanceof NetClient.NetException ? ((NetClient.NetException) e).code : NetClient.ERROR_IO;
    }

    /**
     * The root, or any path the server accepts as a working directory, counts as a directory; that
     * test also changes the working directory. Otherwise the listing must hold exactly one regular
     * file. An empty result, several entries or a non-file entry gives ERROR_NOT_FOUND.
     */
    private static FTPFile stat(FTPClient ftp, String path) throws IOException
    {
        if(path.equals("/") || ftp.changeWorkingDirectory(path))
        {
            FTPFile dir = new FTPFile();
            dir.setType(FTPFile.DIRECTORY_TYPE);
            return dir;
        }
        FTPFile[] files = ftp.listFiles(path);
        if(files == null || files.length != 1 || !files[0].isFile())
            throw new NetClient.NetException(NetClient.ERROR_NOT_FOUND, "No such file or directory");
        return files[0];
    }

    @Override
    public boolean list(String url, NetClient.Output out)
    {
        NetUrl u = NetUrl.parse(url);
        FTPClient ftp = null;
        try
        {
            ftp = connect(u);
            if(!ftp.changeWorkingDirectory(u.path()))
                throw new NetClient.NetException(NetClient.ERROR_NOT_FOUND, "No such directory: " + u.path());
            for(FTPFile file : ftp.listFiles())
            {
                if(out.isCancelled())
                    return false;
                if(file == null || file.getName().equals(".") || file.getName().equals(".."))
                    continue;
                // A missing timestamp becomes 0, so the item shows the epoch as its date.
                long modified = file.getTimestamp() != null ? file.getTimestamp().getTimeInMillis() : 0;
                out.item(NetClient.describe(file.getName(), u.child(file.getName()), file.isDirectory(), file.getSize(), modified));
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
        finally
        {
            if(ftp != null)
                quit(ftp);
        }
    }

    @Override
    public JSONObject remove(String url, NetClient.Output out)
    {
        NetUrl u = NetUrl.parse(url);
        FTPClient ftp = null;
        try
        {
            ftp = connect(u);
            FTPFile file = stat(ftp, u.path());
            // The JSON is built before deleting, since the item can no longer be looked up
            // afterwards.
            JSONObject json = NetClient.describe(u.name(), url, file.isDirectory(), file.getSize(), 0);
            delete(ftp, u.path(), file.isDirectory());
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
        finally
        {
            if(ftp != null)
                quit(ftp);
        }
    }

    /**
     * Deletes depth first, children before their folder. The first refused deletion throws with
     * the server's reply as message, leaving the remaining entries in place.
     */
    private static void delete(FTPClient ftp, String path, boolean directory) throws IOException
    {
        if(directory)
        {
            for(FTPFile child : ftp.listFiles(path))
            {
                if(child == null || child.getName().equals(".") || child.getName().equals(".."))
                    continue;
                delete(ftp, path + "/" + child.getName(), child.isDirectory());
            }
        }
        if(!(directory ? ftp.removeDirectory(path) : ftp.deleteFile(path)))
            throw new NetClient.NetException(NetClient.ERROR_ACCESS_DENIED, ftp.getReplyString().trim());
    }

    @Override
    public NetClient.Source open(String url, long offset) throws IOException
    {
        final NetUrl u = NetUrl.parse(url);
        final FTPClient ftp = connect(u);
        try
        {
            FTPFile file = stat(ftp, u.path());
            if(file.isDirectory())
                throw new NetClient.NetException(NetClient.ERROR_NOT_FOUND, "Not a file");
            // A restart offset of 0 reads the whole file; a larger one asks the server to start
            // the transfer there.
            ftp.setRestartOffset(offset);
            InputStream in = ftp.retrieveFileStream(u.path());
            if(in == null)
                throw new NetClient.NetException(NetClient.ERROR_IO, ftp.getReplyString().trim());
            // Closing the stream also drops the control connection, so the connection lives
            // exactly as long as the stream the caller must close.
            InputStream stream = new FilterInputStream(in)
            {
                @Override
                public void close() throws IOException
                {
                    super.close();
                    ftp.disconnect();
                }
            };
            // For a size of 1000 and an offset of 300 the length is 700. An offset past the end
            // gives 0, and an unknown (negative) size gives -1.
            return new NetClient.Source(stream, file.getSize() >= 0 ? Math.max(0, file.getSize() - offset) : -1, u.name());
        }
        catch (IOException e)
        {
            // The connection is closed here only on failure; on success it belongs to the stream.
            quit(ftp);
            throw e;
        }
    }
}
