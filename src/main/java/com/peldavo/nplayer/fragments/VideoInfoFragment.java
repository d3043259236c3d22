package com.peldavo.nplayer.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.data2.MediaInfo2;
import com.peldavo.nplayer.data2.MediaInfoCache;
import com.peldavo.nplayer.data2.PlaybackConfig;
import com.peldavo.nplayer.data2.PlaybackConfigCache;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.BroadCastReceiverEx;
import com.peldavo.nplayer.utils.LanguageCodes;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.NetworkUtil;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoInfoFragment extends BaseFragment {
    public final String TAG = VideoInfoFragment.class.getName();
    /**
     * Optional callback target; handleCommand checks it for null before each call, so the
     * notifications are still posted when it is unset.
     */
    private VideoInfoListener listener;
    /**
     * Its URL ends every broadcast action name this fragment listens for, and it is the key for
     * MediaInfoCache and PlaybackConfigCache lookups.
     */
    private MediaPlayerItem mediaItem;
    /**
     * Each of the five receivers below is created and registered in onCreateView and unregistered
     * in onDestroyView, so a recreated view gets a new set.
     */
    private BroadCastReceiverEx updateReceiver;
    private BroadCastReceiverEx refreshReceiver;
    private BroadCastReceiverEx restoreReceiver;
    private BroadCastReceiverEx showLoadingReceiver;
    private BroadCastReceiverEx discardReceiver;
    /**
     * Kept non-null by both constructors and by onCreate's restore path; receivers replace it with
     * the cache's entry for the same URL when there is one.
     */
    private MediaInfo2 metadataInfo;
    private ProgressBar progressBar;

    private Toolbar toolbar;

    private WebView webView;

    // Runs queued scripts one after another, each started from the previous one's result.
    private ValueCallback<String> scriptCallback = new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String s) {
            if (pendingScripts.size() > 0) {
                String nextScript = pendingScripts.get(0);
                pendingScripts.remove(0);
                if (Build.VERSION.SDK_INT >= 19) {
                    webView.evaluateJavascript(nextScript, scriptCallback);
                } else {
                    webView.loadUrl("javascript:" + nextScript);
                }
            }
        }
    };

    /**
     * False until the first onPageFinished; onCreateView sets it back to false so scripts for a
     * new WebView wait for that view's page.
     */
    private boolean pageLoaded = false;
    /**
     * Overwritten in onCreateView from the app icon color; loadVideoInfo uses it as the page
     * body's text color.
     */
    private String styleColor = "#ADADAD";
    /**
     * Filled by runJavascript while pageLoaded is false, then run in insertion order and cleared
     * by onPageFinished.
     */
    private ArrayList<String> pendingScripts = new ArrayList<>();

    /**
     * No-argument form used when the framework recreates the fragment; onCreate then rebuilds
     * mediaItem and metadataInfo from the saved bundle.
     */
    public VideoInfoFragment() {
    }

    @SuppressLint("ValidFragment")
    public VideoInfoFragment(MediaPlayerItem videoInfo, MediaInfo2 mediaInfo, int tagId) {
        super(R.layout.video_info_view, tagId);
        mediaItem = videoInfo;
        if (mediaInfo == null)
            mediaInfo = new MediaInfo2(videoInfo.getUrl());
        metadataInfo = mediaInfo;
    }

    /**
     * Does nothing once onDestroyView has nulled webView, so receivers firing late do not touch a
     * destroyed view. API 19 and above use evaluateJavascript without a result callback; older
     * versions run the script as a javascript: URL.
     */
    private void evaluateScript(String script) {
        if (webView == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    /**
     * Matches case-insensitively and returns a display name, for example "h264" gives "H.264" and
     * "eac3" gives "Dolby Digital Plus"; any other name, such as "vp9", is returned unchanged.
     * codecTag is not read.
     */
    private String formatCodecName(String codecName, int codecTag) {
        if (codecName.equalsIgnoreCase("H264")) {
            return "H.264";
        }
        if (codecName.equalsIgnoreCase("H263")) {
            return "H.263";
        }
        if (codecName.equalsIgnoreCase("MPEG4")) {
            return "MPEG-4";
        }
        if (codecName.equalsIgnoreCase("MSMPEG4")) {
            return "MS MPEG-4";
        }
        if (codecName.equalsIgnoreCase("MPEG2")) {
            return "MPEG-2";
        }
        if (codecName.equalsIgnoreCase("MPEG1")) {
            return "MPEG-1";
        }

        if (codecName.equalsIgnoreCase("AC3")) {
            return "Dolby Digital";
        }
        if (codecName.equalsIgnoreCase("EAC3")) {
            return "Dolby Digital Plus";
        }
        if (codecName.equalsIgnoreCase("DTS")) {
            return "DTS";
        }
        if (codecName.equalsIgnoreCase("TRUEHD")) {
            return "TrueHD";
        }

        if (codecName.equalsIgnoreCase("WMALOSSLESS")) {
            return "WMA Lossless";
        }

        return codecName;
    }

    /**
     * Called from onPageFinished, so the bar shown at the end of onCreateView stays up until the
     * page has loaded.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private boolean handleCommand(String command) {

        Logger.logError(TAG, "onCommand  " + command);
        boolean ret = false;
        // The listener is called first, then a "play" notification carrying this fragment's tag id
        // and media item is posted.
        if (command.startsWith("cmd://play")) {
            if (listener != null)
                listener.onPlay();
            Map<String, Object> info = new HashMap<>();
            info.put("tag_id", getTagId());
            info.put("media_player_item", mediaItem);
            Logger.logError(TAG, "190318 onPlay : " + mediaItem.getFileType());
            NotificationCenter.defaultCenter().postNotification("play", info);
            ret = true;
        } else if (command.startsWith("cmd://reload")) {
            // On a cellular connection with thumbnail access turned off and a network URL, the
            // page shows its reload prompt instead of requesting a reload; true is still returned
            // so the link does not navigate.
            if (Util.isCellular(getContext()) && !SettingManager.isAccessCelluerThumbnail(getContext()) && NetworkUtil.isNetworkUrl(mediaItem.getUrl())) {
                showReload2();
            } else {
                if (listener != null)
                    listener.onReload(mediaItem);
                Map<String, Object> info = new HashMap<>();
                info.put("tag_id", getTagId());
                info.put("media_player_item", mediaItem);
                NotificationCenter.defaultCenter().postNotification("reload", info);
            }
            ret = true;
        } else if (command.startsWith("cmd://more")) {
            if (listener != null)
                listener.onMore(mediaItem.getTitle(), metadataInfo);

            Map<String, Object> info = new HashMap<>();
            info.put("tag_id", getTagId());
            info.put("media_player_item", mediaItem);
            info.put("metadata_info", metadataInfo);
            NotificationCenter.defaultCenter().postNotification("more", info);

            ret = true;
        }

        return ret;
    }

    /**
     * Before the page finishes loading, a script is only queued, because calling the page's
     * functions earlier would run against a document without them.
     */
    private void runJavascript(String script) {
        Logger.logError(TAG, "runJavascript : " + pageLoaded);
        if (pageLoaded == false) {
            pendingScripts.add(script);
        } else {
            evaluateScript(script);
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rebuilds the item from the keys onSaveInstanceState writes ("url", "title", "type"),
        // with the title used for both title arguments and 0L as the last argument. The cached
        // MediaInfo2 is used when present; otherwise an empty one keeps metadataInfo non-null.
        if (savedInstanceState != null) {
            String url = savedInstanceState.getString("url");
            String title = savedInstanceState.getString("title");
            int fileType = savedInstanceState.getInt("type");
            mediaItem = new MediaPlayerItem(url, title, title, fileType, 0L);
            metadataInfo = MediaInfoCache.getInstance().getMediaInfo(url);
            if (metadataInfo == null) {
                metadataInfo = new MediaInfo2(url);
            }
        }

        Logger.logDebug(TAG, "onCreate " + mediaItem.getTitle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Logger.logError(TAG, "onCreateView START");
        // The base class supplies the inflated view; the web view, progress bar and toolbar are
        // then looked up by id.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        webView = (WebView) view.findViewById(R.id.web_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        webView.setBackgroundColor(AppSettings.getListBackgroundColor(getContext()));

        // Converted to a hex string because loadVideoInfo puts it directly into a CSS color
        // assignment.
        styleColor = Util.ColorToHex(AppSettings.getIconColor(getContext()));
        Logger.logError(TAG, "onCreateView mStyleColor : " + styleColor + " " + AppSettings.getIconColor(getContext()));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        // On API 24 and above the page is loaded without the HTTP cache and the view is given a
        // hardware layer.
        if (Build.VERSION.SDK_INT >= 24) {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            if (Build.VERSION.SDK_INT >= 19)
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            else
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The WebView stays invisible until onPageFinished makes it visible, and pageLoaded is
        // reset so that scripts queue against this new page.
        pageLoaded = false;
        webView.setVisibility(View.INVISIBLE);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    Logger.logError(TAG, "onProgressChanged 100");
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
                Logger.logError(TAG, "shouldOverrideUrlLoading 1");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String cmd = url.getUrl().toString();
                    if (handleCommand(cmd)) {
                        return true;
                    }
                }

                Logger.logError(TAG, "shouldOverrideUrlLoading 2");
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) // for below API level 21
            {
                Logger.logError(TAG, "shouldOverrideUrlLoading 1");
                if (handleCommand(url)) {
                    return true;
                }

                Logger.logError(TAG, "shouldOverrideUrlLoading 2");
                return super.shouldOverrideUrlLoading(view, url);

            }


            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.logError(TAG, "onPageFinished : " + url + " " + pageLoaded + " " + mediaItem.getTitle() + " " + isSafe() + " " + pendingScripts.size());
                super.onPageFinished(view, url);

                hideProgress();


                // pageLoaded is set before the flush, so the loadVideoInfo and showReload2 calls
                // further down evaluate immediately instead of being queued again.
                if (pageLoaded == false) {
                    pageLoaded = true;

                    for (String script : pendingScripts) {
                        evaluateScript(script);
                    }

                    pendingScripts.clear();

                    if (isSafe()) {
                        // savedInstanceState is the final parameter of onCreateView, captured by
                        // this client. On a restored view, existing metadata (or a null
                        // metadataInfo) renders with hasMetaData true; an entry without metadata
                        // shows the reload prompt.
                        if (savedInstanceState != null) {
                            Logger.logDebug(TAG, "onCreateView 1 : " + mediaItem.getTitle());
                            if (metadataInfo == null || metadataInfo.getMetadata() != null) {
                                loadVideoInfo(true);
                            } else {
                                showReload2();
                            }
                        } else {
                            // On a fresh view the cellular gate comes first. Otherwise a
                            // MediaInfo2 without metadata is rendered with hasMetaData false,
                            // which makes loadVideoInfo call showLoading(true); existing metadata
                            // renders with showLoading(false).
                            if (Util.isCellular(getContext()) && !SettingManager.isAccessCelluerThumbnail(getContext()) && NetworkUtil.isNetworkUrl(mediaItem.getUrl())) {
                                showReload2();
                            } else {
                                if (metadataInfo != null && metadataInfo.getMetadata() == null)
                                    loadVideoInfo(false);
                                else
                                    loadVideoInfo(true);
                            }
                        }
                    }
                }
                webView.setVisibility(View.VISIBLE);

            }


        });

        // Appending the media URL to the action name means each receiver only gets broadcasts for
        // this fragment's own item.
        IntentFilter updateFilter = new IntentFilter("com.peldavo.nplayer.action.update." + mediaItem.getUrl());
        updateReceiver = new BroadCastReceiverEx() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                Logger.logError(TAG, "antworker-updateReceiver: " + mediaItem.getTitle());

                // A JSONException from parsing the "json" extra is caught and printed, and the
                // page keeps its current content.
                String json = intent.getStringExtra("json");
                try {
                    JSONObject jsonObject = new JSONObject(json);

                    // The cached entry is taken first so applyUpdate writes the new JSON into the
                    // same object that is stored back in the cache.
                    MediaInfo2 mediaInfo = MediaInfoCache.getInstance().getMediaInfo(mediaItem.getUrl());
                    if (mediaInfo != null)
                        metadataInfo = mediaInfo;

                    applyUpdate(jsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        };


        IntentFilter restoreFilter = new IntentFilter("com.peldavo.nplayer.action.restore." + mediaItem.getUrl());
        restoreReceiver = new BroadCastReceiverEx() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);

                boolean isCellular = Util.isCellular(getContext());
                boolean isCellularCheck = SettingManager.isAccessCelluerThumbnail(getContext());


                MediaInfo2 mediaInfo2 = null;
                // The cache entry for the broadcast's own "url" extra is rendered through
                // applyMetadata; with no extra or no cached entry, nothing is re-rendered. The
                // cellular check can then replace the content with the reload prompt.
                String url = intent.getStringExtra("url");
                if (url != null) {
                    mediaInfo2 = MediaInfoCache.getInstance().getMediaInfo(url);
                }

                if (mediaInfo2 != null) {
                    applyMetadata(mediaInfo2);
                }

                if (isCellular && !isCellularCheck && NetworkUtil.isNetworkUrl(mediaItem.getUrl())) {
                    showReload2();
                }

            }
        };

        IntentFilter discardFilter = new IntentFilter("com.peldavo.nplayer.action.discard." + mediaItem.getUrl());
        discardReceiver = new BroadCastReceiverEx() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);


                // Rebuilds the activity's options menu after the discard.
                getActivity().invalidateOptionsMenu();

                // Removes the fetch hint and the metadata from the cached entry, stores it back
                // under the same URL and renders it, so the page falls back to file and stream
                // info only.
                MediaInfo2 mediaInfo2 = MediaInfoCache.getInstance().getMediaInfo(mediaItem.getUrl());

                if (mediaInfo2 != null) {
                    mediaInfo2.removeMediaInfoFetchHint();
                    mediaInfo2.clearMetadata();
                    MediaInfoCache.getInstance().putMediaInfo(mediaItem.getUrl(), mediaInfo2);
                    applyMetadata(mediaInfo2);
                }

                boolean isCellular = Util.isCellular(getContext());
                boolean isCellularCheck = SettingManager.isAccessCelluerThumbnail(getContext());

                if (isCellular && !isCellularCheck && NetworkUtil.isNetworkUrl(mediaItem.getUrl())) {
                    showReload2();
                }


            }
        };


        IntentFilter showLoadingFilter = new IntentFilter("com.peldavo.nplayer.action.showloading." + mediaItem.getUrl());
        showLoadingReceiver = new BroadCastReceiverEx() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                Logger.logError(TAG, "mShowLoadingReceiver refresh receiver");

                // Re-reads the cache and renders with hasMetaData false, so while the entry still
                // has no metadata the page shows its loading state.
                MediaInfo2 mediaInfo = MediaInfoCache.getInstance().getMediaInfo(mediaItem.getUrl());
                if (mediaInfo != null)
                    metadataInfo = mediaInfo;

                if (metadataInfo != null) {
                    loadVideoInfo(false);
                }

            }
        };

        IntentFilter refreshFilter = new IntentFilter("com.peldavo.nplayer.action.videoinfo.refresh." + mediaItem.getUrl());
        refreshReceiver = new BroadCastReceiverEx() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                Logger.logError(TAG, "refresh receiver");

                // The cached entry is rendered with hasMetaData true; the reload prompt is only
                // reached when neither the cache nor metadataInfo has an entry.
                if (mediaItem != null) {
                    MediaInfo2 mediaInfo = MediaInfoCache.getInstance().getMediaInfo(mediaItem.getUrl());
                    if (mediaInfo != null)
                        metadataInfo = mediaInfo;

                    if (metadataInfo != null) {
                        loadVideoInfo(true);
                        Logger.logError(TAG, "mRefreshReceiver refresh receiver 2");
                    } else {
                        showReload2();
                    }
                }

            }
        };


        // Each receiver is registered with the not-exported flag and must be matched by the
        // unregisterReceiver calls in onDestroyView. The receivers are registered before the page
        // is loaded, so an early broadcast's scripts are queued until onPageFinished.
        Util.registerReceiver(getContext(), updateReceiver, updateFilter, Context.RECEIVER_NOT_EXPORTED);
        Util.registerReceiver(getContext(), restoreReceiver, restoreFilter, Context.RECEIVER_NOT_EXPORTED);
        Util.registerReceiver(getContext(), discardReceiver, discardFilter, Context.RECEIVER_NOT_EXPORTED);
        Util.registerReceiver(getContext(), showLoadingReceiver, showLoadingFilter, Context.RECEIVER_NOT_EXPORTED);
        Util.registerReceiver(getContext(), refreshReceiver, refreshFilter, Context.RECEIVER_NOT_EXPORTED);


        // Loads the bundled page; all rendering waits for onPageFinished, which flushes queued
        // scripts and chooses the first render.
        webView.loadUrl("file:///android_asset/video_info.html");
        webView.requestFocus();


        // The progress bar is only shown when metadata is still expected. Under the cellular gate,
        // onPageFinished shows the reload prompt and the bar is left as it is.
        if ((Util.isCellular(getContext()) && !SettingManager.isAccessCelluerThumbnail(getContext()) && NetworkUtil.isNetworkUrl(mediaItem.getUrl()))) {
            Logger.logError(TAG, "onCreateView 2");
        } else if (metadataInfo != null && metadataInfo.getMetadata() == null) {
            Logger.logError(TAG, "onCreateView 3");
            showProgress();
        }
        Logger.logError(TAG, "onCreateView END");
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // After destroy, webView is set to null so evaluateScript ignores any later scripts from
        // receivers or callbacks.
        webView.destroy();
        webView = null;

        // Unregisters every receiver registered in onCreateView, so none of them calls back into a
        // view that no longer exists.
        getContext().unregisterReceiver(refreshReceiver);
        getContext().unregisterReceiver(discardReceiver);
        getContext().unregisterReceiver(restoreReceiver);
        getContext().unregisterReceiver(showLoadingReceiver);
        getContext().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus goes back to the WebView on resume, as after the initial load; the check covers a
        // resume with no view.
        if (webView != null)
            webView.requestFocus();


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mediaItem != null) {
            // These three keys are the ones onCreate reads back to rebuild mediaItem; nothing is
            // saved when mediaItem is null.
            outState.putString("url", mediaItem.getUrl());
            outState.putString("title", mediaItem.getTitle());
            outState.putInt("type", mediaItem.getFileType());
        }
    }

    /**
     * Builds a single script that sets the text color, sets the progress bar, calls load() with a
     * JSON object of the details, and sets the loading state. hasMetaData only matters when the
     * metadata is null: false shows the loading state, true hides it.
     */
    public void loadVideoInfo(boolean hasMetaData) {
        try {
            String title = mediaItem.getTitle();
            JSONObject metadata = metadataInfo.getMetadata();
            String imgPath = null;
            String overview = null;
            String genre = null;
            String director = null;
            String cast = null;
            String releaseDate = null;
            String firstAirDate = null;
            String voteAverage = null;
            String seasonNumber = null;
            String episodeNumber = null;
            String episodeName = null;
            String creator = null;
            String writer = null;

            String runTime = null;

            String jsString = "document.body.style.color=\"" + styleColor + "\";";

            if (metadata != null) {
                JSONObject jsonObject = null;
                // Only one details object is read, with "tv" first, then "movie", then "other".
                if (metadata.has("tv"))
                    jsonObject = metadata.getJSONObject("tv");
                else if (metadata.has("movie"))
                    jsonObject = metadata.getJSONObject("movie");
                else if (metadata.has("other"))
                    jsonObject = metadata.getJSONObject("other");

                // If "other" is present, this branch runs even when "tv" or "movie" also exists,
                // so the item's own title is used and the details fields stay null.
                if (metadata.has("other")) {
                    title = mediaItem.getTitle();
                    overview = null;
                    genre = null;
                    director = null;
                    cast = null;
                    releaseDate = null;
                    firstAirDate = null;
                    voteAverage = null;
                    seasonNumber = null;
                    episodeNumber = null;
                    episodeName = null;
                    creator = null;
                } else if (jsonObject != null) {
                    // getString throws JSONException when "name" is also absent; the catch at the
                    // end then skips the whole render for this call.
                    if (jsonObject.has("title"))
                        title = jsonObject.getString("title");
                    else
                        title = jsonObject.getString("name");


                    if (jsonObject.has("overview"))
                        overview = jsonObject.getString("overview");

                    // Creator names are joined with commas, for example "A, B"; an empty array
                    // leaves creator null.
                    if (jsonObject.has("created_by")) {
                        JSONArray createBy = jsonObject.getJSONArray("created_by");
                        ArrayList<String> itemList = new ArrayList();
                        int len = createBy.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject item = createBy.getJSONObject(i);
                            itemList.add(item.getString("name"));
                        }
                        if (itemList.size() > 0)
                            creator = TextUtils.join(", ", itemList);
                    }

                    if (jsonObject.has("credits")) {
                        JSONObject credits = jsonObject.getJSONObject("credits");

                        // The crew array is scanned twice, once for "Director" and once for
                        // "Writer", matching case-insensitively. A crew of {Director X, Writer Y,
                        // Writer Z} gives director "X" and writer "Y, Z".
                        if (credits.has("crew")) {
                            JSONArray crew = credits.getJSONArray("crew");
                            ArrayList<String> itemList = new ArrayList();
                            int len = crew.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject item = crew.getJSONObject(i);
                                String jobName = item.getString("job");
                                if (jobName.equalsIgnoreCase("Director"))
                                    itemList.add(item.getString("name"));
                            }

                            if (itemList.size() > 0)
                                director = TextUtils.join(", ", itemList);

                            JSONArray writing = credits.getJSONArray("crew");
                            itemList = new ArrayList();
                            len = writing.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject item = writing.getJSONObject(i);
                                String jobName = item.getString("job");
                                if (jobName.equalsIgnoreCase("Writer"))
                                    itemList.add(item.getString("name"));
                            }

                            if (itemList.size() > 0)
                                writer = TextUtils.join(", ", itemList);
                        }
                        // The loop stops after the sixth name, so a cast of ten gives the first
                        // six names, in array order.
                        if (credits.has("cast")) {
                            JSONArray castArray = credits.getJSONArray("cast");
                            ArrayList<String> itemList = new ArrayList();
                            int len = castArray.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject item = castArray.getJSONObject(i);
                                itemList.add(item.getString("name"));
                                if (itemList.size() >= 6)
                                    break;
                            }

                            cast = TextUtils.join(", ", itemList);
                        }
                    }

                    if (jsonObject.has("release_date"))
                        releaseDate = jsonObject.getString("release_date");

                    if (jsonObject.has("vote_average"))
                        voteAverage = jsonObject.getString("vote_average");

                    // Unlike creator, genre is set even for an empty array, giving an empty string
                    // that is still put into param.
                    if (jsonObject.has("genres")) {
                        JSONArray array = jsonObject.getJSONArray("genres");
                        ArrayList<String> itemList = new ArrayList();
                        int len = array.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject item = array.getJSONObject(i);
                            itemList.add(item.getString("name"));
                        }

                        genre = TextUtils.join(", ", itemList);
                    }
                }

                // The season block is applied after the show details and the episode block after
                // the season, so the episode's overview and vote average take precedence. The
                // season's air_date fills first_air_date.
                if (metadata.has("season")) {
                    JSONObject season = metadata.getJSONObject("season");
                    if (season.has("overview"))
                        overview = season.getString("overview");
                    if (season.has("season_number"))
                        seasonNumber = season.getString("season_number");
                    if (season.has("air_date"))
                        firstAirDate = season.getString("air_date");
                }

                if (metadata.has("episode")) {
                    JSONObject episode = metadata.getJSONObject("episode");
                    if (episode.has("name"))
                        episodeName = episode.getString("name");
                    if (episode.has("overview"))
                        overview = episode.getString("overview");
                    if (episode.has("episode_number"))
                        episodeNumber = episode.getString("episode_number");
                    if (episode.has("vote_average"))
                        voteAverage = episode.getString("vote_average");
                }
            }


            // A missing backdrop file falls back to the thumbnail.
            if ((imgPath = metadataInfo.getBackdropPath()) != null) {
                if (new File(imgPath).exists() == false) {
                    imgPath = metadataInfo.getThumbnailPath();
                    if (imgPath != null && new File(imgPath).exists() == false) {
                        imgPath = null;
                    }
                }
            }

            // Gives a string such as "1920x1080, H.264". Without a "codec" key only the size is
            // shown, and with no video info the row is omitted.
            int height = metadataInfo.getVideoHeight();
            int width = metadataInfo.getVideoWidth();

            String videoInfo = null;
            if (metadataInfo.getVideoInfo() != null) {
                JSONObject videoObject = metadataInfo.getVideoInfo();
                if (videoObject.has("codec")) {
                    String codecName = videoObject.getString("codec");
                    int codecTag = videoObject.getInt("codec_tag");
                    videoInfo = String.format("%dx%d, %s", width, height, formatCodecName(codecName, codecTag));
                } else {
                    videoInfo = String.format("%dx%d", width, height);
                }
            }

            String audioInfo = null;
            // Each track becomes a line such as "2ch, 48.0kHz, Dolby Digital, English", and the
            // lines are joined with <br/> because the page shows them as HTML.
            if (metadataInfo.getAudios() != null) {
                JSONArray audios = metadataInfo.getAudios();
                if (audios != null) {
                    ArrayList<String> audioInfoList = new ArrayList<>();
                    int len = audios.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject audioObj = audios.getJSONObject(i);
                        String language = "";
                        if (audioObj.has("language")) {
                            String languageCode = audioObj.getString("language");
                            // "und" adds no language. Other codes are normalized, then shown in
                            // the device locale's language name; a RuntimeException here only
                            // leaves the language out.
                            if (languageCode.equalsIgnoreCase("und") == false) {
                                try {
                                    Locale audioLocale = new Locale((LanguageCodes.normalizeLanguageCode(languageCode)));
                                    language = ", " + audioLocale.getDisplayLanguage();
                                } catch (RuntimeException e) {

                                }
                            }
                        }

                        // getInt and getString throw when channels, sample_rate, codec or
                        // codec_tag are missing, which ends the whole render through the outer
                        // catch.
                        int audioChannels = audioObj.getInt("channels");
                        int sampleRate = audioObj.getInt("sample_rate");
                        String codecName = audioObj.getString("codec");
                        int codecTag = audioObj.getInt("codec_tag");


                        // sampleRate is divided by 1000 and shown with one decimal place, so 44100
                        // gives "44.1kHz".
                        audioInfoList.add(String.format("%dch, %.1fkHz, %s%s",
                                audioChannels, (double) (sampleRate) / 1000.0, formatCodecName(codecName, codecTag), language));
                    }

                    audioInfo = TextUtils.join("<br/>", audioInfoList);
                }
            }


            String url = mediaItem.getUrl();
            PlaybackConfig playbackConfig = PlaybackConfigCache.getInstance().getPlaybackConfig(url);
            int duration = 0;
            int position = 0;

            // The file's own duration comes first; the saved playback config's duration is used
            // only when the file's is not positive. The position always comes from the config, and
            // stays 0 without one.
            if (metadataInfo.getDuration() > 0) {
                duration = metadataInfo.getDuration();
                runTime = Util.timeToPlayerString(duration);
            }

            if (playbackConfig != null) {
                if (duration <= 0) {
                    duration = playbackConfig.getDuration();
                    if (duration > 0) {
                        runTime = Util.timeToPlayerString(duration);
                    }
                }

                position = playbackConfig.getPosition();
                if (duration > 0) {
                    position = playbackConfig.getPosition();
                }
            }

            // Passes the played fraction as a quoted string: position 300 and duration 1200 give
            // setProgress('0.25'). Without a positive duration no progress call is made, which
            // also avoids dividing by zero.
            if (duration > 0) {
                double f = ((double) position) / ((double) duration);
                jsString += "setProgress('" + f + "');";
            }

            jsString += "setProgressColor('#128bd8');";

            JSONObject param = new JSONObject();
            // Only non-empty values are added, so the page gets no key for details that are
            // missing.
            if (imgPath != null && imgPath.length() > 0) {
                param.put("image", imgPath);
            }
            if (title != null && title.length() > 0) {
                param.put("title", title);
            }
            if (episodeName != null && episodeName.length() > 0) {
                param.put("subtitle", episodeName);
            }
            if (overview != null && overview.length() > 0) {
                param.put("overview", overview);
            }

            if (releaseDate != null && releaseDate.length() > 0) {
                param.put("release_date", releaseDate);
            }

            if (firstAirDate != null && firstAirDate.length() > 0) {
                param.put("first_air_date", firstAirDate);
            }

            if (seasonNumber != null && seasonNumber.length() > 0) {
                param.put("season_number", seasonNumber);
            }

            if (episodeNumber != null && episodeNumber.length() > 0) {
                param.put("episode_number", episodeNumber);
            }

            if (voteAverage != null && voteAverage.length() > 0) {
                param.put("vote_average", voteAverage);
            }

            // Playback time is sent only with a run time, and is formatted with the same helper;
            // position 0 still produces a value.
            if (runTime != null) {
                param.put("run_time", runTime);
                String playbackTime = Util.timeToPlayerString(position);
                param.put("playback_time", playbackTime);
            }

            if (genre != null)
                param.put("genre", genre);

            if (director != null)
                param.put("director", director);

            if (writer != null)
                param.put("writer", writer);

            if (creator != null)
                param.put("creator", creator);


            if (cast != null)
                param.put("cast", cast);

            if (videoInfo != null)
                param.put("video_info", videoInfo);

            if (audioInfo != null)
                param.put("audio_info", audioInfo);

            // show_more is true when the movie or tv object has an id, and false when there is no
            // metadata. When metadata exists without such an id, the key is left out.
            if (metadata != null) {
                if (metadata.has("movie")) {
                    JSONObject movie = metadata.getJSONObject("movie");
                    if (movie.has("id")) {
                        param.put("show_more", true);
                    }
                }

                if (metadata.has("tv")) {
                    JSONObject tv = metadata.getJSONObject("tv");
                    if (tv.has("id")) {
                        param.put("show_more", true);
                    }
                }
            } else {
                param.put("show_more", false);
            }

            // param.toString() is valid JSON, which is inserted directly as the object argument to
            // load().
            jsString += "load(" + param.toString() + ");";

            // The loading state is shown only when there is no metadata and the caller passed
            // hasMetaData false, as in the first render or a show-loading broadcast.
            if (metadata == null) {
                if (hasMetaData)
                    jsString += "showLoading(false);";
                else
                    jsString += "showLoading(true);";
            } else {
                jsString += "showLoading(false);";
            }

            // Goes through the same queue as every other script, so a render requested before the
            // page finishes runs after it loads.
            runJavascript(jsString);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the page to show its reload prompt, through the same queue, so it works before the page
     * has loaded.
     */
    public void showReload2() {
        runJavascript("showReload();");
    }

    /**
     * Replaces the JSON of the current metadataInfo, writes it back to the cache under the item's
     * URL and renders with hasMetaData true; it does nothing when metadataInfo is null.
     */
    public void applyUpdate(JSONObject json) {
        if (metadataInfo != null) {
            metadataInfo.setJson(json);
            MediaInfoCache.getInstance().putMediaInfo(mediaItem.getUrl(), metadataInfo);
            loadVideoInfo(true);
        }
    }

    /**
     * A null argument keeps the current metadataInfo; rendering uses hasMetaData false, and the
     * reload prompt is shown only when no MediaInfo2 is available.
     */
    public void applyMetadata(MediaInfo2 mediaInfo) {

        if (mediaInfo != null)
            metadataInfo = mediaInfo;

        if (metadataInfo != null) {
            loadVideoInfo(false);
        } else {
            showReload2();
        }
    }

    /**
     * Each method is called from handleCommand before the matching "play", "more" or "reload"
     * notification is posted.
     */
    public interface VideoInfoListener {
        public void onPlay();

        public void onMore(String title, MediaInfo2 info);

        public void onReload(MediaPlayerItem item);
    }
}
