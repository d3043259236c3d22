/*
 * Stand-in for the Google Cast framework of Google Play services (com.google.android.gms.cast),
 * which is not to be had here. A plain Cast device session: it remembers what it is told (loaded
 * media, position, player state) and reports status back to the registered listeners. Only the
 * members the app calls.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts a session when a Cast route (one whose control filters name a Cast category) is selected
 * in MediaRouter, and ends it when that route is unselected or endCurrentSession is called.
 * Listeners hear of it on the main thread.
 */
public class SessionManager {
    /** Held: MediaRouter keeps its instances only weakly, and their callbacks with them. */
    private final MediaRouter router;
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession currentSession;

    private final MediaRouter.Callback routerCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (!isCastRoute(route)) {
                return;
            }
            CastSession session = new CastSession(route.getId());
            for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
                listener.onSessionStarting(session);
            }
            currentSession = session;
            for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
                listener.onSessionStarted(session, session.sessionId);
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (currentSession != null && currentSession.routeId.equals(route.getId())) {
                endSession(false);
            }
        }
    };

    SessionManager(Context context) {
        router = MediaRouter.getInstance(context);
        router.addCallback(MediaRouteSelector.EMPTY, routerCallback, MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS);
    }

    private static boolean isCastRoute(MediaRouter.RouteInfo route) {
        for (IntentFilter filter : route.getControlFilters()) {
            for (int i = 0; i < filter.countCategories(); i++) {
                if (filter.getCategory(i).startsWith(CastMediaControlIntent.CATEGORY_CAST)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addSessionManagerListener(SessionManagerListener<CastSession> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public <T extends CastSession> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    /** The session now running, or null. */
    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /**
     * Ends the session and unselects its route. With stopCasting the device also stops playing
     * what it was given.
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        endSession(stopCasting);
        if (router.getSelectedRoute().getId().equals(session.routeId)) {
            router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
    }

    private void endSession(boolean stopCasting) {
        CastSession session = currentSession;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(session);
        }
        currentSession = null;
        if (stopCasting) {
            session.getRemoteMediaClient().stop();
        }
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnded(session, 0);
        }
    }
}
