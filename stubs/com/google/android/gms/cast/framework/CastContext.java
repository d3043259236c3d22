/*
 * Stand-in for the Google Cast framework of Google Play services (com.google.android.gms.cast),
 * which is not to be had here. A plain Cast device session: it remembers what it is told (loaded
 * media, position, player state) and reports status back to the registered listeners. Only the
 * members the app calls.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouter;

/**
 * The process-wide Cast entry point. Call it on the main thread, as MediaRouter needs. Like the
 * real one it needs the app's OptionsProvider, named in the manifest; it adds this stand-in's
 * Cast device to MediaRouter.
 */
public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sharedInstance;

    private final CastOptions castOptions;
    private final SessionManager sessionManager;

    private CastContext(Context context) {
        castOptions = loadOptionsProvider(context).getCastOptions(context);
        sessionManager = new SessionManager(context);
        MediaRouter.getInstance(context).addProvider(new CastDeviceProvider(context));
    }

    private static OptionsProvider loadOptionsProvider(Context context) {
        String name = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            name = metaData != null ? metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY) : null;
        } catch (PackageManager.NameNotFoundException e) {
            // no package info: same as no provider
        }
        if (name == null) {
            throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider must be "
                    + "provided as a metadata in the AndroidManifest.xml with key " + OPTIONS_PROVIDER_CLASS_NAME_KEY + ".");
        }
        try {
            return (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to initialize CastContext.", e);
        }
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext(context.getApplicationContext());
        }
        return sharedInstance;
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
