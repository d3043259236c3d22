/*
 * Runs one DNS-SD browse and passes each service it finds through a resolve queue that handles one
 * service at a time before the listener hears of it. start registers the discovery listener, whose
 * onServiceFound calls resolve; resolve either starts a resolveService call or queues the service
 * while another is running. Each resolve callback calls next, which takes the following queued
 * service. stop marks the object stopped, empties the queue and unregisters discovery, and the
 * stopped flag also drops results already posted but not yet delivered. The pending monitor guards
 * both the queue and the resolving flag.
 */
package com.peldavo.nplayer.net;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.peldavo.nplayer.utils.Logger;

import java.util.ArrayDeque;

/**
 * Finds the services of one DNS-SD type (for example "_webdav._tcp") through Android's NsdManager.
 * Each service found is resolved before the listener hears of it, so getHost() and getPort() are
 * set. Set the listener and the service type before start(). Results reach the listener on the
 * thread that built this object (the main thread when that one has no Looper).
 */
public class NsdDiscovery {

    public interface Listener {
        void onServiceFound(NsdServiceInfo serviceInfo);
    }

    private static final String TAG = "NsdDiscovery";

    private final NsdManager nsdManager;
    private final Handler handler;
    private Listener listener;
    private String serviceType;
    private NsdManager.DiscoveryListener discoveryListener;

    // NsdManager resolves one service at a time; the others wait here.
    private final ArrayDeque<NsdServiceInfo> pending = new ArrayDeque<>();
    /**
     * True while a resolveService call is outstanding; read and written only under pending's lock.
     */
    private boolean resolving = false;
    /**
     * Volatile because the posted delivery runnable reads it on the handler's thread.
     */
    private volatile boolean stopped = false;

    public NsdDiscovery(Context context) {
        nsdManager = (NsdManager) context.getApplicationContext().getSystemService(Context.NSD_SERVICE);
        Looper looper = Looper.myLooper();
        // The Looper is captured here, so results always go to the queue of the thread that built
        // this object.
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void start() {
        // discoveryListener doubles as the running flag: a second start while discovery runs
        // returns without registering again.
        if (nsdManager == null || serviceType == null || discoveryListener != null)
            return;
        // Cleared so that starting again after stop delivers results again.
        stopped = false;
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String type, int errorCode) {
                Logger.logError(TAG, "start failed " + type + " " + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String type, int errorCode) {
                Logger.logError(TAG, "stop failed " + type + " " + errorCode);
            }

            @Override
            public void onDiscoveryStarted(String type) {
            }

            @Override
            public void onDiscoveryStopped(String type) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Lost services are ignored; a service reported twice is resolved and delivered
                // twice.
                resolve(serviceInfo);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }
        };
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    public void stop() {
        stopped = true;
        synchronized (pending) {
            pending.clear();
        }
        if (discoveryListener != null) {
            try {
                // stopServiceDiscovery throws IllegalArgumentException for a listener that is not
                // registered.
                nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (IllegalArgumentException e) {
                // discovery had already ended
            }
            // Cleared so a later start can register a new listener.
            discoveryListener = null;
        }
    }

    private void resolve(NsdServiceInfo serviceInfo) {
        synchronized (pending) {
            // Services found after stop are dropped rather than queued.
            if (stopped)
                return;
            if (resolving) {
                pending.add(serviceInfo);
                return;
            }
            resolving = true;
        }
        nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                Logger.logError(TAG, "resolve failed " + info.getServiceName() + " " + errorCode);
                // A failed resolve still moves the queue on; without this every later service
                // would wait forever.
                next();
            }

            @Override
            public void onServiceResolved(final NsdServiceInfo info) {
                // Posted to the handler because the resolve callback can run on a thread other
                // than the one that built this object.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!stopped && listener != null)
                            listener.onServiceFound(info);
                    }
                });
                // next runs on the callback thread right after posting, so the following resolve
                // does not wait for delivery.
                next();
            }
        });
    }

    private void next() {
        NsdServiceInfo info;
        synchronized (pending) {
            // Between this lock and resolve(info) a newly found service may start its own resolve
            // first; info then waits in the queue, so only one resolve still runs at a time.
            resolving = false;
            info = pending.poll();
        }
        if (info != null)
            resolve(info);
    }
}
