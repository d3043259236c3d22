package com.peldavo.nplayer.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Shows the images of a list one at a time, starting at "start_index". The list comes as the
 * player's play list: a JSON array of {"url", "fileName", ...} in "json_items", or in the file
 * "uri_json_items" points at. Previous and next (buttons, or the left and right keys) step through
 * it.
 */
public class ImageViewerActivity extends AppCompatActivity {
    private final ArrayList<String> urls = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    private int index;
    private ImageView imageView;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        imageView = findViewById(R.id.image_view);
        titleText = findViewById(R.id.text_title);
        findViewById(R.id.btn_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(index - 1);
            }
        });
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(index + 1);
            }
        });

        String json = getIntent().getStringExtra("json_items");
        Uri uri = getIntent().getParcelableExtra("uri_json_items");
        if (json == null && uri != null) {
            json = AppSettings2.readJsonItems(uri);
        }
        try {
            JSONArray items = new JSONArray(json != null ? json : "[]");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                urls.add(item.getString("url"));
                names.add(item.optString("fileName", Util.getFileName(item.getString("url"))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (urls.isEmpty()) {
            finish();
            return;
        }
        int start = savedInstanceState != null ? savedInstanceState.getInt("index") : getIntent().getIntExtra("start_index", 0);
        show(start);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("index", index);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            show(index - 1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            show(index + 1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Indices outside the list are ignored. */
    private void show(final int position) {
        if (position < 0 || position >= urls.size()) {
            return;
        }
        index = position;
        titleText.setText(String.format("%s (%d/%d)", names.get(position), position + 1, urls.size()));
        findViewById(R.id.btn_prev).setEnabled(position > 0);
        findViewById(R.id.btn_next).setEnabled(position < urls.size() - 1);
        imageView.setImageDrawable(null);
        final String url = urls.get(position);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(url, Math.max(metrics.widthPixels, metrics.heightPixels));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (index == position && !isFinishing()) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }, "ImageViewer").start();
    }

    /** A local file is read in place, anything else through its URL; null when it can't be read. */
    static Bitmap decode(String url, int maxSize) {
        if (url.startsWith("file://") || url.startsWith("/")) {
            String path = Util.urlDecoding(url.replace("file://", ""), "UTF-8");
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSize) {
                options.inSampleSize *= 2;
            }
            return new File(path).exists() ? BitmapFactory.decodeFile(path, options) : null;
        }
        InputStream in = null;
        try {
            in = new URL(url).openStream();
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
