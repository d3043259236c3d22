/*
 * Stand-in for the Google Cast framework of Google Play services (com.google.android.gms.cast),
 * which is not to be had here. A plain Cast device session: it remembers what it is told (loaded
 * media, position, player state) and reports status back to the registered listeners. Only the
 * members the app calls.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

/**
 * Publishes this stand-in's Cast device to MediaRouter as a TV route, once a discovery request
 * asks for Cast receiver apps; the route takes each receiver app asked for. Selecting it starts a
 * session (SessionManager), whose media client is the device's player.
 */
class CastDeviceProvider extends MediaRouteProvider {
    static final String ROUTE_ID = "cast-device";
    static final String ROUTE_NAME = "Cast device";

    private final IntentFilter categories = new IntentFilter();

    CastDeviceProvider(Context context) {
        super(context);
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        if (request == null) {
            return;
        }
        boolean added = false;
        for (String category : request.getSelector().getControlCategories()) {
            if (category.startsWith(CastMediaControlIntent.CATEGORY_CAST) && !categories.hasCategory(category)) {
                categories.addCategory(category);
                added = true;
            }
        }
        if (!added) {
            return;
        }
        MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(ROUTE_ID, ROUTE_NAME)
                .addControlFilter(new IntentFilter(categories))
                .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setEnabled(true)
                .build();
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        return ROUTE_ID.equals(routeId) ? new RouteController() {
        } : null;
    }
}
