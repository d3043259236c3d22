package com.peldavo.nplayer.net;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.peldavo.nplayer.AppSettings2;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * sftp:// through JSch, with the URL's user and password. A refused login reports -18. A server's
 * host key is kept in the app's known_hosts on the first connection; a later, different key is
 * refused.
 */
class SftpProtocol implements NetClient.Protocol
{
    static final int ERROR_AUTHENTICATION_FAILED = -18;
    /**
     * Milliseconds, used for both the session and the channel connect.
     */
    private static final int TIMEOUT = 15000;

    static ChannelSftp connect(NetUrl url) throws IOException
    {
        Session session = null;
        try
        {
            File knownHosts = new File(AppSettings2.getApplicationContext().getFilesDir(), "known_hosts");
            // Creates an empty file on first use so JSch has a known_hosts file to read and add
            // to.
            knownHosts.createNewFile();
            JSch jsch = new JSch();
            jsch.setKnownHosts(knownHosts.getPath());
            session = jsch.getSession(url.user, url.host, url.port(22));
            session.setPassword(url.password);
            // A port other than 22 uses the bracketed known_hosts form, e.g. port 2222 gives
            // "[host]:2222", so the lookup finds keys saved for that port.
            String hostName = url.port(22) == 22 ? url.host : "[" + url.host + "]:" + url.port(22);
            // With no stored key, checking is "no", so JSch accepts and records the new key; once
            // a key is stored, "yes" makes a different key fail the connect.
            session.setConfig("StrictHostKeyChecking", jsch.getHostKeyRepository().getHostKey(hostName, null).length > 0 ? "yes" : "no");
            // Public-key login is not tried; only password and keyboard-interactive are.
            session.setConfig("PreferredAuthentications", "password,keyboard-interactive");
            session.connect(TIMEOUT);
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(TIMEOUT);
            return channel;
        }
        catch (JSchException e)
        {
            // session is null only when getSession itself failed; otherwise the half-opened
            // session is closed here.
            if(session != null)
                session.disconnect();
            String message = String.valueOf(e.getMessage());
            // Login failures are told apart by JSch's message text, since they share the exception
            // type with network errors.
            if(message.startsWith("Auth fail") || message.startsWith("Auth cancel"))
                throw new NetClient.NetException(ERROR_AUTHENTICATION_FAILED, message);
            throw new NetClient.NetException(NetClient.ERROR_IO, message);
        }
    }

    static void disconnect(ChannelSftp channel)
    {
        try
        {
            channel.disconnect();
            // The session is closed as well, since each channel here has a session of its own.
            channel.getSession().disconnect();
        }
        catch (JSchException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers can either throw it or just read
     * its code.
     */
    static NetClient.NetException failure(SftpException e)
    {
        if(e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE)
            return new NetClient.NetException(NetClient.ERROR_NOT_FOUND, e.getMessage());
        if(e.id == ChannelSftp.SSH_FX_PERMISSION_DENIED)
            return new NetClient.NetException(NetClient.ERROR_ACCESS_DENIED, e.getMessage());
        return new NetClient.NetException(NetClient.ERROR_IO, e.getMessage());
    }

    private static int codeOf(IOException e)
    {
        return e instanceof NetClient.NetException ? ((NetClient.NetException) e).code : NetClient.ERROR_IO;
    }

    @Override
    public boolean list(String url, NetClient.Output out)
    {
        NetUrl u = NetUrl.parse(url);
        ChannelSftp sftp = null;
        try
        {
            sftp = connect(u);
            // path() is the decoded path, "/" at the top; the encoded form is used only to build
            // child URLs.
            Vector<?> entries = sftp.ls(u.path());
            for(Object o : entries)
            {
                if(out.isCancelled())
                    return false;
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
                String name = entry.getFilename();
                if(name.equals(".") || name.equals(".."))
                    continue;
                SftpATTRS attrs = entry.getAttrs();
                // getMTime is in seconds and is scaled to milliseconds.
                out.item(NetClient.describe(name, u.child(name), attrs.isDir(), attrs.getSize(), attrs.getMTime() * 1000L));
            }
            return true;
        }
        catch (SftpException e)
        {
            // The mapped code is reported with the server's own message.
            out.error(url, failure(e).code, e.getMessage());
            return false;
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
            // Runs on every exit, including cancellation, so the session always closes.
            if(sftp != null)
                disconnect(sftp);
        }
    }

    @Override
    public JSONObject remove(String url, NetClient.Output out)
    {
        NetUrl u = NetUrl.parse(url);
        ChannelSftp sftp = null;
        try
        {
            sftp = connect(u);
            // A missing path makes stat throw SSH_FX_NO_SUCH_FILE, which failure maps to
            // ERROR_NOT_FOUND; the description is built before anything is deleted.
            SftpATTRS attrs = sftp.stat(u.path());
            JSONObject json = NetClient.describe(u.name(), url, attrs.isDir(), attrs.getSize(), attrs.getMTime() * 1000L);
            delete(sftp, u.path(), attrs.isDir());
            return json;
        }
        catch (SftpException e)
        {
            out.error(url, failure(e).code, e.getMessage());
            return null;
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
            if(sftp != null)
                disconnect(sftp);
        }
    }

    private static void delete(ChannelSftp sftp, String path, boolean directory) throws SftpException
    {
        // A directory is emptied depth-first and then removed with rmdir, so it is empty by then.
        if(!directory)
        {
            sftp.rm(path);
            return;
        }
        for(Object o : sftp.ls(path))
        {
            ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
            if(entry.getFilename().equals(".") || entry.getFilename().equals(".."))
                continue;
            // The child path joins the decoded parent path and the entry's name as the server gave
            // it.
            delete(sftp, path + "/" + entry.getFilename(), entry.getAttrs().isDir());
        }
        sftp.rmdir(path);
    }

    @Override
    public NetClient.Source open(String url, long offset) throws IOException
    {
        NetUrl u = NetUrl.parse(url);
        // Outside the try: if connect fails there is no session to close.
        final ChannelSftp sftp = connect(u);
        try
        {
            SftpATTRS attrs = sftp.stat(u.path());
            if(attrs.isDir())
                throw new NetClient.NetException(NetClient.ERROR_NOT_FOUND, "Not a file");
            // The third argument starts the read at offset; e.g. a size of 5000 and an offset of
            // 2000 report 3000 bytes, and an offset past the end reports 0.
            InputStream in = sftp.get(u.path(), null, offset);
            InputStream stream = new FilterInputStream(in)
            {
                @Override
                public void close() throws IOException
                {
                    super.close();
                    // Closing the returned stream is what ends the SSH session, so the caller must
                    // close it.
                    disconnect(sftp);
                }
            };
            return new NetClient.Source(stream, Math.max(0, attrs.getSize() - offset), u.name());
        }
        catch (SftpException e)
        {
            // Until the stream is handed back, nothing else will close the session, so it is
            // closed here.
            disconnect(sftp);
            throw failure(e);
        }
        catch (IOException e)
        {
            disconnect(sftp);
            throw e;
        }
    }
}
