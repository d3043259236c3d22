/*
 * Stand-in for Google Play services' common API (com.google.android.gms.common), which is not to
 * be had here. Only the members the app calls.
 */
package com.google.android.gms.common;

public final class Scopes {
    public static final String DRIVE_FULL = "https://www.googleapis.com/auth/drive";

    private Scopes() {
    }
}
