package com.peldavo.nplayer.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started in a new task when the device enters idle mode during playback: bringing an activity of
 * the app up takes it out of the idle state. It shows nothing and finishes at once (its manifest
 * theme is Theme.NoDisplay).
 */
public class MaskActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
