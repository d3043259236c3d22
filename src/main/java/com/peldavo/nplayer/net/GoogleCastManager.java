/*
 * Discovers Google Cast receivers through MediaRouter and reports them to a CastListener as
 * CastRoute objects. startScan fills the routes map from the routes the router already knows, then
 * registers callback with an active scan. From then on, additions, changes and removals keep the
 * map and the listener in step. stopScan undoes this and ends any Cast session. Because the map is
 * keyed by route id, each route is reported as added once until it is removed or the map is
 * cleared, and selectedRoute follows the router's select and unselect events.
 */
package com.peldavo.nplayer.net;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.peldavo.nplayer.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class GoogleCastManager {
    public interface CastListener {
        void onRouteAdded2(CastRoute route);
        void onRouteRemoved2(CastRoute route);
    }
    private Context context;
    private MediaRouter router;
    private MediaRouteSelector routeSelector;
    /**
     * Maps route id to wrapper; an id present here has already gone through onRouteAdded2 if a
     * listener was set at the time.
     */
    private Map<String, CastRoute> routes;
    private String appId;
    private CastListener listener;
    private MediaRouter.RouteInfo selectedRoute;
    private SessionManager sessionManager;

    public GoogleCastManager(Context context, String appId) {
        this.context = context;
        this.appId = appId;

        init();
    }

    /**
     * The selector asks for routes that support the Cast app with appId; scanExisting and the
     * callback registration both use it.
     */
    private void init() {
        routes = new HashMap<>();
        router = MediaRouter.getInstance(context);

        routeSelector = new MediaRouteSelector.Builder()
                .addControlCategory(
                        CastMediaControlIntent.categoryForCast(appId))
                .build();
    }

    /**
     * Keeps only routes that are not the default route, match the selector and are TVs or
     * speakers.
     */
    private void scanExisting(CastListener listener) {
        clearRoutes();

        for (MediaRouter.RouteInfo info : router.getRoutes()) {
            if (info.isDefault() || !info.matchesSelector(routeSelector) || !(info.getDeviceType() == MediaRouter.RouteInfo.DEVICE_TYPE_TV || info.getDeviceType() == MediaRouter.RouteInfo.DEVICE_TYPE_SPEAKER))
                continue;

            CastRoute route = new CastRoute(this.context, router, info);
            routes.put(info.getId(), route);

            if (listener != null) {
                listener.onRouteAdded2(route);
            }
        }
    }

    public void clearRoutes() {
        routes.clear();
    }

    /**
     * Ends the current Cast session with stopCasting true and forgets the session manager, which
     * startScan fetches again next time.
     */
    public void stopSession() {
        if (this.sessionManager != null) {
            this.sessionManager.endCurrentSession(true);
            this.sessionManager = null;
        }
        this.selectedRoute = null;
    }

    public void startScan(CastListener listener) {
        Logger.logError("GooglecastManager", "scanStart");
        clearRoutes();
        this.listener = listener;
        // Fetched again because stopScan sets router to null.
        this.router = MediaRouter.getInstance(this.context);

        scanExisting(listener);

        CastContext context = CastContext.getSharedInstance(this.context);
        this.sessionManager = context.getSessionManager();

        // The active scan lasts until stopScan removes this callback.
        router.addCallback(this.routeSelector, callback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    public void stopScan() {
        // Besides stopping discovery, this ends any current Cast session through stopSession.
        this.router.removeCallback(callback);
        this.listener = null;
        this.router = null;

        clearRoutes();
        stopSession();
    }

    private final MediaRouter.Callback callback = new MediaRouter.Callback() {

        @Override
        public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
        }

        @Override
        public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
        }

        @Override
        public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            Logger.logError("GooglecastManager", "onRouteAdded : " + route.getId() + " " + route.getName());
            // Unlike scanExisting, this applies only the TV-or-speaker test, and the listener
            // hears about the route before it goes into the map.
            if (route.getDeviceType() == MediaRouter.RouteInfo.DEVICE_TYPE_TV || route.getDeviceType() == MediaRouter.RouteInfo.DEVICE_TYPE_SPEAKER) {
                if (routes.get(route.getId()) == null) {
                    CastRoute newRoute = new CastRoute(context, router, route);
                    if (listener != null) {
                        listener.onRouteAdded2(newRoute);
                    }

                    routes.put(route.getId(), newRoute);
                }
            }
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            // A changed route that is not yet in the map is added just as in onRouteAdded; routes
            // already in the map are neither updated nor reported again.
            if (route.getDeviceType() == MediaRouter.RouteInfo.DEVICE_TYPE_TV || route.getDeviceType() == MediaRouter.RouteInfo.DEVICE_TYPE_SPEAKER) {
                if (routes.get(route.getId()) == null) {
                    CastRoute newRoute = new CastRoute(context, router, route);
                    if (listener != null) {
                        listener.onRouteAdded2(newRoute);
                    }

                    routes.put(route.getId(), newRoute);
                }
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            // Only routes this manager added are reported as removed; any other route is ignored.
            String id = route.getId();

            CastRoute newRoute = routes.get(id);
            if (newRoute != null) {
                routes.remove(id);

                if (listener != null) {
                    listener.onRouteRemoved2(newRoute);
                }
            }

        }

        @Override
        public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            selectedRoute = route;
        }

        // Clears selectedRoute only when the unselected route is the one recorded, comparing by
        // id.
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            if(selectedRoute != null) {
                if(selectedRoute.getId().equals(route.getId()))
                    selectedRoute = null;
            }
        }
    };
}
