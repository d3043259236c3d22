/*
 * Wraps one MediaRouter route as a NetworkDevice: selecting it hands the route to the router,
 * ending a session goes through the shared Cast session manager, and the name and id come straight
 * from the route.
 */
package com.peldavo.nplayer.net;

import android.content.Context;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;

public class CastRoute implements NetworkDevice {
    private MediaRouter.RouteInfo route;
    private MediaRouter router;
    private Context context;

    public CastRoute(Context context, MediaRouter router, MediaRouter.RouteInfo route) {
        this.context = context;
        this.router = router;
        this.route = route;
    }

    public void selectRoute() {
        router.selectRoute(route);
    }

    /**
     * Ends whatever Cast session is current, with stopCasting true so the receiver stops playing
     * as well; it does not check that the session belongs to this route.
     */
    public void endSession() {
        CastContext context = CastContext.getSharedInstance(this.context);
        SessionManager sessionManager = context.getSessionManager();
        if (sessionManager != null) {
            sessionManager.endCurrentSession(true);
        }
    }

    @Override
    public int getDeviceType() {
        return 2;
    }

    @Override
    public String getFriendlyName() {
        return this.route.getName();
    }

    @Override
    public String getId() {
        // The id is also the key under which GoogleCastManager stores this wrapper.
        return this.route.getId();
    }
}
