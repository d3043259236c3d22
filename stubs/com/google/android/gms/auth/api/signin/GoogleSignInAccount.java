/*
 * Stand-in for Google Sign-In of Google Play services (com.google.android.gms.auth), which is
 * not to be had here: no sign-in service is rebuilt, so no account is ever signed in. Only the
 * members the app calls.
 */
package com.google.android.gms.auth.api.signin;

/** A signed-in account; only a sign-in service makes one, and none is present here. */
public abstract class GoogleSignInAccount {
    public abstract String getDisplayName();

    public abstract String getServerAuthCode();
}
