/*
 * Stand-in for Google Play services' common API (com.google.android.gms.common), which is not to
 * be had here. Only the members the app calls.
 */
package com.google.android.gms.common.api;

/** Names a Play services API that a GoogleApiClient is built with; O is its options type. */
public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
