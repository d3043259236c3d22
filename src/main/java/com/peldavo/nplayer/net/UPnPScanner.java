/*
 * Finds UPnP devices of one type on the local network, keeps the set of devices that parsed
 * successfully, and tells ScannerListeners as devices are added or removed. A search thread
 * fetches each location's description and hands it to onAddDevice, which posts to mHandler. Each
 * description then becomes a UPnPDevice held in mPendingDevices until it reports success or error,
 * and each success joins mDevices once. The methods named with Native keep their state in plain
 * fields: the filter string, and a searching flag that start sets and stop clears. After release
 * clears the sets and nulls mHandler, no more devices are added or removed.
 */
package com.peldavo.nplayer.net;

import android.os.Handler;

import com.peldavo.nplayer.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;

public class UPnPScanner {
    // No native UPnP library comes with the app: the search runs here, through the LAN discovery
    // (UPnPDiscovery's SSDP search), and each device found is reported by its description.
    private String filterCriteria = "urn:schemas-upnp-org:device:MediaRenderer:1";
    /**
     * Volatile because the search thread reads it while start and stop set it from another thread.
     * It is checked before each location, so stop ends a search at the next device rather than at
     * once.
     */
    private volatile boolean searching = false;

    private long newNativeContext() {
        return 1;
    }

    private void releaseNativeContext() {
        stopNative();
    }

    private String getFilterCriteriaNative() {
        return filterCriteria;
    }

    private void setFilterCriteriaNative(String filterCriteria) {
        this.filterCriteria = filterCriteria;
    }

    private void stopNative() {
        searching = false;
    }

    private void startNative() {
        searching = true;
        refreshNative();
    }

    /**
     * Searches for devices of the filter criteria type on a thread of its own. The description
     * handed on carries the URL it was read from as its URLBase, so the device's relative
     * control URLs resolve against it.
     */
    private void refreshNative() {
        // The criteria are read once, up front, so a setFilterCriteria during a search applies
        // only to the next search.
        final String searchTarget = filterCriteria;
        new Thread(new Runnable() {
            public void run() {
                try {
                    for (String location : UPnPDiscovery.search(searchTarget, null)) {
                        // refresh also reaches this loop without setting searching, so while the
                        // scanner is stopped its results are dropped here.
                        if (!searching)
                            return;
                        try {
                            String description = UPnPDiscovery.fetch(location);
                            // When the root has no URLBase, one holding the location is inserted
                            // right after the opening root tag. Each '&' is written as &amp; so
                            // the XML stays valid, and quoteReplacement stops a '$' or '\\' in the
                            // location from being read as a group reference.
                            if (!description.contains("<URLBase>"))
                                description = description.replaceFirst("(<root[^>]*>)", "$1<URLBase>" + Matcher.quoteReplacement(location.replace("&", "&amp;")) + "</URLBase>");
                            onAddDevice(description);
                        } catch (IOException e) {
                            Logger.logError("UPnPScanner", location + " : " + e.getMessage());
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    Logger.logError("UPnPScanner", "search failed : " + e.getMessage());
                }
            }
        }, "UPnPScanner").start();
    }

    /**
     * Non-zero until release, which sets it to 0; a second release, or finalize after one, then
     * skips releaseNativeContext.
     */
    private long mNativeContext;
    private ArrayList<ScannerListener> mListeners;
    /**
     * Bound to the constructing thread's Looper; every event-driven change to mDevices and
     * mPendingDevices, and every listener call, runs there. It is read and nulled under the
     * UPnPScanner.class lock, which all scanners share.
     */
    private Handler mHandler;
    private HashSet<UPnPDevice> mDevices;
    /**
     * Devices still parsing their description; the set holds a reference to each one until its
     * DeviceListener reports back.
     */
    private HashSet<UPnPDevice> mPendingDevices;

    public interface ScannerListener {
        void onDeviceAdded(UPnPDevice device);

        void onDeviceRemoved(UPnPDevice device);
    }

    /**
     * Makes two hops through mHandler: one to build the device on the Looper thread, and one when
     * its DeviceListener reports. Whether a device already counts as added depends on UPnPDevice's
     * equals and hashCode, which HashSet uses.
     */
    protected void onAddDevice(final String description) {
        synchronized (UPnPScanner.class) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        final UPnPDevice device = new UPnPDevice(description, new UPnPDevice.DeviceListener() {
                            public void onSuccess(final UPnPDevice device) {
                                synchronized (UPnPScanner.class) {
                                    if (mHandler != null) {
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                mPendingDevices.remove(device);

                                                /* Check if we have already added the device */
                                                if (!mDevices.contains(device)) {
                                                    mDevices.add(device);
                                                    for (ScannerListener l : mListeners)
                                                        l.onDeviceAdded(device);
                                                }
                                            }
                                        });
                                    }
                                }
                            }

                            public void onError(final UPnPDevice device, final String domain, final int err_code, final String desc) {
                                synchronized (UPnPScanner.class) {
                                    if (mHandler != null) {
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                mPendingDevices.remove(device);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        mPendingDevices.add(device);
                    }
                });
            }
        }
    }

    /**
     * udnAndType is matched case-insensitively against "<udn>::<type>". Listeners hear of the
     * removal before the device leaves the set, and only the first match is removed; the break
     * right after remove keeps the iterator from being used again.
     */
    protected void onRemoveDevice(final String udnAndType) {
        synchronized (UPnPScanner.class) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        Iterator<UPnPDevice> i = mDevices.iterator();

                        while (i.hasNext()) {
                            UPnPDevice device = i.next();

                            if (udnAndType.equalsIgnoreCase(device.getUdn() + "::" + device.getType())) {
                                for (ScannerListener l : mListeners)
                                    l.onDeviceRemoved(device);

                                mDevices.remove(device);
                                break;
                            }
                        }
                    }
                });
            }
        }
    }

    public UPnPScanner() {
        mListeners = new ArrayList<ScannerListener>();
        mHandler = new Handler();
        mDevices = new HashSet<UPnPDevice>();
        mPendingDevices = new HashSet<UPnPDevice>();
        mNativeContext = newNativeContext();
    }

    public void addListener(ScannerListener listener) {
        mListeners.add(listener);
    }

    /**
     * Runs on the caller's thread, unlike the posted updates, and tells no listener.
     */
    public void clear() {
        mPendingDevices.clear();
        mDevices.clear();
    }

    /**
     * Runs release if the scanner is collected without one; release guards its stop step against
     * running twice.
     */
    @Override
    protected void finalize() {
        /* Make sure we release the resource */
        release();
    }

    /**
     * A copy, so the caller can keep or change it without touching the scanner's set.
     */
    public ArrayList<UPnPDevice> getDevices() {
        return new ArrayList<UPnPDevice>(mDevices);
    }

    public String getFilterCriteria() {
        return getFilterCriteriaNative();
    }

    public void refresh() {
        refreshNative();
    }

    /**
     * Cancels posted work and nulls mHandler under the class lock, so a search still running finds
     * no handler and its results go nowhere. The searching flag is then cleared through
     * releaseNativeContext.
     */
    public void release() {
        clear();

        synchronized (UPnPScanner.class) {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
            mHandler = null;
        }


        if (mNativeContext != 0) {
            releaseNativeContext();
            mNativeContext = 0;
        }
    }

    public void removeListener(ScannerListener listener) {
        mListeners.remove(listener);
    }

    public void setFilterCriteria(String filterCriteria) {
        setFilterCriteriaNative(filterCriteria);
    }

    /**
     * Sets searching and starts a new search thread; calling it again while a search runs starts a
     * second thread.
     */
    public void start() {
        startNative();
    }

    public void stop() {
        stopNative();
    }
}
