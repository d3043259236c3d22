/*
 * Base for the server-entry popups: a cancelable dialog that ignores outside touches, which
 * subclasses fill with protocol fields, exposing the OK button, an input check and the built
 * ServerConfig.
 */
package com.peldavo.nplayer.menu.views;

import android.content.Context;
import android.view.View;

import com.peldavo.common.widget.PopupDialog;
import com.peldavo.nplayer.data2.ServerConfig;

public abstract class AddServerDialog extends PopupDialog {
    protected AddServerDialog(Context context, View parent, int layout) {
        super(context, parent, layout);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }
    public abstract View getOkButton();
    public abstract ServerConfig getServerEntry();
    public abstract boolean isInputValid();
}
