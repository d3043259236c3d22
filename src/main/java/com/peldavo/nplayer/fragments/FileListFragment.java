/*
 * Shows one folder or virtual listing as a scrolling list or grid and lets the user open, play,
 * delete, download, lock and select its entries, while thumbnails are fetched in the background. A
 * listing starts in getFileList, which picks an ItemSource from the URL prefix and enumerates it.
 * FileListListener gathers and filters the entries and then, on the UI thread, sorts them and
 * installs them in the shared FileListAdapter. Two adapter fields are kept: adapter holds the full
 * listing and displayAdapter holds what is on screen, and they differ only while a search filter
 * is active. Playback turns the clicked entry and its same-kind neighbours into a play list with
 * matching subtitles, and ThumbnailFetchTask fills the media caches and redraws rows as results
 * arrive. Edit mode keeps a selection map keyed by row position, and the bottom bar buttons act on
 * it.
 */
package com.peldavo.nplayer.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.common.widget.swipe.OnStartDragListener;
import com.peldavo.common.widget.swipe.SwipeButtonHelper;
import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.DisplayUtils;
import com.peldavo.nplayer.NPlayerApplication;
import com.peldavo.nplayer.activities.ImageViewerActivity;
import com.peldavo.nplayer.activities.MainActivity;
import com.peldavo.nplayer.activities.PlayerActivity;
import com.peldavo.nplayer.activities.WifiUploadActivity;
import com.peldavo.nplayer.browse.AllMediaSource;
import com.peldavo.nplayer.browse.BookmarkSource;
import com.peldavo.nplayer.browse.DirectUrlSource;
import com.peldavo.nplayer.browse.FileItem;
import com.peldavo.nplayer.browse.ItemSource;
import com.peldavo.nplayer.browse.NetItemSource;
import com.peldavo.nplayer.browse.NetServerSource;
import com.peldavo.nplayer.browse.NetworkScanner;
import com.peldavo.nplayer.browse.RecentPlayListSource;
import com.peldavo.nplayer.browse.RecentVisitedSource;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.data.StringCache;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.FileConfig;
import com.peldavo.nplayer.data2.MediaInfo2;
import com.peldavo.nplayer.data2.MediaInfoCache;
import com.peldavo.nplayer.data2.PlaybackConfig;
import com.peldavo.nplayer.data2.PlaybackConfigCache;
import com.peldavo.nplayer.dialogs.CreatePasswordDialog;
import com.peldavo.nplayer.dialogs.InputPasswordDialog;
import com.peldavo.nplayer.media.MediaInfoFetcher;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.net.FileDownloader;
import com.peldavo.nplayer.net.URLResponse;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.BroadCastReceiverEx;
import com.peldavo.nplayer.utils.FileUtils;
import com.peldavo.nplayer.utils.FuzzyMatcher;
import com.peldavo.nplayer.utils.JsonOpt;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.ResetPlayInfoTask;
import com.peldavo.nplayer.utils.TaskJob;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.views.LocalDirChooseWindow;
import com.peldavo.nplayer.views.NetListItemView;
import com.peldavo.nplayer.views.NetListView;
import com.peldavo.nplayer.views.PlaylistAddWindow;
import com.peldavo.nplayer.views.SortPopupView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Positions stored in selectionMap, lastFocusItem and the context menu tag all refer to rows of
 * displayAdapter, so their meaning changes when a search swaps the adapter on screen. Subclasses
 * reuse this fragment, and several menu hooks act only when the runtime class is exactly
 * FileListFragment.
 */
public class FileListFragment extends BaseFragment {
    public static final String TAG = FileListFragment.class.getSimpleName();

    private View actionBottomBar;
    private SearchView searchView;
    private ImageButton selectAllButton;
    private Button deleteButton;
    private Button downloadButton;
    private Button bookmarkButton;
    /**
     * True from the moment getFileList starts an enumeration until FileListListener installs its
     * results. While it is set, onResume skips the thumbnail fetch.
     */
    boolean requestFileList;
    /**
     * Full result of the last listing. Search builds a filtered adapter from it and leaves this
     * one unchanged.
     */
    FileListAdapter adapter;
    /**
     * Adapter currently attached to netListView. It is the same object as adapter, or a filtered
     * copy while a search is active.
     */
    FileListAdapter displayAdapter;
    /**
     * Per-folder settings record for url. Its values override the global settings for filters,
     * sorting and view type, and it is created on the first completed listing when no record
     * exists yet.
     */
    FileConfig folderInfo;
    private boolean useRecentPlayInfoHighlight;
    private View.OnCreateContextMenuListener contextMenuListener;
    /**
     * Selection state keyed by displayAdapter position. It is non-null only while edit mode is on,
     * and it is replaced with an empty map each time edit mode is entered.
     */
    private HashMap<Integer, Selection> selectionMap;
    /**
     * Subtitle entries of the last completed listing. They are collected before type filtering, so
     * subtitles hidden from the list can still be attached to media in play lists.
     */
    ArrayList<FileItem> externalSubtitles;
    private ItemInfoClickListener itemInfoClickListener;
    private BroadCastReceiverEx refreshReceiver;
    private BroadCastReceiverEx viewStyleReceiver;
    private BroadCastReceiverEx iconStyleReceiver;
    /**
     * Effective type filters for the current listing. getFileList copies them here, and onItem
     * reads them for every enumerated entry.
     */
    private boolean showVideo, showAudio, showImage, showSubtitle, showDocument, showOther;
    private FileObserver fileObserver;
    /**
     * At most one fetch per fragment is tracked here; requestThumbnailFetch cancels the previous
     * fetch before replacing it.
     */
    private ThumbnailFetchTask thumbnailTask;
    protected NetListView netListView;
    DatabaseController dbCtrl;
    private MenuItem searchMenuItem;
    /**
     * Last search text, kept so onResume can reopen the search view with the same filter. It is
     * null when no search is active.
     */
    private String searchQuery;
    /**
     * Source of the enumeration in flight. cancel() stops it and clears this field.
     */
    ItemSource client;
    /**
     * Source of the last completed listing. It answers getType and performs deletions, and it
     * stays null until a listing finishes.
     */
    ItemSource typeClient;
    /**
     * Filters the list as the user types. It acts only while this fragment is visible and its
     * search item is expanded, so a fragment sharing the action bar without being shown does not
     * react.
     */
    private SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            Logger.logError(TAG, "onQeuryTextChnage : " + query + " " + getUserVisibleHint());
            if(getUserVisibleHint() == false) return false;
            if(searchMenuItem != null && searchMenuItem.isActionViewExpanded()){
                search(query);
                searchQuery = query;
            }
            return true;
        }

        // Submitting only hides the keyboard, because the list is already filtered on each text
        // change.
        @Override
        public boolean onQueryTextSubmit(String query) {
            Logger.logError(TAG, "onQeuryTextSubmit : " + query);
            if(searchView != null) {
                InputMethodManager imm = (InputMethodManager) getFragmentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
            return true;
        }
    };
    /**
     * Orders selections by their creation key in ascending order, so earlier selections come
     * first.
     */
    private final Comparator<SelectionEntry> selectionComparator = new Comparator<SelectionEntry>() {
        @Override
        public int compare(SelectionEntry o1, SelectionEntry o2) {
            Long l1 = o1.sortKey;
            Long l2 = o2.sortKey;

            return l1.compareTo(l2);
        }
    };
    private boolean editMode = false;
    /**
     * Row to focus again when rows are bound. It is updated on clicks and focus changes and is
     * restored from saved state.
     */
    private int lastFocusItem = 0;
    /**
     * Scroll position saved before reloads that should keep the view in place.
     */
    int firstVisiblePosition = 0;
    int firstItemOffsetTop = 0;
    boolean pendingRefresh = false;
    /**
     * Keys of a previous sort. sortItemList sorts when both keys are -1 or when any key or the
     * flag differs from the requested ones.
     */
    private int lastSortKey1 = -1;
    private int lastSortKey2 = -1;
    private boolean lastSortDescending = false;
    /**
     * When false, rows keep the icon size of their layout instead of the configured size.
     */
    private boolean resizeIcon = true;
    /**
     * Lets subclasses turn on drag reordering in edit mode.
     */
    private boolean reorderEnabled = false;
    /**
     * URL of the listing shown by this fragment. It is saved and restored across recreation.
     */
    String url;
    /**
     * URL of the parent listing. createListFragemt passes the current fragment's url here for each
     * child, and it is stored when a folder record is created.
     */
    String folderUrl;

    /**
     * The system needs a no-argument constructor to recreate the fragment; in that case url comes
     * only from the saved state read in onCreate.
     */
    public FileListFragment() {
    }

    /**
     * Passes layout, tag and title to the base fragment without a listing URL.
     */
    @SuppressLint("ValidFragment")
    public FileListFragment(int layoutId, int tagId, String title) {
        super(layoutId, tagId, title);
    }

    /**
     * Creates a fragment for one listing, with url to enumerate and folderUrl naming its parent
     * listing.
     */
    @SuppressLint("ValidFragment")
    public FileListFragment(int layoutId, int tagId, String title, String url, String folderUrl) {
        super(layoutId, tagId, title);
        this.url = url;
        this.folderUrl = folderUrl;
    }

    /**
     * cancel(false) does not interrupt the worker thread. The fetch loop stops when it next checks
     * isCancelled, and callbacks that are already posted still run but check isSafe first.
     */
    private void cancelThumbnailFetch() {
        AsyncTask task = thumbnailTask;
        if(task != null) {
            task.cancel(false);
        }

        thumbnailTask = null;
    }

    private void doActionView(String path, int fileType) {
        if(getActivity() == null) return;
        String filePath = Util.urlDecoding(path, "UTF-8");
        File file = new File(filePath.replace("file://", ""));
        Uri photoURI = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From API 24, plain file URIs can't be handed to other apps. A FileProvider content URI
        // with a read grant is used instead.
        if (Build.VERSION.SDK_INT >= 24) { // use custom file provider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            photoURI = FileProvider.getUriForFile(getContext(), "com.peldavo.nplayer.pro.provider", file);
        }

        if(file.exists() == true) {
            if(fileType == FileItem.FOLDER_IMAGE_TYPE) {
                intent.setDataAndType(photoURI, "image/*");
            } else if(fileType == FileItem.FOLDER_SUBTITLE_TYPE) {
                intent.setDataAndType(photoURI, "text/plain");
            } else {
                String mime = Util.getMimeType(file);
                if(mime == null) {
                    intent.setDataAndType(photoURI, "*/*");
                } else {
                    // Package archives go through a separate install path and return without
                    // sending the generic view intent.
                    if(mime.equals("application/vnd.android.package-archive") == true) {
                        if (Build.VERSION.SDK_INT >= 24) { // use custom file provider.
                            installApk(file);
                        } else {
                            Intent install = new Intent(Intent.ACTION_VIEW);
                            install.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
                            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(install);
                        }
                        return;
                    }
                    intent.setDataAndType(photoURI, mime);
                }
            }

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                intent.setDataAndType(photoURI, "*/*");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Finds subtitles in the configured default subtitle folder whose names start with the video
     * name minus its extension, matched case-sensitively. For Movie.mkv, the files Movie.srt and
     * Movie.en.ass match, movie.srt does not, and a file named exactly Movie.mkv is skipped. A
     * name without an extension yields an empty list.
     */
    private ArrayList<FileItem> getDefaultSaveFolderSubtitles(String videoFileName) {
        ArrayList<FileItem> subtitles = new ArrayList<>();
        int extPos = videoFileName.lastIndexOf(".");

        if(extPos == -1) {
            return subtitles;
        }

        String baseName = videoFileName.substring(0, extPos);

        String saveFolder = AppSettings2.getDefaultSubtitleFolderPath(getContext()).replace("file://", "");
        File sf = new File(saveFolder);
        if(sf.exists() == false) {
            return subtitles;
        }

        // listFiles returns null on an I/O error or when the path is not a directory.
        File [] files = sf.listFiles();
        if(files == null) {
            return subtitles;
        }

        int size = files.length;
        for(int i = 0; i<size; ++i) {
            File file = files[i];
            // Folders and hidden files are never candidates.
            if(file.isDirectory() == true || file.isHidden() == true) {
                continue;
            }

            String fileName = file.getName();
            if(fileName.indexOf(baseName) != 0 || fileName.compareTo(videoFileName) == 0) {
                continue;
            }

            String curExName = Util.getFileExtenstion(fileName);
            if(curExName != null && Util.isSubtitle(curExName) == true) {
                FileItem subtitle = new FileItem();
                subtitle.setName(file.getName());
                subtitle.setType(FileItem.FOLDER_SUBTITLE_TYPE);
                subtitle.setUrl("file://" + file.getPath());
                subtitles.add(subtitle);
            }
        }

        return subtitles;
    }

    /**
     * Builds a JSON play list from items, starting at the entry whose URL equals url. Only entries
     * of the selected entry's kind are included, so clicking a video in a folder of videos and
     * songs gives a list of videos only. Returns null when url isn't found, the selected type
     * can't be played, or nothing was added. externalSubtitles must not be null, because it is
     * copied with the ArrayList constructor.
     */
    private JSONObject getPlayListToJsonObject(List<FileItem> items, ArrayList<FileItem> externalSubtitles, String url, String foldUrl) {
        FileItem selectItem = null;

        for (FileItem f : items) {
            // Every item needs a non-null URL here, because equals is called on it.
            if(f.getUrl().equals(url) == true) {
                selectItem = f;
                break;
            }
        }

        if(selectItem == null) {
            return null;
        }

        boolean videoPlayList = false;
        boolean audioPlayList = false;
        boolean otherPlayList = false;
        boolean streamPlayList = false;
        boolean imagePlayList = false;

        // Chooses the play list kind from the selected entry's type. Exactly one flag ends up true
        // for each accepted type.
        int selectType = selectItem.getType();
        if(selectType == FileItem.FOLDER_AUDIO_TYPE) {
            audioPlayList = true;
        } else if(selectType == FileItem.FOLDER_VIDEO_TYPE) {
            videoPlayList = true;
        } else if(selectType == FileItem.FOLDER_FILE_TYPE) {
            otherPlayList = true;
        } else if(selectType == FileItem.FOLDER_DIRECT_URL_TYPE) {
            streamPlayList = true;
        } else if(selectType == FileItem.FOLDER_IMAGE_TYPE) {
            imagePlayList = true;
        } else if(selectType == FileItem.FOLDER_SUBTITLE_TYPE) {
            // a subtitle plays together with the media file it belongs to
            FileItem videoItem = getMediaItem(selectItem.getName());
            if(videoItem == null) {
                return null;
            }

            // getMediaItem returns only video or audio entries, so one of these branches applies
            // and selectItem becomes the media file that the subtitle belongs to.
            if(videoItem.getType() == FileItem.FOLDER_AUDIO_TYPE) {
                selectItem = videoItem;
                audioPlayList = true;
            } else if(videoItem.getType() == FileItem.FOLDER_VIDEO_TYPE) {
                selectItem = videoItem;
                videoPlayList = true;
            }
        } else {
            return null;
        }

        // Works on a copy, so adding subtitles from the default folder doesn't change the caller's
        // list.
        ArrayList<FileItem> tmpExternalSubtitles = new ArrayList<>(externalSubtitles);
        String saveFolderPath = AppSettings2.getDefaultSubtitleFolderPath(getContext());
        // Subtitles from the default folder are added only when some other folder is listed;
        // inside that folder they are already among externalSubtitles. A null foldUrl skips this
        // step.
        if(saveFolderPath != null && saveFolderPath.length() > 0 && foldUrl != null && foldUrl.replace("file://", "").equals(saveFolderPath) == false) {
            tmpExternalSubtitles.addAll(getDefaultSaveFolderSubtitles(selectItem.getName()));
        }

        // position counts included entries only, and currentPosition records where the selected
        // entry lands. With items [folder, a.mkv, b.mp3, c.mkv] and c.mkv selected, the result is
        // [a.mkv, c.mkv] with start index 1.
        int position = 0;
        int currentPosition = 0;

        JSONArray itemArray = new JSONArray();
        for (FileItem item : items) {
            JSONObject jsonObject = new JSONObject();
            try {
                ArrayList<FileItem> subtitleList = new ArrayList<>();
                String fileUrl = item.getUrl();
                String fileName = item.getName();

                int type = item.getType();
                // Playable types get their matching subtitles, and images pass without subtitles.
                // Any other type, such as folders and the subtitle files themselves, is left out.
                if(type == FileItem.FOLDER_AUDIO_TYPE || type == FileItem.FOLDER_VIDEO_TYPE || type == FileItem.FOLDER_FILE_TYPE || type == FileItem.FOLDER_DIRECT_URL_TYPE) {
                    subtitleList = getSubtitleURLs(item, tmpExternalSubtitles);
                } else if(type != FileItem.FOLDER_IMAGE_TYPE) {
                    continue;
                }

                if(videoPlayList == true) {
                    if(item.getType() != FileItem.FOLDER_VIDEO_TYPE) {
                        continue;
                    }
                } else if(audioPlayList == true) {
                    if(item.getType() != FileItem.FOLDER_AUDIO_TYPE) {
                        continue;
                    }
                } else if(otherPlayList == true) {
                    if(item.getType() != FileItem.FOLDER_FILE_TYPE) {
                        continue;
                    }
                } else if(streamPlayList == true) {
                    if(item.getType() != FileItem.FOLDER_DIRECT_URL_TYPE) {
                        continue;
                    }
                } else if(imagePlayList == true && item.getType() != FileItem.FOLDER_IMAGE_TYPE) {
                    continue;
                }

                if(selectItem == item) {
                    Logger.logError(TAG, "fileName start : " + fileName);
                    // A selected entry without a URL can't be started, so the whole play list is
                    // abandoned.
                    if(fileUrl == null) {
                        return null;
                    }
                    currentPosition = position;
                }

                jsonObject.put("url", fileUrl);
                jsonObject.put("fileName", fileName);
                jsonObject.put("fileType", item.getType());

                JSONArray jsonSubtitleArray = new JSONArray();
                // Subtitles matched by file name come first, followed by any subtitle URLs the
                // entry carries itself.
                if(subtitleList != null) {
                    int subtitleSize = subtitleList.size();
                    for(int i = 0; i<subtitleSize; ++i) {
                        JSONObject subtitleJsonObject = new JSONObject();
                        subtitleJsonObject.put("subtitleURL", subtitleList.get(i).getUrl());
                        jsonSubtitleArray.put(subtitleJsonObject);
                        Logger.logError(TAG, "addSubtitle : " + subtitleList.get(i));
                    }

                    ArrayList<String> extraSubtitleList = item.getSubtitles();
                    if(extraSubtitleList != null) {
                        for(String subtitle : extraSubtitleList) {
                            JSONObject subtitleJsonObject = new JSONObject();
                            subtitleJsonObject.put("subtitleURL", subtitle);
                            jsonSubtitleArray.put(subtitleJsonObject);
                        }
                    }
                }

                jsonObject.put("subtitleURLs", jsonSubtitleArray);
                itemArray.put(jsonObject);
                ++position;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The keys written here are the ones that getPlayListBundle and getPlayListIntent read
        // back.
        if(itemArray.length() > 0) {
            JSONObject bundleObject = new JSONObject();
            try {
                bundleObject.put("json_media_player_play_list", itemArray);
                bundleObject.put("start_index", currentPosition);
                bundleObject.put("pause", false);
                bundleObject.put("folder_path", foldUrl);
                return bundleObject;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * Selects and filters entries the same way as getPlayListToJsonObject, but builds the player's
     * play list object directly, with every file size set to 0. doPlaylistURL uses it, where no
     * folder URL exists. externalSubtitles must not be null.
     */
    private MediaPlayerPlayList getPlayListToMediaPlayerPlayList(ArrayList<FileItem> items, ArrayList<FileItem> externalSubtitles, String url, String foldUrl) {
        MediaPlayerPlayList mediaPlayerPlayList = new MediaPlayerPlayList();

        FileItem selectItem = null;
        for (FileItem f : items) {
            if(f.getUrl().equals(url) == true) {
                selectItem = f;
                break;
            }
        }

        if(selectItem == null) {
            return null;
        }

        boolean videoPlayList = false;
        boolean audioPlayList = false;
        boolean otherPlayList = false;
        boolean streamPlayList = false;
        boolean imagePlayList = false;

        int selectType = selectItem.getType();
        if(selectType == FileItem.FOLDER_AUDIO_TYPE) {
            audioPlayList = true;
        } else if(selectType == FileItem.FOLDER_VIDEO_TYPE) {
            videoPlayList = true;
        } else if(selectType == FileItem.FOLDER_FILE_TYPE) {
            otherPlayList = true;
        } else if(selectType == FileItem.FOLDER_DIRECT_URL_TYPE) {
            streamPlayList = true;
        } else if(selectType == FileItem.FOLDER_IMAGE_TYPE) {
            imagePlayList = true;
        } else if(selectType == FileItem.FOLDER_SUBTITLE_TYPE) {
            FileItem videoItem = getMediaItem(selectItem.getName());
            if(videoItem == null) {
                return null;
            }

            if(videoItem.getType() == FileItem.FOLDER_AUDIO_TYPE) {
                selectItem = videoItem;
                audioPlayList = true;
            } else if(videoItem.getType() == FileItem.FOLDER_VIDEO_TYPE) {
                selectItem = videoItem;
                videoPlayList = true;
            }
        } else {
            return null;
        }

        ArrayList<FileItem> tmpExternalSubtitles = new ArrayList<>(externalSubtitles);
        String saveFolderPath = AppSettings2.getDefaultSubtitleFolderPath(getContext());
        if(saveFolderPath != null && saveFolderPath.length() > 0 && foldUrl != null && foldUrl.replace("file://", "").equals(saveFolderPath) == false) {
            tmpExternalSubtitles.addAll(getDefaultSaveFolderSubtitles(selectItem.getName()));
        }

        int position = 0;
        int currentPosition = 0;
        for (FileItem item : items) {
            ArrayList<FileItem> subtitleList = new ArrayList<>();
            String fileUrl = item.getUrl();
            String fileName = item.getName();

            int type = item.getType();
            // Direct URL entries also get subtitles, through the nested branch. Images get none,
            // and every other type is skipped.
            if(type == FileItem.FOLDER_FILE_TYPE || type == FileItem.FOLDER_AUDIO_TYPE || type == FileItem.FOLDER_VIDEO_TYPE) {
                subtitleList = getSubtitleURLs(item, tmpExternalSubtitles);
            } else if(type != FileItem.FOLDER_IMAGE_TYPE) {
                if(type != FileItem.FOLDER_DIRECT_URL_TYPE) {
                    continue;
                }
                subtitleList = getSubtitleURLs(item, tmpExternalSubtitles);
            }

            if(videoPlayList == true) {
                if(item.getType() != FileItem.FOLDER_VIDEO_TYPE) {
                    continue;
                }
            } else if(audioPlayList == true) {
                if(item.getType() != FileItem.FOLDER_AUDIO_TYPE) {
                    continue;
                }
            } else if(otherPlayList == true) {
                if(item.getType() != FileItem.FOLDER_FILE_TYPE) {
                    continue;
                }
            } else if(streamPlayList == true) {
                if(item.getType() != FileItem.FOLDER_DIRECT_URL_TYPE) {
                    continue;
                }
            } else if(imagePlayList == true && item.getType() != FileItem.FOLDER_IMAGE_TYPE) {
                continue;
            }

            if(selectItem == item) {
                if(fileUrl == null) {
                    return null;
                }
                currentPosition = position;
            }

            // The name is passed as both the title and the file name.
            MediaPlayerItem mediaPlayerItem = new MediaPlayerItem(fileUrl, fileName, fileName, item.getType(), 0L);
            if(subtitleList != null) {
                int subtitleSize = subtitleList.size();
                for(int i = 0; i<subtitleSize; ++i) {
                    FileItem subtitleItem = subtitleList.get(i);
                    // The subtitle MIME type comes from the extension of the subtitle's file name.
                    mediaPlayerItem.addSubtitle(subtitleItem.getDisplayName(), subtitleItem.getUrl(), MediaPlayer.getSubtitleMimeType(Util.getFileExtenstion(subtitleItem.getName())));
                }

                ArrayList<String> extraSubtitleList = item.getSubtitles();
                if(extraSubtitleList != null) {
                    for(String subtitle : extraSubtitleList) {
                        mediaPlayerItem.addSubtitle(Util.getFileName(subtitle), subtitle, MediaPlayer.getSubtitleMimeType(subtitle));
                    }
                }
            }

            mediaPlayerPlayList.addItem(mediaPlayerItem);
            ++position;
        }

        // An empty play list gets no current item, and the caller still receives the empty object.
        if(position > 0) {
            mediaPlayerPlayList.setCurrentItem(mediaPlayerPlayList.itemAtIndex(currentPosition));
        }

        return mediaPlayerPlayList;
    }

    /**
     * Asks for confirmation, then deletes one entry through removeFile. Errors are shown as
     * id:code(message).
     */
    private void removeItem(final FileItem item) {
        Util.showAlert(getFragmentActivity(), getString(R.string.app_name),
                getString(R.string.select_delete_comment),
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            removeFile(item, new ItemSource.RemoveListener() {
                                @Override
                                public void onItem(ItemSource client, String id) {
                                }

                                @Override
                                public void onTearDown(ItemSource client) {
                                }

                                @Override
                                public void onSetup(ItemSource client) {
                                }

                                @Override
                                public void onError(ItemSource source, String id, int errorCode, String errorMessage) {
                                    String message = String.format("%s:%d(%s)", id, errorCode, errorMessage);
                                    Util.showAlert(getContext(), message);
                                }

                                @Override
                                public void onComplete(ItemSource client) {
                                }
                            });
                        } catch (FileUtils.FileOpException e) {
                            // File operation failures thrown directly by removeFile show the
                            // shared file-error dialog.
                            AppSettings2.showFileOpError(getContext());
                        }
                    }
                },
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
    }

    /**
     * Starts a fresh fetch for items. The list reference is stored, not copied, so the task walks
     * the same list the adapter shows.
     */
    final void requestThumbnailFetch(String url, List<FileItem> items) {
        cancelThumbnailFetch();

        thumbnailTask = new ThumbnailFetchTask(url, items);
        thumbnailTask.execute();
    }

    /**
     * Title and icon follow the fragment's name and its depth in the stack. Invalidating the menu
     * lets onCreateOptionsMenu reflect the current listing and edit mode.
     */
    private void setActionBar(){
        if(getFragmentActivity() == null) {
            return;
        }

        if(getName() == null) {
            Logger.logError(TAG, "");
        }
        setActionBarTitle(getName());

        // The root shows a wifi icon, and its home action opens the upload screen. Deeper levels
        // show a back icon whose home action pops the fragment.
        setActionBarIcon(isRoot() == true ? R.drawable.wifi_normal : R.drawable.back_normal);

        getFragmentActivity().supportInvalidateOptionsMenu();
    }

    private void startFileObserver(String url) {
        stopFileObserver();
        if(url.startsWith("file://")) {
            Uri uri = Uri.parse(url);
            fileObserver = new FileObserver(uri.getPath(), FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.CREATE
                    | FileObserver.DELETE | FileObserver.DELETE_SELF) {
                @Override public void onEvent(int event, String path) {
                    Logger.logDebug(TAG, "FileObserver(" + event + "): " + path);

                    int checkMask = FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.CREATE
                            | FileObserver.DELETE | FileObserver.DELETE_SELF;
                    if((event & checkMask) != 0) {
                        // FileObserver calls back on its own thread, so the reload is posted. The
                        // isAdded check drops events that arrive after the fragment has left its
                        // activity.
                        postMessage(new Runnable() {
                            @Override
                            public void run() {
                                if(isAdded() == false) {
                                    return;
                                }
                                // reload(false) keeps the current scroll position.
                                reload(false);
                            }
                        });
                    }
                }
            };

            fileObserver.startWatching(); // Start file watching
        }
    }

    /**
     * The stopped observer stays in the field until startFileObserver replaces it.
     */
    private void stopFileObserver() {
        if(fileObserver != null) {
            fileObserver.stopWatching(); // Stop file watching
        }
    }

    /**
     * Stops the enumeration in flight, if there is one, and hides the loading indicator either
     * way.
     */
    protected void cancel() {
        if (client != null) {
            client.cancel();
            client = null;
        }

        if(netListView != null) {
            netListView.hideLoading();
        }
    }

    /**
     * Closes the search UI, clears the saved query and puts the full listing back on screen. The
     * keyboard lookup throws when the fragment has no context, and that exception is caught.
     */
    public void cancelSearch() {
        if(searchView != null) {
            try {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            if(searchMenuItem != null && searchMenuItem.isActionViewExpanded() == true) {
                searchMenuItem.collapseActionView();
            }

            searchView.setQuery("", false);
            searchView.clearFocus();
            searchQuery = null;
        }

        // Switching back to adapter makes row positions refer to the full list again.
        if (displayAdapter != adapter) {
            if(adapter != null && netListView != null) {
                netListView.setAdapter(adapter);
            }

            displayAdapter = adapter;
        }
    }

    protected ItemSource createClient(String url) {
        ItemSource client = null;
        if(url.startsWith("allmedia://")) {
            client = new AllMediaSource(getContext(), AppSettings.isNomediaRecognition(getContext()), dbCtrl);
        } else if(url.startsWith("recentPlayList://")) {
            client = new RecentPlayListSource(dbCtrl);
        } else if(url.startsWith("recentlyVisitedList")) {
            client = new RecentVisitedSource(dbCtrl);
        } else if(url.startsWith("bookmark://") || url.startsWith("playlist://")) {
            client = new BookmarkSource(getContext(), dbCtrl);
        } else if(url.startsWith("scanserver://")) {
            client = new NetworkScanner(getContext());
        } else if (url.startsWith("netserver://")) {
            client = new NetServerSource(getContext(), dbCtrl);
        } else if (url.startsWith("directurl://")) {
            client = new DirectUrlSource(dbCtrl);
        } else {
            client = new NetItemSource(getContext(), url);
        }

        return client;
    }

    /**
     * Child fragments share this fragment's layout and tag, and they always highlight the last
     * played entry.
     */
    protected FileListFragment createListFragemt(String title, String url, String folderUrl) {
        FileListFragment fragment = new FileListFragment(getLayoutId(), getTagId(), title, url, folderUrl);
        fragment.setUseRecentPlayInfoHighlight(true);
        return fragment;
    }

    /**
     * Hands the download to the hosting activity, which must be a MainActivity for the cast to
     * succeed.
     */
    protected void doDownload(String folderUrl, ArrayList<FileItem> items, String downloadFolder) {
        ((MainActivity)getFragmentActivity()).startDownload(folderUrl, items, downloadFolder);
    }

    /**
     * Plays url. With a folder URL the folder is enumerated first, so the play list holds the
     * entry's siblings; that path is ignored while the list view is disabled, which openNetFile
     * does during a download. Without a folder URL, a play list with a single entry is built.
     */
    public void doPlay(String name, String folderUrl, String url, int type) {
        if(folderUrl != null && folderUrl.length() != 0) {
            if(netListView.isEnabled() == false) {
                return;
            }
            ItemSource source = createClient(folderUrl);
            if(source == null) {
                return;
            }
            source.setRetOnMessageHandler(false);
            source.enumerate(folderUrl, new PlayFolderListener(folderUrl, url));
        } else {
            if(getFragmentActivity() == null) {
                return;
            }
            // The application object starts playback. Every playPlaylist call in this class passes
            // the same fixed last argument.
            NPlayerApplication application = (NPlayerApplication) getFragmentActivity().getApplication();
            ArrayList<FileItem> items = new ArrayList<>();
            FileItem item = new FileItem();
            item.setName(name);
            item.setUrl(url);
            item.setType(type);
            items.add(item);
            // With no folder URL, no subtitles from the default folder are added.
            MediaPlayerPlayList mediaPlayerPlayList = makeMediaPlayerPlayList(items, null, folderUrl, url, false);
            if(mediaPlayerPlayList != null) {
                application.playPlaylist(getFragmentActivity(), mediaPlayerPlayList, folderUrl, 4096);
            }
        }
    }

    /**
     * Plays a playlist file or stream. A URL without an explicit _mime-type_ parameter gets one
     * from its pls, cue or m3u extension. For example, a/list.m3u?x=1 becomes
     * a/list.m3u?x=1&_mime-type_=application/x-mpegurl, while a/list.txt stays unchanged.
     */
    public void doPlaylistURL(final String url) {
        String playlistUrl;
        if(url.indexOf("_mime-type_=") == -1) {
            String fileName = Util.getFileName(url);
            if(fileName != null && fileName.length() > 0) {
                String ext = Util.getFileExtenstion(fileName);
                if(ext != null) {
                    String separator = url.indexOf("?") != -1 ? "&" : "?";
                    if(ext.equalsIgnoreCase("pls")) {
                        playlistUrl = url + separator + "_mime-type_=audio/x-scpls";
                    } else if(ext.equalsIgnoreCase("cue")) {
                        playlistUrl = url + separator + "_mime-type_=application/x-cue";
                    } else if(ext.equalsIgnoreCase("m3u")) {
                        playlistUrl = url + separator + "_mime-type_=application/x-mpegurl";
                    } else {
                        playlistUrl = url;
                    }
                } else {
                    playlistUrl = url;
                }
            } else {
                playlistUrl = url;
            }
        } else {
            playlistUrl = url;
        }

        NetItemSource source = new NetItemSource(getContext(), playlistUrl);
        source.setRetOnMessageHandler(false);
        source.enumerate(playlistUrl, new ItemSource.EnumerateListener() {
            // Every parsed entry is kept, and subtitles are also collected separately so they can
            // be attached to the media entries.
            private ArrayList<FileItem> items = new ArrayList<>();
            private ArrayList<FileItem> subtitles = new ArrayList<>();

            @Override
            public void onItem(ItemSource client, String data) {
                FileItem item = new FileItem(data);
                int type = item.getType();
                // Generic files inside a playlist are retyped as direct URLs, so they join a
                // direct URL play list. The subtitle check still uses the original type.
                if(type == FileItem.FOLDER_FILE_TYPE) {
                    item.setType(FileItem.FOLDER_DIRECT_URL_TYPE);
                }
                if(type == FileItem.FOLDER_SUBTITLE_TYPE) {
                    subtitles.add(item);
                }
                items.add(item);
            }

            @Override
            public void onTearDown(ItemSource client) {
                postMessage(new Runnable() {
                    @Override
                    public void run() {
                        netListView.hideLoading();
                    }
                });
            }

            @Override
            public void onSetup(ItemSource client) {
                postMessage(new Runnable() {
                    @Override
                    public void run() {
                        netListView.showLoading();
                    }
                });
            }

            @Override
            public void onError(ItemSource client, final String id, final int errorCode, final String errorMessage) {
                postMessage(new Runnable() {
                    @Override
                    public void run() {
                        String message = String.format("%s:%d(%s)", id, errorCode, errorMessage);
                        Util.showAlert(getContext(), message);
                    }
                });
            }

            @Override
            public void onComplete(ItemSource client) {
                // Playback starts from the first entry, and that entry's kind decides which
                // entries join the list.
                if(items.size() > 0) {
                    final MediaPlayerPlayList mediaPlayerPlayList = getPlayListToMediaPlayerPlayList(items, subtitles, items.get(0).getUrl(), null);
                    if(mediaPlayerPlayList != null) {
                        postMessage(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may be gone by the time parsing finishes.
                                if(isSafe()) {
                                    ((NPlayerApplication) getFragmentActivity().getApplication())
                                            .playPlaylist(getFragmentActivity(), mediaPlayerPlayList, url, 4096);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Picks the download folder, then starts the download. Below API 21, an existing custom folder
     * is used directly, and a missing one resets the setting to inner and opens the chooser. From
     * API 21 the chooser always opens, starting at the saved folder, or at the public Downloads
     * folder when the setting is inner. folderInfo must be set, because its path names the source
     * folder.
     */
    protected void download(final ArrayList<FileItem> items) {
        String saveStorage = AppSettings2.getDownloadSavePath(getFragmentActivity());
        boolean doChoose;
        if(Build.VERSION.SDK_INT < 21) {
            if(saveStorage.equalsIgnoreCase("inner") == true) {
                saveStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                doChoose = true;
            } else {
                File dirPath = new File(saveStorage);
                if(dirPath.exists() == false) {
                    AppSettings2.setDownloadSavePath(getContext(), "inner");
                    saveStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                    doChoose = true;
                } else {
                    doChoose = false;
                }
            }
        } else {
            doChoose = true;
            if(saveStorage.equalsIgnoreCase("inner") == true)
                saveStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        }
        Logger.logError(TAG, "saveStorage : " + saveStorage);
        if(doChoose == true) {
            new LocalDirChooseWindow(getView().getContext(), dbCtrl, "file://" + saveStorage, true, false, new LocalDirChooseWindow.DirChooseListener() {
                @Override
                public void onDirChosen(LocalDirChooseWindow dragPopupView, String selected) {
                    FileConfig config = folderInfo;
                    doDownload(Util.urlDecoding(config.getPath(), "UTF-8"), items, selected);
                    dragPopupView.dismiss();
                }
            }).showAt(getView(), -1, -1);
        } else {
            doDownload(Util.urlDecoding(folderInfo.getPath(), "UTF-8"), items, saveStorage);
        }
    }

    /**
     * Returns false outside edit mode, because the map is null then.
     */
    public boolean getChecked(int position) {
        if(selectionMap != null) {
            Selection selection = selectionMap.get(position);
            if(selection != null && selection.checked) {
                return true;
            }
        }

        return false;
    }

    protected DatabaseController getDBCtrl() {
        return dbCtrl;
    }

    protected ItemSource getFileList(String url) {
        return getFileList(url, false);
    }

    /**
     * Starts a fresh listing of url after dropping any running enumeration, search and thumbnail
     * fetch. Filters come from the global settings, and each is overridden by the folder record
     * when the record holds that key. With clearList the list is emptied at once, instead of
     * showing old entries until results arrive. Returns the started source, or null if none was
     * created.
     */
    protected ItemSource getFileList(String url, boolean clearList) {
        cancel();
        cancelSearch();
        cancelThumbnailFetch();
        boolean showLockFolder = SettingManager.isShowLockFolder(getFragmentActivity());
        boolean showHideFile = AppSettings.isShowHideFile(getFragmentActivity());
        boolean video = AppSettings.isShowVideoFile(getFragmentActivity());
        boolean audio = AppSettings.isShowAudioFile(getFragmentActivity());
        boolean image = AppSettings.isShowImageFile(getFragmentActivity());
        boolean subtitle = AppSettings.isShowSubtitleFile(getFragmentActivity());
        boolean document = AppSettings.isShowDocumentFile(getFragmentActivity());
        boolean other = AppSettings.isShowOrderFile(getFragmentActivity());
        // Example: videos are shown globally, but the folder record stores false under the video
        // key, so videos are hidden in this folder only.
        if(folderInfo != null) {
            if(folderInfo.hasValue(FileConfig.showVideoFileKey)) {
                video = folderInfo.isShowVideoFile();
            }
            if(folderInfo.hasValue(FileConfig.showAudioFileKey)) {
                audio = folderInfo.isShowAudioFile();
            }
            if(folderInfo.hasValue(FileConfig.showImageFileKey)) {
                image = folderInfo.isShowImageFile();
            }
            if(folderInfo.hasValue(FileConfig.showSubtitleFileKey)) {
                subtitle = folderInfo.isShowSubtitleFile();
            }
            if(folderInfo.hasValue(FileConfig.showDocumentFileKey)) {
                document = folderInfo.isShowDocumentFile();
            }
            if(folderInfo.hasValue(FileConfig.showOrderFileKey)) {
                other = folderInfo.isShowOrderFile();
            }
        }
        showVideo = video;
        showAudio = audio;
        showImage = image;
        showSubtitle = subtitle;
        showDocument = document;
        showOther = other;
        Logger.logError(TAG, "getfileList1 : " + url);
        client = createClient(url);
        if(client == null) {
            return null;
        }
        // The observer restarts for each listing, so it watches the URL currently being listed.
        startFileObserver(url);
        requestFileList = true;
        if(clearList) {
            if(adapter == null) {
                adapter = new FileListAdapter(new ArrayList<FileItem>(), netListView);
            } else {
                adapter.setItems(new ArrayList<FileItem>());
            }
            // A search adapter may be on screen; attaching adapter also ends the filtered view.
            if(displayAdapter != adapter) {
                netListView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
        client.setRetOnMessageHandler(false);
        Logger.logError(TAG, "getfileList2 : " + url);
        client.enumerate(url, new FileListListener(showHideFile, showLockFolder, url));
        return client;
    }

    protected FileConfig getFolderInfo() {
        return folderInfo;
    }

    /**
     * Finds the video or audio entry that a subtitle belongs to: the first shown entry that isn't
     * a folder, whose name starts with the subtitle name minus its extension and differs from it.
     * Movie.en.srt strips to Movie.en, so Movie.en.mkv matches but Movie.mkv does not. It searches
     * displayAdapter, so during a search only the shown entries count.
     */
    protected FileItem getMediaItem(String fileName) {
        String videoFileName = "";

        int extPos = fileName.lastIndexOf(".");

        if(extPos != -1) {
            videoFileName = fileName.substring(0, extPos);
        }

        int size = displayAdapter.getItemCount();
        for(int i = 0; i<size; ++i) {
            FileItem item = displayAdapter.getItem(i);
            if(FileItem.isDirectory(item.getType()) == true) {
                continue;
            }

            String compareFileName = item.getName();
            if(compareFileName.indexOf(videoFileName) == 0 && compareFileName.compareTo(fileName) != 0) {
                if(item.getType() == FileItem.FOLDER_VIDEO_TYPE || item.getType() == FileItem.FOLDER_AUDIO_TYPE) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Packs a play list into a bundle under json_media_player_play_list_info, together with the
     * task id. A play list whose JSON text reaches MAX_JSON_EXTRA_LENGTH is written to a file, and
     * its path is stored under url_media_player_play_list. Returns null when nothing can be played
     * or the file can't be written.
     */
    protected Bundle getPlayListBundle(List<FileItem> items, ArrayList<FileItem> externalSubtitles, String folderUrl, String url, int taskId) {
        String jsonArrayName = "json_media_player_play_list";
        Bundle bundle = new Bundle();

        JSONObject jsonObject = getPlayListToJsonObject(items, externalSubtitles, url, folderUrl);
        if(jsonObject != null) {
            try {
                JSONArray jsonArrayPlayList = jsonObject.getJSONArray("json_media_player_play_list");
                Object playListValue = jsonArrayPlayList;
                int position = jsonObject.getInt("start_index");
                // Only a non-empty play list produces a bundle.
                if (jsonArrayPlayList.length() > 0) {
                    // large play lists go through a file instead of the bundle
                    if(jsonArrayPlayList.toString().length() >= AppSettings.MAX_JSON_EXTRA_LENGTH) {
                        File playlistFile = AppSettings2.createPlayListFile(getContext(), jsonArrayPlayList.toString());
                        if(playlistFile == null) {
                            return null;
                        }
                        jsonArrayName = "url_media_player_play_list";
                        playListValue = playlistFile.getPath();
                    }

                    jsonObject.put(jsonArrayName, playListValue);
                    jsonObject.put("start_index", position);
                    jsonObject.put("pause", false);
                    jsonObject.put("folder_path", folderUrl);

                    bundle.putString("json_media_player_play_list_info", jsonObject.toString());
                    bundle.putInt("TaskId", taskId);
                    return bundle;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Builds an intent for the player. Large play lists go through a file URI extra instead of
     * JSON text, which keeps the intent small. Callers may point the intent at another activity,
     * as onItemClick does for images.
     */
    protected Intent getPlayListIntent(List<FileItem> items, ArrayList<FileItem> externalSubtitles, String folderUrl, String url) {
        JSONObject jsonObject = getPlayListToJsonObject(items, externalSubtitles, url, folderUrl);
        if(jsonObject != null) {
            try {
                JSONArray jsonArrayPlayList = jsonObject.getJSONArray("json_media_player_play_list");
                int position = jsonObject.getInt("start_index");

                Intent intent = new Intent(getContext(), PlayerActivity.class);
                // Compares the length of the JSON text, in characters, with the limit.
                if(jsonArrayPlayList.toString().length() < AppSettings.MAX_JSON_EXTRA_LENGTH) {
                    intent.putExtra("json_items", jsonArrayPlayList.toString());
                } else {
                    File playlistFile = AppSettings2.createPlayListFile(getContext(), jsonArrayPlayList.toString());
                    if(playlistFile == null) {
                        return null;
                    }

                    intent.putExtra("uri_json_items", Uri.fromFile(playlistFile));
                }

                intent.putExtra("start_index", position);
                // The folder path extra is added only when it is present and non-empty.
                if(folderUrl != null && folderUrl.length() > 0) {
                    intent.putExtra("folder_path", folderUrl);
                }
                return intent;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    public boolean getReorderItemEnabled() { return reorderEnabled; }

    /**
     * Returns the checked entries in the order they were selected, or null outside edit mode.
     * Entries are read from displayAdapter, so every key must be a valid position in it.
     */
    public ArrayList<FileItem> getSelectionItemList() {
        if(selectionMap == null) {
            return null;
        }

        ArrayList<FileItem> selectItemList = new ArrayList<>();
        ArrayList<SelectionEntry> selectionEntries = new ArrayList<>();

        for (Integer key: selectionMap.keySet()) {
            Selection selection = selectionMap.get(key);
            if(selection.checked == true) {
                SelectionEntry selectionEntry = new SelectionEntry();
                selectionEntry.item = displayAdapter.getItem(key);
                selectionEntry.sortKey = selection.key;
                selectionEntries.add(selectionEntry);
            }
        }

        if(selectionEntries.size() > 0){
            // Sorting by selection key restores the order in which the user checked the rows,
            // whatever order the map iterates in.
            Collections.sort(selectionEntries, selectionComparator);
            for(SelectionEntry selectionEntry : selectionEntries) {
                selectItemList.add(selectionEntry.item);
            }
        }

        return selectItemList;
    }

    /**
     * Returns the subtitle entries whose names start with the media name minus its extension,
     * ignoring case. Movie.mkv matches movie.srt and MOVIE.en.ass but not MyMovie.srt. A media
     * name without an extension matches nothing.
     */
    protected ArrayList<FileItem> getSubtitleURLs(FileItem videoItem, ArrayList<FileItem> files) {
        ArrayList<FileItem> candidateList = new ArrayList<>();
        String videoFileName = videoItem.getName();
        int extPos = videoFileName.lastIndexOf(".");

        if(extPos == -1) {
            return candidateList;
        }

        String baseName = videoFileName.substring(0, extPos);

        int size = files.size();
        for(int i = 0; i < size; ++i) {
            FileItem file = files.get(i);
            String fileName = file.getName();
            if(file.getType() == FileItem.FOLDER_SUBTITLE_TYPE && fileName.toLowerCase().indexOf(baseName.toLowerCase()) == 0) {
                candidateList.add(file);
            }
        }

        return candidateList;
    }

    /**
     * Type reported by the source of the last completed listing. It is null until a listing
     * finishes, and the options menu waits for it.
     */
    public String getType() {
        if(typeClient == null) {
            return null;
        }
        return typeClient.getType();
    }

    protected String getUrl() { return url; }

    /**
     * Depth-first search for view anywhere below group, nested groups included.
     */
    protected boolean hasChildView(ViewGroup group, View view) {
        for(int i = 0; i < group.getChildCount(); ++i) {
            View child = group.getChildAt(i);
            if(child == view) {
                return true;
            }
            if(child instanceof ViewGroup && hasChildView((ViewGroup) child, view)) {
                return true;
            }
        }
        return false;
    }

    protected void hideActionBottomBar() {
        if(actionBottomBar != null) {
            actionBottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Installs a package through a content URI that carries a read grant.
     */
    public void installApk(File file){
        Uri apkUri = FileProvider.getUriForFile(getFragmentActivity(), "com.peldavo.nplayer.pro.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    protected boolean isEditMode() {
        return editMode;
    }

    /**
     * True for a URL that already carries _mime-type_, or whose file name ends in pls, cue or m3u
     * in any letter case.
     */
    public boolean isPlaylistURL(String url) {
        if(url.indexOf("_mime-type_=") != -1) {
            return true;
        }

        String fileName = Util.getFileName(url);
        if(fileName != null && fileName.length() > 0) {
            String ext = Util.getFileExtenstion(fileName);
            if(ext != null) {
                if(ext.equalsIgnoreCase("pls") || ext.equalsIgnoreCase("cue") || ext.equalsIgnoreCase("m3u")) {
                    return true;
                }
            }
        }

        return false;
    }

    protected boolean isRequestFileList() { return requestFileList; }

    public boolean isRoot() {
        return isRoot(this);
    }

    /**
     * True when every shown row has a checked entry; rows never touched count as unchecked. An
     * empty list counts as all selected. selectionMap must be non-null whenever the list has rows.
     */
    public boolean isSelectionAll() {
        int size = displayAdapter.getItemCount();
        for(int i = 0; i<size; ++i) {
            Selection selection = selectionMap.get(i);
            if(selection == null) {
                return false;
            }

            if(selection.checked == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the player's play list like getPlayListToMediaPlayerPlayList, but with real file
     * sizes, a subtitle list that may be null, and the shuffle and repeat settings applied.
     * convertToPlayListOneVideo skips the shuffle setting; it is used when the play list goes to
     * the video info page.
     */
    protected MediaPlayerPlayList makeMediaPlayerPlayList(List<FileItem> items, ArrayList<FileItem> externalSubtitles, String folderUrl, String url, boolean convertToPlayListOneVideo) {
        MediaPlayerPlayList mediaPlayerPlayList = new MediaPlayerPlayList();

        FileItem selectItem = null;
        for (FileItem f : items) {
            if(f.getUrl().equals(url) == true) {
                selectItem = f;
                break;
            }
        }

        if(selectItem == null) {
            return null;
        }

        boolean videoPlayList = false;
        boolean audioPlayList = false;
        boolean otherPlayList = false;
        boolean streamPlayList = false;
        boolean imagePlayList = false;

        int selectType = selectItem.getType();
        if(selectType == FileItem.FOLDER_AUDIO_TYPE) {
            audioPlayList = true;
        } else if(selectType == FileItem.FOLDER_VIDEO_TYPE) {
            videoPlayList = true;
        } else if(selectType == FileItem.FOLDER_FILE_TYPE) {
            otherPlayList = true;
        } else if(selectType == FileItem.FOLDER_DIRECT_URL_TYPE) {
            streamPlayList = true;
        } else if(selectType == FileItem.FOLDER_IMAGE_TYPE) {
            imagePlayList = true;
        } else if(selectType == FileItem.FOLDER_SUBTITLE_TYPE) {
            FileItem videoItem = getMediaItem(selectItem.getName());
            if(videoItem == null) {
                return null;
            }

            if(videoItem.getType() == FileItem.FOLDER_AUDIO_TYPE) {
                selectItem = videoItem;
                audioPlayList = true;
            } else if(videoItem.getType() == FileItem.FOLDER_VIDEO_TYPE) {
                selectItem = videoItem;
                videoPlayList = true;
            }
        } else {
            return null;
        }

        ArrayList<FileItem> tmpExternalSubtitles = new ArrayList<>();
        // A null externalSubtitles is allowed here, unlike in the JSON builder.
        if(externalSubtitles != null) {
            tmpExternalSubtitles.addAll(externalSubtitles);
        }

        String saveFolderPath = AppSettings2.getDefaultSubtitleFolderPath(getContext());
        if(saveFolderPath != null && saveFolderPath.length() > 0 && folderUrl != null && folderUrl.replace("file://", "").equals(saveFolderPath) == false) {
            tmpExternalSubtitles.addAll(getDefaultSaveFolderSubtitles(selectItem.getName()));
        }

        int position = 0;
        int currentPosition = 0;

        for (FileItem item : items) {
            ArrayList<FileItem> subtitleList = new ArrayList<>();

            String fileUrl = item.getUrl();
            String fileName = item.getName();

            int type = item.getType();
            if(type == FileItem.FOLDER_AUDIO_TYPE || type == FileItem.FOLDER_VIDEO_TYPE || type == FileItem.FOLDER_FILE_TYPE || type == FileItem.FOLDER_DIRECT_URL_TYPE) {
                subtitleList = getSubtitleURLs(item, tmpExternalSubtitles);
            } else if(type != FileItem.FOLDER_IMAGE_TYPE) {
                continue;
            }

            if(videoPlayList == true) {
                if(item.getType() != FileItem.FOLDER_VIDEO_TYPE) {
                    continue;
                }
            } else if(audioPlayList == true) {
                if(item.getType() != FileItem.FOLDER_AUDIO_TYPE) {
                    continue;
                }
            } else if(otherPlayList == true) {
                if(item.getType() != FileItem.FOLDER_FILE_TYPE) {
                    continue;
                }
            } else if(streamPlayList == true) {
                if(item.getType() != FileItem.FOLDER_DIRECT_URL_TYPE) {
                    continue;
                }
            } else if(imagePlayList == true && item.getType() != FileItem.FOLDER_IMAGE_TYPE) {
                continue;
            }

            if(selectItem == item) {
                Logger.logError(TAG, "fileName start : " + fileName);

                if(fileUrl == null) {
                    return null;
                }
                currentPosition = position;
            }

            MediaPlayerItem mediaPlayerItem = new MediaPlayerItem(fileUrl, fileName, fileName, item.getType(), item.getFileSize());
            if(subtitleList != null) {
                int subtitleSize = subtitleList.size();
                for(int i = 0; i<subtitleSize; ++i) {
                    FileItem subtitleItem = subtitleList.get(i);
                    // Here the MIME type is derived from the subtitle's URL rather than its name.
                    String subtitleMimeType = MediaPlayer.getSubtitleMimeType(subtitleItem.getUrl());
                    mediaPlayerItem.addSubtitle(subtitleItem.getDisplayName(), subtitleItem.getUrl(), subtitleMimeType);
                    Logger.logError(TAG, "addSubtitle : " + subtitleItem.getDisplayName());
                }

                ArrayList<String> extraSubtitleList = item.getSubtitles();
                if(extraSubtitleList != null) {
                    for(String subtitle : extraSubtitleList) {
                        // A fixed prefix at the start of an extra subtitle string is dropped
                        // before the string is used as a URL.
                        if(subtitle.indexOf("nplayer-") == 0) {
                            subtitle = subtitle.replace("nplayer-", "");
                        }
                        String subttitleMimeType = MediaPlayer.getSubtitleMimeType(subtitle);
                        mediaPlayerItem.addSubtitle(Util.getFileName(subtitle), subtitle, subttitleMimeType);
                    }
                }
            }

            mediaPlayerPlayList.addItem(mediaPlayerItem);

            ++position;
        }

        // The current item is set before shuffling, so the shuffle call receives the clicked
        // entry.
        mediaPlayerPlayList.setCurrentItem(mediaPlayerPlayList.itemAtIndex(currentPosition));
        if(convertToPlayListOneVideo == false && AppSettings.isMediaPlayerListShuffle(getFragmentActivity()) == true) {
            mediaPlayerPlayList.setShuffle(true, mediaPlayerPlayList.getCurrentItem());
        }
        mediaPlayerPlayList.setRepeatMode(AppSettings.getRepeatMode(getFragmentActivity()));

        return mediaPlayerPlayList;
    }

    /**
     * Back first leaves edit mode and consumes the event. Otherwise all background work is stopped
     * before the base class handles navigation.
     */
    @Override
    public boolean onBackPressed() {
        Logger.logError(TAG, "onBackPressed");
        if(isEditMode() == true) {
            setEditMode(false);
            return true;
        }

        cancel();
        cancelSearch();
        cancelThumbnailFetch();
        super.onBackPressed();
        return false;
    }

    /**
     * Hook called after each listing is installed. Subclasses that override it should keep the
     * action bar update.
     */
    protected void onComplete(ItemSource client, String id, String uri, String group, List<FileItem> files) {
        setActionBar();
        Logger.logError(TAG, "");
    }

    /**
     * Handles context menu actions. Each menu item carries the row view as its action view, with
     * the row's position in that view's tag. The action runs only when the holder at that position
     * still shows that view, so a recycled row can't act on another entry.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        View actionView = menuItem.getActionView();
        int position = (Integer) actionView.getTag();
        Logger.logError(TAG, "onContextItemSelected : " + position);
        RecyclerView.ViewHolder viewHolder = netListView.getViewHolder(position);
        if(viewHolder == null) {
            return super.onContextItemSelected(menuItem);
        }
        if(viewHolder.itemView != actionView) {
            return super.onContextItemSelected(menuItem);
        }
        int itemId = menuItem.getItemId();
        final FileItem item = ((FileListAdapter) netListView.getRecyclerAdapter()).getItem(position);
        switch (itemId) {
            case R.id.add_playlist: {
                ArrayList<FileItem> items = new ArrayList<>();
                items.add(item);
                new PlaylistAddWindow(getContext(), items, dbCtrl).showAt(getView(), -1, -1);
                break;
            }
            case R.id.delete:
                removeItem(item);
                break;
            case R.id.download: {
                ArrayList<FileItem> items = new ArrayList<>();
                items.add(item);
                download(items);
                break;
            }
            case R.id.lock_folder: {
                // A locked folder is unlocked, and an unlocked one gets a new password.
                final FileConfig lockedConfig = dbCtrl.getFolderInfo(item.getUrl());
                if(lockedConfig != null && lockedConfig.isLocked()) {
                    // When biometrics are enabled and available they replace the password prompt.
                    // Success clears the lock and renames the folder back.
                    if(AppSettings.isUseTouchId(getFragmentActivity())
                            && AppSettings2.getInstance(getFragmentActivity().getTaskId()).isBiometricAvailable()) {
                        AppSettings2.getInstance(getFragmentActivity().getTaskId())
                                .showBiometricPrompt(getFragmentActivity(), getFragmentManager(), new AppSettings2.LockCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if(!success) return;
                                lockedConfig.setLock(false);
                                lockedConfig.setPassword("");
                                dbCtrl.updateFolderInfo(lockedConfig);
                                try {
                                    // Removes the lock marker from the last path segment only. For
                                    // example, /a/._newin_lock_folder_.Kids becomes /a/Kids.
                                    String lockedPath = lockedConfig.getPath().replace("file://", "");
                                    int slash = lockedPath.lastIndexOf("/");
                                    String unlockedPath;
                                    if(slash != -1) {
                                        int nameStart = slash + 1;
                                        String name = lockedPath.substring(nameStart);
                                        unlockedPath = lockedPath.substring(0, nameStart) + name.replace("._newin_lock_folder_.", "");
                                    } else {
                                        unlockedPath = lockedPath;
                                    }
                                    // Paths are decoded because the stored URL may be
                                    // percent-encoded.
                                    File src = new File(Util.urlDecoding(lockedPath, "UTF-8"));
                                    File dst = new File(Util.urlDecoding(unlockedPath, "UTF-8"));
                                    if(src.exists()) {
                                        try {
                                            FileUtils.moveFile(src, dst, getContext());
                                        } catch (FileUtils.FileOpException e) {
                                            AppSettings2.showFileOpError(getContext());
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Util.showAlert(getFragmentActivity(), e.getMessage());
                                }
                                // Refreshing without a sort redraws the rows, lock icons included.
                                refresh(false);
                            }
                        });
                        break;
                    }
                    new InputPasswordDialog(getFragmentActivity(), new InputPasswordDialog.PasswordEnteredListener() {
                        @Override
                        public void onPasswordEntered(InputPasswordDialog dialog, String password) {
                            // The password must match the stored one exactly. On a mismatch an
                            // alert is shown and the dialog stays open.
                            if(lockedConfig.getPassword().compareTo(password) == 0) {
                                lockedConfig.setLock(false);
                                lockedConfig.setPassword("");
                                dbCtrl.updateFolderInfo(lockedConfig);
                                try {
                                    String lockedPath = lockedConfig.getPath().replace("file://", "");
                                    int slash = lockedPath.lastIndexOf("/");
                                    String unlockedPath;
                                    if(slash != -1) {
                                        int nameStart = slash + 1;
                                        String name = lockedPath.substring(nameStart);
                                        unlockedPath = lockedPath.substring(0, nameStart) + name.replace("._newin_lock_folder_.", "");
                                    } else {
                                        unlockedPath = lockedPath;
                                    }
                                    File src = new File(Util.urlDecoding(lockedPath, "UTF-8"));
                                    File dst = new File(Util.urlDecoding(unlockedPath, "UTF-8"));
                                    if(src.exists()) {
                                        try {
                                            FileUtils.moveFile(src, dst, getContext());
                                        } catch (FileUtils.FileOpException e) {
                                            AppSettings2.showFileOpError(getContext());
                                            return;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Util.showAlert(getFragmentActivity(), e.getMessage());
                                }
                                refresh(false);
                                dialog.dismiss();
                            } else {
                                Util.showAlert(getFragmentActivity(), getContext().getString(R.string.incorrect_password));
                            }
                        }
                    }).show();
                    break;
                }
                new CreatePasswordDialog(getFragmentActivity(), new CreatePasswordDialog.OnPasswordListener() {
                    @Override
                    public void onPassword(CreatePasswordDialog dialog, String password) {
                        // The existing folder record is reused when there is one, so the folder's
                        // other settings survive.
                        FileConfig config = dbCtrl.getFolderInfo(item.getUrl());
                        if(config == null) {
                            config = new FileConfig(item.getUrl());
                        }
                        config.setLock(true);
                        config.setPassword(password);
                        // History and the old record are removed because the folder's URL changes
                        // with the rename.
                        dbCtrl.removeRecentPlayInfo(item.getUrl());
                        dbCtrl.deleteRecentVisitedByPath(item.getUrl());
                        dbCtrl.deleteFolderInfo(config);
                        try {
                            String folderUrl = config.getPath();
                            String name = item.getName();
                            String path = folderUrl.replace("file://", "");
                            // Example: /a/Kids becomes /a/ followed by the URL-encoded form of
                            // ._newin_lock_folder_.Kids.
                            int slash = path.lastIndexOf("/");
                            // the folder is hidden by renaming it with the lock marker prefix
                            String lockedPath = (slash != -1 ? path.substring(0, slash + 1) : path)
                                    + Util.urlEncoding("._newin_lock_folder_." + name, "UTF-8");
                            File src = new File(Util.urlDecoding(path, "UTF-8"));
                            File dst = new File(Util.urlDecoding(lockedPath, "UTF-8"));
                            if(src.exists()) {
                                try {
                                    // Only a successful move points the entry and the record at
                                    // the new path. Otherwise the record keeps the old path.
                                    if(FileUtils.moveFile(src, dst, getContext())) {
                                        item.setName(name);
                                        item.setUrl("file://" + lockedPath);
                                        config.setPath(item.getUrl());
                                        config.setLock(true);
                                        config.setPassword(password);
                                    }
                                } catch (FileUtils.FileOpException e) {
                                    AppSettings2.showFileOpError(getContext());
                                    return;
                                }
                            }
                            // The record was deleted above, so it is normally added again under
                            // its new path.
                            if(dbCtrl.getFolderInfo(item.getUrl()) == null) {
                                dbCtrl.addFolderInfo(config);
                            } else {
                                dbCtrl.updateFolderInfo(config);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Util.showAlert(getFragmentActivity(), e.getMessage());
                        }
                        refresh(false);
                        dialog.dismiss();
                    }
                }).show();
                break;
            }
            case R.id.open:
                // Opens through doPlay with this folder's URL, so the entry plays together with
                // its siblings.
                doPlay(item.getDisplayName(), folderInfo.getPath(), item.getUrl(), item.getType());
                break;
            case R.id.reset_play_info: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
                builder.setMessage(getString(R.string.do_clear_playback_history));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Playback state can be stored under both the URL and the file hash, so
                        // both entries are removed.
                        PlaybackConfig playbackConfig = PlaybackConfigCache.getInstance().getPlaybackConfig(item.getUrl());
                        if(playbackConfig != null) {
                            PlaybackConfigCache.getInstance().removePlaybackConfig(item.getUrl());
                            PlaybackConfigCache.getInstance().removePlaybackConfig(playbackConfig.getFileHash());
                        }
                        FileConfig config = getFolderInfo();
                        // The folder's resume data is cleared only when it pointed at this entry,
                        // and the menu is rebuilt so the resume action hides.
                        if(config != null && item.getUrl().equals(config.getPlayPath())) {
                            config.setLastPlayTitle(null);
                            config.setPlayPath(null);
                            config.setPlayListPath(null);
                            dbCtrl.updateFolderInfo(config);
                            getFragmentActivity().supportInvalidateOptionsMenu();
                        }
                        refresh(false);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
            }
            // Enters edit mode with this row already checked. setEditMode must run first, because
            // it replaces the selection map.
            case R.id.select:
                setEditMode(true);
                setSelect(position, true);
                break;
            default:
                break;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Lets the list view forget which row opened the menu.
     */
    @Override
    public void onContextMenuClosed(Menu menu) {
        netListView.clearContextMenuTarget();
    }

    /**
     * Restores the view state saved by onSaveInstanceState and loads the folder record. A fragment
     * recreated through the no-argument constructor gets its url only from here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbCtrl = DatabaseController.getInstance(getContext());
        if(savedInstanceState != null) {
            url = savedInstanceState.getString("url");
            lastFocusItem = savedInstanceState.getInt("last_focus_item");
            firstItemOffsetTop = savedInstanceState.getInt("first_item_offset_top");
            firstVisiblePosition = savedInstanceState.getInt("first_visible_position");
            useRecentPlayInfoHighlight = savedInstanceState.getBoolean("use_recent_play_info_highlight");
            resizeIcon = savedInstanceState.getBoolean("resize_icon");
        }
        if(url != null) {
            folderInfo = dbCtrl.getFolderInfo(url);
        }
    }

    /**
     * Only the base class builds this menu, and not in edit mode. Each item's action view is set
     * to the pressed row, so onContextItemSelected can recover the row's position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if(getClass() != FileListFragment.class || isEditMode()) {
            return;
        }
        FileItem file = displayAdapter.getItem((Integer) v.getTag());
        menu.setHeaderTitle(file.getName());
        getFragmentActivity().getMenuInflater().inflate(R.menu.network_context_menu, menu);
        FileConfig config = dbCtrl.getFolderInfo(file.getUrl());
        // Lock appears only for folders, titled Unlock when the folder record is locked.
        menu.findItem(R.id.lock_folder).setVisible(FileItem.isDirectory(file.getType()))
                .setTitle(config != null && config.isLocked() ? R.string.unlock : R.string.lock);
        for(int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setActionView(v);
        }
    }

    /**
     * Builds the action bar menu once a listing has completed; before that getType is null and
     * nothing is added. Only the base class inflates a menu, choosing the edit menu or the main
     * menu. The rest of the method adjusts whichever items are present.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(getType() == null) {
            return;
        }
        String type = getType();
        Logger.logError(TAG, "onCreateOptionsMenu  type " + type);
        if(getClass() == FileListFragment.class) {
            inflater.inflate(editMode ? R.menu.edit_mode_menu : R.menu.main_menu, menu);
        }
        // Search is hidden when it is turned off in settings, and always at the root.
        if(com.peldavo.nplayer.data.AppSettings.getInstance(getFragmentActivity()).isSearchView() == false || isRoot()) {
            MenuItem item = menu.findItem(R.id.action_search);
            if(item != null) {
                item.setVisible(false);
            }
        }
        MenuItem recentItem = menu.findItem(R.id.menu_recent_folder_play);
        if(recentItem != null) {
            recentItem.setVisible(false);
            // The resume action shows only when this folder has a recorded play path.
            if(folderInfo != null && folderInfo.getPlayPath() != null && folderInfo.getPlayPath().length() > 0) {
                recentItem.setVisible(true);
            }
        }
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if(searchItem != null) {
            // Kept so the query listener and cancelSearch can check whether search is expanded.
            searchMenuItem = searchItem;
            if(editMode) {
                searchItem.setEnabled(false);
            } else {
                searchItem.setEnabled(true);
            }
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            if(searchView != null) {
                searchView.setSubmitButtonEnabled(false);
                SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getFragmentActivity().getComponentName()));
                AutoCompleteTextView editText = (SearchView.SearchAutoComplete) searchView.findViewById(androidx.appcompat.R.id.search_src_text);
                editText.setHintTextColor(Color.WHITE);
                editText.setTextColor(Color.WHITE);
                editText.setCursorVisible(false);
                searchView.setOnQueryTextListener(searchListener);
            }
        }
        if(menu.findItem(R.id.menu_sort) != null) {
            if(editMode) {
                menu.findItem(R.id.menu_sort).setEnabled(false);
            } else {
                menu.findItem(R.id.menu_sort).setEnabled(true);
            }
        }
        // Tints each menu icon that is present with the main icon color.
        int color = ContextCompat.getColor(getFragmentActivity(), R.color.main_icon_color);
        MenuItem editCompleteItem = menu.findItem(R.id.edit_complete);
        if(editCompleteItem != null) {
            Drawable drawable = DrawableCompat.wrap(editCompleteItem.getIcon());
            DrawableCompat.setTint(drawable, color);
            editCompleteItem.setIcon(drawable);
        }
        MenuItem selectionItem = menu.findItem(R.id.menu_selection);
        if(selectionItem != null) {
            Drawable drawable = DrawableCompat.wrap(selectionItem.getIcon());
            DrawableCompat.setTint(drawable, color);
            selectionItem.setIcon(drawable);
        }
        MenuItem searchIconItem = menu.findItem(R.id.action_search);
        if(searchIconItem != null) {
            Drawable drawable = DrawableCompat.wrap(searchIconItem.getIcon());
            DrawableCompat.setTint(drawable, color);
            searchIconItem.setIcon(drawable);
        }
        MenuItem recentPlayItem = menu.findItem(R.id.menu_recent_folder_play);
        if(recentPlayItem != null) {
            Drawable drawable = DrawableCompat.wrap(recentPlayItem.getIcon());
            DrawableCompat.setTint(drawable, color);
            recentPlayItem.setIcon(drawable);
        }
        MenuItem addServerItem = menu.findItem(R.id.menu_add_server);
        if(addServerItem != null) {
            Drawable drawable = DrawableCompat.wrap(addServerItem.getIcon());
            DrawableCompat.setTint(drawable, color);
            addServerItem.setIcon(drawable);
        }
        MenuItem moreItem = menu.findItem(R.id.menu_more);
        if(moreItem != null) {
            Drawable drawable = DrawableCompat.wrap(moreItem.getIcon());
            DrawableCompat.setTint(drawable, color);
            moreItem.setIcon(drawable);
        }
        MenuItem addPlaylistItem = menu.findItem(R.id.menu_add_playlist);
        if(addPlaylistItem != null) {
            Drawable drawable = DrawableCompat.wrap(addPlaylistItem.getIcon());
            DrawableCompat.setTint(drawable, color);
            addPlaylistItem.setIcon(drawable);
        }
        MenuItem cateViewItem = menu.findItem(R.id.menu_cate_view);
        if(cateViewItem != null) {
            cateViewItem.getSubMenu().clearHeader();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Binds the list and bottom bar, wires the click, swipe and refresh handlers, registers three
     * broadcast receivers, applies the view style, and starts the first listing when this fragment
     * is on top. The receivers registered here are unregistered in onDestroyView, so the two
     * methods must stay paired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Drops views still animating out of the container before the new view is added.
        if(container != null) {
            container.clearDisappearingChildren();
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);

        view.setBackgroundColor(AppSettings.getListBackgroundColor(getFragmentActivity()));

        netListView = (NetListView) view.findViewById(R.id.net_list_view);
        deleteButton = (Button) view.findViewById(R.id.btn_del);
        selectAllButton = (ImageButton) view.findViewById(R.id.btn_all_select);
        actionBottomBar = view.findViewById(R.id.action_bottom_bar);
        downloadButton = (Button) view.findViewById(R.id.btn_download);
        bookmarkButton = (Button) view.findViewById(R.id.btn_bookmark);

        if(downloadButton != null) {
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Downloads the checked entries in selection order, then leaves edit mode. An
                    // empty selection only logs.
                    if(isEditMode() == true) {
                        ArrayList<FileItem> selectItemList = getSelectionItemList();
                        if(selectItemList == null || selectItemList.size() == 0) {
                            Logger.logError(TAG, "selectItemList is null");
                        } else {
                            download(selectItemList);
                            setEditMode(false);
                            hideActionBottomBar();
                        }
                    }
                }
            });
        }

        if(bookmarkButton != null) {
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adds the checked entries to a playlist, and edit mode ends when that window
                    // closes.
                    ArrayList<FileItem> selectItemList = getSelectionItemList();
                    if(selectItemList != null && selectItemList.size() != 0) {
                        DragPopupView w = new PlaylistAddWindow(getContext(), selectItemList, dbCtrl);
                        w.showAt(getView(), -1, -1);
                        w.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                if(isEditMode() == true) {
                                    setEditMode(false);
                                }
                            }
                        });
                    }
                }
            });
        }

        int accentColor = AppSettings.getIconColor(getFragmentActivity());
        if(deleteButton != null) {
            deleteButton.setTextColor(accentColor);
        }

        if(downloadButton != null) {
            downloadButton.setTextColor(accentColor);
        }

        if(bookmarkButton != null) {
            bookmarkButton.setTextColor(accentColor);
        }

        if(selectAllButton != null) {
            selectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles between all and none, depending on whether every row is already
                    // checked.
                    if(isEditMode() == true) {
                        boolean selectAll = !isSelectionAll();
                        selectAll(selectAll);
                    }
                }
            });
        }

        if(deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Util.showAlert(getFragmentActivity(), getString(R.string.app_name),
                            getString(R.string.select_delete_comment),
                            getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Edit mode is kept when the delete fails at once, so the
                                    // selection survives for another try.
                                    try {
                                        removeFiles();
                                    } catch (FileUtils.FileOpException e) {
                                        AppSettings2.showFileOpError(getContext());
                                        return;
                                    }
                                    hideActionBottomBar();
                                    setEditMode(false);
                                }
                            },
                            getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
            });
        }

        // Pull to refresh lists again from the top.
        netListView.setOnRefreshListener(new NetListView.RefreshListener() {
            @Override
            public void onRefresh(View view) {
                reload();
            }
        });
        netListView.setOnInstantiateUnderlayButtonListener(new NetListView.UnderlayButtonListener() {
            @Override
            public void onInstantiate(SwipeButtonHelper helper, RecyclerView.ViewHolder viewHolder, List<SwipeButtonHelper.UnderlayButton> buttons) {
                // Swipe buttons are built for each row from its current adapter position.
                final FileItem item = displayAdapter.getItem(viewHolder.getAdapterPosition());
                Logger.logError(TAG, "getAdapterPosition : " + viewHolder.getAdapterPosition() + " " + item.getName());
                int fileType = item.getType();
                // Delete is offered for every type except the nine values listed. More opens the
                // row's context menu.
                if(fileType != 1376256
                        && fileType != 1114112
                        && fileType != 1245184
                        && fileType != 458752
                        && fileType != 1638400
                        && fileType != 720896
                        && fileType != 851968
                        && fileType != 589824
                        && fileType != 983040) {
                    buttons.add(new SwipeButtonHelper.UnderlayButton(
                            getContext(),
                            getString(R.string.delete),
                            0,
                            Color.parseColor("#FE3B2F"),
                            new SwipeButtonHelper.UnderlayClickListener() {
                                @Override
                                public void onClick(int pos) {
                                    removeItem(item);
                                }
                            }
                    ));
                }

                buttons.add(new SwipeButtonHelper.UnderlayButton(
                        getContext(),
                        getString(R.string.more),
                        0,
                        Color.parseColor("#C8C6CD"),
                        new SwipeButtonHelper.UnderlayClickListener() {
                            @Override
                            public void onClick(int pos) {
                                RecyclerView.ViewHolder viewHolder = netListView.getViewHolder(pos);
                                if(viewHolder != null) {
                                    netListView.showContextMenuForChild(viewHolder.itemView);
                                }
                            }
                        }
                ));
            }
        });

        netListView.setOnItemClickListener(new NetListView.ItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, long l) {
                // In edit mode a tap toggles the check mark and records the new state instead of
                // opening the entry.
                if(isEditMode() == true) {
                    NetListItemView netListItemView = (NetListItemView) view;
                    boolean checked = !netListItemView.isChecked();
                    netListItemView.setChecked(checked);
                    setSelect(position, checked);
                } else {
                    FileListFragment.this.onItemClick(position, view);
                }
                return false;
            }
        });

        // Forwards context menus created by row holders to the fragment's handler, so a subclass
        // that overrides onCreateContextMenu is reached.
        contextMenuListener = new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                FileListFragment.this.onCreateContextMenu(contextMenu, view, contextMenuInfo);
            }
        };

        // Refresh broadcasts reach only the top fragment. The reload extra, true by default, runs
        // the listing again; otherwise the current entries are redrawn, and resorted when resort
        // is true, which is also its default.
        refreshReceiver = new BroadCastReceiverEx();
        refreshReceiver.setReceiverListener(new BroadCastReceiverEx.ReceiverListener() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logError(TAG, "RefreshReceiver " + url);
                if(isSafe() == false) return;
                if(isTopFragment(FileListFragment.this) == false) {
                    return;
                }

                boolean reload = intent.getBooleanExtra("reload", true);
                boolean sort = intent.getBooleanExtra("resort", true);
                Logger.logError(TAG, "RefreshReceiver2 " + reload + " " + sort);
                if(reload == true) {
                    reload();
                } else {
                    refresh(sort);
                }
            }
        });
        IntentFilter intentFilter = new IntentFilter("com.peldavo.nplayer.action.refresh");
        // The flag registers the receiver as not exported.
        Util.registerReceiver(getFragmentActivity(), refreshReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        iconStyleReceiver = new BroadCastReceiverEx() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Icon style changes matter only in the grid view type, which is 1.
                if(netListView.getViewType() == 1) {
                    netListView.refreshIconLayout();
                    refresh(false);
                }
            }
        };
        IntentFilter iconStyleIntentFilter = new IntentFilter("com.peldavo.nplayer.action.change.icon_style");
        Util.registerReceiver(getFragmentActivity(), iconStyleReceiver, iconStyleIntentFilter, Context.RECEIVER_NOT_EXPORTED);

        viewStyleReceiver = new BroadCastReceiverEx() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Maps the list and icon style settings to view types 0 and 1; any other value is
                // ignored.
                String viewStyle = AppSettings.getItemViewStyle(context);
                Logger.logError(TAG, "itemViewStyle Changed : " + viewStyle);
                if("list".equals(viewStyle)) {
                    onItemViewStyleChanged(0);
                } else if("icon".equals(viewStyle)) {
                    onItemViewStyleChanged(1);
                }
            }
        };

        IntentFilter intentFilter2 = new IntentFilter("com.peldavo.nplayer.action.change.item_view_style");
        Util.registerReceiver(getFragmentActivity(), viewStyleReceiver, intentFilter2, Context.RECEIVER_NOT_EXPORTED);

        // Applies the saved scroll and focus state again for the new view.
        if(savedInstanceState != null) {
            url = savedInstanceState.getString("url");
            lastFocusItem = savedInstanceState.getInt("last_focus_item");
            firstItemOffsetTop = savedInstanceState.getInt("first_item_offset_top");
            firstVisiblePosition = savedInstanceState.getInt("first_visible_position");
        }

        // A view type stored on the folder record wins. Otherwise any global style other than list
        // selects the grid.
        if(folderInfo != null && folderInfo.getItemViewType() != -1) {
            onItemViewStyleChanged(folderInfo.getItemViewType());
        } else if ("list".equals(AppSettings.getItemViewStyle(getContext())) == false) {
            onItemViewStyleChanged(1);
        } else {
            onItemViewStyleChanged(0);
        }

        // Only the top fragment lists here. Fragments lower in the stack list when onResume finds
        // them on top.
        if(isTopFragment(this) == true) {
            if(url != null) {
                getFileList(url);
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logError(TAG, "onDestroy");
    }

    /**
     * Undoes onCreateView: the receivers, observer, enumeration, search and thumbnail work.
     * Because adapter is released first, releasing displayAdapter does nothing when both fields
     * hold the same object, since its items are already gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getFragmentActivity().unregisterReceiver(refreshReceiver);
        getFragmentActivity().unregisterReceiver(viewStyleReceiver);
        getFragmentActivity().unregisterReceiver(iconStyleReceiver);
        stopFileObserver();
        cancel();
        cancelSearch();
        cancelThumbnailFetch();
        if(adapter != null) {
            adapter.release();
            adapter = null;
        }

        if(displayAdapter != null) {
            displayAdapter.release();
            displayAdapter = null;
        }
    }

    /**
     * Errors are shown only while this fragment is the visible one.
     */
    protected void onError(ItemSource client, String url, String id, int errorCode, String errorMessage) {
        String message = String.format("%s:%d(%s)", id, errorCode, errorMessage);
        if(getUserVisibleHint() == true) {
            Util.showAlert(getContext(), message);
        }
    }

    // returns true when the item is hidden by the type filter
    protected boolean onItem(ItemSource client, FileItem item) {
        // Only types with the lowest bit set are checked against the filters; types with that bit
        // clear are never hidden here. Subclasses may override this to filter further.
        int fileType = item.getType();
        if ((item.getType() & 1) == 1) {
            if (showVideo == false && fileType == FileItem.FOLDER_VIDEO_TYPE) {
                return true;
            }
            if (showAudio == false && fileType == FileItem.FOLDER_AUDIO_TYPE) {
                return true;
            }
            if (showImage == false && fileType == FileItem.FOLDER_IMAGE_TYPE) {
                return true;
            }
            if (showSubtitle == false && fileType == FileItem.FOLDER_SUBTITLE_TYPE) {
                return true;
            }
            if (showDocument == false && fileType == FileItem.FOLDER_TEXT_TYPE) {
                return true;
            }
            if (showOther == false && (fileType == FileItem.FOLDER_FILE_TYPE || fileType == FileItem.FOLDER_UNKNOWN_TYPE)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Opens the entry at position in the shown adapter and remembers it for focusing later.
     * Playlist entries are parsed and played, and images open in the image viewer. Folders push a
     * child fragment after any lock check. Local files open in another app, and remote ones are
     * downloaded first. Video, audio, subtitle and direct URL entries play with their siblings.
     * folderInfo must be set.
     */
    public void onItemClick(int position, View v) {
        FileListAdapter listAdapter = (FileListAdapter) netListView.getRecyclerAdapter();
        if(listAdapter.getItemCount() <= position) {
            return;
        }
        FileItem item = listAdapter.getItem(position);
        listAdapter.setLastFocusItem(position);
        lastFocusItem = position;
        // The scroll position is stored, so returning from a child fragment can restore it.
        firstVisiblePosition = netListView.getFirstVisiblePosition();
        firstItemOffsetTop = netListView.getFirstItemOffsetTop();

        final String itemUrl = item.getUrl();
        int type = item.getType();
        final String title = item.getDisplayName();

        Logger.logError(TAG, "onItemClick : " + getType() + " " + type + " " + title + " " + itemUrl);
        if(type == FileItem.FOLDER_PLAY_LIST_TYPE) {
            doPlaylistURL(itemUrl);
        } else if(type != FileItem.FOLDER_VIDEO_TYPE && type != FileItem.FOLDER_AUDIO_TYPE && type != FileItem.FOLDER_SUBTITLE_TYPE && type != FileItem.FOLDER_DIRECT_URL_TYPE) {
            if(type == FileItem.FOLDER_IMAGE_TYPE) {
                // The image play list is built through the player intent and then redirected to
                // the image viewer.
                Intent playListIntent = getPlayListIntent(listAdapter.getItems(), externalSubtitles, folderInfo.getPath(), itemUrl);
                if(playListIntent != null) {
                    playListIntent.setClass(getFragmentActivity(), ImageViewerActivity.class);
                    startActivity(playListIntent);
                }
            } else {
                if(type == FileItem.FOLDER_FILE_TYPE) {
                    // At the root, files that look like playlists are opened as files instead of
                    // being played.
                    if(!isRoot() && isPlaylistURL(itemUrl)) {
                        MediaPlayerPlayList mediaPlayerPlayList = makeMediaPlayerPlayList(listAdapter.getItems(), externalSubtitles, folderInfo.getPath(), itemUrl, false);
                        if(mediaPlayerPlayList == null) {
                            return;
                        }
                        if(getFragmentActivity() == null) {
                            return;
                        }
                        ((NPlayerApplication) getFragmentActivity().getApplication())
                                .playPlaylist(getFragmentActivity(), mediaPlayerPlayList, folderInfo.getPath(), 4096);
                        return;
                    }
                    // Local generic files open in another app; remote ones fall through to
                    // openNetFile.
                    if(item.getUrl().startsWith("file://")) {
                        doActionView(item.getUrl(), item.getType());
                        return;
                    }
                } else {
                    // Non-text types that reach here return after this block. Only folders do
                    // something, and any other type is ignored.
                    if(type != FileItem.FOLDER_TEXT_TYPE) {
                        if(FileItem.isDirectory(type)) {
                            final FileConfig config = dbCtrl.getFolderInfo(item.getUrl());
                            if(config != null && config.isLocked()) {
                                if(AppSettings.isUseTouchId(getFragmentActivity())
                                        && AppSettings2.getInstance(getFragmentActivity().getTaskId()).isBiometricAvailable()) {
                                    AppSettings2.getInstance(getFragmentActivity().getTaskId())
                                            .showBiometricPrompt(getFragmentActivity(), getFragmentManager(), new AppSettings2.LockCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            if(!success) return;
                                            // The current url becomes the child's folderUrl.
                                            push(createListFragemt(title, itemUrl, url));
                                        }
                                    });
                                    return;
                                }
                                new InputPasswordDialog(getFragmentActivity(), new InputPasswordDialog.PasswordEnteredListener() {
                                    @Override
                                    public void onPasswordEntered(InputPasswordDialog dialog, String password) {
                                        if(config.getPassword().compareTo(password) == 0) {
                                            push(createListFragemt(title, itemUrl, url));
                                            dialog.dismiss();
                                        } else {
                                            Util.showAlert(getFragmentActivity(), getContext().getString(R.string.incorrect_password));
                                        }
                                    }
                                }).show();
                                return;
                            }
                            push(createListFragemt(title, itemUrl, url));
                        }
                        return;
                    }
                    if(item.getUrl().startsWith("file://")) {
                        doActionView(item.getUrl(), item.getType());
                        return;
                    }
                }
                // Remote text and generic files are downloaded to the cache and then viewed.
                openNetFile(item);
            }
        } else {
            if (getFragmentActivity() == null) return;
            NPlayerApplication mediaPlayerAppication = (NPlayerApplication)getFragmentActivity().getApplication();
            // A video opens its info page first when the fragment is stacked, the device is not a
            // TV-type device, and the info setting is on; that play list is built without shuffle.
            if (type == FileItem.FOLDER_VIDEO_TYPE && isStackFragment() && Util.is_gtv_device_type_tv(getFragmentActivity()) == false
                    && AppSettings.isShowVideoInfo(getFragmentActivity())) {
                MediaPlayerPlayList mediaPlayerPlayList = makeMediaPlayerPlayList(listAdapter.getItems(), externalSubtitles, folderInfo.getPath(), itemUrl, true);
                if (mediaPlayerPlayList == null) return;
                push(new VideoInfoPageFragment(mediaPlayerPlayList, folderInfo.getPath(), getTagId()));
            } else {
                MediaPlayerPlayList mediaPlayerPlayList = makeMediaPlayerPlayList(listAdapter.getItems(), externalSubtitles, folderInfo.getPath(), itemUrl, false);
                if (mediaPlayerPlayList == null) return;
                mediaPlayerAppication.playPlaylist(getFragmentActivity(), mediaPlayerPlayList, folderInfo.getPath(), 4096);
            }
        }
    }

    /**
     * Reorder hooks for subclasses. The base class ignores dismisses and refuses moves.
     */
    public void onItemDismiss(int position) {
    }

    public boolean onItemMove(int fromPosition, int toPosition) {
        return false;
    }

    public void onItemMoveEnded() {
    }

    /**
     * The view type is switched only when it differs, which avoids rebuilding the rows.
     */
    public void onItemViewStyleChanged(int viewType) {
        if(netListView.getViewType() == viewType) {
            return;
        }

        netListView.setViewType(viewType);
    }

    /**
     * Handles action bar items. Home at the root opens the upload screen; elsewhere it leaves edit
     * mode or pops. Other items are ignored while the list is disabled. menu_edit and
     * menu_selection both toggle edit mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logError(TAG, "onOptionsItemSelected ");
        int itemId = item.getItemId();
        int viewType = 0;
        if(itemId == android.R.id.home) {
            Logger.logError(TAG, "onBackPressed home");
            if(!isRoot()) {
                if(isEditMode()) {
                    setEditMode(false);
                    return true;
                }
                pop();
            } else {
                Logger.logError(TAG, "wifi upload clicked!!!");
                // Fixed request code for the upload screen's result.
                startActivityForResult(new Intent(getFragmentActivity(), WifiUploadActivity.class), 4098);
            }
        }
        if(netListView != null && !netListView.isEnabled()) {
            return super.onOptionsItemSelected(item);
        }
        // Exit finishes the hosting activity.
        if(item.getItemId() == R.id.menu_exit) {
            getFragmentActivity().finish();
        } else if(item.getItemId() == R.id.edit_complete) {
            setEditMode(false);
        } else if(item.getItemId() != R.id.menu_edit && item.getItemId() != R.id.menu_selection) {
            if(item.getItemId() == R.id.menu_reload) {
                reload();
            } else if(item.getItemId() == R.id.menu_recent_folder_play) {
                // Resumes the folder's last played entry inside its recorded play list folder.
                if(folderInfo != null) {
                    doPlay(null, folderInfo.getPlayListPath(), folderInfo.getPlayPath(), folderInfo.getPlayFileType());
                }
            } else if(item.getItemId() == R.id.menu_sort) {
                if(netListView != null) {
                    final SortPopupView sortPopupView = new SortPopupView(getFragmentActivity(), netListView, folderInfo);
                    sortPopupView.setOnSortListener(new SortPopupView.SortListener() {
                        @Override
                        public void onSortChanged(int sort_key, int sub_key, boolean keepFoldersOnTop) {
                            FileConfig config = folderInfo;
                            if(config != null) {
                                // A choice equal to the global settings clears the folder's own
                                // sort, so the folder follows later global changes.
                                if (AppSettings.getSortOption(getContext()) == sort_key
                                        && AppSettings.getSort(getContext()) == sub_key
                                        && AppSettings.isKeepFoldersOnTop(getContext()) == keepFoldersOnTop) {
                                    config.clearSortOptions();
                                } else {
                                    config.setSortOption(sort_key);
                                    config.setSort(sub_key);
                                    config.setKeepFoldersOnTop(keepFoldersOnTop);
                                }
                                dbCtrl.updateFolderInfo(config);
                            }

                            if(isEditMode()) {
                                setEditMode(false);
                                hideActionBottomBar();
                            }

                            // The sort is applied to the current entries without listing again,
                            // and edit mode is left first because row positions change.
                            refresh(true);
                            sortPopupView.dismiss();
                            getFragmentActivity().invalidateOptionsMenu();
                            Logger.logError(TAG, "setOnSettingCompletion");
                        }
                    });
                    sortPopupView.setCancelable(true);
                    sortPopupView.show();
                }
            } else if(item.getItemId() == R.id.menu_view) {
                // Preselects the folder's view type, or 1 when the global style is anything other
                // than list.
                if(getFolderInfo() != null && getFolderInfo().getItemViewType() != -1) {
                    viewType = getFolderInfo().getItemViewType();
                } else if(AppSettings.getItemViewStyle(getFragmentActivity()).compareTo("list") != 0) {
                    viewType = 1;
                }
                ArrayAdapter<String> viewAdapter = new ArrayAdapter<>(getContext(), androidx.appcompat.R.layout.select_dialog_singlechoice_material);
                viewAdapter.add(getString(R.string.list));
                viewAdapter.add(getString(R.string.icon));
                AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
                builder.setTitle(getContext().getString(R.string.menu_view));
                builder.setSingleChoiceItems(viewAdapter, viewType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the choice on the folder record, which must exist.
                        getFolderInfo().setItemViewType(which);
                        onItemViewStyleChanged(which);
                        getDBCtrl().updateFolderInfo(getFolderInfo());
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            } else if(item.getItemId() == R.id.menu_reset_play_info) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
                builder.setMessage(getString(R.string.do_clear_playback_history));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Entries are taken from the shown adapter, so during a search only the
                        // matching entries are reset.
                        final List<FileItem> items = ((FileListAdapter) netListView.getRecyclerAdapter()).getItems();
                        new ResetPlayInfoTask(new TaskJob() {
                            ProgressDialog progressDialog;

                            @Override
                            public void onPreExecute() {
                                progressDialog = ProgressDialog.show(getFragmentActivity(), "", getString(R.string.reset_play_info) + "...");
                            }

                            @Override
                            public void onPostExecute() {
                                progressDialog.dismiss();
                                getFragmentActivity().supportInvalidateOptionsMenu();
                                refresh(false);
                            }

                            @Override
                            public void doInBackground() {
                                // Removes the playback state under both URL and hash for every
                                // entry, then clears the folder's resume data.
                                for(FileItem fileItem : items) {
                                    PlaybackConfig playbackConfig = PlaybackConfigCache.getInstance().getPlaybackConfig(fileItem.getUrl());
                                    if(playbackConfig != null) {
                                        PlaybackConfigCache.getInstance().removePlaybackConfig(fileItem.getUrl());
                                        PlaybackConfigCache.getInstance().removePlaybackConfig(playbackConfig.getFileHash());
                                    }
                                }
                                FileConfig config = getFolderInfo();
                                if(config != null) {
                                    config.setLastPlayTitle(null);
                                    config.setPlayListPath(null);
                                    config.setPlayPath(null);
                                    dbCtrl.updateFolderInfo(config);
                                }
                            }
                        }).execute();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            } else if(item.getItemId() == R.id.menu_filter) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
                String[] filterNames = {getString(R.string.video),
                        getString(R.string.audio),
                        getString(R.string.image),
                        getString(R.string.subtitle),
                        getString(R.string.document),
                        getString(R.string.order)};
                boolean video = AppSettings.isShowVideoFile(getFragmentActivity());
                boolean audio = AppSettings.isShowAudioFile(getFragmentActivity());
                boolean image = AppSettings.isShowImageFile(getFragmentActivity());
                boolean subtitle = AppSettings.isShowSubtitleFile(getFragmentActivity());
                boolean document = AppSettings.isShowDocumentFile(getFragmentActivity());
                boolean other = AppSettings.isShowOrderFile(getFragmentActivity());
                if(folderInfo != null) {
                    if(folderInfo.hasValue(FileConfig.showVideoFileKey)) {
                        video = folderInfo.isShowVideoFile();
                    }
                    if(folderInfo.hasValue(FileConfig.showAudioFileKey)) {
                        audio = folderInfo.isShowAudioFile();
                    }
                    if(folderInfo.hasValue(FileConfig.showImageFileKey)) {
                        image = folderInfo.isShowImageFile();
                    }
                    if(folderInfo.hasValue(FileConfig.showSubtitleFileKey)) {
                        subtitle = folderInfo.isShowSubtitleFile();
                    }
                    if(folderInfo.hasValue(FileConfig.showDocumentFileKey)) {
                        document = folderInfo.isShowDocumentFile();
                    }
                    if(folderInfo.hasValue(FileConfig.showOrderFileKey)) {
                        other = folderInfo.isShowOrderFile();
                    }
                }
                // Checkbox states start from the effective filters and change as the user taps.
                // The array is read when OK is pressed.
                final boolean[] checkedItems = {video, audio, image, subtitle, document, other};
                builder.setMultiChoiceItems(filterNames, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checkedItems[which] = isChecked;
                    }
                });
                // Not cancelable, so the dialog closes only through OK or Cancel.
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.menu_filter));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Creates the record on demand, so the filter can be stored for this
                        // folder.
                        if(folderInfo == null) {
                            folderInfo = dbCtrl.createFolderInfo(url, getName(), folderUrl);
                        }
                        boolean changed = false;
                        // A value is written only when it differs from what is in effect: the
                        // global setting for a key the folder lacks, or the folder's own value
                        // otherwise. With videos shown globally and no folder key, unchecking
                        // video stores false for this folder; checking it again later stores true.
                        if(!folderInfo.hasValue(FileConfig.showVideoFileKey)) {
                            if(AppSettings.isShowVideoFile(getFragmentActivity()) != checkedItems[0]) {
                                folderInfo.setShowVideoFile(checkedItems[0]);
                                changed = true;
                            }
                        } else if(folderInfo.isShowVideoFile() != checkedItems[0]) {
                            folderInfo.setShowVideoFile(checkedItems[0]);
                            changed = true;
                        }
                        if(!folderInfo.hasValue(FileConfig.showAudioFileKey)) {
                            if(AppSettings.isShowAudioFile(getFragmentActivity()) != checkedItems[1]) {
                                folderInfo.setShowAudioFile(checkedItems[1]);
                                changed = true;
                            }
                        } else if(folderInfo.isShowAudioFile() != checkedItems[1]) {
                            folderInfo.setShowAudioFile(checkedItems[1]);
                            changed = true;
                        }
                        if(!folderInfo.hasValue(FileConfig.showImageFileKey)) {
                            if(AppSettings.isShowImageFile(getFragmentActivity()) != checkedItems[2]) {
                                folderInfo.setShowImageFile(checkedItems[2]);
                                changed = true;
                            }
                        } else if(folderInfo.isShowImageFile() != checkedItems[2]) {
                            folderInfo.setShowImageFile(checkedItems[2]);
                            changed = true;
                        }
                        if(!folderInfo.hasValue(FileConfig.showSubtitleFileKey)) {
                            if(AppSettings.isShowSubtitleFile(getFragmentActivity()) != checkedItems[3]) {
                                folderInfo.setShowSubtitleFile(checkedItems[3]);
                                changed = true;
                            }
                        } else if(folderInfo.isShowSubtitleFile() != checkedItems[3]) {
                            folderInfo.setShowSubtitleFile(checkedItems[3]);
                            changed = true;
                        }
                        if(!folderInfo.hasValue(FileConfig.showDocumentFileKey)) {
                            if(AppSettings.isShowDocumentFile(getFragmentActivity()) != checkedItems[4]) {
                                folderInfo.setShowDocumentFile(checkedItems[4]);
                                changed = true;
                            }
                        } else if(folderInfo.isShowDocumentFile() != checkedItems[4]) {
                            folderInfo.setShowDocumentFile(checkedItems[4]);
                            changed = true;
                        }
                        if(!folderInfo.hasValue(FileConfig.showOrderFileKey)) {
                            if(AppSettings.isShowOrderFile(getFragmentActivity()) != checkedItems[5]) {
                                folderInfo.setShowOrderFile(checkedItems[5]);
                                changed = true;
                            }
                        } else if(folderInfo.isShowOrderFile() != checkedItems[5]) {
                            folderInfo.setShowOrderFile(checkedItems[5]);
                            changed = true;
                        }
                        // Listing again applies the new filters while keeping the scroll position.
                        if(changed) {
                            dbCtrl.updateFolderInfo(folderInfo);
                            reload(false);
                        }
                    }
                });
                builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        } else {
            setEditMode(!isEditMode());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The query listener is detached while paused and attached again in onResume. The search is
     * collapsed and the thumbnail fetch stopped.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.logError(TAG, "onPause");
        if(searchView != null) {
            searchView.setOnQueryTextListener(null);
        }

        if(searchMenuItem != null && searchMenuItem.isActionViewExpanded() == true) {
            searchMenuItem.collapseActionView();
        }
        cancelThumbnailFetch();
    }

    /**
     * True when the entry's display name equals the folder's last played title, provided the
     * folder has a play path.
     */
    protected boolean onRecentPlayInfoHighlight(FileItem item, FileConfig folderInfo) {
        String fileName = item.getDisplayName();
        if(folderInfo.getPlayPath() == null || folderInfo.getPlayPath().length() == 0) {
            return false;
        }

        Logger.logError(TAG, "onRecentPlayInfoHighlight : " + fileName + " [" + folderInfo.getLastPlayTitle() + "]");
        String recentFileURI = folderInfo.getLastPlayTitle();
        if(recentFileURI != null && fileName.compareTo(recentFileURI) == 0) {
            return true;
        }

        return false;
    }

    /**
     * Restores the UI on resume. A pending refresh redraws the list; otherwise a top fragment with
     * a URL lists again and returns early. Then the search filter is put back or cleared, and
     * thumbnails are fetched when no listing is in flight.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logError(TAG, "onResume");
        if(searchView != null) {
            searchView.setOnQueryTextListener(searchListener);
        }
        // Announces focus on the list for accessibility services.
        netListView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        setActionBar();

        if(pendingRefresh == true) {
            refresh(false);
        } else {
            if(url != null && isTopFragment(this) == true) {
                getFileList(url);
                return;
            }
        }

        if(displayAdapter != adapter) {
            if(searchView != null) {
                // Restoring the search is posted to run after the current message.
                postMessage(new Runnable() {
                    @Override
                    public void run() {
                        // Reopens the search view with the saved text, then drops focus so the
                        // keyboard stays hidden.
                        if(searchQuery != null && searchQuery.length() > 0) {
                            searchView.onActionViewExpanded();
                            searchView.setQuery(searchQuery, true);
                            if(searchMenuItem != null) {
                                searchMenuItem.expandActionView();
                            }
                            searchView.clearFocus();
                        }
                    }
                });
            }
            Logger.logError(TAG, "검색 활성화 " + searchQuery);
        } else {
            if(searchMenuItem != null) {
                searchMenuItem.collapseActionView();
            }
            if(searchView != null) {
                searchView.setQuery("", false);
            }
            Logger.logError(TAG, "검색 비활성화 ");
        }

        // requestFileList is false only after a listing has been installed, so the fetch never
        // races a listing still in progress.
        if(displayAdapter != null && requestFileList == false) {
            requestThumbnailFetch(url, displayAdapter.getItems());
        }
    }

    /**
     * The scroll values come from the live list view, so the view must still exist here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("resize_icon", resizeIcon);
        outState.putString("url", url);
        outState.putInt("last_focus_item", lastFocusItem);
        outState.putInt("first_visible_position", netListView.getFirstVisiblePosition());
        outState.putInt("first_item_offset_top", netListView.getFirstItemOffsetTop());
        outState.putBoolean("use_recent_play_info_highlight", useRecentPlayInfoHighlight);
    }

    /**
     * Hook run when an enumeration starts; it updates the action bar.
     */
    protected void onSetup(ItemSource client) {
        setActionBar();
    }

    /**
     * Opens a remote file by downloading it into tmp under the external cache folder and viewing
     * the copy. An existing copy with the same name is reused without downloading. The list stays
     * disabled during the download, which also makes doPlay ignore folder plays.
     */
    public void openNetFile(final FileItem item) {
        final String tmpFolderPath = String.format("%s/tmp", getContext().getExternalCacheDir().getPath());
        final String filePath = String.format("%s/%s", tmpFolderPath, item.getName());
        Logger.logError(TAG, "openNetFile : " + filePath);
        // Names that resolve outside the tmp folder, such as ../x, are rejected.
        if(isInsideFolder(new File(tmpFolderPath), new File(filePath)) == false) {
            Logger.logError(TAG, "openNetFile : invalid file name " + item.getName());
            return;
        }
        if(new File(filePath).exists() == true) {
            doActionView(filePath, item.getType());
            return;
        }
        // The file path is passed as both the target and the temporary path of the download.
        new FileDownloader(getContext(), filePath, filePath, item.getFileSize(), item.getUrl()).setListener(new FileDownloader.DownloadListener2() {
            @Override
            public void onFinished(FileDownloader fd) {
                Logger.logError(TAG, "onComplete");
                doActionView(filePath, item.getType());
            }

            @Override
            public void onCancelled(FileDownloader fileDownloader) {
                Logger.logError(TAG, "onTearDown");
                netListView.setEnabled(true);
                netListView.hideProgress();
            }

            @Override
            public void onData(FileDownloader fileDownloader, byte[] data) {
            }

            @Override
            public void onError2(FileDownloader fileDownloader, String url, int errorCode, String message) {
                Util.showAlert(getFragmentActivity(), message);
            }

            @Override
            public void onSetup2(FileDownloader fileDownloader) {
                Logger.logError(TAG, "onSetup");
                // Disabling the list blocks clicks and menu actions until the download is
                // cancelled.
                netListView.setEnabled(false);
                netListView.showProgress();
            }

            @Override
            public void onConnected(FileDownloader fileDownloader, URLResponse urlResponse) {
                Logger.logError(TAG, "onConnect");
            }
        });
    }

    /**
     * Compares canonical paths with a trailing separator, so /c/tmp2/x is not inside /c/tmp, while
     * /c/tmp/a/../x is. A failure to canonicalize counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Redraws the shown entries without listing again, after reloading the folder record from the
     * database so changed settings apply. With sort true the entries are first sorted in place.
     */
    public void refresh(boolean sort) {
        Logger.logError(TAG, "refresh : " + sort);
        if(displayAdapter instanceof FileListAdapter) {
            List<FileItem> items = displayAdapter.getItems();
            if (items == null) return;
            if(folderInfo != null) {
                folderInfo = DatabaseController.getInstance(getContext()).getFolderInfo(folderInfo.getPath());
            }
            if(sort == true) {
                sort(getType(), folderInfo, items);
            }
            displayAdapter.setItems(items);
            displayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Lists again from the top, discarding the saved scroll and focus positions.
     */
    public void reload() {
        lastFocusItem = 0;
        firstVisiblePosition = 0;
        firstItemOffsetTop = 0;
        if(url != null) {
            getFileList(url);
        }
    }

    /**
     * Lists again. With addPage false the current scroll position is saved first, so the view
     * returns to it.
     */
    public void reload(boolean addPage) {
        if(addPage == false && netListView != null) {
            firstVisiblePosition = netListView.getFirstVisiblePosition();
            firstItemOffsetTop = netListView.getFirstItemOffsetTop();
        }
        if(url != null) {
            getFileList(url);
        }
    }

    /**
     * Deletes one entry through the source of the last completed listing, which must exist. A
     * locked folder is skipped without calling the listener. The entry's recent play info is
     * dropped, and on teardown the list reloads and keeps its scroll position.
     */
    public void removeFile(final FileItem item, final ItemSource.RemoveListener listener) throws FileUtils.FileOpException {
        ItemSource source = typeClient;
        // Callbacks from this source are delivered on its message handler, since they touch views.
        source.setRetOnMessageHandler(true);
        FileItem[] removeItemArray = new FileItem[1];
        if(FileItem.isDirectory(item.getType())) {
            FileConfig config = dbCtrl.getFolderInfo(item.getUrl());
            if(config != null && config.isLocked()) {
                return;
            }
        }
        removeItemArray[0] = item;
        source.remove(removeItemArray, new ItemSource.RemoveListener() {
            @Override
            public void onItem(ItemSource client, String id) {
                if(listener != null) {
                    listener.onItem(client, id);
                }
                // Recent play info is removed as each entry is confirmed deleted.
                DatabaseController.getInstance(getFragmentActivity()).removeRecentPlayInfo(item.getUrl());
            }

            @Override
            public void onTearDown(ItemSource client) {
                reload(false);
                if(listener != null) {
                    listener.onTearDown(client);
                }
            }

            @Override
            public void onSetup(ItemSource client) {
                netListView.showProgress();
                if(listener != null) {
                    listener.onSetup(client);
                }
            }

            @Override
            public void onError(ItemSource client, String id, int errorCode, String errorMessage) {
                netListView.hideProgress();
                if(listener != null) {
                    listener.onError(client, id, errorCode, errorMessage);
                }
            }

            @Override
            public void onComplete(ItemSource client) {
                netListView.hideProgress();
                if(listener != null) {
                    listener.onComplete(client);
                }
            }
        });
    }

    /**
     * Deletes the checked entries in one request, leaving out locked folders. A progress dialog
     * shows the entry being removed.
     */
    public void removeFiles() throws FileUtils.FileOpException {
        ArrayList<FileItem> removeItemList = getSelectionItemList();

        if(removeItemList != null && removeItemList.size() != 0) {
            ArrayList<FileItem> removeItems = new ArrayList<>();
            int size = removeItemList.size();
            for(int i = 0; i<size; ++i) {
                FileItem removeItem = removeItemList.get(i);
                FileConfig config;
                // locked folders are left out
                if(!FileItem.isDirectory(removeItem.getType()) || (config = dbCtrl.getFolderInfo(removeItem.getUrl())) == null || !config.isLocked()) {
                    removeItems.add(removeItem);
                }
            }
            FileItem[] removeItemArray = removeItems.toArray(new FileItem[0]);

            if(removeItemList != null && removeItemList.size() != 0) {
                ItemSource source = typeClient;
                source.setRetOnMessageHandler(true);
                source.remove(removeItemArray, new ItemSource.RemoveListener() {
                    private ProgressDialog progressDialog;
                    private int count = 0;

                    @Override
                    public void onItem(ItemSource client, String id) {
                        count++;
                        // The dialog is created in onSetup, so item callbacks must come after it.
                        progressDialog.setMessage(getContext().getString(R.string.deleting_file_comment) + String.format("\r\n%s", id));
                    }

                    @Override
                    public void onTearDown(ItemSource client) {
                        progressDialog = null;
                        // Reloading keeps the scroll position while dropping the deleted rows.
                        reload(false);
                    }

                    @Override
                    public void onSetup(ItemSource client) {
                        progressDialog = ProgressDialog.show(getContext(),
                                getContext().getString(R.string.app_name),
                                getContext().getString(R.string.deleting_file_comment));
                    }

                    @Override
                    public void onError(ItemSource client, String id, int errorCode, String errorMessage) {
                        progressDialog.dismiss();
                        String message = String.format("%s:%d(%s)", id, errorCode, errorMessage);
                        Util.showAlert(getContext(), message);
                    }

                    @Override
                    public void onComplete(ItemSource client) {
                        progressDialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Builds a new adapter with the entries of the full listing whose names match keyword fuzzily,
     * and shows it. Positions used for selection and clicks then refer to this filtered list.
     */
    public void search(String keyword) {
        Logger.logError(TAG, "search : " + keyword);
        ArrayList<FileItem> candidate = new ArrayList<>();
        if(adapter != null) {
            int size = adapter.getItemCount();

            for(int i = 0; i<size; ++i) {
                FileItem item = adapter.getItem(i);
                if(FuzzyMatcher.containsFuzzy(item.getName(), keyword, true)) {
                    candidate.add(item);
                }
            }
        }

        FileListAdapter tmpDisplayAdapter = new FileListAdapter(candidate, netListView);
        netListView.setAdapter(tmpDisplayAdapter);
        displayAdapter = tmpDisplayAdapter;
    }

    /**
     * Writes an entry for every shown row, then redraws. The keys are made at almost the same
     * moment, so selection order follows row order.
     */
    public void selectAll(boolean enable){
        int size = displayAdapter.getItemCount();
        for(int i = 0; i<size; ++i) {
            if(enable == true) {
                selectionMap.put(i, new Selection(true, i));
            } else {
                selectionMap.put(i, new Selection(false, i));
            }
        }

        if(enable == true) {
            selectAllButton.setSelected(true);
        } else {
            selectAllButton.setSelected(false);
        }

        refresh(false);
    }

    /**
     * Any previous selection is dropped on every change. Entering edit mode starts with an empty
     * map and shows the bottom bar; leaving it hides the bar and resets the swipe state.
     */
    protected void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if(selectionMap != null) {
            selectionMap.clear();
            selectionMap = null;
        }

        if (this.editMode == true) {
            netListView.enterEditMode();
            if(getReorderItemEnabled() == true) {
                // With reordering enabled, the shown adapter receives the drag callbacks.
                netListView.enableReorder(displayAdapter);
            }
            selectionMap = new HashMap<>();

            showActionBottomBar();
        } else {
            hideActionBottomBar();
            netListView.disableEditMode();
            netListView.clearSwipeState();
        }

        if(displayAdapter != null) {
            displayAdapter.notifyDataSetChanged();
        }

        if(getFragmentActivity() != null) {
            getFragmentActivity().supportInvalidateOptionsMenu();
        }
    }

    public void setOnItemInfoClickListener(ItemInfoClickListener l) {
        this.itemInfoClickListener = l;
    }

    public void setReorderItemEnabled(boolean enabled) {
        reorderEnabled = enabled;
    }

    public void setResizeIcon(boolean resizeIcon) {
        this.resizeIcon = resizeIcon;
    }

    /**
     * Records the state for position, updates the select-all button and redraws that row. Outside
     * edit mode the map is null and nothing is stored.
     */
    public void setSelect(int position, boolean select) {
        if(selectionMap != null) {
            selectionMap.put(position, new Selection(select, position));
        }

        if(isSelectionAll() == true) {
            selectAllButton.setSelected(true);
        } else {
            selectAllButton.setSelected(false);
        }

        if(displayAdapter != null) {
            displayAdapter.notifyItemChanged(position);
        }
    }

    public void setUseRecentPlayInfoHighlight(boolean highlight) { this.useRecentPlayInfoHighlight = highlight; }

    protected void showActionBottomBar() {
        if(actionBottomBar != null) {
            actionBottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sorts entries of net listings, and of allmedia and Local listings below the root. Other
     * types, and allmedia or Local listings at the root, keep their source order. Folder record
     * values override the global sort settings key by key.
     */
    public void sort(String urlType, FileConfig folderInfo, List<FileItem> items) {
        if(getContext() == null) return;

        int sortKey;
        int sortOption;
        boolean keepFoldersOnTop;

        if("net".equalsIgnoreCase(urlType) == true && "recentPlayList".equalsIgnoreCase(urlType) == false) {
            sortKey = AppSettings.getSort(getContext());
            sortOption = AppSettings.getSortOption(getContext());
            keepFoldersOnTop = AppSettings.isKeepFoldersOnTop(getContext());

            if(folderInfo != null) {
                if(folderInfo.hasValue(FileConfig.sortKey) == true) {
                    sortKey = folderInfo.getSort();
                }

                if(folderInfo.hasValue(FileConfig.sortOptionKey) == true) {
                    sortOption = folderInfo.getSortOption();
                }

                if(folderInfo.hasValue(FileConfig.keepFoldersOnTopKey) == true) {
                    keepFoldersOnTop = folderInfo.isKeepFoldersOnTop();
                }
            }
        } else {
            if("allmedia".equalsIgnoreCase(urlType) == false && "Local".equalsIgnoreCase(urlType) == false) {
                return;
            }
            sortKey = AppSettings.getSort(getContext());
            sortOption = AppSettings.getSortOption(getContext());
            keepFoldersOnTop = AppSettings.isKeepFoldersOnTop(getContext());

            if(folderInfo != null) {
                if(folderInfo.hasValue(FileConfig.sortKey) == true) {
                    sortKey = folderInfo.getSort();
                }

                if(folderInfo.hasValue(FileConfig.sortOptionKey) == true) {
                    sortOption = folderInfo.getSortOption();
                }

                if(folderInfo.hasValue(FileConfig.keepFoldersOnTopKey) == true) {
                    keepFoldersOnTop = folderInfo.isKeepFoldersOnTop();
                }
            }

            if(isRoot() == true) {
                return;
            }
        }

        // The folder-on-top flag is passed as the fourth argument.
        sortItemList(sortOption, sortKey, items, keepFoldersOnTop);
    }

    /**
     * Sorts items in place with the comparator from VideoInfoPageFragment, passing sort,
     * sortOption and the flag in that order.
     */
    public void sortItemList(int sortOption, int sort, List<FileItem> items, boolean descending) {
        Logger.logError(TAG, "sortItemList");
        if((lastSortKey1 == -1 && lastSortKey2 == -1) || lastSortKey1 != sortOption || lastSortKey2 != sort || lastSortDescending != descending) {
            Collections.sort(items, VideoInfoPageFragment.getComparator(sort, sortOption, descending));
        }
    }

    /**
     * Collects one listing. onItem applies the name, type and lock filters to each entry, and
     * onComplete posts the install of the result; items is handed to the adapter itself, not
     * copied.
     */
    private class FileListListener implements ItemSource.EnumerateListener {
        private final boolean showHideFile;
        private final boolean showLockFolder;
        private final String url;
        private final ArrayList<FileItem> items = new ArrayList<>();
        private final ArrayList<FileItem> subtitles = new ArrayList<>();

        public FileListListener(boolean showHideFile, boolean showLockFolder, String url) {
            this.showHideFile = showHideFile;
            this.showLockFolder = showLockFolder;
            this.url = url;
        }

        @Override
        public void onItem(ItemSource client, String data) {
            FileItem item = new FileItem(data);
            // Locked folders are stored with a marker prefix that is removed for display. This
            // check comes before the hidden-file rule because the marker also starts with a dot.
            if(item.getName() != null && item.getName().startsWith("._newin_lock_folder_.")) {
                item.setName(item.getName().replace("._newin_lock_folder_.", ""));
            } else if(showHideFile == false && item.getName() != null && item.getName().startsWith(".")) {
                return;
            }

            // Subtitles are collected before filtering, so they can still be attached to media
            // when subtitle files are hidden.
            if(item.getType() == FileItem.FOLDER_SUBTITLE_TYPE) {
                subtitles.add(item);
            }

            if(FileListFragment.this.onItem(client, item) == true) {
                return;
            }

            // Locked folders are left out unless the setting to show them is on.
            if(showLockFolder == false && FileItem.isDirectory(item.getType()) == true) {
                FileConfig config = dbCtrl.getFolderInfo(item.getUrl());
                if(config != null && config.isLocked() == true) {
                    return;
                }
            }

            items.add(item);
        }

        @Override
        public void onTearDown(ItemSource source) {
            postMessage(new Runnable() {
                @Override
                public void run() {
                    if(netListView != null) {
                        netListView.hideLoading();
                    }
                }
            });
        }

        @Override
        public void onSetup(final ItemSource source) {
            postMessage(new Runnable() {
                @Override
                public void run() {
                    FileListFragment.this.onSetup(source);
                    if(netListView != null) {
                        netListView.showLoading();
                    }
                }
            });
        }

        @Override
        public void onError(final ItemSource source, final String id, final int errorCode, final String errorMessage) {
            postMessage(new Runnable() {
                @Override
                public void run() {
                    FileListFragment.this.onError(source, url, id, errorCode, errorMessage);
                }
            });
        }

        @Override
        public void onComplete(final ItemSource source) {
            postMessage(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be gone by the time the listing finishes.
                    if(isSafe() == false) {
                        return;
                    }

                    // The finished source answers getType from now on and performs deletions.
                    typeClient = source;
                    externalSubtitles = subtitles;
                    // A record is created on the first completed listing, so later settings have
                    // somewhere to be stored.
                    if(folderInfo == null) {
                        folderInfo = dbCtrl.createFolderInfo(url, getName(), folderUrl);
                    }
                    // Sorting before installing means the first draw is already in order.
                    sort(getType(), folderInfo, items);
                    if(adapter == null) {
                        adapter = new FileListAdapter(items, netListView);
                    } else {
                        adapter.setItems(items);
                    }
                    // Installing adapter also replaces any search adapter left on screen.
                    if(displayAdapter != adapter) {
                        displayAdapter = adapter;
                        netListView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    requestFileList = false;
                    // The thumbnail task receives the same list the adapter now shows.
                    requestThumbnailFetch(url, items);
                    FileListFragment.this.onComplete(source, getType(), url, getName(), items);
                }
            });
        }
    }

    /**
     * Enumerates a folder only to play one of its entries. Every entry is kept unfiltered, and the
     * play list starts at url.
     */
    private class PlayFolderListener implements ItemSource.EnumerateListener {
        private final String folderUrl;
        private final String url;
        private final ArrayList<FileItem> items = new ArrayList<>();
        private final ArrayList<FileItem> subtitles = new ArrayList<>();

        public PlayFolderListener(String folderUrl, String url) {
            this.folderUrl = folderUrl;
            this.url = url;
        }

        @Override
        public void onItem(ItemSource client, String data) {
            FileItem item = new FileItem(data);
            if(item.getType() == FileItem.FOLDER_SUBTITLE_TYPE) {
                subtitles.add(item);
            }
            items.add(item);
        }

        @Override
        public void onTearDown(ItemSource source) {
            postMessage(new Runnable() {
                @Override
                public void run() {
                    if(netListView != null) {
                        netListView.hideLoading();
                    }
                }
            });
        }

        @Override
        public void onSetup(ItemSource source) {
            postMessage(new Runnable() {
                @Override
                public void run() {
                    if(netListView != null) {
                        netListView.showLoading();
                    }
                }
            });
        }

        @Override
        public void onError(ItemSource source, final String id, final int errorCode, final String errorMessage) {
            postMessage(new Runnable() {
                @Override
                public void run() {
                    String message = String.format("%s:%d(%s)", id, errorCode, errorMessage);
                    Util.showAlert(getContext(), message);
                }
            });
        }

        @Override
        public void onComplete(ItemSource source) {
            postMessage(new Runnable() {
                @Override
                public void run() {
                    if(isSafe() == false) {
                        return;
                    }
                    // The type of the entry at url chooses which entries join the play list.
                    MediaPlayerPlayList mediaPlayerPlayList = makeMediaPlayerPlayList(items, subtitles, folderUrl, url, false);
                    if(mediaPlayerPlayList != null) {
                        ((NPlayerApplication) getFragmentActivity().getApplication())
                                .playPlaylist(getFragmentActivity(), mediaPlayerPlayList, folderUrl, 4096);
                    }
                }
            });
        }
    }

    /**
     * Fetches media information and thumbnails for audio, video and image entries one by one,
     * fills the caches and redraws the affected rows. All UI work is posted and checks isSafe.
     */
    private class ThumbnailFetchTask extends AsyncTask<Void, Void, Void> {
        private boolean includeFolderPath = false;
        private String folderUrl;
        private List<FileItem> items;
        private MediaInfoFetcher fetcher;

        public ThumbnailFetchTask(String folderUrl, List<FileItem> items) {
            this.folderUrl = folderUrl;
            this.items = items;
            // When video info is shown, the fetch receives the entry's name plus any stored fetch
            // hint; otherwise it receives no name.
            includeFolderPath = AppSettings.isShowVideoInfo(getContext());
            fetcher = new MediaInfoFetcher(AppSettings2.getMediaInfoServerUrl(getContext()));
            fetcher.setCachePath(AppSettings2.getThumbnailCachePath(getContext()));
            fetcher.setThumbnailWidth(DisplayUtils.getThumbnailWidth(getContext()));
            fetcher.setLanguage(Locale.getDefault().getLanguage());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Remote listings on a cellular connection are skipped unless thumbnails over cellular
            // are allowed.
            if(folderUrl.startsWith("file://") == false
                    && Util.isCellular(getContext()) && SettingManager.isAccessCelluerThumbnail(getContext()) == false) {
                return null;
            }

            Logger.logError(TAG, "MediaInfoFetcher START");
            int size = items.size();
            for(int i = 0; i < size; ++i) {
                final FileItem item = items.get(i);
                // Cancellation is checked between entries.
                if(isCancelled() == true) {
                    Logger.logError(TAG, "MediaInfoFetcher isCancelled true");
                    break;
                }

                final String itemUrl = item.getUrl();
                long itemType = item.getType();
                if(itemType == FileItem.FOLDER_AUDIO_TYPE || itemType == FileItem.FOLDER_VIDEO_TYPE || itemType == FileItem.FOLDER_IMAGE_TYPE) {
                    final int index = i;
                    MediaInfo2 mediaInfo = MediaInfoCache.getInstance().getMediaInfo(itemUrl);
                    // Cached info whose thumbnail or poster file still exists only needs the row
                    // redrawn. A missing file falls through to fetch again.
                    if(mediaInfo != null && mediaInfo.getMetadata() != null
                            && (mediaInfo.getPosterPath() != null || mediaInfo.getThumbnailPath() != null)) {
                        String filePath = mediaInfo.getThumbnailPath();
                        if(filePath != null && new File(filePath).exists() == true) {
                            postMessage(new Runnable() {
                                @Override
                                public void run() {
                                    if(isSafe()) {
                                        // index is the entry's position in the fetched list, which
                                        // matches the row only while that list is on screen.
                                        netListView.getRecyclerAdapter().notifyItemChanged(index);
                                    }
                                }
                            });
                            continue;
                        }
                        String imagePath = mediaInfo.getPosterPath();
                        if(imagePath != null && new File(imagePath).exists() == true) {
                            postMessage(new Runnable() {
                                @Override
                                public void run() {
                                    if(isSafe()) {
                                        netListView.getRecyclerAdapter().notifyItemChanged(index);
                                    }
                                }
                            });
                            continue;
                        }
                    }

                    if(fetcher != null) {
                        String fileName;
                        if(includeFolderPath == true) {
                            fileName = item.getName();
                            if(mediaInfo != null) {
                                JSONObject info = mediaInfo.getMediaInfoFetchHint();
                                if(info != null) {
                                    // The hint JSON is appended to the name after a slash.
                                    fileName = fileName + "/" + info.toString();
                                }
                            }
                        } else {
                            fileName = null;
                        }

                        fetcher.fetch(itemUrl, fileName, new MediaInfoFetcher.OnMediaInfoFetcherListener() {
                            @Override
                            public void onError(MediaInfoFetcher fetcher, String path, int errorCode, String error) {
                                Logger.logError(TAG, "ksc onError : " + errorCode + " " + error);
                            }

                            @Override
                            public void onFetch(MediaInfoFetcher fetcher, final JSONObject info) {
                                postMessage(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if(isSafe() == false) {
                                                return;
                                            }

                                            // Playback state is looked up by file hash, then by
                                            // URL, and created when neither exists. It is then
                                            // stored under both keys so either lookup finds it.
                                            PlaybackConfig playbackConfig = null;
                                            String hashKey = JsonOpt.getString(info, "file_hash", null);
                                            if (hashKey != null) {
                                                playbackConfig = PlaybackConfigCache.getInstance().getPlaybackConfig(hashKey);
                                                if (playbackConfig != null) {
                                                    playbackConfig.setFileHash(hashKey);
                                                }

                                                // The hash is kept on the entry, so bind can find
                                                // the play progress by hash.
                                                item.setFileHash(hashKey);
                                            }

                                            if (playbackConfig == null) {
                                                playbackConfig = PlaybackConfigCache.getInstance().getPlaybackConfig(itemUrl);
                                            }

                                            if (playbackConfig == null) {
                                                playbackConfig = new PlaybackConfig(itemUrl);
                                                playbackConfig.setFileHash(hashKey);
                                            }

                                            playbackConfig.setTrackInfo(info);
                                            PlaybackConfigCache.getInstance().putPlaybackConfig(item.getUrl(), playbackConfig);
                                            if (hashKey != null) {
                                                PlaybackConfigCache.getInstance().putPlaybackConfig(hashKey, playbackConfig);
                                            }

                                            // The media info is cached under the URL and under the
                                            // hash.
                                            MediaInfo2 mediaInfo2 = new MediaInfo2(itemUrl, info);
                                            MediaInfoCache.getInstance().putMediaInfo(itemUrl, mediaInfo2);
                                            if (hashKey != null) {
                                                MediaInfoCache.getInstance().putMediaInfo(hashKey, mediaInfo2);
                                            }

                                            // The thumbnail path is preferred, and the poster path
                                            // is used only when there is no thumbnail.
                                            String value = mediaInfo2.getThumbnailPath();
                                            if (value != null) {
                                                StringCache.getInstance().put(itemUrl, value);
                                                // Rows are redrawn only if this task's folder is
                                                // still the one on screen. The index is looked up
                                                // again and checked against the adapter size,
                                                // because the list may have changed.
                                                if (ThumbnailFetchTask.this.folderUrl.compareTo(url) == 0) {
                                                    int position = items.indexOf(item);
                                                    if (position < netListView.getRecyclerAdapter().getItemCount()) {
                                                        netListView.getRecyclerAdapter().notifyItemChanged(position);
                                                    }
                                                }
                                                return;
                                            }

                                            value = mediaInfo2.getPosterPath();
                                            if (value != null) {
                                                StringCache.getInstance().put(itemUrl, value);
                                                if (ThumbnailFetchTask.this.folderUrl.compareTo(url) == 0) {
                                                    int position = items.indexOf(item);
                                                    if (position < netListView.getRecyclerAdapter().getItemCount()) {
                                                        netListView.getRecyclerAdapter().notifyItemChanged(position);
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        }, false);
                    }
                }
            }

            Logger.logError(TAG, "MediaInfoFetcher END");

            return null;
        }

        /**
         * The fetcher is released when the task ends either way.
         */
        @Override
        public void onPostExecute(Void result){
            super.onPostExecute(result);

            if(fetcher != null) {
                fetcher.release();
            }
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);

            if(fetcher != null) {
                fetcher.release();
            }
        }
    }

    /**
     * Adapter over a list shared with the fragment. setItems stores the reference, and release
     * empties the list in place, so any other holder of the same list sees it cleared.
     */
    public class FileListAdapter extends RecyclerView.Adapter<FileViewHolder> implements NetListView.ItemMoveListener {
        private List<FileItem> items;
        private OnStartDragListener dragListener;

        public FileListAdapter(List<FileItem> items, OnStartDragListener dragListener) {
            this.items = items;
            this.dragListener = dragListener;
        }

        /**
         * Reorder callbacks from the list view are forwarded to the fragment's hooks.
         */
        @Override
        public void onDismiss2(int position) {
            FileListFragment.this.onItemDismiss(position);
        }

        @Override
        public boolean onMove(int fromPosition, int toPosition) {
            return FileListFragment.this.onItemMove(fromPosition, toPosition);
        }

        @Override
        public void onMoveEnded() {
            FileListFragment.this.onItemMoveEnded();
        }

        public void release() {
            if(items != null) {
                if(items.isEmpty() == false) {
                    items.clear();
                }

                items = null;
            }
        }

        /**
         * position must be below getItemCount.
         */
        public FileItem getItem(int position) {
            return items.get(position);
        }

        public List<FileItem> getItems() {
            return items;
        }

        /**
         * Returns zero after release.
         */
        @Override
        public int getItemCount() {
            if(items == null) {
                return 0;
            }

            return items.size();
        }

        /**
         * Binds the row, then arms its drag handle. Pressing down starts a drag, and returning
         * false lets the touch continue to other handlers.
         */
        @Override
        public void onBindViewHolder(final FileViewHolder holder, int position) {
            holder.bind(items.get(position), position);
            if (holder.listItemView.getImageDrag() != null) {
                holder.listItemView.getImageDrag().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN && dragListener != null) {
                            dragListener.startDrag(holder);
                        }

                        return false;
                    }
                });
            }
        }

        /**
         * The view type and icon style are fixed when the row view is created, so a view type
         * change needs new views.
         */
        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            NetListItemView itemView = new NetListItemView(parent.getContext(), netListView.getViewType(),
                    AppSettings.getListIconStyle(getContext()));
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            return new FileViewHolder(netListView, itemView);
        }

        /**
         * Assigning the same list does nothing. Either way, callers must notify the adapter
         * themselves.
         */
        public void setItems(List<FileItem> items) {
            if(this.items == items) {
                return;
            }

            this.items = items;
        }

        /**
         * Writes the fragment's focus field, not adapter state.
         */
        public void setLastFocusItem(int position) {
            lastFocusItem = position;
        }
    }

    /**
     * Row holder that fills a NetListItemView and forwards its context menu requests to the
     * fragment.
     */
    public class FileViewHolder extends NetListView.NetItemHolder implements View.OnCreateContextMenuListener {
        private NetListItemView listItemView;

        public FileViewHolder(NetListView parent, NetListItemView v) {
            super(parent, v);
            listItemView = v;

            v.setOnCreateContextMenuListener(this);
        }

        /**
         * Fills one row: icon size, edit and check state, new-file marker, play progress, lock
         * flag, name colour, thumbnail and focus.
         */
        @Override
        public void bind(FileItem item, final int position) {
            super.bind(item, position);

            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float instanceDensity = metrics.density;

            boolean resize = true;
            float iconSize = 0;
            String[] gridStyle = null;
            if(netListView.getViewType() == 1) {
                if(resizeIcon == false) {
                    resize = false;
                } else {
                    // Grid icons scale from 170dp at 100 percent. With size 100, style 16:9 and
                    // density 2, the icon is 340px wide and 191px high. The style string must hold
                    // two integers separated by a colon.
                    iconSize = AppSettings.getGridIconSize(getContext()) / 100f * 170;
                    gridStyle = AppSettings.getGridItemStyle(getContext()).split(":");
                }
            } else {
                listItemView.setIconStyle(AppSettings.getListIconStyle(getContext()));
                if(resizeIcon == false) {
                    resize = false;
                } else {
                    // List icons scale from 60dp; size 50 at density 2 gives 30dp, which is 60px
                    // wide.
                    iconSize = AppSettings.getListIconSize(getContext()) / 100f * 60;
                    gridStyle = AppSettings.getGridItemStyle(getContext()).split(":");
                }
            }
            if(resize) {
                float rate1 = Integer.valueOf(gridStyle[0]);
                float rate2 = Integer.valueOf(gridStyle[1]);
                ViewGroup.LayoutParams layoutParams = listItemView.getIconLayout().getLayoutParams();
                int width = (int)(iconSize * instanceDensity);
                layoutParams.width = width;
                layoutParams.height = (int)(width * (rate2 / rate1));
                listItemView.getIconLayout().setLayoutParams(layoutParams);
            }

            // Drag handles show in edit mode only when reordering is enabled.
            if(getReorderItemEnabled() == true) {
                listItemView.setEditMode(isEditMode());
            } else {
                listItemView.setEditMode(false);
            }

            listItemView.setTag(position);
            // Tracks keyboard or remote focus so the focused row can be restored later. It is
            // ignored while the fragment is not visible.
            listItemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    Integer pos = (Integer) view.getTag();
                    if(getUserVisibleHint() == false) {
                        return;
                    }

                    if(hasFocus) {
                        lastFocusItem = pos;
                    }
                }
            });
            int fileType = item.getType();
            String fileName = item.getName();
            long fileSize = item.getFileSize();
            String fileDate = item.getModifiedDate();
            long fileDateInNumber = Util.convertDateStringToInteger(fileDate);
            // false only for recent, not yet played media files
            boolean viewed;
            if(fileType == FileItem.FOLDER_AUDIO_TYPE || fileType == FileItem.FOLDER_VIDEO_TYPE) {
                // The setting is in days, and one day is 86400000 ms. With 3 days, media modified
                // within the last 259200000 ms that has no saved position and is not complete
                // shows as new. A date that can't be parsed gives -1 and counts as viewed.
                long newRate = AppSettings.getNewFileRefTime(getContext()) * 86400000L;
                if(fileDateInNumber != -1L && System.currentTimeMillis() - fileDateInNumber < newRate) {
                    PlaybackConfig recentPlayInfo = PlaybackConfigCache.getInstance().getPlaybackConfig(item.getUrl());
                    if(recentPlayInfo == null || (recentPlayInfo.getPosition() <= 0 && recentPlayInfo.isPlayComplete() == false)) {
                        viewed = false;
                    } else {
                        viewed = true;
                    }
                } else {
                    viewed = true;
                }
            } else {
                viewed = true;
            }
            if(listItemView.getImageInfo() != null) {
                listItemView.getImageInfo().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(netListView.isEnabled() && itemInfoClickListener != null) {
                            itemInfoClickListener.onItemInfoClick(listItemView, position, 0L);
                        }
                    }
                });
            }
            // In edit mode, check marks come from the selection map; otherwise they are cleared,
            // because row views are recycled.
            if(editMode == true) {
                if(selectionMap != null) {
                    Selection selection = selectionMap.get(position);
                    if(selection != null && selection.checked) {
                        listItemView.setChecked(true);
                    } else {
                        listItemView.setChecked(false);
                    }
                }
            } else {
                listItemView.setChecked(false);
            }

            listItemView.getImageInfo().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(netListView.isEnabled() && itemInfoClickListener != null) {
                        itemInfoClickListener.onItemInfoClick(listItemView, position, 0L);
                    }
                }
            });

            PlaybackConfig prevPlayInfo = null;
            boolean locked;
            // Play progress for videos is looked up by file hash first, then by URL. When the URL
            // record carries a hash, the record stored under that hash is used if it exists.
            if(fileType == FileItem.FOLDER_VIDEO_TYPE) {
                String hashKey = item.getFileHash();
                if(hashKey != null) {
                    prevPlayInfo = PlaybackConfigCache.getInstance().getPlaybackConfig(hashKey);
                }

                if (prevPlayInfo == null) {
                    prevPlayInfo = PlaybackConfigCache.getInstance().getPlaybackConfig(item.getUrl());
                    if (prevPlayInfo != null && prevPlayInfo.getFileHash() != null) {
                        PlaybackConfig tmpPrevPlayInfo = PlaybackConfigCache.getInstance().getPlaybackConfig(prevPlayInfo.getFileHash());
                        if (tmpPrevPlayInfo != null) {
                            prevPlayInfo = tmpPrevPlayInfo;
                        }
                    }
                }
                locked = false;
            } else if(FileItem.isDirectory(fileType) == true) {
                // Logs the lifecycle state when the database handle is missing.
                if(dbCtrl == null) {
                    Logger.logError(TAG, "isAdd : " + isAdded() + " getActivity : " + getActivity() + " getContext : " + getContext());
                    if(getContext() != null) {
                        Logger.logError(TAG, "DBCtrl : " + DatabaseController.getInstance(getContext()));
                    }
                }
                // A folder's lock flag comes from its record, and folders without a record count
                // as unlocked.
                FileConfig folderConfig = dbCtrl.getFolderInfo(item.getUrl());
                if(folderConfig != null) {
                    locked = folderConfig.isLocked();
                } else {
                    locked = false;
                }
            } else {
                locked = false;
            }

            listItemView.setFileInfo(item.getUrl(), fileName, fileType, fileSize, fileDate, prevPlayInfo, viewed, locked);
            listItemView.setNameColor(AppSettings2.getNameColor(getContext()));
            // Highlights this folder's last played entry with the icon colour, for media, generic
            // files and folders.
            if(useRecentPlayInfoHighlight && (fileType == FileItem.FOLDER_VIDEO_TYPE || fileType == FileItem.FOLDER_AUDIO_TYPE || fileType == FileItem.FOLDER_FILE_TYPE || FileItem.isDirectory(fileType)) && folderInfo != null) {
                if(onRecentPlayInfoHighlight(item, folderInfo)) {
                    listItemView.setNameColor(AppSettings.getIconColor(getContext()));
                }
            }

            if(SettingManager.isShowThumbnail(getContext()) && (fileType == FileItem.FOLDER_VIDEO_TYPE || fileType == FileItem.FOLDER_AUDIO_TYPE || fileType == FileItem.FOLDER_IMAGE_TYPE)) {
                // The thumbnail path comes from the string cache that the fetch task fills, or
                // else from cached media info, thumbnail before poster.
                String filePath = StringCache.getInstance().get(item.getUrl());
                if(filePath == null) {
                    MediaInfo2 mediaInfo2 = MediaInfoCache.getInstance().getMediaInfo(item.getUrl());
                    if(mediaInfo2 != null) {
                        filePath = mediaInfo2.getThumbnailPath();
                        if(filePath == null) {
                            filePath = mediaInfo2.getPosterPath();
                        }
                    }
                }

                if(filePath != null && filePath.length() > 0) {
                    listItemView.setThumbnailImage(filePath);
                }
            }

            // Focus goes back to the remembered row only while the fragment is visible and not
            // searching, because during a search positions belong to the filtered list.
            if(position == lastFocusItem && getUserVisibleHint() && searchQuery == null) {
                listItemView.requestFocus();
            }
        }

        /**
         * Delegates to the fragment's listener, which onCreateView sets.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if(contextMenuListener != null) {
                contextMenuListener.onCreateContextMenu(menu, v, menuInfo);
            }
        }
    }

    /**
     * Callback for a row's info button. It receives the row view and its position.
     */
    public interface ItemInfoClickListener {
        boolean onItemInfoClick(View itemView, int position, long id);
    }

    /**
     * One selection record. Its key orders entries by the time they were selected.
     */
    private class Selection {
        public boolean checked;
        public long key;

        /**
         * Example: selected at millisecond 123456 with index 7, the key is 1234560007. The index
         * is padded to four digits, so for indices below 10000 a later time gives a larger key.
         */
        public Selection(boolean checked, int index) {
            this.checked = checked;
            // creation time with the index appended keeps the selection order
            this.key = Long.valueOf(String.valueOf(System.currentTimeMillis()) + String.format("%04d", Integer.valueOf(index)));
        }
    }

    /**
     * Pairs a checked entry with its selection key for sorting.
     */
    private class SelectionEntry {
        public FileItem item;
        public long sortKey;
    }
}
