package com.peldavo.nplayer.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.peldavo.nplayer.activities.NPlayerActivity;
import com.peldavo.nplayer.data2.PlaybackConfig;
import com.peldavo.nplayer.data2.PlaybackConfigCache;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class VideoInfoView extends RelativeLayout implements Observer {
    public final String tag = VideoInfoView.class.getName();
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Shared by setCurrentItem, the page-finished callback and update; replaced by the cached
     * config on each notification.
     */
    private PlaybackConfig currentItem;
    /**
     * setCurrentItem pushes progress only once this is true; an item set earlier is pushed from
     * onPageFinished.
     */
    private boolean pageLoaded;

    public VideoInfoView(Context context) {
        super(context);
        init();
    }

    public VideoInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Registered for the life of the object; it is removed only in finalize.
        NotificationCenter.defaultCenter().addObserver("onCompletion", this);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_info_view, this);

        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.web_view);
        // 0 is fully transparent, so the layout behind shows through the page.
        webView.setBackgroundColor(0);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/video_info.html");
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageLoaded = true;

                // Posting defers the push until after the current callback returns, on this
                // thread's looper.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentItem != null) {
                            updateProgress(currentItem);
                        }

                    }
                });
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads handle the same scheme, so the play link works whichever one the
                // platform calls. 4096 is the request code the hosting activity sees in its
                // result, and the cast requires an Activity context.
                if (request.getUrl().toString().startsWith("cmd://play") == true) {
                    Intent intent;
                    intent = new Intent(getContext(), NPlayerActivity.class);
                    ((Activity) getContext()).startActivityForResult(intent, 4096);
                    ((Activity) getContext()).overridePendingTransition(0, 0);

                    return true;

                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("cmd://play")) {
                    Intent intent = new Intent(getContext(), NPlayerActivity.class);
                    ((Activity) getContext()).startActivityForResult(intent, 4096);
                    ((Activity) getContext()).overridePendingTransition(0, 0);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };

        webView.setWebViewClient(webViewClient);

        hideProgressBar();
    }

    private void unregisterObserver() {
        NotificationCenter.defaultCenter().removeObserver("onCompletion", this);
    }

    /**
     * Sends up to two values as quoted strings. The fraction watched is sent only when position is
     * positive; for example, position 30000 of duration 120000 gives '0.25'. The formatted
     * position is sent only when duration is positive.
     */
    private void updateProgress(PlaybackConfig item) {
        if (item.getPosition() > 0) {
            // evaluateJavascript exists from KitKat on; older versions run the same script as a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript("setProgress('" + ((double) item.getPosition()/item.getDuration()) + "');", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
            } else {
                webView.loadUrl("javascript:setProgress('"+ ((double) item.getPosition()/item.getDuration()) + "');");
            }
        }

        if (item.getDuration() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript("setPlaybackTime('"+ Util.timeToPlayerString(item.getPosition()) + "');", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
            } else {
                webView.loadUrl("javascript:setPlaybackTime('"+ Util.timeToPlayerString(item.getPosition()) + "');");
            }

        }
    }

    /** The item whose progress the page shows: sent now if the page is loaded, else when it is. */
    public void setCurrentItem(PlaybackConfig item) {
        currentItem = item;
        if (pageLoaded && item != null) {
            updateProgress(item);
        }
    }

    public void hideProgressBar() {
        progressBar.setVisibility(GONE);
    }

    /**
     * Removes the observer registration made in init.
     */
    @Override
    public void finalize() {
        unregisterObserver();
    }

    /**
     * Called by NotificationCenter; the payload is cast to a HashMap carrying "notificationName".
     * Nothing happens while no item is set. The item is re-read from PlaybackConfigCache by path,
     * so the page gets the cache's current position and duration.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (currentItem == null) {
            return;
        }
        PlaybackConfig item = PlaybackConfigCache.getInstance().getPlaybackConfig(currentItem.getPath());
        currentItem = item;
        HashMap<String, Object> hmap = (HashMap<String, Object>) o;
        String notificationName = (String) hmap.get("notificationName");

        // Same two pushes as updateProgress, without the pageLoaded check.
        if (notificationName.equalsIgnoreCase("onCompletion")) {
            if (item.getPosition() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("setProgress('" + ((double) item.getPosition()/item.getDuration()) + "');", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                } else {
                    webView.loadUrl("javascript:setProgress('"+ ((double) item.getPosition()/item.getDuration()) + "');");
                }
            }

            if (item.getDuration() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("setPlaybackTime('"+ Util.timeToPlayerString(item.getPosition()) + "');", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                } else {
                    webView.loadUrl("javascript:setPlaybackTime('"+ Util.timeToPlayerString(item.getPosition()) + "');");
                }

            }

        }
    }
}
