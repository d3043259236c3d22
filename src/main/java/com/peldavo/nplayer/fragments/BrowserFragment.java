/*
 * Hosts a WebView browser that watches pages for playable media and hands what it finds to the
 * app's popup player or downloader. SafeWebViewClient injects a script when each page starts and
 * again one second after a new URL finishes. The script polls the page for video, audio and embed
 * elements and reports http(s) sources to the "nplayer" JsBridge, which opens a play menu and
 * stores the pick in mediaItem. pageLoaded gates the pause, stop and resume calls into the
 * injected __np_hk__ object, and a broadcast receiver registered in onCreateView and removed in
 * onDestroyView loads URLs sent by the app.
 */
package com.peldavo.nplayer.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.peldavo.nplayer.AppPreferences;
import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.NPlayerApplication;
import com.peldavo.nplayer.activities.MainActivity;
import com.peldavo.nplayer.activities.RegBrowserBookmarkActivity;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.dialogs.BottomSheetMenuFragment;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.widget.PopupVideoWindow;
import com.peldavo.nplayer.net.YouTubeUtil;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.BroadCastReceiverEx;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.views.LocalDirChooseWindow;
import com.peldavo.nplayer.views.URLEditText;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import wei.mark.standout.StandOutWindow;

public class BrowserFragment extends BaseFragment {
    /**
     * Log tag for every Logger call; as an instance field it is read by the inner classes through
     * the enclosing fragment.
     */
    public final String TAG = BrowserFragment.class.getName();

    /**
     * Created and registered in onCreateView and unregistered in onDestroyView, so the two calls
     * must stay paired across view recreation.
     */
    private BroadCastReceiverEx urlLoadReceiver;

    /**
     * Set true in onPageFinished and false when an http(s) navigation passes through
     * shouldOverrideUrlLoading; pauseVideo, stopMediaUpdates and resumeMediaUpdates do nothing
     * while it is false, so no script that calls __np_hk__ is sent before a page has finished
     * loading.
     */
    private boolean pageLoaded = false;

    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton playButton;
    private URLEditText addressEdit;
    private View urlBar;
    private View bookmarkButton;
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Database controller handed to the folder chooser in download.
     */
    private DatabaseController settings;
    /**
     * Last media URL offered to the user; non-null enables the play button, each http(s)
     * navigation clears it, and it survives recreation under the "mediaPlayerItem" key.
     */
    private MediaPlayerItem mediaItem;

    /**
     * Kept so onDestroyView can dismiss a certificate prompt that is still showing; each new SSL
     * error replaces the reference.
     */
    private AlertDialog sslDialog;

    /**
     * Passes the browser layout and the index to BaseFragment; the Integer is unboxed, so a null
     * argument throws a NullPointerException.
     */
    @SuppressLint("ValidFragment")
    public BrowserFragment(Integer lefIndex) {
        super(R.layout.fragment_browser, lefIndex.intValue());
    }

    public BrowserFragment() {
        // Required empty public constructor
    }

    /**
     * Object exposed to page scripts under the name "nplayer" (see onCreateView); the injected
     * script calls setCommand with an encodeURIComponent'd media source.
     */
    private class JsBridge
    {
        @JavascriptInterface
        public void setCommand(final String command)
        {
            Logger.logError(TAG, "setCommand : " + command);
            postMessage(new Runnable() {
                @Override
                public void run() {
                    try {
                        Uri uri = Uri.parse(URLDecoder.decode(command, "UTF-8"));
                        // The recent-play setting is read when the posted runnable runs, not when
                        // the page called the bridge.
                        showPlayMenu(uri, AppSettings.isRegRecentPlayInfo(getFragmentActivity()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Called from onPageStarted and from the delayed runnable in onPageFinished; the script first
     * stops any earlier instance's interval, so repeated injection into one page does not stack
     * timers.
     */
    private void setupJavaScript()
    {
        Logger.logError(TAG, "setupJS START");
        String cmd = getInjectedScript();
        evaluateScript(cmd);
        Logger.logError(TAG, "setupJS END");
    }

    /**
     * Turns a reported media URL into a MediaPlayerItem, stores it as mediaItem so the play button
     * lights up, and shows a sheet with Play (tag 0) and Cancel (tag 1).
     */
    private void showPlayMenu(Uri url, boolean regRecentPlayInfo) {
        final String menuTitle = getString(R.string.menu_play);
        ArrayList<Map<String, String>> alertMenuList = new ArrayList<>();

        Map<String, String> item = new HashMap<String, String>();
        item.put("MenuTitle", menuTitle);
        item.put("URL", url.toString());

        Uri pageUrl = Uri.parse(webView.getUrl());
        String titleStr = webView.getTitle();
        // On YouTube pages the title loses its " - YouTube" suffix and gains ".mp4", e.g. "Cats -
        // YouTube" becomes "Cats.mp4"; on any other page the title is the fixed word "content".
        if (YouTubeUtil.isYouTubeUrl(pageUrl.toString())) {
            if (titleStr != null && titleStr.length() > 0) {
                titleStr = titleStr.replace(" - YouTube", "") + ".mp4";
            }

            if (titleStr != null && titleStr.length() > 0)
                item.put("Title", titleStr);
        } else {
            titleStr = "content";
        }

        alertMenuList.add(item);

        // The same title string is used for both the title and the name, and the item is typed as
        // video whatever the URL points to.
        final MediaPlayerItem item_1 = new MediaPlayerItem(url.toString(), titleStr, titleStr, FileItem.FOLDER_VIDEO_TYPE, 0);
        item_1.setRegRecentPlayInfo(regRecentPlayInfo);
        mediaItem = item_1;
        // updateNavButtons ends with updatePlayButton, which now sees the new mediaItem.
        updateNavButtons();

        final BottomSheetMenuFragment sheet = BottomSheetMenuFragment.create();
        sheet.setListener(new BottomSheetMenuFragment.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // The tag is the value given as the second argument of addItem; only tag 0 plays,
                // and every tap dismisses the sheet.
                Integer tag = (Integer)itemView.getTag();
                if (tag == 0) {
                    // Page media is paused first so the page and the popup player do not play at
                    // the same time.
                    pauseVideo();
                    playInPopup(item_1);
                }
                sheet.dismiss();
            }
        });

        sheet.addItem(menuTitle, 0);
        sheet.addItem(getString(R.string.cancel), 1);
        sheet.show(getChildFragmentManager(), "bottomSheet");
    }

    /**
     * Mirrors each http(s) navigation into the address bar and the stored last URL, resets the
     * media state, injects the hook script on page start and finish, and asks the user on
     * certificate errors.
     */
    public class SafeWebViewClient extends WebViewClient {
        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // ret holds WebViewClient's default answer, which lets the WebView load the URL
            // itself; the method returns it unless it returns earlier.
            boolean ret = super.shouldOverrideUrlLoading(view, request);

            // Non-http(s) schemes return false here, before the state reset and address update
            // below.
            if (!request.getUrl().toString().toLowerCase().startsWith("http"))
                return false;

            // Clearing mediaItem and pageLoaded disables the play button and makes the pause, stop
            // and resume calls no-ops until onPageFinished runs.
            mediaItem = null;
            pageLoaded = false;
            updatePlayButton();
            // The address bar and the stored last URL are updated only inside this Lollipop check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri uri = request.getUrl();
                if (uri.toString().startsWith("cmd://event/XMLHttpRequest/onreadystatechange")) {
                    String readyState = uri.getQueryParameter("readyState");

                    if (readyState.equals("4")) {
                    }
                    return true;
                } else if (uri.toString().startsWith("cmd://event/video/oncatch")) {
                    return true;
                }
                // Focus is cleared before the text is replaced so the address field leaves edit
                // mode; the stored URL is what onCreateView reopens on a fresh start.
                addressEdit.clearFocus();
                addressEdit.setText(uri.toString());
                AppPreferences.setBrowserLastUrl(getFragmentActivity(), uri.toString());
            }
            return ret;
        }

        /**
         * URL of the last page whose finish triggered the delayed injection; further finishes of
         * the same URL skip that injection and the action-bar refresh.
         */
        private String lastUrl;
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // String-based overload used by older WebViews; it resets state and updates the
            // address in the same way as the request-based one.
            boolean ret = super.shouldOverrideUrlLoading(view, url);

            if (!url.toLowerCase().startsWith("http"))
                return false;

            pageLoaded = false;
            mediaItem = null;
            updatePlayButton();
            Uri uri = Uri.parse(url);
            if (uri.toString().startsWith("cmd://event/XMLHttpRequest/onreadystatechange")) {
                String readyState = uri.getQueryParameter("readyState");

                if (readyState.equals("4")) {
                }
                return true;
            } else if (uri.toString().startsWith("cmd://event/video/oncatch")) {
                return true;
            }
            addressEdit.clearFocus();
            addressEdit.setText(url);
            AppPreferences.setBrowserLastUrl(getFragmentActivity(), url);
            return ret;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Injects as soon as loading starts; onPageFinished injects again one second after a
            // new URL finishes.
            super.onPageStarted(view, url, favicon);
            Logger.logError(TAG, "onPageStarted START");
            setupJavaScript();
            Logger.logError(TAG, "onPageStarted END");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Set on every finish, including repeated finishes of the same URL.
            pageLoaded = true;
            // Injection runs on the first finish (lastUrl null) or when the URL differs; finishing
            // the same URL twice in a row injects only once.
            if (lastUrl == null || lastUrl.compareTo(url) != 0) {
                // The one-second delayed run is not cancelled if the user navigates before it
                // fires.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logError(TAG, "onPageFinished START : " + pageLoaded);
                        setupJavaScript();
                        Logger.logError(TAG, "onPageFinished END : " + pageLoaded);
                    }
                }, 1000);

                lastUrl = url;
                // Posted so the action bar is refreshed after this callback returns; its icon
                // depends on whether there is back history.
                postMessage(new Runnable() {
                    @Override
                    public void run() {
                        setActionBar();
                    }
                });
            }

            if (isSafe()) {
                // Runs on every finish so forward and back reflect the history after this load.
                updateNavButtons();
            }

            Logger.logError(TAG, "onPageFinished : " + url);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getFragmentActivity());
            dialog.setMessage("이 사이트의 보안 인증서는 신뢰할 수 없습니다.");
            dialog.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    handler.proceed();
                }
            });
            dialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    handler.cancel();
                }
            });
            // Stored so onDestroyView can dismiss it if the view goes away while it is showing.
            sslDialog = dialog.create();
            sslDialog.show();
        }
    }

    /**
     * On API 19+ the script runs through evaluateJavascript and its result is only logged; older
     * versions load it as a "javascript:" URL, which returns no value.
     */
    private void evaluateScript(String cmd)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(cmd, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Logger.logError(TAG, "onReceiveValue : " + s);
                }
            });
        } else {
            webView.loadUrl("javascript:" + cmd);
        }
    }

    /**
     * Enables and tints the back and forward buttons from the WebView history, then refreshes the
     * play button, so one call updates all three controls.
     */
    private void updateNavButtons()
    {
        if (webView.canGoForward()) {
            forwardButton.setEnabled(true);
            forwardButton.setColorFilter(getResources().getColor(R.color.main_icon_color));
        } else {
            forwardButton.setEnabled(false);
            forwardButton.setColorFilter(Color.DKGRAY);
        }

        if (webView.canGoBack()) {
            backButton.setEnabled(true);
            backButton.setColorFilter(getResources().getColor(R.color.main_icon_color));
        } else {
            backButton.setEnabled(false);
            backButton.setColorFilter(Color.DKGRAY);
        }

        updatePlayButton();
    }

    /**
     * Enabled exactly when mediaItem is non-null; disabled buttons are tinted dark grey.
     */
    private void updatePlayButton()
    {
        if (mediaItem != null) {
            playButton.setEnabled(true);
            playButton.setColorFilter(getFragmentActivity().getResources().getColor(R.color.main_icon_color));
        } else {
            playButton.setEnabled(false);
            playButton.setColorFilter(Color.DKGRAY);
        }
    }

    /**
     * Does nothing once detached from the activity; the icon is back_normal when the WebView has
     * back history and wifi_normal otherwise.
     */
    private void setActionBar()
    {
        if (getFragmentActivity() == null)
            return;

        setActionBarTitle("Browser");
        int resId = R.drawable.wifi_normal;
        if (webView != null && webView.canGoBack())
            resId = R.drawable.back_normal;
        setActionBarIcon(resId);
    }

    /**
     * Reads a copy of the history and returns the entry before the current one, or null at index 0
     * or on an empty list (index -1 gives -2); e.g. [A, B, C] at index 2 gives B.
     */
    private String getBackUrl() {
        WebBackForwardList list = webView.copyBackForwardList();
        if (list.getCurrentIndex() - 1 >= 0) {
            WebHistoryItem item = list.getItemAtIndex(list.getCurrentIndex() - 1);
            return item.getUrl();
        }
        return null;
    }

    /**
     * Returns the entry after the current one, e.g. size 3 at index 1 gives index 2's URL, while
     * index 2 gives null.
     */
    private String getForwardUrl() {
        WebBackForwardList list = webView.copyBackForwardList();
        int listSize = list.getSize();
        int backIndex = list.getCurrentIndex() + 1;
        if (backIndex < listSize) {
            WebHistoryItem item = list.getItemAtIndex(backIndex);
            return item.getUrl();
        }
        return null;
    }

    // Script that hooks the page's media elements and reports their sources to the "nplayer" bridge
    private String getInjectedScript()
    {
        String script;
        script = "if (typeof __np_hk__ !== 'undefined' && __np_hk__ && __np_hk__.stopUpdateHandler) __np_hk__.stopUpdateHandler();" +
                "__np_hk__ = new function() {" +
                "    var self = this;" +
                "    var _lastMediaSrc;" +
                "    function installEventHandler(media) {" +
                "        function check(media) {" +
                "            if (media.currentSrc && media.currentSrc !== _lastMediaSrc) {" +
                "                _lastMediaSrc = media.currentSrc;" +
                "                if (media.currentSrc.startsWith('blob:')) {" +
                "                } else if (media.currentSrc.match(/^https?:\\/\\//g)) {" +
                "                    console.log('currentSrc: ' + media.currentSrc);" +
                "                    nplayer.setCommand(encodeURIComponent(media.currentSrc));" +
                "                }" +
                "            }" +
                "        }" +
                "        media._eventHandlerInstalled = true;" +
                "        if (media.played)" +
                "            check(media);" +
                "        media.addEventListener('play', function() {" +
                "            check(this);" +
                "        });" +
                "    }" +
                "    function setupMediaHandler() {" +
                "        var documents = [document];" +
                "        var iframeNodes = document.getElementsByTagName('iframe');" +
                "        for (var i = 0; i < iframeNodes.length; ++i) {" +
                "            try {" +
                "                documents.push(iframeNodes[i].contentWindow.document);" +
                "            } catch (e) {" +
                "            }" +
                "        }" +
                "        var mediaList = [];" +
                "        for (var i = 0; i < documents.length; ++i) {" +
                "            var videoNodes = documents[i].getElementsByTagName('video');" +
                "            for (var j = 0; j < videoNodes.length; ++j) {" +
                "                var video = videoNodes[j];" +
                "                if (!video._eventHandlerInstalled)" +
                "                    mediaList.push(video);" +
                "            }" +
                "            var audioNodes = documents[i].getElementsByTagName('audio');" +
                "            for (var j = 0; j < audioNodes.length; ++j) {" +
                "                var audio = audioNodes[j];" +
                "                if (!audio._eventHandlerInstalled)" +
                "                    mediaList.push(audio);" +
                "            }" +
                "            var embedNodes = documents[i].getElementsByTagName('embed');" +
                "            for (var j = 0; j < embedNodes.length; ++j) {" +
                "                var embed = embedNodes[j];" +
                "                if (!embed._used) {" +
                "                     embed._used = true;" +
                "                     var message = {'src': embed.src};" +
                "                     nplayer.setCommand(encodeURIComponent(message.src));" +
                "                }" +
                "            }" +
                "        }" +
                "        for (var i = 0; i < mediaList.length; ++i) {" +
                "            var media = mediaList[i];" +
                "            installEventHandler(media);" +
                "        }" +
                "    }" +
                "    var _intervalHandle;" +
                "    this.startUpdateHandler = function() {" +
                "        clearInterval(_intervalHandle);" +
                "        _intervalHandle = setInterval(function() {" +
                "            setupMediaHandler();" +
                "        }, 1000);" +
                "        if (typeof MediaSource != undefined)" +
                "            MediaSource = undefined;" +
                "    };" +
                "    this.stopUpdateHandler = function() {" +
                "        clearInterval(_intervalHandle);" +
                "    };" +
                "    this.pauseMedia = function() {" +
                "        var documents = [document];" +
                "        var iframeNodes = document.getElementsByTagName('iframe');" +
                "        for (var i = 0; i < iframeNodes.length; ++i) {" +
                "            try {" +
                "                documents.push(iframeNodes[i].contentWindow.document);" +
                "            } catch (e) {" +
                "            }" +
                "        }" +
                "        var mediaList = [];" +
                "        for (var i = 0; i < documents.length; ++i) {" +
                "            var videoNodes = documents[i].getElementsByTagName('video');" +
                "            for (var j = 0; j < videoNodes.length; ++j)" +
                "                 mediaList.push(videoNodes[j]);" +
                "            var audioNodes = documents[i].getElementsByTagName('audio');" +
                "            for (var j = 0; j < audioNodes.length; ++j)" +
                "                 mediaList.push(audioNodes[j]);" +
                "        }" +
                "        for (var i = 0; i < mediaList.length; ++i) {" +
                "            var media = mediaList[i];" +
                "            media.pause();" +
                "        }" +
                "    };" +
                "    self.startUpdateHandler();" +
                "}";
        // startUpdateHandler also assigns undefined to the page's MediaSource global; pauseMedia
        // pauses every video and audio in the same documents, and the bridge name used here must
        // match the one given to addJavascriptInterface.
        return script;
    }

    /**
     * Builds a one-item playlist, applies the shuffle and repeat settings, and starts the
     * application's player with it.
     */
    private void playInPopup(MediaPlayerItem item) {
        MediaPlayerPlayList playList = new MediaPlayerPlayList();
        playList.addItem(item);
        playList.setCurrentItem(item);
        if (AppSettings.isMediaPlayerListShuffle(getFragmentActivity())) {
            playList.setShuffle(true, playList.getCurrentItem());
        }
        playList.setRepeatMode(AppSettings.getRepeatMode(getFragmentActivity()));
        StandOutWindow.getShowIntent(getFragmentActivity().getApplicationContext(), PopupVideoWindow.class, 0);
        ((NPlayerApplication) getFragmentActivity().getApplication()).startPlayer(getFragmentActivity(), playList, null, 4096);
    }

    /**
     * Passes the list to MainActivity.startDownload with a target folder, either the stored path
     * or one picked in LocalDirChooseWindow; the host activity is cast to MainActivity, so this
     * fragment must be hosted by it.
     */
    protected void download(final ArrayList<FileItem> downloadList) {
        String saveStorage = AppSettings2.getDownloadSavePath(getFragmentActivity());
        boolean choose = false;

        // Below API 21, a stored "inner" maps to the public Downloads directory. A stored path
        // that no longer exists is reset to "inner". Both cases open the folder chooser, and only
        // an existing stored path downloads straight away. From API 21 on, the chooser always
        // opens, on the Downloads directory too when "inner" is stored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (saveStorage.equalsIgnoreCase("inner")) {
                saveStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                choose = true;
            } else {
                File saveFile = new File(saveStorage);
                if (!saveFile.exists()) {
                    AppSettings2.setDownloadSavePath(getContext(), "inner");
                    saveStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                    choose = true;
                }
            }
        } else {
            choose = true;
            if (saveStorage.equalsIgnoreCase("inner"))
                saveStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        }
        Logger.logError(TAG, "saveStorage : " + saveStorage);

        if (choose) {
            LocalDirChooseWindow dirWnd = new LocalDirChooseWindow(getView().getContext(), settings, "file://" + saveStorage, true, false, new LocalDirChooseWindow.DirChooseListener() {
                @Override
                public void onDirChosen(LocalDirChooseWindow wnd, String path) {
                    ((MainActivity) getFragmentActivity()).startDownload("", downloadList, path);
                    wnd.close();
                }
            });
            dirWnd.show(getView(), -1, -1);
        } else {
            ((MainActivity) getFragmentActivity()).startDownload("", downloadList, saveStorage);
        }
    }

    /**
     * Stops the page's one-second polling timer; called from onPause and skipped before any page
     * has finished loading.
     */
    public void stopMediaUpdates()
    {
        if (!pageLoaded)
            return;

        String cmd;
        Logger.logError(TAG, "stopUpdateHandler START");

        cmd = "__np_hk__.stopUpdateHandler();";
        evaluateScript(cmd);

        Logger.logError(TAG, "stopUpdateHandler END");
    }

    @Override
    public boolean onBackPressed() {
        Logger.logError(TAG, "onBackPressed : ");
        if (!isSafe())
            return true;

        if (addressEdit.hasFocus()) {
            addressEdit.clearFocus();
            webView.requestFocus();
            addressEdit.setText(webView.getUrl());
            return true;
        }

        if (webView.canGoBack()) {
            addressEdit.setText(getBackUrl());
            webView.goBack();
            return true;
        }

        super.onBackPressed();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        settings = DatabaseController.getInstance(getContext());

        backButton = (ImageButton) root.findViewById(R.id.btn_backward);
        forwardButton = (ImageButton) root.findViewById(R.id.btn_forward);
        playButton = (ImageButton) root.findViewById(R.id.btn_play);
        progressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
        addressEdit = (URLEditText)root.findViewById(R.id.edit_address);
        addressEdit.setUseRefreshIcon(true);
        urlBar = root.findViewById(R.id.url_bar);
        bookmarkButton = root.findViewById(R.id.btn_bookmark);
        webView = (WebView) root.findViewById(R.id.web_view);
        // Both bars take the title bar color from AppSettings2.
        root.findViewById(R.id.action_bottom_bar).setBackgroundColor(AppSettings2.getTitleBarColor(getContext()));
        urlBar.setBackgroundColor(AppSettings2.getTitleBarColor(getContext()));

        // JavaScript must be on for the injected hook script and the nplayer bridge to work.
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets secure pages load some insecure content, and third-party
            // cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setAllowContentAccess(true);
            // Pages loaded from file URLs may not read other files or other origins, while file
            // and content access for the WebView itself stay on.
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setDomStorageEnabled(true);
        }

        // Called for responses the WebView will not render; with a null MIME type nothing happens,
        // "audio/" types become audio items and every other type a video item, and a sheet offers
        // Play (tag 0), Download (tag 1) and Cancel (tag 2).
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
                                        long contentLength) {
                Logger.logError(TAG, "onDownloadStart " + url + " " + mimeType);
                if (mimeType != null) {
                    int type = FileItem.FOLDER_VIDEO_TYPE;
                    if (mimeType.startsWith("audio/")) {
                        type = FileItem.FOLDER_AUDIO_TYPE;
                    }

                    String title = Util.getFileName(url);
                    String name = Util.getFileOnlyName(url);

                    final MediaPlayerItem item = new MediaPlayerItem(url, title, name, type, 0);
                    // Items opened from a download link are not recorded in recent play.
                    item.setRegRecentPlayInfo(false);

                    final BottomSheetMenuFragment sheet = BottomSheetMenuFragment.create();
                    sheet.setListener(new BottomSheetMenuFragment.OnItemClickListener() {
                        @Override
                        public void onItemClick(View itemView, int position) {
                            Integer tag = (Integer)itemView.getTag();
                            if (tag == 0) {
                                pauseVideo();
                                playInPopup(item);
                            } else if (tag == 1) {
                                // Download wants FileItems, so one is built from the media item's
                                // URL, file name and type.
                                FileItem fileItem = new FileItem();
                                fileItem.setUrl(item.getUrl());
                                fileItem.setName(item.getFileName());
                                fileItem.setType(item.getFileType());
                                final ArrayList<FileItem> downloadList = new ArrayList<FileItem> ();
                                downloadList.add(fileItem);
                                download(downloadList);
                            }
                            sheet.dismiss();
                        }
                    });

                    sheet.addItem(getString(R.string.play), 0);
                    sheet.addItem(getString(R.string.download), 1);
                    sheet.addItem(getString(R.string.cancel), 2);
                    sheet.show(getChildFragmentManager(), "bottomSheet");
                }
            }
        });

        webView.setWebViewClient(new SafeWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String msg = consoleMessage.message();

                // The prefix "data:video/mp4;base64," is 22 characters, so substring(22) keeps
                // only the payload; it is decoded with default Base64 flags and logged, and a
                // malformed payload's IllegalArgumentException is caught.
                if (msg.startsWith("data:video/mp4;base64,")) {
                    String base64Str = msg.substring(22);
                    String str = null;
                    try {
                        byte[] bytes = Base64.decode(base64Str, 0);
                        str = new String(bytes, "UTF-8" );
                        Logger.logDebug(TAG, "onConsoleMessage naver base64 : " + str);
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.logDebug(TAG, "onConsoleMessage : " + consoleMessage.message() + "\n" +
                            consoleMessage.messageLevel() +
                            "\n" + consoleMessage.sourceId());
                }
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                Logger.logDebug(TAG, "onProgressChanged : " + progress);
                // Posted to the UI thread; the bar shows while progress is below 100 and hides at
                // 100.
                if (progress < 100) {
                    postMessage(new Runnable() {
                        @Override
                        public void run() {
                            if (progressBar.getVisibility() != View.VISIBLE)
                                progressBar.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    postMessage(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Added only on API 17+, so on older versions the script's nplayer calls find no
            // object.
            webView.addJavascriptInterface(new JsBridge(), "nplayer");
        }

        // Strip the Chrome token from the default user agent
        String userAgent = webView.getSettings().getUserAgentString().replaceAll("Chrome\\/.*?(?: |$)", "");
        // The lazy match removes "Chrome/" up to and including the next space, or to the end, e.g.
        // "A Chrome/1.2 B" becomes "A B".
        webView.getSettings().setUserAgentString(userAgent);

        addressEdit.setOnRefreshListener(new URLEditText.RefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh loads the current URL again through loadUrl.
                webView.loadUrl(webView.getUrl());
            }
        });

        addressEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    Logger.logError(TAG, "IME_ACTION_GO");
                } else if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Logger.logError(TAG, "IME_ACTION_SEARCH");
                    String urlStr = v.getText().toString();
                    if (!(urlStr.toLowerCase().startsWith("http://") || urlStr.toLowerCase().startsWith("https://"))) {
                        urlStr = "http://" + urlStr;
                    }

                    AppPreferences.setBrowserLastUrl(getFragmentActivity(), urlStr);
                    webView.loadUrl(urlStr);
                    Util.hideKeyboard(getFragmentActivity(), addressEdit);
                    // Returning false leaves the action unconsumed.
                    handled = false;
                }
                return handled;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    // The address shows the target URL before goBack starts.
                    addressEdit.setText(getBackUrl());
                    webView.goBack();
                }
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoForward()) {
                    addressEdit.setText(getForwardUrl());
                    webView.goForward();
                }
            }
        });

        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getFragmentActivity(), RegBrowserBookmarkActivity.class);
                intent.putExtra("title", webView.getTitle());
                intent.putExtra("url", webView.getUrl());
                // Opens the bookmark screen with the page title and URL, with the transition
                // animation turned off.
                getFragmentActivity().startActivityForResult(intent, 12295);
                getFragmentActivity().overridePendingTransition(0, 0);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the last media found on this page, if there is one.
                if (mediaItem != null)
                    playInPopup(mediaItem);
            }
        });

        urlLoadReceiver = new BroadCastReceiverEx();
        urlLoadReceiver.setReceiverListener(new BroadCastReceiverEx.ReceiverListener() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String url = intent.getStringExtra("url");
                // Only http and https URLs from the broadcast are stored and loaded; anything
                // else, including a missing extra, is ignored.
                if (!isWebUrl(url))
                    return;
                AppPreferences.setBrowserLastUrl(getFragmentActivity(), url);
                addressEdit.setText(url);
                webView.loadUrl(url);
            }
        });
        IntentFilter intentFilter = new IntentFilter("com.peldavo.nplayer.action.browser.urlload");
        // On API 33+ the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getContext().registerReceiver(urlLoadReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            getContext().registerReceiver(urlLoadReceiver, intentFilter);

        // A saved state brings back the WebView history and the last media item; a fresh start
        // reopens the last stored URL, if any.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            mediaItem = savedInstanceState.getParcelable("mediaPlayerItem");
            updateNavButtons();
        } else {
            updateNavButtons();
            String url = AppPreferences.getBrowserLastUrl(getContext());
            if (url != null) {
                addressEdit.setText(url);
                webView.loadUrl(url);
            }
        }

        return root;
    }

    private static boolean isWebUrl(String url) {
        if (url == null)
            return false;
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (sslDialog != null && sslDialog.isShowing())
            sslDialog.dismiss();

        getContext().unregisterReceiver(urlLoadReceiver);
    }

    @Override
    public void root() {
    }

    @Override
    public void onPause() {
        // While a WebView exists, page media is paused and polling stopped; both calls are skipped
        // if no page has finished loading.
        Logger.logError(TAG, "onPause : " + pageLoaded);
        super.onPause();
        if (webView != null) {
            pauseVideo();
            stopMediaUpdates();
        }

        if (getFragmentActivity() != null && ((MainActivity)getFragmentActivity()).getCurrentFragmentIndex() != 5)
            showSupportActionBar();
    }

    @Override
    public void onResume() {
        // Work happens only when attached and visible to the user; focus returns to the WebView
        // and the page's polling restarts.
        super.onResume();
        Logger.logError(TAG, "onResume : " + pageLoaded);

        if (getFragmentActivity() != null && isAdded()) {
            if (!getUserVisibleHint())
                return;

            if (webView != null) {
                webView.requestFocus();
                resumeMediaUpdates();
            }

            if ("pro".equals(getString(R.string.pro))) {
                getFragmentActivity().getApplication();
            }
            else if ("pro".equals(getString(R.string.eduplayer))) {
            }

            // On devices that this check reports as TV, the action-bar and menu refresh is posted
            // instead of run at once.
            if (Util.is_gtv_device_type_tv(getContext())) {
                postMessage(new Runnable() {
                    @Override
                    public void run() {
                        setActionBar();
                        getFragmentActivity().invalidateOptionsMenu();
                    }
                });
            } else {
                setActionBar();
                getFragmentActivity().invalidateOptionsMenu();
            }

            hideSupportActionBar();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
        if (mediaItem != null) {
            outState.putParcelable("mediaPlayerItem", mediaItem);
        }
    }

    /**
     * Pauses every video and audio in the page through the injected object; the result is ignored,
     * and before API 19 the call goes through a "javascript:" URL.
     */
    public void pauseVideo() {
        if (!pageLoaded)
            return;

        String cmd;
        Logger.logError(TAG, "pauseVideo START");

        cmd = "__np_hk__.pauseMedia();";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(cmd, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        } else {
            webView.loadUrl("javascript:" + cmd);
        }
        Logger.logError(TAG, "pauseVideo END");
    }

    /**
     * Restarts the page's one-second polling, which also assigns undefined to MediaSource again;
     * skipped before any page has finished loading.
     */
    public void resumeMediaUpdates()
    {
        if (!pageLoaded)
            return;

        String cmd;
        Logger.logError(TAG, "resumeUpdateHandler START");

        cmd = "__np_hk__.startUpdateHandler();";
        evaluateScript(cmd);
        Logger.logError(TAG, "resumeUpdateHandler END");
    }
}
