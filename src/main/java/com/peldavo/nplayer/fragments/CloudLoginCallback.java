/*
 * Receives the authorization code from the cloud login dialog and shows the fragment's loading
 * indicator. It then exchanges the code through the OAuth2 object, passing the result to an
 * OAuthLoginListener that reads this object's fields.
 */
package com.peldavo.nplayer.fragments;

import com.peldavo.nplayer.data2.ServerConfig;
import com.peldavo.nplayer.menu.views.CloudLoginFragment;
import com.peldavo.nplayer.net.OAuth2;
import com.peldavo.nplayer.utils.Logger;

class CloudLoginCallback implements CloudLoginFragment.AuthCodeListener {

    final NetworkFragmentV2 fragment;
    final OAuth2 auth;
    /**
     * Null when a new account is being added, as in every loginCloud call in NetworkFragmentV2.
     */
    final ServerConfig server;
    final String cloudName;

    CloudLoginCallback(NetworkFragmentV2 fragment, OAuth2 auth, ServerConfig server, String cloudName) {
        this.fragment = fragment;
        this.auth = auth;
        this.server = server;
        this.cloudName = cloudName;
    }

    @Override
    public void onCodeReceived(String code) {
        Logger.logError(NetworkFragmentV2.TAG2, "onSuccess : " +code);
        fragment.netListView.showLoading();

        auth.login(code, new OAuthLoginListener(this));
    }
}
