/*
 * Keeps the OAuth callback server listening on port 15225 for the lifetime of this Android
 * service: onCreate builds and starts it, and onDestroy stops it and drops the reference. Binding
 * returns a LocalBinder through which in-process callers reach the service instance. On Android
 * 8.0 and later, when the app also targets that level, the service runs in the foreground with a
 * notification from AppSettings2. Removing the app's task stops the service, which leads to
 * onDestroy and so to stopping the server.
 */
package com.peldavo.nplayer.server;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.utils.Logger;

import java.io.IOException;

public class OAuthCallbackServerService extends Service {

    public static final String serviceName = OAuthCallbackServerService.class.getName();
    private OAuthCallbackServer server;
    private final IBinder binder = new LocalBinder();

    private void startServer(){
        if(server != null) {
            server.start();
        }
    }

    private void stopServer(){
        if(server != null) {
            server.stop();
        }

        // Cleared after stopping so a repeated call finds no server and does nothing.
        server = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    public class LocalBinder extends Binder {
        public OAuthCallbackServerService getService() {
            return OAuthCallbackServerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logError(serviceName, "onCreate");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
                startForeground(107, AppSettings2.getForegroundNotification(this));
            }
        }

        try
        {
            server = new OAuthCallbackServer(15225);
            startServer();
        }
        catch(IOException ex) {
            ex.printStackTrace();
            Logger.logDebug(serviceName, "ServerThread Create Failed");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logError(serviceName, "onDestroy");
        stopServer();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Ends the started state; once no client is bound, the system calls onDestroy, which stops
        // the server.
        stopSelf();
    }
}
