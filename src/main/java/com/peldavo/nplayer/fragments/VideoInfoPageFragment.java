/*
 * Shows a swipeable pager of per-video information pages for a playlist and fills in each video's
 * metadata from a background fetch thread. The playlist either comes from the constructor or,
 * after state restore, is rebuilt by loadFolder, which enumerates the folder, filters and sorts
 * its items and matches subtitles in createPlayList. showPlayList then queues every item in
 * fileQueue and installs VideoInfoPagerAdapter, which adds a wrap-around page at each end and
 * pushes a page's item into priorityQueue when no cached info exists. MetadataFetchThread drains
 * priorityQueue before fileQueue, writes results into MediaInfoCache and posts per-item broadcasts
 * to the main thread through handler2. Broadcast receivers, NotificationCenter observers and menu
 * actions push items back into priorityQueue and notify the thread's lock. The thread runs only
 * between onResume and onPause, and the queues exist only between onCreateView and onDestroyView.
 */
package com.peldavo.nplayer.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.DisplayUtils;
import com.peldavo.nplayer.NPlayerApplication;
import com.peldavo.nplayer.activities.TMDBSearchActivity;
import com.peldavo.nplayer.activities.VideoInfoWebActivity;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.browse.ItemSource;
import com.peldavo.nplayer.browse.NetItemSource;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.FileConfig;
import com.peldavo.nplayer.data2.MediaInfo2;
import com.peldavo.nplayer.data2.MediaInfoCache;
import com.peldavo.nplayer.media.MediaInfoFetcher;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.BroadCastReceiverEx;
import com.peldavo.nplayer.utils.CollatorComparator;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.NetworkUtil;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.views.MainViewPager;
import com.peldavo.nplayer.views.ProgressDialog2;

import java.io.File;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Observer so NotificationCenter can deliver the play, more and reload notifications to
 * update(); the observers are added in onCreateView and removed in onDestroyView.
 */
public class VideoInfoPageFragment extends BaseFragment implements Observer {
    public static final String TAG = VideoInfoPageFragment.class.getName();
    /**
     * Set by the constructor, or replaced in loadFolder's onComplete after a restore; the adapter,
     * the receivers, the menu actions and update() all read it.
     */
    private MediaPlayerPlayList playList;
    private DatabaseController metadataManager;
    /**
     * folderPath and fileType are written to the saved state and, with the two fields below, are
     * all that loadFolder needs to rebuild the playlist after re-creation.
     */
    private String folderPath;
    private int fileType;
    private String currentFileName; // 최초 실행 또는 resume시 처음 보여줄 파일명
    private String currentUrl; // 최초 실행 또는 resume시 처음 보여줄 파일 URL
    private MainViewPager viewPager;
    private VideoInfoPagerAdapter pagerAdapter;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private ProgressDialog2 loadingDialog;
    /**
     * The item source used by loadFolder; onDestroyView cancels it so an enumeration still running
     * stops reporting into a destroyed view.
     */
    private ItemSource client;
    /**
     * Recreated in the enumeration's onSetup and filled with every subtitle-type item seen in
     * onItem, then handed to createPlayList.
     */
    private ArrayList<FileItem> subtitles;
    /**
     * These six flags are resolved in loadFolder (global setting, overridden by the folder's own
     * config when it has that key) and read by onItem to hide items by type.
     */
    private boolean showVideoFiles;
    private boolean showAudioFiles;
    private boolean showImageFiles;
    private boolean showSubtitleFiles;
    private boolean showOtherFiles;
    private boolean showUnknownFiles;
    /**
     * Both queues are synchronized lists created in onCreateView and set to null in onDestroyView,
     * which is why the fetch thread treats a null queue as empty.
     */
    private List<MediaPlayerItem> fileQueue; // 미디어 정보를 추출해야할 파일목록 (백그라운드에서 읽어들여야함)
    private List<MediaPlayerItem> priorityQueue; // 미디어 정보를 추출해야할 파일목록 (fileQueue보다 우선함)
    /**
     * At most one thread is referenced here: startThread creates one only when this is null, and
     * stopThread clears it immediately while the old thread winds down.
     */
    private MetadataFetchThread metadataThread;
    /**
     * Created in onCreateView on the main thread, so every runnable posted through it runs there;
     * it is set to null in onDestroyView, and callers copy it to a local first so a concurrent
     * reset cannot make the post fail.
     */
    private Handler handler2;

    /**
     * Worker that sleeps on lock until either queue has work, then fetches metadata item by item,
     * always emptying priorityQueue before taking the next fileQueue item.
     */
    private class MetadataFetchThread extends Thread {
        // flag to stop this thread
        private boolean stopped = false;
        /**
         * Monitor that producers notify after adding to a queue; run() checks the queues and waits
         * while holding it, so a notify cannot slip in between the emptiness check and the wait.
         */
        public Object lock;
        private MediaInfoFetcher fetcher;

        /**
         * Configures the fetcher from the fragment's context (server URL, thumbnail cache path and
         * width, device language) at construction time, so the settings in force when startThread
         * runs are the ones used until the thread stops.
         */
        public MetadataFetchThread() {
            String serverUrl = AppSettings2.getMediaInfoServerUrl(getContext());
            fetcher = new MediaInfoFetcher(serverUrl);
            fetcher.setCachePath(AppSettings2.getThumbnailCachePath(getContext()));
            fetcher.setThumbnailWidth(DisplayUtils.getThumbnailWidth(getContext()));
            final Locale locale = Locale.getDefault();
            fetcher.setLanguage(locale.getLanguage());
            lock = new Object();
        }

        /**
         * When the cache already holds metadata for the URL, only a refresh broadcast is posted;
         * otherwise the fetcher is asked, and a successful result is cached and announced with an
         * update broadcast carrying the JSON.
         */
        private void fetchMetadata(MediaPlayerItem item) {
            MediaInfo2 info = MediaInfoCache.getInstance().getMediaInfo(item.getUrl());
            // An entry can exist without metadata, for example after the restore menu action
            // removes it, in which case it still falls through to a fetch.
            if (info != null && info.getMetadata() != null) {
                // 이미 있는 아이템은 UI쓰레드에 알려야함
                final Handler handler = handler2;
                // If the view is already destroyed, handler2 is null and the notification is
                // simply dropped.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted runnables can run after the fragment is detached or the
                            // activity starts finishing, so both are checked before touching the
                            // activity.
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }

                            // The action string ends with the item URL, so a receiver must
                            // register for that exact per-item action to hear about this item.
                            final Intent intent = new Intent("com.peldavo.nplayer.action.videoinfo.refresh." + item.getUrl());
                            getActivity().sendBroadcast(intent);

                            // more option메뉴 변경
                            getActivity().invalidateOptionsMenu();
                        }
                    });
                }
                return;
            }

            // After releaseFetcher the fetcher is null and this method does nothing for a stopped
            // thread.
            if (fetcher != null) {
                final String title = item.getTitle();
                // The fetch hint, when present, is appended after a slash; a title "Clip.mkv" with
                // a hint object becomes "Clip.mkv/" followed by the hint's JSON text.
                String extraInfo = title;

                if (info != null) {
                    JSONObject hint = info.getMediaInfoFetchHint();
                    if (hint != null) {
                        extraInfo = extraInfo + "/" + hint.toString();
                    }
                }
                fetcher.fetch(item.getUrl(), extraInfo, new MediaInfoFetcher.OnMediaInfoFetcherListener() {
                    @Override
                    public void onFetch(final MediaInfoFetcher fetcher, final JSONObject result) {
                        Logger.logDebug(TAG, "antworker-onfetch : " + result.toString());

                        // Reuses the existing cache object when there is one, so fields it already
                        // carries stay on the same instance while setJson replaces its JSON.
                        MediaInfo2 info2 = info;
                        if (info2 == null)
                            info2 = new MediaInfo2(item.getUrl());
                        // When the result carries a file_hash, the same object is cached under the
                        // hash as well as the URL, so a lookup by either key returns it.
                        String fileHash = result.optString("file_hash", null);
                        info2.setJson(result);

                        MediaInfoCache.getInstance().putMediaInfo(item.getUrl(), info2);
                        if (fileHash != null) {
                            MediaInfoCache.getInstance().putMediaInfo(fileHash, info2);
                        }

                        // Same local copy of handler2 as above, because the fragment may be torn
                        // down while the fetch was in flight.
                        final Handler handler = handler2;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null || getActivity().isFinishing()) {
                                        return;
                                    }

                                    // Unlike the refresh broadcast, the update broadcast includes
                                    // the fetched JSON as a string extra named json.
                                    final Intent intent = new Intent("com.peldavo.nplayer.action.update." + item.getUrl());
                                    intent.putExtra("json", result.toString());
                                    getActivity().sendBroadcast(intent);

                                    // more option메뉴 변경
                                    getActivity().invalidateOptionsMenu();

                                    // invalidateOptionsMenu lets onCreateOptionsMenu recompute
                                    // which metadata actions are shown for the current page.
                                    Logger.logError(TAG, "antworker-  update : " + item.getTitle());
                                }
                            });
                        }
                    }

                    // Failures are not re-queued; the item stays without metadata until a reload,
                    // refresh, discard or restore queues it again or getItem builds a fresh page
                    // for it.
                    @Override
                    public void onError(final MediaInfoFetcher fetcher, final String tag, final int responseCode, final String message) {
                    }
                }, false);
            }
        }

        /**
         * Called only from run() on the exit paths, so the fetcher is released on the worker
         * thread itself.
         */
        private void releaseFetcher() {
            if (fetcher != null) {
                fetcher.release();
                fetcher = null;
            }
        }

        /**
         * onDestroyView sets the queue fields to null while the thread may still be running, so
         * null must read as empty here.
         */
        private boolean isQueueEmpty(List<MediaPlayerItem> queue) {
            return queue == null || queue.isEmpty();
        }

        /**
         * The check and the removal happen under the list's own lock, so a clear from
         * cacheClearReceiver between the caller's emptiness check and this poll yields null
         * instead of an exception.
         */
        private MediaPlayerItem pollQueue(List<MediaPlayerItem> queue) {
            if (queue == null) {
                return null;
            }
            synchronized (queue) {
                return queue.isEmpty() ? null : queue.remove(0);
            }
        }

        /**
         * Besides the normal interrupt, this marks the thread stopped and cancels the fetch in
         * progress; an interrupt during lock.wait surfaces as InterruptedException, after which
         * run() sees stopped and exits.
         */
        @Override
        public void interrupt() {
            stopped = true;
            if (fetcher != null) {
                fetcher.cancel();
            }
            super.interrupt();
        }

        @Override
        public void run() {
            // No Runnable was given to this Thread, so Thread.run does nothing here.
            super.run();

            while (true) {
                try {
                    // The wait is guarded by a single check rather than a loop; a spurious wake-up
                    // just runs an empty pass of the outer loop and comes back here.
                    synchronized (lock) {
                        if (stopped == false && isQueueEmpty(fileQueue) && isQueueEmpty(priorityQueue)) {
                            lock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The field is cleared only if it still points to this thread, so a newer thread
                // created by startThread after stopThread is left in place.
                if (stopped) {
                    if (metadataThread == this) {
                        metadataThread = null;
                    }
                    releaseFetcher();
                    break;
                }

                // Priority items are the pages on screen and the user's explicit requests, so they
                // are fully drained first.
                while (isQueueEmpty(priorityQueue) == false) {
                    MediaPlayerItem item = pollQueue(priorityQueue);

                    // stop되었으면 핸들러 풀어주고 리턴.
                    if (stopped) {
                        if (metadataThread == this) {
                            metadataThread = null;
                        }
                        releaseFetcher();
                        return;
                    }

                    if (item == null) {
                        continue;
                    }

                    fetchMetadata(item);
                }

                // The second condition makes the loop stop as soon as anything arrives in
                // priorityQueue, so the outer loop returns to the priority loop after the current
                // fetch without waiting.
                while (isQueueEmpty(fileQueue) == false && isQueueEmpty(priorityQueue)) {
                    MediaPlayerItem item = pollQueue(fileQueue);

                    // stop되었으면 핸들러 풀어주고 리턴.
                    if (stopped) {
                        if (metadataThread == this) {
                            metadataThread = null;
                        }
                        releaseFetcher();
                        return;
                    }

                    if (item == null) {
                        continue;
                    }

                    fetchMetadata(item);
                }
            }
        }
    }

    /**
     * Builds the list comparator: folders first when requested, then the field chosen by listSort
     * (1 modified date, 2 size, 3 extension, 4 random, otherwise name), with order 0 meaning
     * ascending and any other value descending.
     */
    public static Comparator<FileItem> getComparator(final int order, final int listSort, final boolean keepFoldersOnTop) {
        return new Comparator<FileItem>() {
            // The random keys live as long as this comparator, so each URL keeps one key for a
            // whole sort and the ordering stays consistent; a new comparator from another call
            // gives a new shuffle.
            private Random random = new Random(System.nanoTime());
            private HashMap<String, Integer> idCache = new HashMap<String, Integer>();

            @Override
            public int compare(FileItem item1, FileItem item2) {
                int type1 = item1.getType();
                int type2 = item2.getType();

                if(keepFoldersOnTop) {
                    if(FileItem.isDirectory(type1) && !FileItem.isDirectory(type2)) {
                        // Only the sign matters to the sort, so the extreme values just mean
                        // "folder before file" and "file after folder".
                        return Integer.MIN_VALUE;
                    }
                    else if(!FileItem.isDirectory(type1) && FileItem.isDirectory(type2)) {
                        return Integer.MAX_VALUE;
                    }
                }

                // type으로 먼저 정렬
                int res = Integer.valueOf(type1).compareTo(type2);
                // listSort 1: modified date, 2: size, 3: extension, 4: random, otherwise by name
                boolean isTypeSortEnabled = (listSort != 0) && ((type1 & FileItem.FOLDER_REMOTE_SERVER_ITEM) != FileItem.FOLDER_REMOTE_SERVER_ITEM);
                if(isTypeSortEnabled) {
                    if(listSort == 2) {
                        long val1 = item1.getFileSize();
                        long val2 = item2.getFileSize();
                        if(order == 0) {
                            res = Long.valueOf(val1).compareTo(val2);
                        }
                        else {
                            res = Long.valueOf(val2).compareTo(val1);
                        }
                    }
                    else if(listSort == 3) {
                        String val1 = item1.getName();
                        String val2 = item2.getName();
                        val1 = Util.getFileExtenstion(val1);
                        val2 = Util.getFileExtenstion(val2);
                        // PRIMARY strength compares base letters only, so extensions like SRT and
                        // srt compare equal; a new collator is built for each comparison.
                        Collator coll = Collator.getInstance(Locale.getDefault());
                        coll.setStrength(Collator.PRIMARY);
                        CollatorComparator comparator = new CollatorComparator(coll);

                        if(order == 0) {
                            res = comparator.compare(val1, val2);
                        }
                        else {
                            res = comparator.compare(val2, val1);
                        }
                    }
                    else if(listSort == 1) {
                        String val1 = item1.getModifiedDate();
                        String val2 = item2.getModifiedDate();

                        // Dates are stored as text in this fixed pattern and parsed per
                        // comparison; a text that does not match throws ParseException, and a null
                        // text makes parse throw NullPointerException, both leaving res as the
                        // type comparison.
                        SimpleDateFormat formatter = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss", Locale.ENGLISH );
                        try {
                            Date date1 = formatter.parse(val1);
                            Date date2 = formatter.parse(val2);

                            if(order == 0) {
                                res = date1.compareTo(date2);
                            }
                            else {
                                res = date2.compareTo(date1);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    else if(listSort == 4) {
                        // Each URL gets its random key on first sight and keeps it, so the same
                        // item always compares the same way within this comparator.
                        Integer val1 = idCache.get(item1.getUrl());
                        if(val1 == null) {
                            val1 = random.nextInt();
                            idCache.put(item1.getUrl(), val1);
                        }

                        Integer val2 = idCache.get(item2.getUrl());
                        if(val2 == null) {
                            val2 = random.nextInt();
                            idCache.put(item2.getUrl(), val2);
                        }

                        res = val1.compareTo(val2);
                    }
                }
                else {
                    // Name order with a PRIMARY collator, so case and accent differences do not
                    // change the order.
                    String val1 = item1.getName();
                    String val2 = item2.getName();
                    Collator coll = Collator.getInstance(Locale.getDefault());
                    coll.setStrength(Collator.PRIMARY);
                    CollatorComparator comparator = new CollatorComparator(coll);

                    if(order == 0) {
                        res = comparator.compare(val1, val2);
                    }
                    else {
                        res = comparator.compare(val2, val1);
                    }
                }

                return res;
            }
        };
    }

    /**
     * The framework re-creates the fragment through this constructor; the fields then come from
     * the saved state in onCreateView, and the playlist is rebuilt by loadFolder.
     */
    public VideoInfoPageFragment() {
    }

    /**
     * The playlist must have a current item, since its file name, URL and type are read here;
     * these arguments are not put into any saved bundle, which is why onSaveInstanceState stores
     * them itself.
     */
    @SuppressLint("ValidFragment")
    public VideoInfoPageFragment(MediaPlayerPlayList playList, String folderPath, int tag) {
        super(R.layout.video_info_page_fragment, tag);
        this.playList = playList;
        this.currentFileName = playList.getCurrentItem().getFileName();
        this.currentUrl = playList.getCurrentItem().getUrl();
        this.folderPath = folderPath;
        this.fileType = playList.getCurrentItem().getFileType();
    }

    @Override
    public boolean onBackPressed() {
        super.onBackPressed();
        return false;
    }

    /**
     * Queues every playlist item for background fetching, skipping network URLs when on cellular
     * without permission for cellular thumbnails, then builds the adapter and selects the current
     * item's page.
     */
    private void showPlayList(MediaPlayerPlayList playList, String folderPath) {
        if (playList != null) {
            final MediaPlayerItem playerItem = playList.getCurrentItem();
            final boolean isCellular = com.peldavo.nplayer.utils.Util.isCellular(getContext());
            final boolean isCellularAccessThumb = SettingManager.isAccessCelluerThumbnail(getContext());

            final int count = playList.getCount();
            for (int i = 0; i < count; i++) {
                MediaPlayerItem item = playList.itemAtIndex(i);

                if (isCellular && isCellularAccessThumb == false) {
                    if (NetworkUtil.isNetworkUrl(item.getUrl())) {
                        continue;
                    }
                }
                fileQueue.add(item);
            }
            // Read once into a local because another thread may clear the field; if no thread
            // exists yet, the queued items wait until startThread runs from onResume, and run()
            // checks the queues before it ever waits.
            final MetadataFetchThread thread = metadataThread;
            if (thread != null) {
                synchronized (thread.lock) {
                    thread.lock.notify();
                }
            }
            setActionBarTitle(playerItem.getTitle());
            setActionBarIcon(R.drawable.back_normal);

            // Page numbers are item indexes plus one because page 0 is the wrap-around copy of the
            // last item; the current item at index 0 of three opens on page 1 of pages 0 to 4.
            final int index = playList.indexOfItem(playerItem);

            // With a single item the adapter still has three pages, all showing that one item, so
            // swiping is switched off.
            if (playList.getCount() == 1) {
                viewPager.setPagingEnabled(false);
            } else {
                viewPager.setPagingEnabled(true);
            }
            pagerAdapter = new VideoInfoPagerAdapter(getChildFragmentManager(), playList);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(index + 1);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logError(TAG, "onCreate : " + hashCode());
        // Maps pager positions to page fragments; the adapter fills it in getItem and removes
        // entries in destroyItem.
        fragmentCache = new HashMap<>();
    }

    /**
     * Pager over the playlist with one extra page at each end: with three items there are five
     * pages, and positions 0 to 4 show items 2, 0, 1, 2 and 0, so swiping past either end lands on
     * a copy that onPageSelected then swaps for the real page.
     */
    public class VideoInfoPagerAdapter extends FragmentStatePagerAdapter {
        private MediaPlayerPlayList playList;
        private List<MediaPlayerItem> itemList;
        private MediaPlayerItem currentItem;

        public VideoInfoPagerAdapter(FragmentManager fm, MediaPlayerPlayList playList) {
            super(fm);
            this.playList = playList;
            // When the playlist returns a list, every lookup uses it; otherwise lookups go through
            // the playlist's itemAtIndex and getCount.
            this.itemList = playList.getOriginalMediaPlayerItemList();
        }

        /**
         * Takes an item index, not a page number, so callers pass the current page minus one; an
         * index outside the list returns null instead of throwing.
         */
        public MediaPlayerItem getItemAt(int index){
            try{
                if(itemList != null) {
                    return itemList.get(index);
                }
                else {
                    return playList.itemAtIndex(index);
                }
            }
            catch (IndexOutOfBoundsException e){
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The playlist itself is updated only when there is no item list; the chosen item is
         * stored in currentItem in both cases.
         */
        public void setCurrentItem(MediaPlayerItem chosenItem) {
            if(itemList == null){
                playList.setCurrentItem(chosenItem);
            }
            currentItem = chosenItem;
        }

        /**
         * Dropping the cache entry means the next getItem for this position creates a new page
         * and, if the cache still has no info for its item, queues a fetch again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragmentCache.remove(position);
        }

        /**
         * An empty playlist yields zero pages, so no wrap-around pages are added either.
         */
        @Override
        public int getCount() {
            int count = itemList != null ? itemList.size() : playList.getCount();
            if(count > 0)
                return count + 2;
            else
                return 0;
        }

        /**
         * Resolves the page's item with the same wrap-around mapping as above, then reuses the
         * cached page and re-applies the current cache info, or creates a new page and queues a
         * priority fetch when the cache has nothing for that URL.
         */
        @Override
        public Fragment getItem(int position) {
            VideoInfoFragment fragment = fragmentCache.get(Integer.valueOf(position));
            MediaPlayerItem playerItem;

            if(itemList != null){
                int totalCount = itemList.size();
                if(position == 0) {
                    playerItem = itemList.get(totalCount - 1);
                }
                else if(position == getCount() - 1) {
                    playerItem = itemList.get(0);
                }
                else {
                    playerItem = itemList.get(position - 1);
                }
            }
            else {
                int totalCount = playList.getCount();
                if (position == 0) {
                    playerItem = playList.itemAtIndex(totalCount - 1);
                } else if (position == getCount() - 1) {
                    playerItem = playList.itemAtIndex(0);
                } else {
                    playerItem = playList.itemAtIndex(position - 1);
                }
            }

            MediaInfo2 info = MediaInfoCache.getInstance().getMediaInfo(playerItem.getUrl());
            if (fragment == null) {
                fragment = new VideoInfoFragment(playerItem, info, getTagId());
                fragmentCache.put(position, fragment);

                // 전용캐시에 없으면 metadata 읽기 시작한다. 내부에서 캐시에 있는지 확인후 없으면추출하게됨.
                if(info == null) {
                    final boolean isCellularAccessThumb = SettingManager.isAccessCelluerThumbnail(getContext());
                    boolean isCellular = Util.isCellular(getContext());
                    if (isCellular && isCellularAccessThumb == false) {
                        if (NetworkUtil.isNetworkUrl(playerItem.getUrl()) == false) {
                            if(priorityQueue.contains(playerItem) == false) {
                                priorityQueue.add(playerItem);
                                Logger.logError(TAG, "FirstQueue add : " + playerItem.getTitle());
                            }
                            if (metadataThread != null) {
                                synchronized (metadataThread.lock) {
                                    metadataThread.lock.notify();
                                }
                            }
                        }
                    } else {
                        if(priorityQueue.contains(playerItem) == false) {
                            priorityQueue.add(playerItem);
                            Logger.logError(TAG, "FirstQueue add : " + playerItem.getTitle());
                        }
                        if (metadataThread != null) {
                            synchronized (metadataThread.lock) {
                                metadataThread.lock.notify();
                            }
                        }
                    }
                }
            } else {
                // A reused page receives whatever the cache holds now, which may still be null if
                // the fetch has not finished.
                fragment.applyMetadata(info);
            }

            return fragment;
        }

        /**
         * indexOf returns -1 for an object not in the list, which the pager reads as
         * PagerAdapter.POSITION_UNCHANGED.
         */
        @Override
        public int getItemPosition(Object object) {
            if(itemList != null)
                return itemList.indexOf(object);
            else
                return playList.indexOfItem((MediaPlayerItem)object);
        }
    }

    /**
     * Builds a web page address from the metadata's movie or tv id, with the device language as a
     * query parameter, and opens it in VideoInfoWebActivity; metadata without either id opens
     * nothing.
     */
    private void openMetadataWeb(String title, MediaInfo2 info) {
        JSONObject json = info.getMetadata();
        if(json == null)
            return;

        try {
            String url = null;
            if (json.has("movie") && json.getJSONObject("movie").has("id")) {
                String id = json.getJSONObject("movie").getString("id");
                url = String.format("https://www.themoviedb.org/movie/%s?language=%s", id, Locale.getDefault().getLanguage());
            }

            // When both movie and tv ids exist, the tv address replaces the movie one; a tv id 123
            // with season 2 gives the path tv/123/season/2, and a missing season number becomes
            // season 0.
            if (json.has("tv") && json.getJSONObject("tv").has("id")) {
                String id = json.getJSONObject("tv").getString("id");
                String season = null;
                if (json.has("season") && json.getJSONObject("season").has("season_number")) {
                    season = json.getJSONObject("season").getString("season_number");
                }

                if (season == null)
                    season = "0";

                url = String.format("https://www.themoviedb.org/tv/%s", id);
                if (season != null) {
                    url = url + "/season/" + season;
                }
                url = url + "?language=" + Locale.getDefault().getLanguage();
            }

            if (url != null) {
                Intent intent = new Intent(getActivity(), VideoInfoWebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                startActivityForResult(intent, 12293);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Only the page that is visible to the user builds the menu, so the discard and restore
     * entries describe the current item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(getUserVisibleHint() == false)
            return;

        Logger.logError(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.video_info_menu, menu);

        // menu color change
        final MenuItem more = menu.findItem(R.id.menu_more);
        if(more != null){
            Drawable drawable = more.getIcon();
            // Wrapping makes the tint apply on every API level, and the tinted copy replaces the
            // original icon.
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getFragmentActivity(), R.color.main_icon_color));
            more.setIcon(drawable);
        }
        final MenuItem discard = menu.findItem(R.id.menu_metadata_discard);
        final MenuItem retry = menu.findItem(R.id.menu_metadata_restore);

        // Both entries start hidden; discard shows when the cache entry has a fetch hint or
        // non-empty metadata, and restore shows only when metadata is an empty JSON object, which
        // also hides discard, so an empty object with a hint still shows restore alone.
        retry.setVisible(false);
        discard.setVisible(false);
        
        if (pagerAdapter != null && playList != null) {
            // Page minus one is the item index; a missing cache entry leaves both entries hidden.
            final MediaPlayerItem playerItem = pagerAdapter.getItemAt(viewPager.getCurrentItem() - 1);
            MediaInfo2 info = MediaInfoCache.getInstance().getMediaInfo(playerItem.getUrl());

            if(info != null) {
                if(info.getMediaInfoFetchHint() != null){
                    discard.setVisible(true);
                }

                if(info.getMetadata() != null) {
                    if (info.getMetadata().keys().hasNext() == false) {
                        retry.setVisible(true);
                        discard.setVisible(false);
                    }
                    else {
                        retry.setVisible(false);
                        discard.setVisible(true);
                    }
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Does nothing while a thread is referenced, so repeated onResume calls never start a second
     * thread.
     */
    private void startThread() {
        Logger.logError(TAG, "190128 startThread START");
        if (metadataThread == null) {
            metadataThread = new MetadataFetchThread();
            metadataThread.start();
        }
        Logger.logError(TAG, "190128 startThread END");
    }

    /**
     * Stops by flag and notify rather than interrupt, so a fetch in progress is not cancelled; the
     * thread notices the flag after that fetch, and the field is cleared at once so a following
     * startThread can create a replacement.
     */
    private void stopThread() {
        Logger.logError(TAG, "190128 stopThread START");
        if (metadataThread != null) {
            metadataThread.stopped = true;
            synchronized (metadataThread.lock) {
                metadataThread.lock.notify();
            }
            metadataThread = null;
        }
        Logger.logError(TAG, "190128 stopThread END");
    }

    /**
     * All three receivers are registered in onCreateView and unregistered in onDestroyView.
     */
    private BroadCastReceiverEx folderRefreshReceiver;
    private BroadCastReceiverEx cacheClearReceiver;
    private BroadCastReceiverEx videoInfoRefreshReceiver;

    /**
     * The queues are created before showPlayList fills fileQueue and handler2 before loadFolder
     * posts to it, so the order of these steps matters.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        metadataManager = DatabaseController.getInstance(getContext());

        fileQueue = Collections.synchronizedList(new ArrayList<>());
        priorityQueue = Collections.synchronizedList(new ArrayList<>());

        viewPager = view.findViewById(R.id.view_pager);
        // Handles the wrap-around pages: selecting page 0 of five (three items) shows item 2 and
        // jumps without animation to page 3, and selecting page 4 shows item 0 and jumps to page
        // 1; the jump selects the real page, which then runs the last branch.
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int index) {
                int pagerAdapterCount = pagerAdapter.getCount();
                int IndexOfSecondLast = pagerAdapterCount - 2;
                MediaPlayerItem playerItem;
                if (index == 0) {
                    playerItem = pagerAdapter.getItemAt(IndexOfSecondLast - 1);
                    setActionBarTitle(playerItem.getTitle());
                    currentFileName = playerItem.getFileName();
                    currentUrl = playerItem.getUrl();
                    viewPager.setCurrentItem(IndexOfSecondLast, false);
                } else if (index == pagerAdapter.getCount() - 1) {
                    playerItem = pagerAdapter.getItemAt(0);
                    currentFileName = playerItem.getFileName();
                    currentUrl = playerItem.getUrl();
                    setActionBarTitle(playerItem.getTitle());
                    viewPager.setCurrentItem(1, false);
                } else {
                    playerItem = pagerAdapter.getItemAt(index - 1);
                    currentFileName = playerItem.getFileName();
                    currentUrl = playerItem.getUrl();
                    setActionBarTitle(playerItem.getTitle());
                    pagerAdapter.setCurrentItem(playerItem);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Handler() binds to the looper of the calling thread, which is the main thread in
        // onCreateView.
        handler2 = new Handler();

        // After re-creation the playlist is not available, so it is rebuilt from the folder with
        // the saved values; otherwise the playlist from the constructor or an earlier load is
        // shown.
        if (savedInstanceState != null) {
            folderPath = savedInstanceState.getString("FolderPath");
            fileType = savedInstanceState.getInt("fileType");
            currentFileName = savedInstanceState.getString("currentFileName");
            currentUrl = savedInstanceState.getString("currentUrl");
            setActionBarTitle(currentFileName);
            loadFolder(folderPath, fileType, currentFileName, currentUrl);
        } else {
            showPlayList(playList, folderPath);
        }

        // Every instance observes the same names, so update() compares the tag_id in each
        // notification with this fragment's tag.
        NotificationCenter.defaultCenter().addObserver("play", this);
        NotificationCenter.defaultCenter().addObserver("more", this);
        NotificationCenter.defaultCenter().addObserver("reload", this);

        // 폴더 리프레쉬시 이쪽으로 전달받자.
        folderRefreshReceiver = new BroadCastReceiverEx();
        // Switches to the page of the item whose URL matches the broadcast, but only when the
        // broadcast's folder path is non-empty and exactly equals this fragment's folder path.
        folderRefreshReceiver.setReceiverListener(new BroadCastReceiverEx.ReceiverListener() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(playList == null){
                    return;
                }

                if(isSafe() == false){
                    return;
                }

                // The checks run again inside the posted runnable because the fragment may have
                // become unsafe between receiving and running.
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        if(isSafe() == false){
                            return;
                        }

                        final String folderPath2 = intent.getStringExtra("folderPath");
                        if(folderPath2 == null || folderPath2.length() <= 0){
                            return;
                        }

                        if(folderPath2.compareTo(folderPath) != 0){
                            return;
                        }

                        final String url = intent.getStringExtra("url");
                        final String currentFileName2 = intent.getStringExtra("currentFileName");
                        Logger.logError(TAG, "onReceive : " + playList);

                        List<MediaPlayerItem> list = playList.getOriginalMediaPlayerItemList();
                        int count = list.size();
                        for(int i = 0; i < count; i++) {
                            MediaPlayerItem item = list.get(i);
                            if(item.getUrl().compareTo(url) == 0) {
                                currentUrl = url;
                                currentFileName = currentFileName2;
                                // Item index i maps to page i+1 because page 0 is the wrap-around
                                // page.
                                viewPager.setCurrentItem(i + 1);
                                break;
                            }
                        }
                    }
                });
            }
        });
        IntentFilter statusIntentFilter = new IntentFilter("com.peldavo.nplayer.action.prepare");
        Util.registerReceiver(getContext(), folderRefreshReceiver, statusIntentFilter, Context.RECEIVER_NOT_EXPORTED);

        cacheClearReceiver = new BroadCastReceiverEx();
        // Refills fileQueue with the whole playlist (same cellular rule as showPlayList) and
        // empties priorityQueue; a page not visible to the user restarts its thread, while on the
        // visible page the running thread is neither restarted nor notified and picks the items up
        // the next time it wakes.
        cacheClearReceiver.setReceiverListener(new BroadCastReceiverEx.ReceiverListener() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getUserVisibleHint() == false) {
                    stopThread();
                }
                final boolean isCellular = Util.isCellular(getContext());
                final boolean isCellularAccessThumb = SettingManager.isAccessCelluerThumbnail(getContext());

                if (fileQueue != null) {
                    fileQueue.clear();
                }
                if (priorityQueue != null) {
                    priorityQueue.clear();
                }
                int count = playList.getCount();
                for (int i = 0; i < count; i++) {
                    MediaPlayerItem item = playList.itemAtIndex(i);

                    if (isCellular && isCellularAccessThumb == false) {
                        if (NetworkUtil.isNetworkUrl(item.getUrl())) {
                            continue;
                        }
                    }
                    fileQueue.add(item);
                }
                if(fileQueue != null && fileQueue.size() > 0) {
                    if (getUserVisibleHint() == false) {
                        startThread();
                    }
                }
            }
        });
        IntentFilter intentFilter2 = new IntentFilter("com.peldavo.nplayer.action.clearthumbnailcache");
        Util.registerReceiver(getContext(), cacheClearReceiver, intentFilter2, Context.RECEIVER_NOT_EXPORTED);

        // The position extra is used directly as an item index; without it the item is found by
        // URL in the playlist, and when neither resolves the broadcast is ignored.
        videoInfoRefreshReceiver = new BroadCastReceiverEx() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                final int position = intent.getIntExtra("position", -1);
                MediaPlayerItem item = null;
                if (position != -1) {
                    if (pagerAdapter != null) {
                        item = pagerAdapter.getItemAt(position);
                    }
                } else {
                    String utl = intent.getStringExtra("url");
                    Logger.logDebug(TAG, "antworker-refresh : " + utl + " " + position);
                    if (utl != null && playList != null) {
                        int count = playList.getCount();
                        for (int i = 0; i < count; i++) {
                            MediaPlayerItem item2 = playList.itemAtIndex(i);
                            if (item2.getUrl().compareTo(utl) == 0) {
                                item = item2;
                                break;
                            }
                        }
                    }
                }

                if (item == null) {
                    return;
                }
                // Tells that item's page to show its loading state before the refetch is queued.
                final Intent intent2 = new Intent("com.peldavo.nplayer.action.showloading." + item.getUrl());
                getContext().sendBroadcast(intent2);

                // No duplicate or cellular check is made here, so the same item can be queued more
                // than once.
                if (priorityQueue != null) {
                    priorityQueue.add(item);
                }
                if (metadataThread != null) {
                    synchronized (metadataThread.lock) {
                        metadataThread.lock.notify();
                    }
                }
            }
        };
        IntentFilter statusIntentFilter2 = new IntentFilter("com.peldavo.nplayer.action.videoinfopager.refresh");
        Util.registerReceiver(getContext(), videoInfoRefreshReceiver, statusIntentFilter2, Context.RECEIVER_NOT_EXPORTED);
        
        // Rebuilds the menu so its entries reflect the page just set up.
        getActivity().invalidateOptionsMenu();
        setActionBarIcon(R.drawable.back_normal);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Tears down in an order that stops new work first: thread, pending main-thread callbacks,
     * dialog, enumeration, observers, receivers, then the queues, which become null so a lingering
     * thread sees them as empty.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        stopThread();
        // Locks on the fragment, as loadFolder's onComplete does before posting, so a post cannot
        // interleave with clearing and nulling handler2.
        synchronized (this) {
            if (handler2 != null) {
                handler2.removeCallbacksAndMessages(null);
                handler2 = null;
            }
        }

        if (loadingDialog != null) {
            if(loadingDialog.isShowing())
                loadingDialog.dismiss();
            loadingDialog = null;
        }
        if(client != null){
            client.cancel();
            client = null;
        }

        NotificationCenter.defaultCenter().removeObserver("play", this);
        NotificationCenter.defaultCenter().removeObserver("more", this);
        NotificationCenter.defaultCenter().removeObserver("reload", this);
        getContext().unregisterReceiver(folderRefreshReceiver);
        getContext().unregisterReceiver(cacheClearReceiver);
        getContext().unregisterReceiver(videoInfoRefreshReceiver);

        {
            viewPager.removeAllViews();
        }

        if (fileQueue != null) {
            if (fileQueue.isEmpty() == false) {
                fileQueue.clear();
            }
            fileQueue = null;
        }

        if (priorityQueue != null) {
            if (priorityQueue.isEmpty() == false) {
                priorityQueue.clear();
            }
            priorityQueue = null;
        }
    }

    /**
     * Metadata actions act on the item of the current page (page minus one); super is called for
     * every selection, including the ones handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        switch (item.getItemId()) {
            case android.R.id.home:{
                pop();
                break;
            }

            case R.id.menu_metadata_change: {
                // The search activity receives the playlist index of the item as position, which
                // may differ from the page-derived index used to find it.
                final MediaPlayerItem playerItem = pagerAdapter.getItemAt(viewPager.getCurrentItem() - 1);
                Intent intent = new Intent(getFragmentActivity(), TMDBSearchActivity.class);
                intent.putExtra("title", playerItem.getTitle());
                intent.putExtra("url", playerItem.getUrl());
                int index = playList.indexOfItem(playerItem);
                intent.putExtra("position", index);
                startActivityForResult(intent, 12292);
                break;
            }
            case R.id.menu_metadata_discard: {
                final MediaPlayerItem playerItem = pagerAdapter.getItemAt(viewPager.getCurrentItem() - 1);
                // Announces the discard to the item's page, then queues the item for a priority
                // fetch; the cache entry is not changed here.
                final Intent intent = new Intent("com.peldavo.nplayer.action.discard." + playerItem.getUrl());
                getContext().sendBroadcast(intent);

                if (priorityQueue != null){
                    priorityQueue.add(playerItem);
                }
                if (metadataThread != null) {
                    synchronized (metadataThread.lock) {
                        metadataThread.lock.notify();
                    }
                }
                break;
            }
            case R.id.menu_metadata_restore: {
                // Removes both the metadata and the fetch hint from the cached entry and stores it
                // back, so the next fetch starts without a hint.
                final MediaPlayerItem playerItem = pagerAdapter.getItemAt(viewPager.getCurrentItem() - 1);
                MediaInfo2 info = MediaInfoCache.getInstance().getMediaInfo(playerItem.getUrl());
                if(info != null) {
                    info.removeMetadata();
                    info.removeMediaInfoFetchHint();

                    MediaInfoCache.getInstance().putMediaInfo(playerItem.getUrl(), info);
                }

                // 다시 큐에 밀어 넣는다.
                final boolean isCellular = com.peldavo.nplayer.utils.Util.isCellular(getContext());
                final boolean isCellularAccessThumb = SettingManager.isAccessCelluerThumbnail(getContext());

                final Intent intent = new Intent("com.peldavo.nplayer.action.restore." + playerItem.getUrl());
                intent.putExtra("url", playerItem.getUrl());
                getContext().sendBroadcast(intent);

                // Queues the item unless it is a network URL while on cellular without permission
                // for cellular thumbnails, the same rule used when filling the queues.
                if (isCellular == false || isCellularAccessThumb || NetworkUtil.isNetworkUrl(playerItem.getUrl()) == false) {
                    if(priorityQueue != null){
                        priorityQueue.add(playerItem);
                    }
                    if (metadataThread != null){
                        synchronized (metadataThread.lock) {
                            metadataThread.lock.notify();
                        }
                    }
                }

                getActivity().invalidateOptionsMenu();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Together with onResume this confines fetching to the resumed state; the queues keep their
     * items across the pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopThread();
    }
    
    /**
     * Only the page visible to the user resumes work; before the adapter exists (a folder still
     * loading) only the thread is started.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(getUserVisibleHint() == false)
            return;

        Logger.logError(TAG, "onResume1");
        if (pagerAdapter == null) {
            Logger.logError(TAG, "onResume1-1");
            startThread();
            return;
        }
        Logger.logError(TAG, "onResume : " + (viewPager.getCurrentItem() - 1) + " " + pagerAdapter.getCount());
        if (pagerAdapter.getCount() > 0) {
            try{
                // getItem takes the pager page itself; index errors are caught and only logged.
                VideoInfoFragment fragment = (VideoInfoFragment)pagerAdapter.getItem(viewPager.getCurrentItem());
                // getItem may create and cache the page for this position if it does not exist
                // yet, and the page's own onResume is called directly.
                if(fragment != null){
                    fragment.onResume();
                }
            }
            catch (IndexOutOfBoundsException e){
                e.printStackTrace();
            }
        }

        startThread();

        try {
            // getItemAt already returns null for a bad index, so the null check covers the
            // wrap-around edge cases.
            MediaPlayerItem playerItem = pagerAdapter.getItemAt(viewPager.getCurrentItem() - 1);
            if (playerItem != null) {
                setActionBarTitle(playerItem.getTitle());
                setActionBarIcon(R.drawable.back_normal);
            }
        }
        catch (ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }

    /**
     * The playlist itself is not saved; these four values are enough for loadFolder to enumerate
     * the folder again and reselect the same file.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentFileName", currentFileName);
        outState.putString("currentUrl", currentUrl);
        outState.putString("FolderPath", folderPath);
        outState.putInt("fileType", fileType);
    }

    /**
     * Picks the sort settings by client type: for net, allmedia and Local the global settings
     * apply, each overridden by the folder config when it has that key; any other type leaves the
     * list in enumeration order.
     */
    public void sort(String clientType, FileConfig metadata, List<FileItem> items) {
        if(getContext() == null) {
            return;
        }

        int listOrder = 0;
        int listSort = 0;
        boolean keepFoldersOnTop = false;
        if("net".equalsIgnoreCase(clientType) && !"recentPlayList".equalsIgnoreCase(clientType)) { // 이건 폴더에 해당되는 소트값임.
            listOrder = AppSettings.getSort(getContext());
            listSort = AppSettings.getSortOption(getContext());
            keepFoldersOnTop = AppSettings.isKeepFoldersOnTop(getContext());

            if(metadata != null) {
                if(metadata.hasValue(FileConfig.sortKey))
                    listOrder = metadata.getSort();
                if(metadata.hasValue(FileConfig.sortOptionKey))
                    listSort = metadata.getSortOption();
                if(metadata.hasValue(FileConfig.keepFoldersOnTopKey))
                    keepFoldersOnTop = metadata.isKeepFoldersOnTop();
            }
        }
        else if("allmedia".equalsIgnoreCase(clientType) || "Local".equalsIgnoreCase(clientType)) { // allmedia, local은 파일과 같은 개념. 동일한 값으로 소트
            listOrder = AppSettings.getSort(getContext());
            listSort = AppSettings.getSortOption(getContext());
            keepFoldersOnTop = AppSettings.isKeepFoldersOnTop(getContext());

            if(metadata != null) {
                if(metadata.hasValue(FileConfig.sortKey))
                    listOrder = metadata.getSort();
                if(metadata.hasValue(FileConfig.sortOptionKey))
                    listSort = metadata.getSortOption();
                if(metadata.hasValue(FileConfig.keepFoldersOnTopKey))
                    keepFoldersOnTop = metadata.isKeepFoldersOnTop();
            }
        }
        else {
            return;
        }

        sortItemList(listSort, listOrder, items, keepFoldersOnTop);
    }
    /**
     * A new comparator is built for each call, so random order (option 4) is reshuffled every time
     * the list is sorted.
     */
    public void sortItemList(int listSort, int listOrder, List<FileItem> itemList, boolean keepFoldersOnTop) {
        Collections.sort(itemList, getComparator(listOrder, listSort, keepFoldersOnTop));
    }

    /**
     * Keyed by pager position, not item index, so a wrap-around page and the real page of the same
     * item keep separate fragments.
     */
    private HashMap<Integer, VideoInfoFragment> fragmentCache;

    /**
     * Rebuilds the playlist after re-creation: resolves the visibility flags, enumerates the
     * folder, keeps items of the original file's type, sorts them, builds the playlist and shows
     * it on the main thread.
     */
    private void loadFolder(final String folderPath, final int fileType, final String currentFileName, final String currentUrl) {
        String path = folderPath;

        client = createClient(path);
        client.setRetOnMessageHandler(false);

        final boolean showLockedFolder = SettingManager.isShowLockFolder(getFragmentActivity());
        final boolean showHiddenFolder = AppSettings.isShowHideFile(getFragmentActivity());

        boolean showVideos = AppSettings.isShowVideoFile(getFragmentActivity());
        boolean showAudios = AppSettings.isShowAudioFile(getFragmentActivity());
        boolean showImages = AppSettings.isShowImageFile(getFragmentActivity());
        boolean showSubtitles = AppSettings.isShowSubtitleFile(getFragmentActivity());
        boolean showOthers = AppSettings.isShowDocumentFile(getFragmentActivity());
        boolean showUnknown = AppSettings.isShowOrderFile(getFragmentActivity());

        FileConfig config = metadataManager.getFolderInfo(path);
        if (config != null) {
            if (config.hasValue(FileConfig.showVideoFileKey)) {
                showVideos = config.isShowVideoFile();
            }
            if (config.hasValue(FileConfig.showAudioFileKey)) {
                showAudios = config.isShowAudioFile();
            }
            if (config.hasValue(FileConfig.showImageFileKey)) {
                showImages = config.isShowImageFile();
            }
            if (config.hasValue(FileConfig.showSubtitleFileKey)) {
                showSubtitles = config.isShowSubtitleFile();
            }
            if (config.hasValue(FileConfig.showDocumentFileKey)) {
                showOthers = config.isShowDocumentFile();
            }
            if (config.hasValue(FileConfig.showOrderFileKey)) {
                showUnknown = config.isShowOrderFile();
            }
        }

        showVideoFiles = showVideos;
        showAudioFiles = showAudios;
        showImageFiles = showImages;
        showSubtitleFiles = showSubtitles;
        showOtherFiles = showOthers;
        showUnknownFiles = showUnknown;
        client.enumerate(path, new ItemSource.EnumerateListener() {
            // Synchronized because onItem appends from the enumeration callbacks, and the sort in
            // onComplete holds the list's lock.
            private List<FileItem> items = Collections.synchronizedList(new ArrayList<FileItem>());
            @Override
            public void onItem(ItemSource client, String data) {
                FileItem item = new FileItem(data);
                int type = item.getType();
                // Names that begin with a dot are hidden files and are skipped unless hidden files
                // are shown.
                if(showHiddenFolder == false && item.getName().indexOf(".") == 0){
                    return;
                }
                // A directory is dropped when its stored folder config marks it locked and locked
                // folders are not shown.
                if(metadataManager != null && FileItem.isDirectory(type) && !showLockedFolder) {
                    FileConfig folderInfo = metadataManager.getFolderInfo(item.getUrl());
                    if(folderInfo != null && folderInfo.isLocked()){
                        return;
                    }
                }

                // onItem returns true for items to hide; of the rest, only those with the same
                // type as the originally opened file are kept.
                if (VideoInfoPageFragment.this.onItem(client, item) == false) {
                    if (type == fileType) {
                        items.add(item);
                    }
                }
                // 자막 파일
                if (type == FileItem.FOLDER_SUBTITLE_TYPE) {
                    subtitles.add(item);
                }
            }

            @Override
            public void onTearDown(ItemSource client) {
                if(handler2 != null){
                    handler2.post(new Runnable() {
                        @Override
                        public void run() {
                            if(loadingDialog != null)
                                loadingDialog.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onSetup(ItemSource client) {
                // onItem appends to the list created here, so setup has to come before the first
                // item.
                subtitles = new ArrayList<>();
                if(handler2 != null){
                    handler2.post(new Runnable() {
                        @Override
                        public void run() {
                            if(loadingDialog == null) {
                                loadingDialog = new ProgressDialog2(getContext());
                            }
                            if(loadingDialog.isShowing() == false)
                                loadingDialog.show();
                        }
                    });
                }
            }

            @Override
            public void onError(ItemSource client, final String tag, final int responseCode, final String message) {
                if(handler2 != null){
                    handler2.post(new Runnable() {
                        @Override
                        public void run() {
                            if(getFragmentActivity() == null || getFragmentActivity().isFinishing()){
                                return;
                            }

                            if(isSafe() == false){
                                return;
                            }

                            // A failed enumeration closes this screen instead of showing an empty
                            // pager.
                            pop();
                        }
                    });
                }
            }

            @Override
            public void onComplete(ItemSource client) {
                // 보기와 소트함수 호출
                if(isSafe() == false){
                    return;
                }

                // The folder config is read again here for its sort keys.
                FileConfig metadata = metadataManager.getFolderInfo(folderPath);
                synchronized (items) {
                    sort(client.getType(), metadata, items);
                }

                playList = createPlayList(items, subtitles, VideoInfoPageFragment.this.folderPath, currentFileName, currentUrl);
                if (playList != null) {
                    // Holds the same lock as onDestroyView, so handler2 cannot be cleared between
                    // the null check and the post.
                    synchronized (VideoInfoPageFragment.this) {
                        if(handler2 != null){
                            handler2.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(isSafe() == false){
                                        return;
                                    }

                                    showPlayList(playList, VideoInfoPageFragment.this.folderPath);
                                    Logger.logError(TAG, "onLoadComplete3 " + isSafe());
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Only video items become playlist entries; each receives the subtitles matched from the
     * folder and the default subtitle folder plus the subtitle URLs the item carries, and the
     * entry whose URL equals currentUrl becomes current. Other values of fileType return null.
     */
    protected MediaPlayerPlayList createPlayList(List<FileItem> items, ArrayList<FileItem> subtitles, String folderPath, String currentFileName, String currentUrl) {
        // 기본 자막 폴더에 자막이 설정되었고, 그 경로를 열었다면 틀리면 기본경로 파일목록을 가져와서 뒤에 붙인다.
        final MediaPlayerPlayList playList = new MediaPlayerPlayList();
        final ArrayList<FileItem> subtitlesAll = new ArrayList<>();

        if (subtitles != null) {
            subtitlesAll.addAll(subtitles);
        }

        final String saveFolder = AppSettings2.getDefaultSubtitleFolderPath(getContext());
        if (saveFolder != null && saveFolder.length() > 0) {
            // The default folder is added only when it is not the folder being shown, since that
            // folder's subtitles were already collected during enumeration.
            if (folderPath != null && folderPath.replace("file://", "").equals(saveFolder) == false) {
                // These are found by the current file's base name, then matched per video by
                // getSubtitleURLs, so another video only gets them when its base name is a prefix
                // of their names.
                ArrayList<FileItem> itemList = getDefaultSaveFolderSubtitles(currentFileName);
                subtitlesAll.addAll(itemList);
            }
        }

        if (fileType == FileItem.FOLDER_AUDIO_TYPE || fileType == FileItem.FOLDER_VIDEO_TYPE ||
                fileType == FileItem.FOLDER_FILE_TYPE || fileType == FileItem.FOLDER_DIRECT_URL_TYPE ||
                fileType == FileItem.FOLDER_IMAGE_TYPE || fileType == FileItem.FOLDER_SUBTITLE_TYPE) {

            for (FileItem item : items) {
                ArrayList<FileItem> arSubtitles = new ArrayList<FileItem>();

                String videoUrl = item.getUrl();
                String fileName = item.getName();
                if (item.getType() == FileItem.FOLDER_AUDIO_TYPE ||
                        item.getType() == FileItem.FOLDER_VIDEO_TYPE ||
                        item.getType() == FileItem.FOLDER_FILE_TYPE ||
                        item.getType() == FileItem.FOLDER_DIRECT_URL_TYPE) {
                    // Image and subtitle items skip matching and keep an empty list.
                    arSubtitles = getSubtitleURLs(item, subtitlesAll);
                }

                // 비디오만 재생목록에 추가한다.
                if (item.getType() != FileItem.FOLDER_VIDEO_TYPE)
                    continue;
                MediaPlayerItem playerItem = new MediaPlayerItem(videoUrl, fileName, fileName, item.getType(), item.getFileSize());

                if (arSubtitles != null) {
                    for (FileItem subtitle : arSubtitles) {
                        String mimeType = MediaPlayer.getSubtitleMimeType(subtitle.getUrl());
                        playerItem.addSubtitle(subtitle.getDisplayName(), subtitle.getUrl(), mimeType);
                        Logger.logError(TAG, "addSubtitle : " + subtitle.getDisplayName());
                    }

                    // item에 있는 subtitle 파일 추가
                    ArrayList<String> subtitleFiles = item.getSubtitles();
                    if (subtitleFiles != null) {
                        for (String urlstr : subtitleFiles) {
                            // replace removes every occurrence of the prefix, not only the leading
                            // one: "nplayer-a.srt" becomes "a.srt".
                            if (urlstr.indexOf("nplayer-") == 0) {
                                urlstr = urlstr.replace("nplayer-", "");
                            }
                            String mimeType = MediaPlayer.getSubtitleMimeType(urlstr);
                            playerItem.addSubtitle(Util.getFileName(urlstr), urlstr, mimeType);
                        }
                    }
                }

                playList.addItem(playerItem);
                // When no item's URL matches currentUrl, the playlist keeps no current item, which
                // only gets logged below.
                if (videoUrl.compareTo(currentUrl) == 0) {
                    playList.setCurrentItem(playerItem);
                }
            }

            playList.setRepeatMode(AppSettings.getRepeatMode(getFragmentActivity()));
            if (playList.getCurrentItem() == null) {
                Logger.logError(TAG, "");
            }

            return playList;
        }
        return null;
    }

    /**
     * Returns true when the item should be hidden; only types whose lowest bit is set are
     * filtered, and any other type is never hidden.
     */
    protected boolean onItem(ItemSource client, FileItem item) {
        boolean hidden = false;
        int type = item.getType();
        if ((item.getType() & 1) == 1) {
            if (showVideoFiles == false && type == FileItem.FOLDER_VIDEO_TYPE) {
                hidden = true;
            } else if (showAudioFiles == false && type == FileItem.FOLDER_AUDIO_TYPE) {
                hidden = true;
            } else if (showImageFiles == false && type == FileItem.FOLDER_IMAGE_TYPE) {
                hidden = true;
            } else if (showSubtitleFiles == false && type == FileItem.FOLDER_SUBTITLE_TYPE) {
                hidden = true;
            } else if (showOtherFiles == false && type == FileItem.FOLDER_TEXT_TYPE) {
                hidden = true;
            } else if (showUnknownFiles == false && (type == FileItem.FOLDER_FILE_TYPE || type == FileItem.FOLDER_UNKNOWN_TYPE)) {
                hidden = true;
            }
        }
        return hidden;
    }

    /**
     * Every folder path is enumerated through NetItemSource; subclasses can override this factory.
     */
    protected ItemSource createClient(String folderPath) {
        return new NetItemSource(getContext(), folderPath);
    }

    /**
     * Matches subtitles whose name starts, ignoring case, with the video name minus its last
     * extension: for "Show.Part1.mkv" the base is "Show.Part1", so "show.part1.en.srt" and
     * "Show.Part10.srt" match but "Show.srt" does not; a name without a dot gets no subtitles.
     */
    protected ArrayList<FileItem> getSubtitleURLs(FileItem item, ArrayList<FileItem> subtitles) {
        ArrayList<FileItem> subs = new ArrayList<>();

        String subtitlePath = item.getName();
        Util.urlDecoding(item.getUrl(), "UTF-8");
        int dotIdx = subtitlePath.lastIndexOf(".");
        if (dotIdx == -1)
            return subs;
        subtitlePath = subtitlePath.substring(0, dotIdx);


        int subtitleSize = subtitles.size();
        for (int i = 0; i < subtitleSize; i++) {
            FileItem subtitle = subtitles.get(i);
            String subtitleName = subtitle.getName();
            if (subtitle.getType() == FileItem.FOLDER_SUBTITLE_TYPE) {
                if (subtitleName.toLowerCase().indexOf(subtitlePath.toLowerCase()) == 0) {
                    subs.add(subtitle);
                }
            }
        }

        return subs;
    }

    /**
     * Scans the default subtitle folder for visible files whose name starts with the given name
     * minus its extension (case-sensitive), differs from it and has a subtitle extension; for
     * "Clip.E01.mkv", "Clip.E01.srt" is kept and "clip.e01.srt" is not.
     */
    private ArrayList<FileItem> getDefaultSaveFolderSubtitles(String fileItem) {
        ArrayList<FileItem> itemList = new ArrayList<>();

        int dot = fileItem.lastIndexOf(".");
        if (dot == -1)
            return itemList;
        String strFileName = fileItem.substring(0, dot);

        String folderName = AppSettings2.getDefaultSubtitleFolderPath(getContext()).replace("file://", "");

        File folder = new File(folderName);
        if (folder.exists()) {
            // listFiles returns null when the path cannot be listed, in which case nothing is
            // added.
            File files[] = folder.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory() || f.isHidden())
                        continue;
                    String fname = f.getName();
                    if (fname.indexOf(strFileName) == 0 && fname.compareTo(fileItem) != 0) {
                        String ext = Util.getFileExtenstion(fname);
                        if (ext != null && Util.isSubtitle(ext)) {
                            FileItem item = new FileItem();
                            item.setName(f.getName());
                            item.setType(FileItem.FOLDER_SUBTITLE_TYPE);
                            // The file path gets the file scheme prefix so the item's URL has the
                            // same form as other local URLs.
                            item.setUrl("file://" + f.getPath());
                            itemList.add(item);
                        }
                    }
                }
            }
        }

        return itemList;
    }

    /**
     * Each notification carries its name and a userInfo map; only the instance whose tag matches
     * tag_id acts on it.
     */
    @Override
    public void update(Observable observable, Object o) {
        HashMap map = (HashMap)o;
        String notificationName = (String)map.get("notificationName");
        if(notificationName.equalsIgnoreCase("VideoInfoPageFragment.Refresh")) {
        }
        else if(notificationName.equalsIgnoreCase("play")) {
            HashMap userInfo = (HashMap)map.get("userInfo");
            Integer tagId = (Integer)userInfo.get("tag_id");
            MediaPlayerItem selectedItem = (MediaPlayerItem)userInfo.get("media_player_item");

            if(getTagId() == tagId) {
                NPlayerApplication app = (NPlayerApplication) getActivity().getApplication();
                Logger.logError(TAG, "onPlay : " + selectedItem.getUrl() + " " + selectedItem.getFileName());

                // The selected item becomes current before shuffling, so a shuffled playlist is
                // arranged around it before being handed to the application to play.
                playList.setCurrentItem(selectedItem);
                if (AppSettings.isMediaPlayerListShuffle(getFragmentActivity())) {
                    playList.setShuffle(true, playList.getCurrentItem());
                }

                int extraflag = 4096;
                app.playPlaylist(getActivity(), playList, folderPath, extraflag);
                Logger.logError(TAG, "190129 play : " + playList.getCurrentItem().getFileName());
            }
        }
        else if(notificationName.equalsIgnoreCase("more")) {
            HashMap userInfo = (HashMap)map.get("userInfo");
            Integer tagId = (Integer)userInfo.get("tag_id");
            if(getTagId() == tagId) {
                MediaPlayerItem selectedItem = (MediaPlayerItem) userInfo.get("media_player_item");
                MediaInfo2 info = (MediaInfo2)userInfo.get("metadata_info");
                // The metadata comes with the notification rather than from the cache.
                openMetadataWeb(selectedItem.getTitle(), info);
            }
        }
        else if(notificationName.equalsIgnoreCase("reload")) {
            HashMap userInfo = (HashMap)map.get("userInfo");
            Integer tagId = (Integer)userInfo.get("tag_id");
            if(getTagId() == tagId) {
                MediaPlayerItem selectedItem = (MediaPlayerItem) userInfo.get("media_player_item");


                final boolean isCellular = com.peldavo.nplayer.utils.Util.isCellular(getContext());
                final boolean isCellularAccessThumb = SettingManager.isAccessCelluerThumbnail(getContext());

                // Reload follows the cellular rule: a network URL is not refetched on cellular
                // without permission for cellular thumbnails.
                if (isCellular && isCellularAccessThumb == false) {
                    if (NetworkUtil.isNetworkUrl(selectedItem.getUrl())) {
                        return;
                    }
                }

                // Removing the item first and inserting it at the head makes it the next item
                // fetched, ahead of anything already waiting.
                if (priorityQueue.contains(selectedItem)) {
                    priorityQueue.remove(selectedItem);
                }
                priorityQueue.add(0, selectedItem);
                Logger.logError(TAG, "reload item : " + selectedItem.getTitle());

                if (metadataThread != null) {
                    synchronized (metadataThread.lock) {
                        metadataThread.lock.notify();
                    }
                }
            }
        }
    }
}
