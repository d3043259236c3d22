/*
 * Stand-in for Google Play services' common API (com.google.android.gms.common), which is not to
 * be had here. Only the members the app calls.
 */
package com.google.android.gms.common.api;

/** An OAuth scope, named by its URI. */
public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
