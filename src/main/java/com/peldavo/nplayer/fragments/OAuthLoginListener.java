/*
 * Handles the result of exchanging a cloud login code. On success it reads id, title, url and type
 * from the JSON and finds the target server: the one passed in, else a stored server with the same
 * id, else a new entry. It writes the fields, inserts or updates the row, and pushes a list for
 * the server on the fragment. Errors hide the loading indicator and show an alert.
 */
package com.peldavo.nplayer.fragments;

import com.peldavo.nplayer.data2.ServerConfig;
import com.peldavo.nplayer.net.OAuth2;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

class OAuthLoginListener implements OAuth2.OnOAuth2Listener {
    final CloudLoginCallback callback;

    OAuthLoginListener(CloudLoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(OAuth2 oauth2, String errorType, int errCode, String errMessage) {
        Logger.logError(NetworkFragmentV2.TAG2, "onError OAuth2 " + errCode);
        callback.fragment.netListView.hideLoading();

        // The alert reads "message(code)", for example "Bad request(400)". A 401 uses a fixed
        // string instead.
        String message = String.format("%s(%d)", errMessage, errCode);
        if (errCode == 401) {
            message = callback.fragment.getResources().getString(R.string.error_code_401);
        }
        Util.showAlert(callback.fragment.getContext(), message);
    }

    @Override
    public void onLogin(OAuth2 oauth2, JSONObject obj) {
        ServerConfig info = callback.server;
        callback.fragment.netListView.hideLoading();

        // A missing key throws JSONException before any database change. Only the stack trace is
        // printed and the add menu stays open.
        try {
            String id = obj.getString("id");
            String title = obj.getString("title");
            String url = obj.getString("url");
            String type = obj.getString("type");

            // Looking up by id means signing in again to an account already stored updates its row
            // instead of adding a second one.
            if(info == null) {
                info = callback.fragment.getDBCtrl().getServerById(id);
            }

            FileListFragment fragment;
            if(info == null) {
                info = new ServerConfig();

                info.setTitle(title);
                info.setAddress(url);
                info.setType(type);
                info.setId(id);
                long index = callback.fragment.getDBCtrl().insertServerInfo(info);
                // -1 is treated as not stored: nothing is pushed, but the add menu still closes
                // below.
                if(index != -1) {
                    info.setIndex(index);
                    callback.fragment.selectedNetItem = callback.fragment.getServerInfoToNetItem(info);
                    fragment = callback.fragment.createListFragemt(callback.fragment.selectedNetItem.getDisplayName(), callback.fragment.selectedNetItem.getUrl(), null);
                    fragment.setUseRecentPlayInfoHighlight(true);

                    callback.fragment.push(fragment);
                }
            } else {
                info.setId(id);
                info.setTitle(title);
                info.setAddress(url);
                info.setType(type);
                callback.fragment.getDBCtrl().updateServerInfo(info.getIndex(), info);

                callback.fragment.selectedNetItem = callback.fragment.getServerInfoToNetItem(info);
                // getServerInfoToNetItem returns null when building the JSON fails, and then no
                // list is pushed.
                if(callback.fragment.selectedNetItem != null) {
                    fragment = callback.fragment.createListFragemt(callback.fragment.selectedNetItem.getDisplayName(), callback.fragment.selectedNetItem.getUrl(), null);
                    fragment.setUseRecentPlayInfoHighlight(true);
                    callback.fragment.push(fragment);
                }
            }

            if(callback.fragment.addServerMenu != null) {
                callback.fragment.addServerMenu.dismiss();
                callback.fragment.addServerMenu = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.logError(NetworkFragmentV2.TAG2, "onLogin OAuth2 " + obj.toString());
    }
}
