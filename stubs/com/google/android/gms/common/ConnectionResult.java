/*
 * Stand-in for Google Play services' common API (com.google.android.gms.common), which is not to
 * be had here. Only the members the app calls.
 */
package com.google.android.gms.common;

/** Why a connection to Play services failed. */
public final class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
