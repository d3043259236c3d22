/*
 * One shared instance maps each name to its own Observable. Observers register per name, and
 * posting wraps the user info in a fresh map and notifies them synchronously.
 */
package com.peldavo.nplayer.utils;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Observer hub keyed by notification name. postNotification delivers on the posting thread, calling
 * each observer of that name with a HashMap holding "notificationName" and "userInfo".
 */
public class NotificationCenter {
    private static final NotificationCenter defaultCenter = new NotificationCenter();

    /**
     * Read and written only under this center's monitor.
     */
    private final HashMap<String, Notification> notifications = new HashMap<>();

    private static class Notification extends Observable {
        void post(Object data) {
            // notifyObservers does nothing unless setChanged was called first.
            setChanged();
            notifyObservers(data);
        }
    }

    public static NotificationCenter defaultCenter() {
        return defaultCenter;
    }

    public synchronized void addObserver(String name, Observer observer) {
        // The Observable for a name is created on first registration and is never removed, even
        // after its last observer leaves.
        Notification notification = notifications.get(name);
        if (notification == null) {
            notification = new Notification();
            notifications.put(name, notification);
        }
        notification.addObserver(observer);
    }

    public synchronized void removeObserver(String name, Observer observer) {
        Notification notification = notifications.get(name);
        if (notification != null) {
            notification.deleteObserver(observer);
        }
    }

    public void postNotification(String name, Object userInfo) {
        Notification notification;
        // Only the lookup is locked. Observers run outside this center's lock, so they may add or
        // remove observers here without blocking on it.
        synchronized (this) {
            notification = notifications.get(name);
        }
        // Posting a name that no one has ever observed does nothing.
        if (notification != null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("notificationName", name);
            data.put("userInfo", userInfo);
            notification.post(data);
        }
    }
}
