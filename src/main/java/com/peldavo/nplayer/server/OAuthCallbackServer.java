/*
 * Runs a loopback-only HTTP listener that answers each incoming request with a 302 redirect into
 * the nplayer-oauth scheme, carrying the request target from the request line. The constructor
 * only builds the background thread, and start sets running before starting it, because the thread
 * closes its socket and exits at once if running is still false. Connections are handled one at a
 * time: header lines are read up to the blank line, the first two tokens are taken, a redirect is
 * written and the connection is closed. stop clears running and closes the socket, which makes a
 * blocked accept throw so the loop re-checks the flag and ends.
 */
package com.peldavo.nplayer.server;

import com.peldavo.nplayer.utils.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;

public class OAuthCallbackServer {

    public static final String logTag = "a";

    private Thread thread = null;
    /**
     * Volatile because the caller's thread (start and stop) and the server thread both read and
     * write these fields.
     */
    private volatile ServerSocket serverSocket = null;
    private volatile boolean running = false;

    public OAuthCallbackServer(int port) throws IOException {
        createServerThread(port);
    }

    private void createServerThread(final int port) {

        Logger.logDebug(logTag, "init " + port);

        thread = new Thread() {  //background thread
            @Override
            public void run() {
                super.run();
                Logger.logError(logTag, "Thread Start : " + thread.isInterrupted());

                try {
                    // Bound to the loopback address, so only processes on the same device can
                    // connect; a backlog of 0 lets the platform pick its default queue length.
                    serverSocket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
                    // Covers stop running before the socket existed, when stop had no socket to
                    // close.
                    if (!running) {
                        serverSocket.close();
                        Logger.logError(logTag, "Thread Exit 3");
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.logError(logTag, "Thread Exit 1");
                    return;
                }
                while(running) {
                    Socket client = null;

                    try {
                        client = serverSocket.accept();
                        if (client == null) {
                            Logger.logError(logTag, "Thread Exit 2");

                            return;
                        }

                        Logger.logError(logTag, "Accept Client : " + client.toString());

                        // Sets a five-second read timeout: a client that sends nothing makes
                        // readLine throw after 5000 ms; the exception is caught below and the
                        // connection is still closed.
                        client.setSoTimeout(5000);
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                        PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(client.getOutputStream())), true);

                        try {
                            Logger.logError(logTag, "ReadLine START");

                            String input = "";
                            while (true) {
                                String inStr = in.readLine();
                                if (inStr == null) {
                                    break;
                                }

                                // Lines are joined with no separator, which is enough because only
                                // the first two tokens of the request line are used.
                                input += inStr;
                                Logger.logError(logTag, "ReadLine : " + inStr + " " + inStr.length());

                                // An empty line ends the HTTP header block, so a request body is
                                // never read.
                                if(inStr.equals("")) {
                                    break;
                                }
                            }

                            Logger.logError(logTag, "ReadLine END : " + input);

                            if (input != null && input.length() > 0) {

                                StringTokenizer httpHeaderLineTokenizer = new StringTokenizer(input);
                                String httpMethod = httpHeaderLineTokenizer.nextToken();
                                String httpQueryString = httpHeaderLineTokenizer.nextToken();

                                Logger.logError(logTag, "httpMethod : " + httpMethod);
                                Logger.logError(logTag, "httpQueryString : " + httpQueryString);

                                Logger.logDebug("ServerThread", "receive end");

                                String uri = "nplayer-oauth://" + httpQueryString;
                                sendRedirect(out, uri);

                                out.flush();
                            }
                        } catch (SocketException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Each connection is closed after one request, which matches the
                        // Connection: Close header sent in the redirect.
                        out.close();
                        in.close();
                        client.close();

                        Logger.logError(logTag, "close Client");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Logger.logError(logTag, "Thread Exit : " + thread.isInterrupted());
            }
        };
    }

    /**
     * Writes only a status line and headers with no body; the caller flushes.
     */
    private void sendRedirect(PrintWriter out, String url)
    {
        out.write("HTTP/1.1 302 Found\r\n");
        out.write("Date: Tue, 11 Jan 2011 13:09:20 GMT\r\n");
        out.write("Content-type: text/plain\r\n");
        out.write("Server: vinit\r\n");
        out.write("Location: " + url + "\r\n");
        // This header has no CRLF of its own; the next write ends it and adds the blank line that
        // closes the header block.
        out.write("Connection: Close");
        out.write("\r\n\r\n");
    }

    /**
     * Call at most once per instance: the thread is created only in the constructor, and starting
     * a Thread a second time throws IllegalThreadStateException.
     */
    public void start() {
        Logger.logDebug(logTag, "START !! ");
        running = true;
        if (thread != null) {
            thread.start();
        }
    }

    public void stop() {
        Logger.logDebug(logTag, "STOP !! ");
        running = false;
        // Closing the socket is what wakes the server thread out of accept; interrupt alone does
        // not unblock it.
        if (serverSocket != null && serverSocket.isBound()) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (thread != null) {
            thread.interrupt();
        }
    }
}
