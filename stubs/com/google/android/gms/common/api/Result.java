/*
 * Stand-in for Google Play services' common API (com.google.android.gms.common), which is not to
 * be had here. Only the members the app calls.
 */
package com.google.android.gms.common.api;

/** The outcome of a request, carrying its status. */
public interface Result {
    Status getStatus();
}
