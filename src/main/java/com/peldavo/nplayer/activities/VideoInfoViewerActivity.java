/*
 * Shows a swipeable pager of video info pages for the play list held by the player service.
 * onCreate sets up the views and the info fetcher, then starts and binds the service; once it
 * connects, loadPlayList builds the pager adapter and jumps to the current item. The adapter
 * creates one VideoInfoFragment per position, records it in the shared fragments map and queues
 * items that lack fetched info in pendingItems. FetchInfoTask can walk the play list on a worker
 * thread, fetch info for each item and post each result to the main thread, where the fragment at
 * that item's position is updated.
 */
package com.peldavo.nplayer.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.ViewGroup;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.DisplayUtils;
import com.peldavo.nplayer.PlayerServiceV2;
import com.peldavo.nplayer.data.MediaInfo;
import com.peldavo.nplayer.data.MediaInfoStore;
import com.peldavo.nplayer.fragments.VideoInfoFragment;
import com.peldavo.nplayer.media.MediaInfoFetcher;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class VideoInfoViewerActivity extends AppCompatActivity {
    public final String TAG = VideoInfoViewerActivity.class.getName();
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Items whose stored MediaInfo is missing or has no fetched info. The current item can be
     * added twice: once by loadPlayList and again when the adapter builds its page.
     */
    private List<MediaPlayerItem> pendingItems;
    private FetchInfoTask fetchTask;
    private PlayerServiceV2 playerService;
    private ServiceConnection serviceConnection;
    private MediaInfoFetcher mediaInfoFetcher;
    private Handler handler;

    /**
     * Maps a page position to its live fragment. getItem fills it and destroyItem clears it, so it
     * only holds pages the adapter currently keeps; fetch results that find no entry are not
     * shown.
     */
    private HashMap<Integer, VideoInfoFragment> fragments;

    private Toolbar toolbar;
    private ViewPager viewPager;
    private PlayerPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_info_viewer);

        // The list is synchronized because items are added from the main thread while a fetch task
        // may run on a worker thread.
        pendingItems = Collections.synchronizedList(new ArrayList<MediaPlayerItem>());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The listener is kept in a field so onDestroy can remove the same instance.
        viewPager.addOnPageChangeListener(pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page selection only happens after loadPlayList has set pagerAdapter, so it is
                // not null here.
                MediaPlayerItem item = pagerAdapter.getItemAt(position);
                toolbar.setTitle(item.getTitle());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mediaInfoFetcher = new MediaInfoFetcher(AppSettings.getCachePath(this));
        mediaInfoFetcher.setThumbnailWidth(DisplayUtils.getThumbnailWidth(this));
        // The handler is created on the main thread, so runnables posted from fetch callbacks run
        // there and can touch fragments.
        handler = new Handler();
        fragments = new HashMap<>();
        // Binding comes last because onServiceConnected calls loadPlayList, which needs the
        // toolbar, pager and fetcher set up above.
        startAndBindService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the binding was already released in onServiceConnected, serviceConnection is null and
        // this does nothing.
        unbindPlayerService();
        viewPager.removeOnPageChangeListener(pageChangeListener);
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }

        // Takes the same activity lock that FetchInfoTask holds around fetch, so the fetcher
        // cannot be cancelled and cleared in the middle of a fetch call.
        synchronized (this) {
            if (mediaInfoFetcher != null) {
                mediaInfoFetcher.cancel();
                mediaInfoFetcher = null;
            }
        }
    }

    private void loadPlayList(MediaPlayerPlayList playList) {
        // With a null play list the pager gets no adapter and the toolbar keeps its old title.
        if (playList != null) {
            MediaPlayerItem mediaPlayerItem = playList.getCurrentItem();

            MediaInfo mediaInfo = MediaInfoStore.getInstance().get(mediaPlayerItem.getUrl());
            if (mediaInfo == null || mediaInfo.getFetchedInfo() == null) {
                pendingItems.add(mediaPlayerItem);
            }

            toolbar.setTitle(mediaPlayerItem.getTitle());

            // The position is found before the adapter is built; setCurrentItem only takes effect
            // once setAdapter has run.
            int position = playList.indexOfItem(mediaPlayerItem);
            pagerAdapter = new PlayerPagerAdapter(getSupportFragmentManager(), playList);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(position);
        }
    }

    public void startAndBindService() {
        Intent intent = new Intent(this, PlayerServiceV2.class);
        // From API 26 on, a background start must use startForegroundService.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { // API 26
            ContextCompat.startForegroundService(getApplicationContext(), intent);
        } else {
            startService(intent);
        }

        // The binding is created only when no service reference is held yet, so repeated calls do
        // not stack connections.
        if (playerService == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    PlayerServiceV2.LocalBinder binder = (PlayerServiceV2.LocalBinder) service;
                    playerService = binder.getService();
                    Logger.debug(TAG, "onServiceConnected ");
                    loadPlayList(playerService.getMediaPlayerPlayList());
                    // Apps targeting API 26+ only need the play list once, so release the binding right away
                    if (getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.O) {
                        unbindService(serviceConnection);
                        serviceConnection = null;
                        playerService = null;
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Logger.debug(TAG, "onServiceDisconnected");
                    // Only the reference is dropped here; serviceConnection stays set, so
                    // unbindPlayerService still unbinds later.
                    playerService = null;
                }
            };

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds only while a connection is still recorded, then clears it so a second call does
     * nothing.
     */
    public void unbindPlayerService() {
        if (serviceConnection != null) {
            if (playerService != null) {
            }
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * The caller must set activity and playList before execute. Each item is fetched in turn, and
     * the loop stops early once the activity is finishing.
     */
    private class FetchInfoTask extends AsyncTask<Void, Void, Void> {
        VideoInfoViewerActivity activity;
        private MediaPlayerPlayList playList;

        protected Void doInBackground(Void... unused) {
            int count = playList.getCount();
            for (int i = 0; i < count; ++i ) {
                if (activity.isFinishing()) {
                    break;
                }

                final MediaPlayerItem item = playList.itemAtIndex(i);
                // Holds the activity lock while reading and using mediaInfoFetcher, which
                // onDestroy may clear under the same lock.
                synchronized (activity) {
                    if (activity.mediaInfoFetcher != null) {
                        activity.mediaInfoFetcher.fetch(item.getUrl(), item.getTitle(), new MediaInfoFetcher.OnMediaInfoFetcherListener() {
                            @Override
                            public void onError(MediaInfoFetcher fetcher, String url, int error, String errorString) {
                            }

                            @Override
                            public void onFetch(MediaInfoFetcher fetcher, final JSONObject object) {
                                if (activity.handler != null) {
                                    activity.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The activity may have started finishing between the
                                            // fetch and this run on the main thread.
                                            if (!activity.isFinishing()) {
                                                // The position is looked up again at delivery time.
                                                // For example, if the item is at index 3 and page 3
                                                // is not in fragments, the result is dropped.
                                                int position = playList.indexOfItem(item);
                                                VideoInfoFragment fragment = activity.fragments.get(position);
                                                if (fragment != null) {
                                                    fragment.updateInfo(object);
                                                }
                                            }
                                        }
                                    });
                                }
                                Log.i(activity.TAG, "onFetch : " + object.toString());
                            }
                        }, false);
                    }
                }
            }

            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        public void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Builds one info page per play-list item and keeps the activity's fragments map in step with
     * the pages it creates and destroys.
     */
    public class PlayerPagerAdapter extends FragmentStatePagerAdapter {
        private MediaPlayerPlayList playList;
        public PlayerPagerAdapter(FragmentManager fragmentManager, MediaPlayerPlayList playList) {
            super(fragmentManager);
            this.playList = playList;

            // Pops the whole back stack, including the bottom entry, before this adapter is
            // attached.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        public MediaPlayerItem getItemAt(int position) {
            return this.playList.itemAtIndex(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing the entry makes getItem build a fresh fragment the next time this position
            // is needed.
            fragments.remove(position);
        }

        @Override
        public int getCount() {
            return this.playList.getCount();
        }

        @Override
        public Fragment getItem(int position) {
            // A cached fragment for this position is returned as is, so no new one is built and
            // nothing is queued again.
            Fragment fragment = fragments.get(position);

            if (fragment == null) {
                MediaPlayerItem item = this.playList.itemAtIndex(position);
                MediaInfo mediaInfo = MediaInfoStore.getInstance().get(item.getUrl());
                fragment = new VideoInfoFragment(item, mediaInfo);
                fragments.put(position, (VideoInfoFragment)fragment);
                // For example, an item whose URL has no MediaInfoStore entry still gets a page,
                // built with null info, and is added to pendingItems.
                if (mediaInfo == null || mediaInfo.getFetchedInfo() == null) {
                    VideoInfoViewerActivity.this.pendingItems.add(item);
                }
            }
            return fragment;
        }
    }
}
