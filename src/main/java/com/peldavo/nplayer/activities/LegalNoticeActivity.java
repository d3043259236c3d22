package com.peldavo.nplayer.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.peldavo.nplayer.pro.R;

/**
 * Shows the notices of the open-source software the app includes.
 */
public class LegalNoticeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_notice);
        setTitle(R.string.pref_legal_notice);
    }
}
