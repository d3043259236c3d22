/*
 * Shows the contents of one folder, server list or playlist in a RecyclerView and lets the user
 * browse, search, select, delete and play what it lists. getFileList picks an ItemSource from the
 * URL scheme and enumerates it, records the step in the FileHistoryView and starts a FileObserver
 * for local folders. goBack reuses items cached in that history when it can. fullAdapter holds the
 * whole listing and currentAdapter holds whatever is on screen, which is either fullAdapter or a
 * search result adapter. ThumbnailFetchTask fills thumbnailCache in the background and hands row
 * refreshes to the inherited handler. onCreateView must run before any loading method, because it
 * creates listView, fileHistory, dbController and thumbnailCache.
 */
package com.peldavo.nplayer.fragments;

import android.app.Activity;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.common.widget.swipe.SwipeButtonHelper;
import com.peldavo.nplayer.AppSettings;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.NPlayerApplication;
import com.peldavo.nplayer.activities.ImageViewerActivity;
import com.peldavo.nplayer.activities.MainActivity;
import com.peldavo.nplayer.activities.PlayerActivity;
import com.peldavo.nplayer.activities.WifiUploadActivity;
import com.peldavo.nplayer.data.SettingManager;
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
import com.peldavo.nplayer.media.widget.PopupVideoWindowV2;
import com.peldavo.nplayer.net.FileDownloader;
import com.peldavo.nplayer.net.URLResponse;
import com.peldavo.nplayer.pro.R;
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
import com.peldavo.nplayer.utils.BroadCastReceiverEx;
import com.peldavo.nplayer.utils.CollatorComparator;
import com.peldavo.nplayer.utils.FileUtils;
import com.peldavo.nplayer.utils.FuzzyMatcher;
import com.peldavo.nplayer.utils.JsonOpt;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.SafeHandler;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.views.FileHistoryView;
import com.peldavo.nplayer.views.LocalDirChooseWindow;
import com.peldavo.nplayer.views.NetListItemView;
import com.peldavo.nplayer.views.NetListView;
import com.peldavo.nplayer.views.PlaylistAddWindow;
import com.peldavo.nplayer.views.SortPopupView;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wei.mark.standout.StandOutWindow;

/**
 * Subclasses supply root(). The Observer hook re-binds the list without re-sorting whenever a
 * "refresh" notification arrives.
 */
public abstract class BaseListFragment extends BaseFragment implements Observer {
	private static final String TAG = "BaseListFragment";

	protected NetListView listView;
	protected FileHistoryView fileHistory;
	private OnLoadCompleteListener loadListener;
	/**
	 * Source kept for the folder being shown: connect sets it from getFileList's result and
	 * goBack's re-sort path replaces it. getType, removeFile and removeFiles read it, so it must
	 * be set before any delete.
	 */
	ItemSource listClient;
	/**
	 * Source whose enumeration is currently running. cancel() stops it and clears this field, so
	 * at most one load is in flight.
	 */
	ItemSource currentClient;
	protected String currentName;
	/**
	 * currentURL is the folder the list is bound to. requestedURL is set as soon as getFileList
	 * starts, before any result arrives, so the two differ while a load is pending.
	 */
	String currentURL;
	String requestedURL;
	protected String title;
	/**
	 * Saved and restored through instance state under the key "sort".
	 */
	protected int sortType;
	private FileObserver fileObserver;
	/**
	 * Set by connect; isRootURL compares against it without regard to case.
	 */
	private String rootURL;
	DatabaseController dbController;
	/**
	 * Per-folder settings read from the database. They supply the folder URL used for playlists
	 * and downloads, the per-folder sort overrides and the recent-play name used for highlighting.
	 */
	private FileConfig folderInfo;
	/**
	 * Subtitle entries handed to every playlist builder together with the adapter's items.
	 */
	ArrayList<FileItem> subtitleItems;
	/**
	 * Adapter currently bound to listView; search() points it at a filtered adapter and
	 * cancelSearch points it back at fullAdapter. onDestroyView sets it to null, and several
	 * callbacks check for that.
	 */
	ItemAdapter currentAdapter;
	/**
	 * Adapter over the complete listing. getFileList and goBack reuse this object and only swap
	 * its list, so search() always filters against the latest full listing.
	 */
	ItemAdapter fullAdapter;
	private Button deleteButton;
	private ImageButton selectAllButton;
	private View actionBar;
	private BroadCastReceiverEx refreshReceiver;
	private BroadCastReceiverEx clearCacheReceiver;
	private String initialURL;
	/**
	 * Used by sort() for "netserver" listings. It reads both settings on every comparison. Server
	 * sort option 0 compares names and 1 compares item types, and server sort 0 means ascending
	 * while anything else reverses the operands. Any other option value makes all items equal, so
	 * Collections.sort, which is stable, keeps the source order.
	 */
	protected final Comparator<FileItem> nameComparator = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem object1, FileItem object2) {
			String str1;
			String str2;
			int sort = AppSettings.getServerSortOption(getContext());
			int sortOption = AppSettings.getServerSort(getContext());
			if(sort == 0) {
				str1 = object1.getName();
				str2 = object2.getName();

				// PRIMARY strength makes letters that differ only in case or accent compare equal,
				// for example "Movie" and "movie".
				Collator c = Collator.getInstance(Locale.getDefault());
				c.setStrength(Collator.PRIMARY);
				CollatorComparator colc = new CollatorComparator(c);
				if(sortOption == 0) {
					return colc.compare(str1, str2);
				} else {
					return colc.compare(str2, str1);
				}
			} else if(1 == sort) {
				long l1 = object1.getType();
				long l2 = object2.getType();
				if(sortOption == 0)
					return Long.valueOf(l1).compareTo(l2);
				else
					return Long.valueOf(l2).compareTo(l1);
			} else {
				return 0;
			}
		}
	};
	private OnEditModeListener mEditModeListener;
	private OnItemInfoClickListener mItemInfoClickListener;
	private android.view.View.OnCreateContextMenuListener contextMenuListener;
	private OnSelectAllListener mSelectAllListener;
	/**
	 * Map from adapter position to selection state. It only exists in edit mode: setEditMode
	 * builds a new map on entry and drops it on exit, so outside edit mode it is null.
	 */
	private HashMap<Integer, CheckedItem> checkItems;
	private boolean editMode = false;
	/**
	 * Switched by setUseRecentPlayInfoHighlight; when false, bind skips the accent colour for the
	 * most recently played entry.
	 */
	private boolean recentPlayHighlightEnabled = true;
	private AsyncRunner asyncRunner;
	/**
	 * Item URL to thumbnail file path, filled from fetch results and read first in bind. The
	 * clear-cache broadcast empties it.
	 */
	private HashMap<String, String> thumbnailCache;
	private ThumbnailFetchTask thumbnailTask;
	/**
	 * History entry for the folder being loaded. It is null when a reload targets a URL other than
	 * the last entry.
	 */
	FileHistoryView.HistoryInfo currentHistoryInfo = null;

	/**
	 * Focused row position; -1 until something is focused or clicked. bind requests focus on the
	 * row at this position.
	 */
	int lastFocusItem = -1;
	/**
	 * Scroll position and pixel offset of the first visible row. onPause, onItemClick and history
	 * navigation store them so the list can return to the same spot later.
	 */
	int firstVisiblePosition;
	int firstVisiblePositionOffset;
	private MenuItem searchMenuItem;
	private SearchView searchView;
	/**
	 * Last query typed while the search view was expanded. onResume uses it to reopen the search
	 * after the fragment comes back; cancelSearch clears it.
	 */
	private String searchQuery;

	/**
	 * Selection state for one row. The timestamp records when it was set, which
	 * getSelectionItemList uses to return items in the order they were picked.
	 */
	private class CheckedItem {
		public boolean checked;
		public long timestamp;

		public CheckedItem(boolean checked, int index) {
			this.checked = checked;
			// Appends the position, zero-padded to four digits, to the current millisecond count
			// and reads the result as one number. For example, millis 1000 and index 7 give "1000"
			// + "0007" = 10000007. Selections in the same millisecond therefore still sort by
			// position.
			this.timestamp = Long.valueOf(String.valueOf(System.currentTimeMillis()) + String.format("%04d", index));
		}
	}

	/**
	 * Pairs a selected item with its selection timestamp so the selection can be sorted
	 * chronologically.
	 */
	private class SortItem {
		public FileItem item;
		public long sortTimestamp;
	}

	/**
	 * Orders by ascending timestamp, so the item selected first comes first.
	 */
	private final Comparator<SortItem>
			checkedTimeComparator = new Comparator<SortItem>() {
		@Override
		public int compare(SortItem object1, SortItem object2) {
			long x = object1.sortTimestamp;
			long y = object2.sortTimestamp;
			return Long.valueOf(x).compareTo((Long)y);
		}
	 };

	/**
	 * Search box listener; onResume attaches it and onPause detaches it.
	 */
	private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String query) {
			Logger.logError(TAG, "onQeuryTextSubmit : " + query);
			// Submitting only hides the keyboard, because filtering already happens on each text
			// change.
			if(searchView != null) {
				InputMethodManager imm = (InputMethodManager) getFragmentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
			}
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			Logger.logError(TAG, "onQeuryTextChnage : " + newText + " " + getUserVisibleHint());
			// Ignores text changes while this fragment's user-visible hint is off, so a hidden
			// instance does not filter its list.
			if(getUserVisibleHint() == false)
				return false;
			// Filters only while the search action view is expanded. The text reset that comes
			// with a collapse therefore does not start a new search.
			if(searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
				search(newText);
				searchQuery = newText;
			}
			return true;
		}
	};

	/**
	 * Set to true by getFileList. onResume starts a thumbnail fetch on its own only while this is
	 * still false.
	 */
	boolean fileListRequested = false;

	public BaseListFragment() {
	}

	public BaseListFragment(int layoutId, int menuId) {
		super(layoutId, menuId);
	}

	/**
	 * A non-null initialURL is loaded at the end of onCreateView, as the first history entry.
	 */
	public BaseListFragment(int layoutId, int menuId, String title, String initialURL) {
		super(layoutId, menuId);
		this.initialURL = initialURL;
	}

	/**
	 * Builds a comparator from a direction (sort 0 ascending, otherwise descending) and a key
	 * (sortType 0 name, 1 date, 2 size, 3 extension, 4 random). With foldersFirst, a folder always
	 * sorts ahead of a non-folder whatever the direction; two folders or two non-folders fall
	 * through to the chosen key. A key that cannot be compared falls back to the numeric order of
	 * the item types.
	 */
	public static Comparator<FileItem> getComparator(final int sort, final int sortType, final boolean foldersFirst) {
		return new Comparator<FileItem>() {
			// Random keys are created once per URL and kept in randomKeys, so one item compares
			// the same way throughout a sort. Each call to getComparator builds a new map, so each
			// sort gives a new order.
			private Random random = new Random(System.nanoTime());
			private HashMap<String, Integer> randomKeys =
					new HashMap<String, Integer>();

			@Override
			public int compare(FileItem object1, FileItem object2) {
				String str1;
				String str2;
				int bt1 = object1.getType();
				int bt2 = object2.getType();

				if(foldersFirst) {
					if (FileItem.isFolder(bt1) && !FileItem.isFolder(bt2)) {
						// Only the sign matters to Collections.sort; the extreme values just put
						// the folder first (negative) or last (positive).
						return Integer.MIN_VALUE;
					} else if (!FileItem.isFolder(bt1) && FileItem.isFolder(bt2)) {
						return Integer.MAX_VALUE;
					}
				}

				// Fallback result for the date key when a date cannot be parsed, and for sortType
				// values not handled below.
				int ret = Integer.valueOf(bt1).compareTo(bt2);
				// Names are compared whenever sortType is 0, and also whenever the first item's
				// type has every bit of 0x50000 set, whatever key was chosen.
				if(sortType == 0 || (bt1 & 0x50000) == 0x50000) {
					str1 = object1.getName();
					str2 = object2.getName();

					Collator c = Collator.getInstance(Locale.getDefault());
					c.setStrength(Collator.PRIMARY);
					CollatorComparator colc = new CollatorComparator(c);
					if(sort == 0) {
						return colc.compare(str1, str2);
					} else {
						return colc.compare(str2, str1);
					}
				} else if(2 == sortType) {
					long l1 = object1.getSize();
					long l2 = object2.getSize();
					if(sort == 0)
						return Long.valueOf(l1).compareTo(l2);
					else
						return Long.valueOf(l2).compareTo(l1);
				} else if(3 == sortType) {
					// Compares only the extensions from Util.getFileExtenstion; names with the
					// same extension keep their relative order, since the list sort is stable.
					String str = object1.getName();
					String str2_name = object2.getName();
					String str1_exp = Util.getFileExtenstion(str);
					String str2_exp = Util.getFileExtenstion(str2_name);

					Collator c = Collator.getInstance(Locale.getDefault());
					c.setStrength(Collator.PRIMARY);
					CollatorComparator colc = new CollatorComparator(c);
					if(sort == 0) {
						return colc.compare(str1_exp, str2_exp);
					} else {
						return colc.compare(str2_exp, str1_exp);
					}
				} else if(1 == sortType) {
					String str = object1.getDate();
					String str2_name = object2.getDate();
					// Parses the strings returned by getDate with a fixed English-locale pattern,
					// so the result does not depend on the device language.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:SS", Locale.ENGLISH);
					Date date1;
					Date date2;
					try {
						date1 = sdf.parse(str);
						date2 = sdf.parse(str2_name);
						if(sort == 0)
							return date1.compareTo(date2);
						else
							return date2.compareTo(date1);
					} catch (ParseException e) {
						e.printStackTrace();
					}catch (NullPointerException e) {
						e.printStackTrace();
					}
				} else if(4 == sortType) {
					// Example: the first time an item URL is seen it gets a random int, and later
					// comparisons reuse that same number. Sorting by these numbers shuffles the
					// list.
					Integer k1;
					Integer k2;
					k1 = randomKeys.get(object1.getURL());
					if (k1 == null) {
						k1 = random.nextInt();
						randomKeys.put(object1.getURL(), k1);
					}
					k2 = randomKeys.get(object2.getURL());
					if (k2 == null) {
						k2 = random.nextInt();
						randomKeys.put(object2.getURL(), k2);
					}
					return k1.compareTo(k2);
				}
				return ret;
			}
		};
	}

	/**
	 * Walks a folder's items on a background thread and makes sure each audio, video or image
	 * entry (types 3, 5, 7) has media info and a thumbnail. Entries with cached metadata and an
	 * existing thumbnail file just get their row refreshed. Other entries are fetched, and the
	 * callback stores the result in PlaybackConfigCache, MediaInfoCache and thumbnailCache before
	 * refreshing the row.
	 */
	private class ThumbnailFetchTask extends AsyncTask<Void, Void, Void> {
		private List<FileItem> items;
		private MediaInfoFetcher mediaInfoFetcher;
		private String folderURL;
		private boolean fetchWithMetadata = false;

		public ThumbnailFetchTask(String folderURL, List<FileItem> items) {
			this.folderURL = folderURL;
			this.items = items;
			// When video info is turned on, the item name and any NFO JSON are passed along with
			// each request as extra data.
			this.fetchWithMetadata = AppSettings.isShowVideoInfo(BaseListFragment.this.getContext());
			mediaInfoFetcher = new MediaInfoFetcher(AppSettings2.getMediaInfoCachePath(getContext()));
			String languageCode = Locale.getDefault().getLanguage();
			mediaInfoFetcher.setLanguage(languageCode);
		}

		@Override
		protected Void doInBackground(Void ...params) {
			// On a cellular connection nothing is fetched unless the cellular-thumbnail setting
			// allows it.
			if (Util.isCellular(getContext()) && SettingManager.isAccessCelluerThumbnail(getContext()) == false)
				return null;

			Logger.logError(TAG, "MediaInfoFetcher START");
			int size = items.size();
			String msg = "MediaInfoFetcher END";
			for(int index = 0; index < size; ++index) {
				final FileItem item = items.get(index);
				// The loop index is copied into a final so the runnables below can refer to the
				// row position.
				final int position = index;
				// Cancellation is only checked between items, so cancel(false) lets the current
				// request finish and stops the rest.
				if (isCancelled()) {
					msg = "MediaInfoFetcher isCancelled true";
					break;
				}

				final String itemURL = item.getURL();
				long fileType = item.getType();
				if(fileType == 3 || fileType == 5 || fileType == 7) {
					MediaInfo2 mediaInfo = MediaInfoCache.getInstance().get(itemURL);
					if (mediaInfo != null && mediaInfo.getMetadata() != null) {
						// 이미 처리된것이다.
						boolean fetched = false;
						// The specific thumbnail path is tried first, then the default one. Either
						// counts only if the file really exists on disk, so a cached path to a
						// deleted file leads to a fresh fetch.
						if((mediaInfo.getDefaultThumbnailPath() != null || mediaInfo.getThumbnailPath() != null)) {
							String thumbnailData = mediaInfo.getThumbnailPath();
							if(thumbnailData != null && new File(thumbnailData).exists()) {
								fetched = true;
								if (handler != null) {
									handler.execute(new Runnable() {
										@Override
										public void run() {
											if (BaseListFragment.this.isSafe())
												listView.getRecyclerAdapter().notifyItemChanged(position);
										}
									});
								}
							} else if(mediaInfo.getDefaultThumbnailPath() != null
									&& new File(mediaInfo.getDefaultThumbnailPath()).exists()){
								fetched = true;
								if (handler != null) {
									handler.execute(new Runnable() {
										@Override
										public void run() {
											if (BaseListFragment.this.isSafe())
												listView.getRecyclerAdapter().notifyItemChanged(position);
										}
									});
								}
							}
						}

						// Skips the network fetch for items already handled; incomplete cache
						// entries go on to the fetcher.
						if(fetched == true)
							continue;
					}

					if(mediaInfoFetcher != null) {
						String data = null;
						// Example: for "clip.mp4" with NFO data the extra string is "clip.mp4/"
						// followed by the JSON text; without NFO it is just the name.
						if(fetchWithMetadata == true) {
							data = item.getName();
							if(mediaInfo != null) {
								JSONObject nfoObject = mediaInfo.getNfoJson();
								if (nfoObject != null) {
									String jsonStr = nfoObject.toString();
									data += "/" + jsonStr;
								}
							}
						}
						String log = "req thumbanil : " + item.getName() + " " + fetchWithMetadata;
						// Results arrive through the listener. Each success is handed to the
						// handler, and the fragment is checked again there because it may have
						// been detached in the meantime.
						mediaInfoFetcher.fetch(itemURL, data, new MediaInfoFetcher.OnMediaInfoFetcherListener() {
							@Override
							public void onFetch(MediaInfoFetcher fetcher, final JSONObject jo) {
								Logger.logError(TAG, "onFetch : " + jo.toString());
								// Uses the same lock on the fragment as doPlaylistURL's callbacks
								// when they reach the handler.
								synchronized (BaseListFragment.this) {
									if (handler != null && isSafe()) {
										handler.execute(new Runnable() {
											@Override
											public void run() {
												try {
													if (BaseListFragment.this.isSafe() == false)
														return;

													PlaybackConfig config = null;
													// Configs are looked up by file hash first, then by
													// URL, and a new one is made only if neither lookup
													// finds one. That way settings saved under the hash
													// follow the file to a new URL.
													String fileHash = JsonOpt.getString(jo, "file_hash", null);
													if (fileHash != null) {
														config = PlaybackConfigCache.getInstance().get(fileHash);
														if (config != null) {
															config.setFileHash(fileHash);
														}
														item.setHash(fileHash);
													}

													if (config == null)
														config = PlaybackConfigCache.getInstance().get(itemURL);

													if (config == null) {
														config = new PlaybackConfig(itemURL);
														config.setFileHash(fileHash);
													}

													config.setMediaInfo(jo);
													// Stored under the URL and, if present, the hash
													// too, so bind's hash-first lookup finds the same
													// object.
													PlaybackConfigCache.getInstance().put(item.getURL(), config);

													if (fileHash != null) {
														PlaybackConfigCache.getInstance().put(fileHash, config);
													}

													// Media info is also stored under both keys, which
													// lets the cache check above skip this item on the
													// next pass.
													MediaInfo2 mediaInfo = new MediaInfo2(itemURL, jo);
													MediaInfoCache.getInstance().put(itemURL, mediaInfo);
													if (fileHash != null) {
														MediaInfoCache.getInstance().put(fileHash, mediaInfo);
													}

													String thumbnailURL = mediaInfo.getThumbnailPath();
													if (thumbnailURL != null) {
														thumbnailCache.put(itemURL, thumbnailURL);
														// Rows are refreshed only if the list still shows
														// the folder this task was started for; otherwise
														// the position would point into a different listing.
														if(folderURL.compareTo(currentURL) == 0) {
															int index = items.indexOf(item);
															if(index < listView.getRecyclerAdapter().getItemCount()) {
																listView.getRecyclerAdapter().notifyItemChanged(items.indexOf(item));
															}
														}
													} else {
														thumbnailURL = mediaInfo.getDefaultThumbnailPath();
														if (thumbnailURL != null) {
															thumbnailCache.put(itemURL, thumbnailURL);
															if(folderURL.compareTo(currentURL) == 0) {
																int index = items.indexOf(item);
																if(index < listView.getRecyclerAdapter().getItemCount()) {
																	listView.getRecyclerAdapter().notifyItemChanged(items.indexOf(item));
																}
															}
														}
													}
												} catch (Exception e) {

												}
											}
										});
									}
								}
							}

							@Override
							public void onError(MediaInfoFetcher fetcher, String errorUrl, int errorNo, String errorString) {
								Logger.logError(TAG, "onError : " + errorNo + " " + errorString);
							}
						}, false);
					}
				}
			}

			Logger.logError(TAG, msg);

			return null;
		}

		/**
		 * The fetcher is released both after a normal finish and after a cancel, so whichever path
		 * ends the task frees it.
		 */
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(mediaInfoFetcher != null) {
				mediaInfoFetcher.release();
			}
		}

		@Override
		protected void onCancelled(Void result) {
			if(mediaInfoFetcher != null) {
				mediaInfoFetcher.release();
			}
		}
	}

	/**
	 * cancel(false) does not interrupt the running request; the loop stops at its next isCancelled
	 * check. Clearing the field lets a new task start at once.
	 */
	private void cancelThumbnailFetch() {
		if(thumbnailTask != null)
			thumbnailTask.cancel(false);
		thumbnailTask = null;
	}

	/**
	 * Only one fetch task runs at a time: any earlier one is cancelled before the new one starts.
	 * The task reads the given list directly rather than a copy.
	 */
	final void requestThumbnailFetch(String folderURL, List<FileItem> items) {
		cancelThumbnailFetch();

		thumbnailTask = new ThumbnailFetchTask(folderURL, items);
		thumbnailTask.execute();
	}

	private void startFileObserver(String url) {
		stopFileObserver();
		if(url.startsWith("file://")) {
			Uri uri = Uri.parse(url);
			// CLOSE_WRITE | MOVED_TO | CREATE | DELETE | DELETE_SELF
			fileObserver = new FileObserver(uri.getPath(), 1928) {
				@Override
				public void onEvent(int event, String path) {
					Logger.logDebug(TAG, "FileObserver(" + event + "): " + path);
					// 0x788 is the same value as the 1928 watch mask, so only those five event
					// kinds trigger a reload.
					if((event & 0x788) != 0) {
						SafeHandler safeHandler = BaseListFragment.this.handler;
						if(safeHandler != null) {
							safeHandler.execute(new Runnable() {
								@Override
								public void run() {
									// The observer calls back on its own thread, so the reload
									// goes through the handler and is skipped once the fragment is
									// no longer added.
									if(isAdded())
										reload(false);
								}
							});
						}
					}
				}
			};
			fileObserver.startWatching();
		}
	}

	private void stopFileObserver() {
		// Stops watching without clearing the field; startFileObserver replaces the object on its
		// next call.
		if(fileObserver != null)
			fileObserver.stopWatching();
	}

	private void doActionView(String url, int fileType) {
		if(getActivity() == null)
			return;

		String decodedURL = Util.urlDecoding((String) url, "UTF-8");
		File f = new File(decodedURL.replace("file://", ""));
		String extension = Util.getFileExtenstion(decodedURL);
		Uri fileUri = Uri.fromFile(f);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			fileUri = FileProvider.getUriForFile(getContext(), "com.peldavo.nplayer.pro.provider", f);
		}
		if (f.exists()) {
			String mimetype;
			if (fileType == 7) {
				intent.setDataAndType(fileUri, "image/*");
				String msg = "image : " + fileUri.toString();
			} else if (fileType == 9) {
				intent.setDataAndType(fileUri, "text/plain");
				String msg = "subtitle : " + fileUri.toString();
			} else if ((mimetype = Util.getMimeType(f)) == null) {
				String msg = "else : " + fileUri.toString();
				intent.setDataAndType(fileUri, "*/*");
			} else {
				// APK files do not use the generic intent: from N on they go through installApk,
				// before N they use a plain file URI in a new task. The method returns either way.
				if(mimetype.equals("application/vnd.android.package-archive")) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						installApk(f);
					} else {
						Intent promptInstall = new Intent(Intent.ACTION_VIEW);
						promptInstall.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
						promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(promptInstall);
					}
					return;
				}
				String msg = "else2 : " + fileUri.toString() + " " + mimetype;
				intent.setDataAndType(fileUri, mimetype);
			}

			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				intent.setDataAndType(fileUri, "*/*");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Finds subtitle files in the default save folder that belong to a media file. Example: for
	 * "movie.mkv" the prefix is "movie", so "movie.srt" or "movie.en.ass" qualify if
	 * Util.isSubtitle accepts their extension. "movie.mkv" itself, hidden files and folders are
	 * skipped. A name without a dot, a missing folder or an unreadable listing gives an empty
	 * list.
	 */
	private ArrayList<FileItem> getDefaultSaveFolderSubtitles(String fileName) {
		ArrayList<FileItem> subtitlesFiles = new ArrayList<FileItem>();
		ArrayList<FileItem> subtitles = subtitlesFiles;
		int endOfName = fileName.lastIndexOf(".");

		if (endOfName == -1)
			return subtitles;

		String compareName = fileName.substring(0, endOfName);

		File folder = new File(AppSettings2.getDefaultSaveFolder(getContext()).replace("file://", ""));
		if (folder.exists() == true) {
			File list[] = folder.listFiles();
			if (list != null) {
				for (File file : list) {
					if (file.isDirectory() == true || file.isHidden() == true)
						continue;

					String itemFileName = file.getName();

					if (itemFileName.indexOf(compareName) == 0 &&
							itemFileName.compareTo(fileName) != 0) {
						String extenstion = Util.getFileExtenstion(itemFileName);
						if (extenstion != null) {
							if (Util.isSubtitle(extenstion) == true) {
								FileItem item = new FileItem();

								item.setName(file.getName());
								item.setType(9);
								item.setURL("file://" + file.getPath());
								subtitles.add(item);
							}
						}
					}
				}
			}
		}
		return subtitles;
	}

	/**
	 * Builds a playlist from an enumerated playlist file, starting from the item whose URL equals
	 * startFileName. The start item's type decides which items are kept: only items of the same
	 * type. A type 9 start is swapped for its media file from getMediaItem. Items get size 0, and
	 * the returned playlist's current item is the start item's slot among the kept items.
	 */
	private MediaPlayerPlayList getPlayListToMediaPlayerPlayList(ArrayList<FileItem> itemList,
																 ArrayList<FileItem> subtitleItems,
																 String startFileName, String folderPath) {
		MediaPlayerPlayList playlist = new MediaPlayerPlayList();
		FileItem storeItem = null;
		boolean audioOnly = false;
		boolean videoOnly = false;
		boolean imageOnly = false;
		boolean fileOnly = false;
		boolean streamOnly = false;

		for(FileItem item : itemList) {
			// Returns null when no item has the start URL; the caller then skips playback.
			if(item.getURL().equals(startFileName) == true) {
				storeItem = item;
				break;
			}
		}

		if(storeItem == null)
			return null;

		if(storeItem.getType() == 3) {
			audioOnly = true;
		}else if(storeItem.getType() == 5) {
			videoOnly = true;
		}else if(storeItem.getType() == 1) {
			fileOnly = true;
		}else if(storeItem.getType() == 11) {
			streamOnly = true;
		}else if(storeItem.getType() == 7) {
			imageOnly = true;
		}else if(storeItem.getType() == 9) {

			// getMediaItem searches currentAdapter, the on-screen list, not itemList. It only
			// returns type 5 or 3 items, so one of the two branches below always applies.
			FileItem assoItem = getMediaItem(storeItem.getName());
			if(assoItem == null)
				return null;
			if(assoItem.getType() == 3) {
				audioOnly = true;
				storeItem = assoItem;
			} else if (assoItem.getType() == 5) {
				videoOnly = true;
				storeItem = assoItem;
			}
		} else {
			return null;
		}

		// Subtitle sources are the given list plus the default save folder's matches for the start
		// item.
		ArrayList<FileItem> subtitles = new ArrayList<FileItem>(subtitleItems);

		String defaultSaveFolder = AppSettings2.getDefaultSaveFolder(getContext());
		if(defaultSaveFolder != null && defaultSaveFolder.length() > 0
				&& folderPath != null
				&& folderPath.replace("file://", "").equals(defaultSaveFolder) == false) {
			subtitles.addAll(getDefaultSaveFolderSubtitles(storeItem.getName()));
		}

		JSONArray jsonArray = new JSONArray();
		int position = 0;
		int index = 0;
		for(FileItem item : itemList) {
			ArrayList<FileItem> detectedSubtitles = new ArrayList<FileItem>();
			String fileName = item.getURL();
			String name = item.getName();
			// Types 1, 3, 5 and 11 get matching subtitles; type 7 is kept without subtitles; any
			// other type is dropped.
			if(item.getType() == 1 ||
					item.getType() == 3 ||
					item.getType() == 5 ||
					item.getType() == 11) {
				detectedSubtitles = getSubtitleURLs(item, subtitles);
			} else if(item.getType() == 7) {

			} else {
				continue;
			}

			// Example: starting on a type 5 item, a listing of [audio, video, video] keeps only
			// the two videos.
			if (videoOnly == true) {
				if (item.getType() != 5)
					continue;
			} else if(audioOnly == true) {
				if (item.getType() != 3)
					continue;
			} else if(fileOnly == true) {
				if (item.getType() != 1)
					continue;
			} else if(streamOnly == true) {
				if (item.getType() != 11)
					continue;
			} else if(imageOnly == true) {
				if (item.getType() != 7)
					continue;
			}

			// Matched by identity, so the start item's position is counted among kept items only.
			// The example above gives position 0 for the first video.
			if (storeItem == item) {
				Logger.logError(TAG, "fileName start : " + name);
				if(fileName == null) {
					return null;
				}
				position = index;
			}

			MediaPlayerItem mplayerItem = new MediaPlayerItem(fileName, name, name, item.getType(), 0L);
			if(detectedSubtitles != null) {
				int subtitleNum = detectedSubtitles.size();
				for (int i = 0; i < subtitleNum; i++) {
					FileItem subItem = detectedSubtitles.get(i);
					mplayerItem.addSubtitle(subItem.getDisplayName(), subItem.getURL(), MediaPlayer.getSubtitleMimeType(subItem.getPath()));
					Logger.logError(TAG, "addSubtitle : " + detectedSubtitles.get(i));
				}

				// Subtitles recorded as most recently used for this item are added after the
				// detected ones.
				ArrayList<String> latestSubtitleUrl = item.getLatestSubtitleURLs();
				if (latestSubtitleUrl != null) {
					for (String latestUrl : latestSubtitleUrl) {
						mplayerItem.addSubtitle(Util.getFileName(latestUrl), latestUrl, MediaPlayer.getSubtitleMimeType(latestUrl));
					}
				}
			}
			playlist.addItem(mplayerItem);

			++index;
		}

		// With no kept items the current item is left unset.
		if(index > 0)
			playlist.setCurrentItem(playlist.itemAtIndex(position));

		return playlist;
	}

	/**
	 * Same selection rules as the playlist builders, but the result is JSON. Each kept item
	 * becomes {url, fileName, fileType, subtitleURLs}, and the array goes into a wrapper with
	 * start_index, pause=false and folder_path. It returns null when nothing is kept or the
	 * wrapper cannot be built.
	 */
	private JSONObject getPlayListToJsonObject(List<FileItem> itemList,
											   ArrayList<FileItem> subtitleItems,
											   String startFileName, String folderPath) {
		FileItem storeItem = null;
		boolean audioOnly = false;
		boolean videoOnly = false;
		boolean imageOnly = false;
		boolean fileOnly = false;
		boolean streamOnly = false;

		for(FileItem item : itemList) {
			if(item.getURL().equals(startFileName) == true) {
				storeItem = item;
				break;
			}
		}

		if(storeItem == null)
			return null;

		if(storeItem.getType() == 3) {
			audioOnly = true;
		}else if(storeItem.getType() == 5) {
			videoOnly = true;
		}else if(storeItem.getType() == 1) {
			fileOnly = true;
		}else if(storeItem.getType() == 11) {
			streamOnly = true;
		}else if(storeItem.getType() == 7) {
			imageOnly = true;
		}else if(storeItem.getType() == 9) {

			FileItem assoItem = getMediaItem(storeItem.getName());
			if(assoItem == null)
				return null;
			if(assoItem.getType() == 3) {
				audioOnly = true;
				storeItem = assoItem;
			} else if (assoItem.getType() == 5) {
				videoOnly = true;
				storeItem = assoItem;
			}
		} else {
			return null;
		}

		ArrayList<FileItem> subtitles = new ArrayList<FileItem>(subtitleItems);
		String defaultSaveFolder = AppSettings2.getDefaultSaveFolder(getContext());
		if(defaultSaveFolder != null && defaultSaveFolder.length() > 0
				&& folderPath != null
				&& folderPath.replace("file://", "").equals(defaultSaveFolder) == false) {
			subtitles.addAll(getDefaultSaveFolderSubtitles(storeItem.getName()));
		}

		JSONArray jsonArray = new JSONArray();
		int position = 0;
		int index = 0;
		for(FileItem item : itemList) {
			// A JSONException drops just that item; index is not incremented, so start_index still
			// counts only items that were added.
			try {
				ArrayList<FileItem> detectedSubtitles = new ArrayList<FileItem>();
				String fileName = item.getURL();
				String name = item.getName();
				if(item.getType() == 3 ||
						item.getType() == 5 ||
						item.getType() == 1 ||
						item.getType() == 11) {
					detectedSubtitles = getSubtitleURLs(item, subtitles);
				} else if(item.getType() == 7) {

				} else {
					continue;
				}

				if (videoOnly == true) {
					if (item.getType() != 5)
						continue;
				} else if(audioOnly == true) {
					if (item.getType() != 3)
						continue;
				} else if(fileOnly == true) {
					if (item.getType() != 1)
						continue;
				} else if(streamOnly == true) {
					if (item.getType() != 11)
						continue;
				} else if(imageOnly == true) {
					if (item.getType() != 7)
						continue;
				}

				JSONObject jo = new JSONObject();
				if (storeItem == item) {
					Logger.logError(TAG, "fileName start : " + name);
					if(fileName == null) {
						return null;
					}
					position = index;
				}

				jo.put("url", fileName);
				jo.put("fileName", name);
				jo.put("fileType", item.getType());

				JSONArray subtitleUrls = new JSONArray();
				if(detectedSubtitles != null ) {
					int subtitleNum = detectedSubtitles.size();
					for (int i = 0; i < subtitleNum; i++) {
						JSONObject jo2 = new JSONObject();
						jo2.put("subtitleURL", detectedSubtitles.get(i));
						subtitleUrls.put(jo2);
						Logger.logError(TAG, "addSubtitle : " + detectedSubtitles.get(i));
					}

					ArrayList<String> latestSubtitleUrl = item.getLatestSubtitleURLs();
					if(latestSubtitleUrl != null) {
						for(String subtitleUrl : latestSubtitleUrl) {
							JSONObject jo2 = new JSONObject();
							jo2.put("subtitleURL", subtitleUrl);
							subtitleUrls.put(jo2);
						}
					}
				}
				jo.put("subtitleURLs", subtitleUrls);
				jsonArray.put(jo);

				++index;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// An empty array yields null rather than a wrapper with no entries.
		if(jsonArray.length() > 0) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("json_media_player_play_list", jsonArray);
				jsonObject.put("start_index", position);
				jsonObject.put("pause", false);
				jsonObject.put("folder_path", folderPath);
				return jsonObject;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		return null;
	}

	/**
	 * Main playlist builder for the player. It uses the same start-item and same-type selection as
	 * the other builders but tolerates null subtitleItems and copies each item's size. After
	 * building, it applies the shuffle setting only when detectAllFiles is false, which leaves the
	 * video info page an unshuffled list, and it always applies the repeat-mode setting.
	 */
	protected MediaPlayerPlayList makeMediaPlayerPlayList(List<FileItem> itemList,
														 ArrayList<FileItem> subtitleItems,
														 String folderPath, String startFileName, boolean detectAllFiles) {
		MediaPlayerPlayList playlist = new MediaPlayerPlayList();
		FileItem storeItem = null;
		boolean audioOnly = false;
		boolean videoOnly = false;
		boolean imageOnly = false;
		boolean fileOnly = false;
		boolean streamOnly = false;

		for(FileItem item : itemList) {
			if(item.getURL().equals(startFileName) == true) {
				storeItem = item;
				break;
			}
		}

		if (storeItem == null)
			return null;

		if (storeItem.getType() == 3) {
			audioOnly = true;
		} else if (storeItem.getType() == 5) {
			videoOnly = true;
		} else if (storeItem.getType() == 1) {
			fileOnly = true;
		} else if (storeItem.getType() == 11) {
			streamOnly = true;
		} else if (storeItem.getType() == 7) {
			imageOnly = true;
		}else if(storeItem.getType() == 9) {
			FileItem assoItem = getMediaItem(storeItem.getName());
			if(assoItem == null)
				return null;
			if(assoItem.getType() == 3) {
				audioOnly = true;
				storeItem = assoItem;
			} else if (assoItem.getType() == 5) {
				videoOnly = true;
				storeItem = assoItem;
			}
		} else {
			return null;
		}

		ArrayList<FileItem> subtitles = new ArrayList<FileItem>();
		if (subtitleItems != null)
			subtitles.addAll(subtitleItems);

		String defaultSaveFolder = AppSettings2.getDefaultSaveFolder(getContext());
		if(defaultSaveFolder != null && defaultSaveFolder.length() > 0
				&& folderPath != null
				&& folderPath.replace("file://", "").equals(defaultSaveFolder) == false) {
			subtitles.addAll(getDefaultSaveFolderSubtitles(storeItem.getName()));
		}

		JSONArray jsonArray = new JSONArray();
		int position = 0;
		int index = 0;
		for (FileItem item : itemList) {
			ArrayList<FileItem> detectedSubtitles = new ArrayList<FileItem>();
			String fileName = item.getURL();
			String name = item.getName();
			if( item.getType() == 3 || item.getType() == 5 ||
					item.getType() == 1 || item.getType() == 11) {
				detectedSubtitles = getSubtitleURLs(item, subtitles);
			} else if(item.getType() == 7) {

			} else {
				continue;
			}

			if(videoOnly == true) {
				if(item.getType() != 5)
					continue;
			} else if(audioOnly == true) {
				if(item.getType() != 3)
					continue;
			} else if(fileOnly == true){
				if(item.getType() != 1)
					continue;
			} else if(streamOnly == true){
				if(item.getType() != 11)
					continue;
			} else if (imageOnly == true) {
				if(item.getType() != 7)
					continue;
			}

			if (storeItem == item) {
				Logger.logError(TAG, "fileName start : " + name);
				if(fileName == null) {
					return null;
				}
				position = index;
			}

			MediaPlayerItem mplayerItem = new MediaPlayerItem(fileName, name, name, item.getType(), item.getSize());
			if(detectedSubtitles != null) {
				int subtitleNum = detectedSubtitles.size();
				for (int i = 0; i < subtitleNum; i++) {
					FileItem subItem = detectedSubtitles.get(i);
					String extension = MediaPlayer.getSubtitleMimeType(subItem.getURL());
					mplayerItem.addSubtitle(subItem.getDisplayName(), subItem.getURL(), extension);
					Logger.logError(TAG, "addSubtitle : " + detectedSubtitles.get(i).getDisplayName());
				}

				ArrayList<String> latestSubtitleUrl = item.getLatestSubtitleURLs();
				if (latestSubtitleUrl != null) {
					Iterator<String> it = latestSubtitleUrl.iterator();
					while (it.hasNext()) {
						String url = it.next();
						if (url.indexOf("nplayer-") == 0) {
							url = url.replace("nplayer-", "");
						}
						mplayerItem.addSubtitle(Util.getFileName(url), url, MediaPlayer.getSubtitleMimeType(url));
					}
				}
			}
			playlist.addItem(mplayerItem);

			++index;
		}

		playlist.setCurrentItem(playlist.itemAtIndex(position));
		if(detectAllFiles == false) {
			if(AppSettings.isMediaPlayerListShuffle(getFragmentActivity()) == true) {
				// Shuffle starts from the current item, so the chosen file still plays first.
				playlist.setShuffle(true, playlist.getCurrentItem(), false);
			}
		}
		int repeatMode = AppSettings.getRepeatMode(getFragmentActivity());
		playlist.setRepeatMode(repeatMode, false);

		return playlist;
	}

	/**
	 * Builds the launch intent for the player activity from the JSON playlist. An array whose text
	 * is shorter than AppSettings.intentDataLimit goes inline as "json_items"; a longer one is
	 * written to a temp file and passed as the file URI "uri_json_items". It returns null if there
	 * is nothing to play or the temp file cannot be written.
	 */
	protected Intent getPlayListIntent(List<FileItem> itemList,
									   ArrayList<FileItem> subtitleItems,
									   String folderPath, String startFileName) {
		JSONObject jsonObject = getPlayListToJsonObject(itemList, subtitleItems, startFileName, folderPath);
		if(jsonObject != null) {
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("json_media_player_play_list");
				int position = jsonObject.getInt("start_index");

				Intent intent = new Intent(getContext(), PlayerActivity.class);
				if(jsonArray.toString().length() < AppSettings.intentDataLimit) {
					intent.putExtra("json_items", jsonArray.toString());
				} else {
					File buffer = AppSettings2.writeTempFile(getContext(), jsonArray.toString());
					if (buffer != null) {
						intent.putExtra("uri_json_items", Uri.fromFile(buffer));
					} else {
						return null;
					}
				}
				intent.putExtra("start_index", position);
				if(folderPath != null && folderPath.length() > 0)
					intent.putExtra("folder_path", folderPath);

				return intent;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		return null;
	}

	/**
	 * Same playlist as a Bundle for a fragment. The wrapper JSON is stored as a string under
	 * "json_media_player_play_list_info" with the scroll effect id as "TaskId". A large array is
	 * written to a temp file, and its path is added under "url_media_player_play_list".
	 */
	protected Bundle getPlayListBundle(List<FileItem> itemList,
									   ArrayList<FileItem> subtitleItems,
									   String folderPath, String startFileName, int scrollEffectId) {
		String key = "json_media_player_play_list";

		Bundle bundle = new Bundle();
		JSONObject jsonObject = getPlayListToJsonObject(itemList, subtitleItems, startFileName, folderPath);
		if(jsonObject != null) {

			try {
				JSONArray jsonArray = jsonObject.getJSONArray("json_media_player_play_list");
				Object value = jsonArray;
				int position = jsonObject.getInt("start_index");

				if(jsonArray.length() > 0) {
					if (jsonArray.toString().length() >= AppSettings.intentDataLimit) {
						File buffer = AppSettings2.writeTempFile(getContext(), jsonArray.toString());
						if (buffer != null) {
							key = "url_media_player_play_list";
							value = buffer.getPath();
						} else {
							return null;
						}
					}

					jsonObject.put(key, value);
					jsonObject.put("start_index", position);
					jsonObject.put("pause", false);
					jsonObject.put("folder_path", folderPath);

					bundle.putString("json_media_player_play_list_info", jsonObject.toString());
					bundle.putInt("TaskId", scrollEffectId);
					return bundle;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Downloads the given items from the current folder. Below API 21 a stored path that exists on
	 * disk is used directly. Otherwise, including every call on API 21 and later, a folder chooser
	 * opens at the configured path or at the public Downloads folder. A stored path that no longer
	 * exists is reset to "inner".
	 */
	protected void download(final ArrayList<FileItem> items) {
		LocalDirChooseWindow.DirChooseListener listener;
		String path = AppSettings2.getDownloadFolder(getFragmentActivity());
		boolean downloadDefaultFolder = true;

		if(Build.VERSION.SDK_INT < 21) {
			if(path.equalsIgnoreCase("inner")) {
				downloadDefaultFolder = true;
				path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
			} else {
				if (new File(path).exists() == false) {
					AppSettings2.setDownloadFolder(getContext(), "inner");
					downloadDefaultFolder = true;
					path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
				} else {
					downloadDefaultFolder = false;
				}
			}
		}

		Logger.logError(TAG, "saveStorage : " + path);
		if (downloadDefaultFolder == true) {
			listener = new LocalDirChooseWindow.DirChooseListener() {
				@Override
				public void onDirChosen(LocalDirChooseWindow localDirChooseWindow, String savePath) {
					// The source passed on is the current folder's URL, URL-decoded.
					doDownload(Util.urlDecoding(folderInfo.getURL(), "UTF-8"), items, savePath);
					localDirChooseWindow.close();
				}
			};
			LocalDirChooseWindow wnd = new LocalDirChooseWindow(getView().getContext(), getDBCtrl(), "file://" + path, true, false, listener);
			wnd.showAt(getView(), -1, -1);
		} else {
			doDownload(Util.urlDecoding(folderInfo.getURL(), "UTF-8"), items, path);
		}
	}

	/**
	 * Asks for confirmation and then deletes one item through removeFile. Only errors reach the
	 * user, as an alert; a FileOpException shows the generic file-operation error.
	 */
	private void removeItem(final FileItem item) {
		String title = getString(R.string.app_name);
		String comment = getString(R.string.select_delete_comment);

		Util.showAlert(getFragmentActivity(), title, comment, getString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					removeFile(item, new ItemSource.RemoveListener() {
						@Override
						public void onRemove(ItemSource itemSrc, String targetUrl) {

						}

						@Override
						public void onFinish(ItemSource itemSrc) {

						}

						@Override
						public void onStart(ItemSource itemSrc) {

						}

						@Override
						public void onError(ItemSource itemSrc, String filePath, int errorCode, String errorMsg) {
							String msg = String.format("%s:%d(%s)", filePath, errorCode, errorMsg);
							Util.showAlert(getContext(), msg);
						}

						@Override
						public void onComplete(ItemSource itemSrc) {

						}
					});
				} catch (FileUtils.FileOpException e) {
					AppSettings2.showFileOpError(getContext());
				}
			}
		}, getString(R.string.no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
	}

	/**
	 * Stops the running enumeration, if any, and the pull-to-refresh spinner.
	 */
	protected void cancel() {
		if(currentClient != null) {
			currentClient.cancel();
			currentClient = null;
		}

		listView.stopRefreshing();
	}

	public void clearThumbnailCache() {
		if(thumbnailCache != null)
			thumbnailCache.clear();
	}

	/**
	 * Starts browsing from a new root: leaves edit mode, empties the history and loads the root as
	 * its first entry. clearAdapter is false, so the old rows stay visible until the new listing
	 * arrives.
	 */
	protected void connect(String rootURL, String name, String title) {
		if(getEditMode())
			setEditMode(false);

		fileHistory.clearHistory();
		this.rootURL = rootURL;
		this.title = title;
		listClient = getFileList(rootURL, title, true, false, loadListener);
	}

	/**
	 * Runs callbacks on an AsyncTask, allowing only one at a time: a previous runner is cancelled
	 * with interruption. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its
	 * onFinish and the clearing of asyncRunner below never run.
	 */
	protected void doAsyncTask(final AsyncCallbacks callbacks) {
		if(asyncRunner != null)
			asyncRunner.cancel(true);

		asyncRunner = new AsyncRunner(new AsyncCallbacks() {
			@Override
			public void onStart() {
				if(callbacks != null)
					callbacks.onStart();
			}

			@Override
			public void onFinish() {
				if(callbacks != null)
					callbacks.onFinish();
				asyncRunner = null;
			}

			@Override
			public void runInBackground() {
				if(callbacks != null)
					callbacks.runInBackground();
			}
		});

		asyncRunner.execute();
	}

	/**
	 * Depth-first search through every nested ViewGroup for the exact view instance.
	 */
	protected boolean hasChildView(ViewGroup parent, View candiateView) {
		for(int i = 0; i < parent.getChildCount(); ++i) {
			View child = parent.getChildAt(i);
			if(child == candiateView)
				return true;
			if (child instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup)child;
				if(hasChildView(viewGroup, candiateView) == true)
					return true;
			}
		}

		return false;
	}

	@Override
	public abstract void root();

	protected ItemSource getFileList(String url, String title, boolean addHistory,
									 final OnLoadCompleteListener listener) {
		return getFileList(url, title, addHistory, true, listener);
	}

	/**
	 * Central load path. It first cancels the running load, the active search and the thumbnail
	 * fetch, so results from an earlier request cannot arrive later and overwrite this one. Sort
	 * settings are read once and passed to the load listener. A null source returns null after
	 * that cleanup, leaving the list as it was.
	 */
	protected ItemSource getFileList(final String url, final String title, boolean addHistory, boolean clearAdpater,
									 final OnLoadCompleteListener listener) {

		cancel();
		cancelSearch();
		cancelThumbnailFetch();

		requestedURL = url;
		final boolean showLockFolders = SettingManager.isShowLockFolder(getFragmentActivity());
		final boolean showInvisible = SettingManager.isShowHideFile(getFragmentActivity());
		final int sort = AppSettings.getSort(getFragmentActivity());
		final int sortType = AppSettings.getSortOption(getFragmentActivity());
		final boolean keepFoldersOnTop = AppSettings.isKeepFoldersOnTop(getFragmentActivity());
		Logger.logError(TAG, "getfileList1 : " + url);
		currentClient = createClient(url);
		if(currentClient == null)
			return null;
		startFileObserver(url);

		fileListRequested = true;
		// With clearAdapter the full adapter is emptied and shown at once. Without it, the old
		// rows stay on screen until the listener replaces them, which is what reload(false) relies
		// on.
		if(clearAdpater) {
			if (fullAdapter == null) {
				fullAdapter = new ItemAdapter(new ArrayList<FileItem>());
			} else {
				fullAdapter.setItems(new ArrayList<FileItem>());
			}
			if (currentAdapter != fullAdapter)
				listView.setAdapter(fullAdapter);
			else
				fullAdapter.notifyDataSetChanged();
		}

		// Enumeration runs read-only; only the delete paths switch a source to writable.
		currentClient.setWritable(false);
		int currentFocusPosition = 0;
		int firstPosition = 0;
		int firstPositionOffset = 0;
		// A root URL resets the history. Otherwise the current focus and scroll are stored in the
		// new entry so goBack can restore them. Note that this reads currentAdapter, so it must
		// already exist when moving to a non-root URL.
		if(addHistory == true) { // 처음 요청
			if(isRootURL(url)) {
				fileHistory.clearHistory();
			} else {
				currentFocusPosition = currentAdapter.getFocusPosition();
				firstPosition = listView.getFirstVisiblePosition();
				firstPositionOffset = listView.getFirstItemOffsetTop();
			}
			currentHistoryInfo = fileHistory.addHistory(title, url, currentURL, getType(), firstPosition, firstPositionOffset, currentFocusPosition);
		} else {
			// Without a new entry, the last entry is reused only when it is for the same URL,
			// which is the reload case.
			FileHistoryView.HistoryInfo info2;
			info2 = fileHistory.getLastHistoryInfo();
			if(info2 != null && url.equals(info2.getURL())) {
				currentHistoryInfo = info2;
			} else {
				currentHistoryInfo = null;
			}
		}
		Logger.logError(TAG, "getfileList2 : " + url);
		currentClient.enumerate(url, new FileListLoadListener(this, listener, title, showInvisible, showLockFolders, url, sort, sortType, keepFoldersOnTop, addHistory));

		return currentClient;
	}

	protected ItemSource createClient(String url) {
		if(url.startsWith("allmedia://")) {
			return new AllMediaSource(getContext(), AppSettings.isNomediaRecognition(getContext()), getDBCtrl());
		} else if(url.startsWith("recentPlayList://")) {
			return new RecentPlayListSource(getDBCtrl());
		} else if(url.startsWith("recentlyVisitedList")) {
			return new RecentVisitedSource(getDBCtrl());
		} else if(url.startsWith("bookmark://") || url.startsWith("playlist://")) {
			return new BookmarkSource(getContext(), getDBCtrl());
		} else if(url.startsWith("scanserver://")) {
			return new NetworkScanner(getContext());
		} else if(url.startsWith("netserver://")) {
			return new NetServerSource(getContext(), getDBCtrl());
		} else if(url.startsWith("directurl://")) {
			return new DirectUrlSource(getDBCtrl());
		} else {
			return new NetItemSource(getContext(), url);
		}
	}

	/**
	 * Finds the media file that a subtitle belongs to among the on-screen items. Example:
	 * "movie.srt" gives the prefix "movie" and matches "movie.mkv" if it is type 5 or 3. A name
	 * with no dot gives an empty prefix, which matches the first non-folder item of type 5 or 3.
	 */
	protected FileItem getMediaItem(String fileName) {
		int endOfName = fileName.lastIndexOf(".");
		String compareName;
		if(endOfName != -1) {
			compareName = fileName.substring(0, endOfName);
		} else {
			compareName = "";
		}

		int size = currentAdapter.getItemCount();
		for(int i = 0; i < size; ++i) {
			FileItem item = currentAdapter.getItem(i);
			if(FileItem.isFolder(item.getType()) == false) {
				String name = item.getName();
				if(name.indexOf(compareName) == 0 && name.compareTo(fileName) != 0
						&& (item.getType() == 5 || item.getType() == 3))
					return item;
			}
		}

		return null;
	}

	/**
	 * True only if every position of the current adapter has a checked entry; an empty list counts
	 * as fully selected.
	 */
	public boolean isSelectionAll() {
		int size = currentAdapter.getItemCount();
		for(int i = 0; i < size; ++i) {
			CheckedItem item = checkItems.get(i);
			if(item == null)
				return false;
			if(item.checked == false) {
				return false;
			}
		}

		return true;
	}

	public void setSelect(int index, boolean checked) {
		if(checkItems != null) {
			// A new entry replaces any older one, so unchecking and checking again moves the item
			// to the end of the selection order.
			checkItems.put(index, new CheckedItem(checked, index));
		}

		if(mSelectAllListener != null)
			mSelectAllListener.onSelectAll(isSelectionAll());

		if(currentAdapter != null)
			currentAdapter.notifyItemChanged(index);
	}

	/**
	 * Puts an entry for every position, then notifies the listener and re-binds without re-sorting
	 * so the checkboxes update.
	 */
	public void selectAll(boolean check) {
		int size = currentAdapter.getItemCount();
		for (int i = 0; i < size; i++) {
			if(check)
				checkItems.put(i, new CheckedItem(true, i));
			else
				checkItems.put(i, new CheckedItem(false, i));
		}

		if(mSelectAllListener != null)
			mSelectAllListener.onSelectAll(check);

		refresh(false);
	}

	public FileConfig getFolderInfo() {
		return folderInfo;
	}

	public void setFolderInfo(FileConfig folderInfo) {
		this.folderInfo = folderInfo;
	}

	public DatabaseController getDBCtrl() {
		return dbController;
	}

	public boolean getEditMode() {
		return editMode;
	}

	public  boolean getChecked(final int index) {
		if(checkItems != null) {
			CheckedItem item = checkItems.get(index);
			if(item != null) {
				if(item.checked == true)
					return true;
			}
		}

		return false;
	}

	/**
	 * Returns the checked items in the order they were selected, or null outside edit mode.
	 * Positions refer to currentAdapter, so they match whatever list was shown when the items were
	 * checked.
	 */
	public ArrayList<FileItem> getSelectionItemList() {
		if(checkItems == null)
			return null;

		ArrayList<FileItem> retItemList = new ArrayList<FileItem>();
		ArrayList<SortItem> sortItemArray = new ArrayList<SortItem>();
		java.util.Set<Integer> keys = checkItems.keySet();

		for(Integer index : keys) {
			CheckedItem checkedItem = checkItems.get(index);
			if(checkedItem.checked == true) {
				FileItem item =
						currentAdapter.getItem(index);
				SortItem sortItem = new SortItem();
				sortItem.item = item;
				sortItem.sortTimestamp = checkedItem.timestamp;
				sortItemArray.add(sortItem);
			}
		}
		int size = sortItemArray.size();
		if(size > 0) {
			Collections.sort(sortItemArray, checkedTimeComparator);
			for (SortItem item : sortItemArray) {
				retItemList.add(item.item);
			}
		}

		return retItemList;
	}

	public boolean canGoBack() {
		return fileHistory.hasPrevious();
	}

	/**
	 * Exactly one history entry means the list is at its starting level.
	 */
	public boolean isRoot() {
		return fileHistory.getCount() == 1;
	}

	public boolean isRootURL(String url) {
		if(url == null)
			return true;

		// A null URL is treated as the root.
		return url.equalsIgnoreCase(rootURL);
	}

	/**
	 * Steps back one history entry. An entry with cached items is shown without a network round
	 * trip. The items are re-sorted in the background only if the sort, sort type or folders-first
	 * flag now in effect (global, overridden by the folder's stored options) differs from what the
	 * entry recorded. An entry without cached items is loaded again through getFileList without
	 * adding history.
	 */
	public void goBack() {
		final FileHistoryView.HistoryInfo history = fileHistory.goBack();
		if (history == null)
			return;

		if(history.getItems() != null) {
			String msg = "goBack : " + history.getItems().size();
			cancel();
			cancelSearch();
			cancelThumbnailFetch();

			lastFocusItem = history.getFocusPosition();
			firstVisiblePosition = history.getFirstPosition();
			firstVisiblePositionOffset = history.getFirstPositionOffset();
			final double goBackT0 = System.currentTimeMillis();
			// The parent's folder settings are reloaded first because they decide whether the
			// cached order is still valid.
			folderInfo = dbController.getFolderInfo(history.getURL());

			int sort = AppSettings.getSort(getContext());
			int sortType = AppSettings.getSortOption(getContext());
			boolean foldersFirst = AppSettings.isKeepFoldersOnTop(getContext());
			if(folderInfo != null) {
				if(folderInfo.hasOption(FileConfig.OPTION_SORT))
					sort = folderInfo.getSort();
				if(folderInfo.hasOption(FileConfig.OPTION_SORT_TYPE))
					sortType = folderInfo.getSortType();
				if(folderInfo.hasOption(FileConfig.OPTION_FOLDERS_ON_TOP))
					foldersFirst = folderInfo.isKeepFoldersOnTop();
			}

			// Example: an entry saved with sort type 0 (name) while the folder is now set to 2
			// (size) is re-sorted before it is shown.
			if(sort != history.getSort() || sortType != history.getSortType() || foldersFirst != history.isKeepFoldersOnTop()) {
				doAsyncTask(new AsyncCallbacks() {
					private List<FileItem> items;

					@Override
					public void onStart() {
						String startMsg = "goBack onPreExecute START : " + (System.currentTimeMillis() - goBackT0);
						// The source is recreated for the parent URL, which keeps getType and the
						// delete paths in step with the folder being shown.
						listClient = createClient(history.getURL());

						if (loadListener != null)
							loadListener.onLoadStart(null, history.getTitle());

						String endMsg = "goBack onPreExecute END : " + (System.currentTimeMillis() - goBackT0);
					}

					@Override
					public void onFinish() {
						String startMsg = "goBack onPostExecute START : " + (System.currentTimeMillis() - goBackT0);
						if (isSafe() == false)
							return;

						if(fullAdapter == null) {
							fullAdapter = new ItemAdapter(items);
						} else {
							fullAdapter.setItems(items);
						}

						if (currentAdapter != fullAdapter)
							listView.setAdapter(fullAdapter);
						else
							fullAdapter.notifyDataSetChanged();

						if (loadListener != null) {
							loadListener.onLoadComplete(null, history.getTitle(), history.getURL(), history.getParentURL(), items);
						}

						currentURL = history.getURL();
						currentName = history.getTitle();

						listView.setSelectionFromTop(firstVisiblePosition, firstVisiblePositionOffset);

						String endMsg = "goBack onPostExecute END : " + (System.currentTimeMillis() - goBackT0);
					}

					@Override
					public void runInBackground() {
						String startMsg = "goBack doInBackground START : " + (System.currentTimeMillis() - goBackT0);
						items = history.getItems();
						if(items != null && isSafe()) {
							// Sorts the list held by the history entry in place, so the entry
							// keeps the new order.
							sort(listClient.getType(), folderInfo, items);
						}

						String endMsg = "goBack doInBackground END : " + (System.currentTimeMillis() - goBackT0);
					}
				});
			} else {
				if (fullAdapter == null) {
					fullAdapter = new ItemAdapter(history.getItems());
				} else {
					fullAdapter.setItems(history.getItems());
				}

				if (currentAdapter != fullAdapter)
					listView.setAdapter(fullAdapter);
				else
					fullAdapter.notifyDataSetChanged();

				if (loadListener != null)
					loadListener.onLoadComplete(null, history.getTitle(), history.getURL(), history.getParentURL(), history.getItems());

				currentURL = history.getURL();
				currentName = history.getTitle();
				listView.setSelectionFromTop(firstVisiblePosition, firstVisiblePositionOffset);
			}
		} else {
			lastFocusItem = history.getFocusPosition();
			firstVisiblePosition = history.getFirstPosition();
			firstVisiblePositionOffset = history.getFirstPositionOffset();
			Logger.logError(TAG, "goBack2 : " + history.getTitle() + " " + firstVisiblePosition + " " + firstVisiblePositionOffset);
			getFileList(history.getURL(), history.getTitle(), false, new OnLoadCompleteListener() {
				@Override
				public boolean onItemLoaded(ItemSource src, FileItem fileInfo) {
					if (loadListener != null)
						return loadListener.onItemLoaded(src, fileInfo);
					return false;
				}

				@Override
				public void onLoadComplete(ItemSource src, String currentName, String currentURL, String title, List<FileItem> items) {
					Logger.logError(TAG, "goBack onComplete : " + history.getFirstPosition() + " " + history.getFirstPositionOffset());
					if (loadListener != null)
						loadListener.onLoadComplete(src, history.getTitle(), history.getURL(), history.getParentURL(), items);
				}

				@Override
				public void onLoadStart(ItemSource itemSrc, String title) {
					if(loadListener != null)
						loadListener.onLoadStart(itemSrc, title);
				}

				@Override
				public void onLoadError(ItemSource itemSrc, String filePath, String url, int errorNo, String errorString) {
					if(loadListener != null) {
						loadListener.onLoadError(itemSrc, filePath, url, errorNo, errorString);
					}
				}
			});
		}
	}

	/**
	 * Returning true consumes the key. Edit mode is left first, then history is walked back; only
	 * at the first level does the base class handle the press.
	 */
	@Override
	public boolean onBackPressed() {
		Logger.logError(TAG, "onBackPressed : ");
		if(isSafe() == false)
			return true;

		if(getEditMode() == true) {
			setEditMode(false);
			hideActionBar();

			return true;
		}

		if (canGoBack() == false) {
			super.onBackPressed();
			return false;
		}

		goBack();

		return true;
	}

	/**
	 * Opens a remote file by downloading it to "<external cache>/tmp/<name>" and handing the copy
	 * to doActionView. A file already at that path is opened as it is, without downloading again.
	 * The list is disabled and shows a loading view from setup to teardown.
	 */
	public void openNetFile(final FileItem netFileItem) {
		String localURL = String.format("%s/tmp/%s", getContext().getExternalCacheDir().getPath(), netFileItem.getName());
		Logger.logError(TAG, "openNetFile : " + localURL);

		File localFile = new File(localURL);
		File tmpFolder = new File(getContext().getExternalCacheDir(), "tmp");
		// A name containing "../" can resolve outside the tmp folder; such items are not opened at
		// all.
		if(isInsideFolder(tmpFolder, localFile) == false) {
			return;
		}
		if(localFile.exists()) {
			doActionView(localURL, netFileItem.getType());
			return;
		}

		final String finalLocalURL = localURL;

		FileDownloader downloader = new FileDownloader(getContext(), localURL, localURL, netFileItem.getSize(), netFileItem.getURL());
		downloader.start(new FileDownloader.DownloadListener2() {
			@Override
			public void onConnect(final FileDownloader fd, URLResponse response) {
				Logger.logError(TAG, "onConnect");
			}

			@Override
			public void onReceive(final FileDownloader fd, byte[] buffer) {

			}

			@Override
			public void onSetup(final FileDownloader fd) {
				Logger.logError(TAG, "onSetup");
				listView.setEnabled(false);
				listView.showLoading();
			}

			@Override
			public void onComplete(final FileDownloader fd) {
				Logger.logError(TAG, "onComplete");
				doActionView(finalLocalURL, netFileItem.getType());
			}

			@Override
			public void onTearDown(final FileDownloader fd) {
				Logger.logError(TAG, "onTearDown");
				listView.setEnabled(true);
				listView.hideLoading();
			}

			@Override
			public void onError(final FileDownloader fd, String url, int error, String message) {
				Util.showAlert(getFragmentActivity(), message);
			}
		});

	}

	/**
	 * Compares canonical paths with a trailing separator. For example, "/c/tmp/a" is inside
	 * "/c/tmp", but "/c/tmpx/a" is not, even though the strings share a prefix. If either path
	 * cannot be resolved, the answer is false.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Creates the list's dependencies, wires up the list and its buttons, restores saved state and
	 * registers the two broadcast receivers. The order matters: fileHistory, dbController and
	 * thumbnailCache must exist before any load, and the initial URL is loaded last.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		dbController = DatabaseController.getInstance(getContext());
		thumbnailCache = new HashMap<String, String>();

		String path = AppSettings2.getMediaInfoCachePath(getContext());
		File dir = new File(path);
		// Makes sure the media info cache folder exists before any fetcher is created.
		dir.mkdirs();
		fileHistory = new FileHistoryView(getContext());
		listView = (NetListView)view.findViewById(R.id.net_list_view);
		deleteButton = (Button)view.findViewById(R.id.btn_del);
		selectAllButton = (ImageButton)view.findViewById(R.id.btn_all_select);
		actionBar = view.findViewById(R.id.action_bottom_bar);

		// The "list" setting gives view type 0; anything else gives 1, which bind treats as the
		// grid layout.
		if("list".equals(AppSettings.getListViewType(getContext()))) {
			listView.setViewType(0);
		} else {
			listView.setViewType(1);
		}

		listView.setOnRefreshListener(new NetListView.RefreshListener() {
			@Override
			public void onRefresh(View view) {
				reload();
			}
		});

		// Builds the swipe buttons for a row. "Delete" is left out when the item's type is one of
		// the nine listed values; "More" is always added and opens the row's context menu.
		listView.setOnInstantiateUnderlayButtonListener(new NetListView.UnderlayButtonListener() {
			@Override
			public void onInstantiate(SwipeButtonHelper helper, RecyclerView.ViewHolder viewHolder, List<SwipeButtonHelper.UnderlayButton> buttons) {
				final FileItem item = currentAdapter.getItem(viewHolder.getAdapterPosition());
				Logger.logError(TAG, "getAdapterPosition : " + viewHolder.getAdapterPosition() + " " + item.getName());

				int t = item.getType();
				if(t != 1376256 &&
						t != 1114112 &&
						t != 1245184 &&
						t != 458752 &&
						t != 1638400 &&
						t != 720896 &&
						t != 851968 &&
						t != 589824 &&
						t != 983040) {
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
							}));
				}

				buttons.add(new SwipeButtonHelper.UnderlayButton(
						getContext(),
						getString(R.string.more),
						0,
						Color.parseColor("#C8C6CD"),
						new SwipeButtonHelper.UnderlayClickListener() {
							@Override
							public void onClick(int pos) {
								RecyclerView.ViewHolder holder = listView.findViewHolder(pos);
								if (holder != null) {
									listView.showContextMenuForChild(holder.itemView);
								}
							}
						}));
			}
		});

		listView.setOnItemClickListener(new NetListView.ItemClickListener() {
			@Override
			public boolean onItemClick(View view, int position, long id) {
				// In edit mode a tap toggles the row's check instead of opening the item.
				if(getEditMode()) {
					NetListItemView itemView = (NetListItemView)view;
					boolean checked = !itemView.isChecked();
					itemView.setChecked(checked);
					setSelect(position, checked);
				} else {
					BaseListFragment.this.onItemClick(position, view, loadListener);
				}
				return false;
			}
		});

		setOnEditModeListener(new OnEditModeListener() {
			@Override
			public void onEditModeChanged() {
				if(getEditMode())
					showActionBar();
				else
					hideActionBar();
			}
		});

		setOnSelectAllListener(new OnSelectAllListener() {
			@Override
			public void onSelectAll(boolean selectAll) {
				selectAllButton.setSelected(selectAll);
			}
		});

		// The delete button uses the app's accent colour.
		int color = AppSettings2.getAccentColor(getFragmentActivity());
		deleteButton.setTextColor(color);
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getEditMode()) {
					if(isSelectionAll())
						selectAll(false);
					else
						selectAll(true);
				}
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = getString(R.string.app_name);
				String comment = getString(R.string.select_delete_comment);

				Util.showAlert(getFragmentActivity(), title, comment, getString(R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// If removeFiles throws, edit mode stays on so the selection is not
							// lost.
							removeFiles();
						} catch (FileUtils.FileOpException e) {
							AppSettings2.showFileOpError(getContext());
							return;
						}
						hideActionBar();
						setEditMode(false);
					}
				}, getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			}
		});

		// Rebuilds the history from entries "h_s_0" up to "h_s_<count-1>" and reloads the last one
		// without adding history. The reload is handed to the handler so it runs after view
		// creation has finished.
		if(savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			currentName = savedInstanceState.getString("currentName");
			sortType = savedInstanceState.getInt("sort");
			rootURL = savedInstanceState.getString("rootURL");
			currentURL = savedInstanceState.getString("currentURL");

			lastFocusItem = savedInstanceState.getInt("lastFocusItem");
			firstVisiblePosition = savedInstanceState.getInt("firstVisiblePosition");
			firstVisiblePositionOffset = savedInstanceState.getInt("firstVisiblePositionOffset");

			int count = savedInstanceState.getInt("historyCount");
			FileHistoryView.HistoryInfo info = null;
			for ( int i = 0; i < count; i++) {
				info = savedInstanceState.getParcelable(String.format("h_s_%d", i));
				fileHistory.addHistoryView(info);
			}

			if(info != null) {
				final FileHistoryView.HistoryInfo info2 = info;
				handler.execute(new Runnable() {

					@Override
					public void run() {
						if(getUserVisibleHint() == true)
							setActionBarTitle(info2.getTitle());
						getFileList(info2.getURL(), info2.getTitle(), false, loadListener);
					}
				});
			}
		}

		refreshReceiver = new BroadCastReceiverEx();
		refreshReceiver.setReceiverListener(new BroadCastReceiverEx.ReceiverListener() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if(isSafe() == false)
					return;

				// The broadcast's "reload" and "resort" extras both default to true. A reload
				// fetches the folder again, while refresh only re-binds and optionally re-sorts.
				boolean isReload = intent.getBooleanExtra("reload", true);
				boolean isReSort = intent.getBooleanExtra("resort", true);
				if(isReload == true)
					reload();
				else
					refresh(isReSort);
			}

		});

		IntentFilter intentFilter = new IntentFilter("com.peldavo.nplayer.action.refresh");
		getFragmentActivity().registerReceiver(refreshReceiver, intentFilter);

		clearCacheReceiver = new BroadCastReceiverEx();
		clearCacheReceiver.setReceiverListener(new BroadCastReceiverEx.ReceiverListener() {

			@Override
			public void onReceive(Context context, Intent intent) {
				clearThumbnailCache();
			}

		});

		IntentFilter intentFilter2 = new IntentFilter("com.peldavo.nplayer.action.clearthumbnailcache");
		getFragmentActivity().registerReceiver(clearCacheReceiver, intentFilter2);

		// The URL passed to the constructor is loaded last, with a history entry.
		if(initialURL != null)
			getFileList(initialURL, null, true, loadListener);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Undoes onCreateView in reverse: drops pending handler work, unregisters both receivers,
	 * cancels the background runner and thumbnail task, stops the file observer and the load.
	 * currentAdapter is set to null so later callbacks and onResume see there is no list.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if(handler != null) {
			handler.cancelAll(null);
		}

		if(refreshReceiver != null) {
			getFragmentActivity().unregisterReceiver(refreshReceiver);

			refreshReceiver = null;
		}

		if(clearCacheReceiver != null) {
			getFragmentActivity().unregisterReceiver(clearCacheReceiver);
			clearCacheReceiver = null;
		}

		if(asyncRunner != null) {
			asyncRunner.cancel(true);
			asyncRunner = null;
			Logger.logError(TAG, "onDestroyView doAsyncTask cancel");
		}

		currentAdapter = null;
		if(thumbnailTask != null) {
			thumbnailTask.cancel(true);
			thumbnailTask = null;
		}

		stopFileObserver();
		cancel();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Acts on a tapped row. Before acting it stores the focus and scroll position so the list can
	 * return there later. Media types go to the player or the video info page, type 7 opens the
	 * image viewer, type 1 is played as a playlist entry or opened as a file, and locked folders
	 * ask for authentication.
	 */
	public void onItemClick(int index, View view, OnLoadCompleteListener loadListener) {
		double t0 = System.currentTimeMillis();
		ItemAdapter adapter = (ItemAdapter)listView.getRecyclerAdapter();
		// Ignores taps at positions beyond the adapter, which can happen when a tap arrives after
		// the listing changed.
		if(adapter.getItemCount() <= index)
			return;

		FileItem item =
				adapter.getItem(index);

		adapter.setFocusPosition(index);
		lastFocusItem = index;
		firstVisiblePosition = listView.getFirstVisiblePosition();
		firstVisiblePositionOffset = listView.getFirstItemOffsetTop();
		String itemURL = item.getURL();
		int fileType = item.getType();
		String fileName = item.getDisplayName();

		Logger.logError(TAG, "onItemClick : " + getType() + " " + fileType + " " + fileName + " " + itemURL);
		if( fileType == 5 ||
				fileType == 3 ||
				fileType == 9 ||
				fileType == 11) {
			if(getFragmentActivity() == null) {
				return;
			}

			NPlayerApplication player = (NPlayerApplication)getFragmentActivity().getApplication();
			// From a target SDK of O on, a type 5 item opens the video info page when this
			// fragment is on the stack, the device is not a TV and video info is on. That page's
			// playlist is built with detectAllFiles, so it is not shuffled.
			if(getContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
				if (fileType == 5 && isStackFragment() &&
						Util.is_gtv_device_type_tv(getFragmentActivity()) == false && AppSettings.isShowVideoInfo(getFragmentActivity())) {
					MediaPlayerPlayList playList = makeMediaPlayerPlayList(adapter.getItems(), subtitleItems, folderInfo.getURL(),
							itemURL, true);
					if (playList == null)
						return;

					push(new VideoInfoPageFragment(playList, folderInfo.getURL(), getTagId()));
				} else {
					MediaPlayerPlayList playList = makeMediaPlayerPlayList(adapter.getItems(), subtitleItems, folderInfo.getURL(),
							itemURL, false);
					if (playList == null)
						return;

					player.playMediaList(getFragmentActivity(), playList, folderInfo.getURL(), 4096);
				}
			} else {
				MediaPlayerPlayList playList = makeMediaPlayerPlayList(adapter.getItems(), subtitleItems, folderInfo.getURL(),
						itemURL, false);
				if (playList == null)
					return;

				if (fileType == 5 && AppSettings.isShowVideoInfo(getFragmentActivity())) {
					push(new VideoInfoPageFragment(playList, folderInfo.getURL(), getTagId()));
				} else {
					// Whether the popup window intent carries data decides the popup flag passed
					// to the player.
					Intent popupWindowIntent = StandOutWindow.getShowIntent(getFragmentActivity(), PopupVideoWindowV2.class, 0);
					Uri popupWindowUri = popupWindowIntent.getData();
					player.playMediaListInPopup(getFragmentActivity(), playList, playList.getCurrentItem(), folderInfo.getURL(),
							popupWindowUri != null, 4096);
				}
			}
		} else if(fileType == 7) {
			Intent listIntent = getPlayListIntent(adapter.getItems(), subtitleItems, folderInfo.getURL(),
					itemURL);
			if(listIntent != null) {
				listIntent.setClass(getFragmentActivity(), ImageViewerActivity.class);
				startActivity(listIntent);
			}
		} else if(fileType == 1) {
			int size=fileHistory.getCount();

			if(size > 1) {
				FileHistoryView.HistoryInfo info = fileHistory.getHistoryInfo(size-1);

				if(isPlaylistURL(info.getURL())) {
					MediaPlayerPlayList playList = makeMediaPlayerPlayList(adapter.getItems(), subtitleItems, folderInfo.getURL(),
							itemURL, false);
					if (playList == null)
						return;

					if(getFragmentActivity() == null) {
						return;
					}

					NPlayerApplication player = (NPlayerApplication)getFragmentActivity().getApplication();
					player.playMediaList(getFragmentActivity(), playList, folderInfo.getURL(), 4096);

					return;
				}
			}

			if(item.getURL().startsWith("file://")) {
				doActionView(item.getURL(), item.getType());
			} else {
				openNetFile(item);
			}
		} else if(FileItem.isFolder(fileType)) {
			final FileConfig config = dbController.getFolderInfo(item.getURL());
			// Only locked folders are handled here: with lock authentication turned on the lock
			// manager asks, otherwise the password dialog closes once the typed password matches
			// the stored one.
			if(config != null && config.isLocked()) {
				if(AppSettings.isUseLockAuth(getFragmentActivity()) && AppSettings2.getLockManager(getFragmentActivity().getTaskId()).isEnabled()) {
					AppSettings2.getLockManager(getFragmentActivity().getTaskId()).authenticate(getFragmentActivity(), getFragmentManager(), new AppSettings2.AuthCallback() {
						@Override
						public void onResult(boolean ret) {
						}
					});
				} else {
					new InputPasswordDialog(getFragmentActivity(), new InputPasswordDialog.PasswordEnteredListener() {
						@Override
						public void onPasswordEntered(InputPasswordDialog dialog, String password) {
							if (config.getPassword().compareTo(password) == 0) {
								dialog.dismiss();
							} else {
								Util.showAlert(getFragmentActivity(), getContext().getString(R.string.incorrect_password));
							}
						}
					}).show();
				}
			}
		}
	}

	/**
	 * Installs an APK through the FileProvider content URI with a read grant, which Android N and
	 * later require instead of file URIs.
	 */
	public void installApk(File f) {
		Uri apkUri = FileProvider.getUriForFile(getFragmentActivity(), "com.peldavo.nplayer.pro.fileprovider", f);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}

	/**
	 * True if the URL already names a MIME type via "_mime-type_=" or its file name ends in pls,
	 * cue or m3u (case-insensitive). The result depends only on those checks.
	 */
	public boolean isPlaylistURL(String streamURL) {
		boolean mimeTypeSpecified;
		mimeTypeSpecified = streamURL.indexOf("_mime-type_=") != -1 ? true : false;
		if(mimeTypeSpecified == false) {
			String fileName = Util.getFileName(streamURL);
			if(fileName != null && fileName.length() > 0) {
				String extension = Util.getFileExtenstion(fileName);
				if(extension != null) {
					boolean urlHasQeury = streamURL.indexOf("?") != -1;
					if(extension.equalsIgnoreCase("pls") == true) {
						streamURL += (urlHasQeury == true ? "&" : "?");
						streamURL += "_mime-type_=audio/x-scpls";
						return true;
					} else if(extension.equalsIgnoreCase("cue") == true) {
						streamURL += (urlHasQeury == true ? "&" : "?");
						streamURL += "_mime-type_=application/x-cue";
						return true;
					} else if(extension.equalsIgnoreCase("m3u") == true) {
						streamURL += (urlHasQeury == true ? "&" : "?");
						streamURL += "_mime-type_=application/x-mpegurl";
						return true;
					}
				}
			}
		}

		return mimeTypeSpecified;
	}


	/**
	 * Plays a playlist file (pls, cue, m3u). If the URL has no "_mime-type_=" hint, one is
	 * appended: "list.m3u" becomes "list.m3u?_mime-type_=application/x-mpegurl", and a URL that
	 * already has a query gets "&" instead of "?". The entries are enumerated and played from the
	 * first one, with the URL without the hint passed to the player as the folder.
	 */
	public void doPlaylistURL(String streamURL) {
		final String playlistURL = streamURL;
		boolean mimeTypeSpecified;
		mimeTypeSpecified = streamURL.indexOf("_mime-type_=") != -1 ? true : false;
		if(mimeTypeSpecified == false) {
			String fileName = Util.getFileName(streamURL);
			if(fileName != null && fileName.length() > 0) {
				String extension = Util.getFileExtenstion(fileName);
				if(extension != null) {
					boolean urlHasQeury = streamURL.indexOf("?") != -1;
					if(extension.equalsIgnoreCase("pls") == true) {
						streamURL += (urlHasQeury == true ? "&" : "?");
						streamURL += "_mime-type_=audio/x-scpls";
					} else if(extension.equalsIgnoreCase("cue") == true) {
						streamURL += (urlHasQeury == true ? "&" : "?");
						streamURL += "_mime-type_=application/x-cue";
					} else if(extension.equalsIgnoreCase("m3u") == true) {
						streamURL += (urlHasQeury == true ? "&" : "?");
						streamURL += "_mime-type_=application/x-mpegurl";
					}
				}
			}
		}

		final NetItemSource netItemSrc = new NetItemSource(getContext(), streamURL);
		netItemSrc.setWritable(false);
		netItemSrc.enumerate(streamURL, new ItemSource.EnumerateListener() {
			private ArrayList<FileItem> playlistItems = new ArrayList<FileItem>();
			private ArrayList<FileItem> subtitleItems = new ArrayList<FileItem>();

			@Override
			public void onItem(ItemSource mSrc, String url) {
				FileItem item = new FileItem(url);
				int type = item.getType();

				if(type == 1) {
					// Type 1 entries are retyped to 11. Since the first entry's type decides the
					// filter, a list that starts with such an entry plays only type 11 items.
					item.setType(11);
				}

				// Type 9 entries are also kept as the subtitle source for the other entries.
				if(type == 9) {
					subtitleItems.add(item);
				}
				playlistItems.add(item);
			}

			@Override
			public void onFinish(ItemSource mSrc) {
				synchronized (BaseListFragment.this) {
					if (handler != null) {
						handler.execute(new Runnable() {

							@Override
							public void run() {
								listView.stopRefreshing();
							}
						});
					}
				}
			}


			@Override
			public void onStart(ItemSource mSrc) {
				synchronized (BaseListFragment.this) {
					if (handler != null) {
						handler.execute(new Runnable() {

							@Override
							public void run() {
								listView.startRefreshing();
							}
						});
					}
				}
			}


			@Override
			public void onError(final ItemSource mSrc, final String url, final int errorNo, final String errorString) {
				synchronized (BaseListFragment.this) {
					if (handler != null) {
						handler.execute(new Runnable() {

							@Override
							public void run() {
								String msg = String.format("%s:%d(%s)", url, errorNo, errorString);
								Util.showAlert(getContext(), msg);
							}
						});
					}
				}
			}

			@Override
			public void onComplete(ItemSource mSrc) {
				// An empty playlist file is ignored without a message.
				if (playlistItems.size() > 0) {
					final MediaPlayerPlayList playList = getPlayListToMediaPlayerPlayList(playlistItems, subtitleItems,
							playlistItems.get(0).getURL(), null);
					if (playList != null) {
						synchronized (BaseListFragment.this) {
							if (handler != null) {
								handler.execute(new Runnable() {
									@Override
									public void run() {
										if (isSafe() == true) {
											NPlayerApplication nPlayerApplication = (NPlayerApplication)getFragmentActivity().getApplication();
											nPlayerApplication.playMediaList(getFragmentActivity(), playList, playlistURL, 4096);
										}
									}
								});
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Plays an item in the context of its folder. With no folder URL, a one-item playlist is built
	 * from originURL and played directly. Otherwise the folder is enumerated and
	 * PlaylistLoadListener starts playback. A disabled list means another operation is running, so
	 * the call does nothing.
	 */
	public void doPlay(String itemName, String url, String originURL, int fileType) {
		if (url == null || url.length() == 0) {
			if(getFragmentActivity() == null)
				return;

			NPlayerApplication player = (NPlayerApplication)getFragmentActivity().getApplication();

			ArrayList<FileItem> itemList = new ArrayList<FileItem>();

			FileItem item = new FileItem();
			item.setName(itemName);
			item.setURL(originURL);
			item.setType(fileType);
			itemList.add(item);

			MediaPlayerPlayList playList = makeMediaPlayerPlayList(itemList, null, url,
					originURL, false);
			if (playList == null)
				return;

			player.playMediaList(getFragmentActivity(), playList, url, 4096);
			return;
		}

		if(listView.isEnabled() == false)
			return;

		ItemSource playItemSrc = createClient(url);
		if(playItemSrc == null)
			return;

		playItemSrc.setWritable(false);
		playItemSrc.enumerate(url, new PlaylistLoadListener(this, url, originURL));
	}

	/**
	 * Only works when the hosting activity is a MainActivity.
	 */
	protected void doDownload(String backupURL, ArrayList<FileItem> itemList, String savePath) {
		((MainActivity)getFragmentActivity()).startDownload(backupURL, itemList, savePath);
	}

	/**
	 * Re-attaches the query listener removed in onPause, then, through the handler, re-binds the
	 * list, restores the saved scroll position and either reopens the search with the saved query
	 * or collapses it. The position values are copied first so that changes made before the
	 * runnable runs do not alter what gets restored.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Logger.logError(TAG, "onResume : ");
		if(searchView != null) {
			searchView.setOnQueryTextListener(queryListener);
		}

		int focus = lastFocusItem;
		int position = firstVisiblePosition;
		int positionOffset = firstVisiblePositionOffset;
		final int savedFocus = focus;
		final int savedPosition = position;
		final int savedOffset = positionOffset;
		if(currentAdapter != null) {
			handler.execute(new Runnable() {
				@Override
				public void run() {
					if (isSafe() == false)
						return;

					lastFocusItem = savedFocus;
					firstVisiblePosition = savedPosition;
					firstVisiblePositionOffset = savedOffset;
					if (currentAdapter != null) {

						currentAdapter.notifyDataSetChanged();
						listView.setSelectionFromTop(savedPosition, savedOffset);
						Logger.logError(TAG, "onResume : " + savedPosition + " " + savedOffset);
					}
					String msg;
					if (currentAdapter != fullAdapter) {
						if (searchView != null) {
							handler.execute(new Runnable() {
								@Override
								public void run() {
									MenuItem searchItem = searchMenuItem;
									if (searchQuery != null && searchQuery.length() > 0) {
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
						msg = "검색 활성화 " + searchQuery;
					} else {
						if(searchMenuItem != null)
							searchMenuItem.collapseActionView();
						if(searchView != null)
							searchView.setQuery("", false);
						msg = "검색 비활성화 ";
					}
					Logger.logError(TAG, msg);
				}
			});
		}
		// Thumbnails are started here only while no list has been requested; after the first load,
		// getFileList's cancel-and-restart decides when they run.
		if (currentAdapter != null && fileListRequested == false) {
			requestThumbnailFetch(currentURL, currentAdapter.getItems());
		}
	}

	/**
	 * The query listener is removed before the search collapses, so the collapse's text reset does
	 * not filter the list. The scroll position is saved for onResume and onSaveInstanceState.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(listView == null)
			return;

		if(searchView != null) {
			searchView.setOnQueryTextListener(null);
		}

		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
			searchMenuItem.collapseActionView();

		cancelThumbnailFetch();

		firstVisiblePosition = listView.getFirstVisiblePosition();
		firstVisiblePositionOffset = listView.getFirstItemOffsetTop();
		Logger.logError(TAG, "onPause " + firstVisiblePosition + " " + firstVisiblePositionOffset);
	}

	/**
	 * Each history entry is stored as a parcelable under "h_s_<i>" next to "historyCount", which
	 * onCreateView uses to rebuild the history in order.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("title", title);
		outState.putString("currentName", currentName);
		outState.putInt("sort", sortType);
		outState.putString("rootURL", rootURL);
		outState.putString("currentURL", currentURL);

		outState.putInt("historyCount", fileHistory.getCount());
		int count = fileHistory.getCount();
		for ( int i = 0; i < count; i++) {
			FileHistoryView.HistoryInfo info = fileHistory.getHistoryInfo(i);

			outState.putParcelable(String.format("h_s_%d", i), info);
		}

		outState.putInt("lastFocusItem", lastFocusItem);
		outState.putInt("firstVisiblePosition", firstVisiblePosition);
		outState.putInt("firstVisiblePositionOffset", firstVisiblePositionOffset);
	}

	/**
	 * Any old selection is discarded and a new empty map is created on entry, so each edit session
	 * starts with nothing checked. On entry the list switches mode before the listener shows the
	 * action bar; on exit the listener hides it before the list switches back. currentAdapter must
	 * not be null here.
	 */
	public void setEditMode(final boolean editMode) {
		this.editMode = editMode;
		if(checkItems != null) {
			checkItems.clear();
			checkItems = null;
		}

		if(this.editMode) {
			listView.enterEditMode();

			checkItems = new HashMap<Integer, CheckedItem>();
			if(mEditModeListener != null)
				mEditModeListener.onEditModeChanged();
		}
		else {
			if(mEditModeListener != null)
				mEditModeListener.onEditModeChanged();

			listView.exitEditMode();
		}

		currentAdapter.notifyDataSetChanged();
	}

	protected void showActionBar() {
		if(actionBar != null)
			actionBar.setVisibility(View.VISIBLE);
	}

	protected void hideActionBar() {
		if(actionBar != null)
			actionBar.setVisibility(View.GONE);
	}

	protected void setOnLoadCompleteListener(OnLoadCompleteListener loadListener) {
		this.loadListener = loadListener;
	}

	/**
	 * Row holder that binds one FileItem: it sizes the icon for grid mode, restores checks in edit
	 * mode, marks unplayed new media, colours the recent-play entry, shows a cached thumbnail and
	 * forwards context-menu creation to the fragment's listener.
	 */
	public class ItemViewHolder extends NetListView.NetItemHolder implements View.OnCreateContextMenuListener {
		private NetListItemView listItem;
		public ItemViewHolder(NetListView parent, NetListItemView v) {
			super(parent, v);
			this.listItem = v;
			listItem.setOnCreateContextMenuListener(this);
		}

		@Override
		public void bind(FileItem item, final int position) {
			super.bind(item, position);
			// In grid mode the icon width is the size setting scaled so 100 gives 170 dp, and the
			// height follows the "w:h" style. Example: setting 100 at density 2 gives 340 px wide,
			// and style "16:9" gives 340 * 9 / 16 = 191 px tall.
			if (listView.getViewType() == 1) {
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
				float density = metrics.density;
				float wid = AppSettings.getGridIconSize(getContext());
				wid = wid / 100 * 170;
				String styleString = AppSettings.getGridItemStyle(getContext());
				String[] sizeSpilts = styleString.split(":");

				float width = Integer.valueOf(sizeSpilts[0]);
				float height = Integer.valueOf(sizeSpilts[1]);

				ViewGroup.LayoutParams layoutParams = listItem.getIconLayout().getLayoutParams();
				layoutParams.width = (int) (wid * density);
				layoutParams.height = (int) (layoutParams.width * (height / width));
				Logger.logError(TAG, "onCreateViewHolder : " + layoutParams.width + " " + layoutParams.height + " " + styleString);
				listItem.getIconLayout().setLayoutParams(layoutParams);
			} else {
				listItem.setIconStyle(AppSettings.getListIconStyle(getContext()));
			}

			// The tag carries the position so the focus listener can record which row gained
			// focus.
			listItem.setTag(position);
			listItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					Integer index = (Integer) view.getTag();

					if (getUserVisibleHint() == false) {
						return;
					}

					if (hasFocus == true)
						if (hasFocus == true) {
							lastFocusItem = index;
							String msg = "has Focus :" + lastFocusItem;
						}
				}
			});

			int fileType = item.getType();
			String fileName = item.getName();
			long bytes = item.getSize();
			String dateLastModified = item.getDate();
			long lastModified = Util.convertDateStringToInteger(dateLastModified);
			boolean isFileExisting = true;
			boolean isLocked = false;
			// Audio and video modified within the configured number of days and never played are
			// marked as new by passing false below. Example: 3 days is a threshold of 259200000
			// ms. An unparsable date (-1) never counts as new.
			if (fileType == 3 || fileType == 5) {
				long fileTimeThreshold = SettingManager.getNewFileRefTime(getContext()) * 86400000;

				if (lastModified != -1 && (System.currentTimeMillis() - lastModified) < fileTimeThreshold) {
					PlaybackConfig playbackConfig = PlaybackConfigCache.getInstance().get(item.getURL());
					if (playbackConfig != null && playbackConfig.getPlayCount() > 0)
						isFileExisting = true;
					else
						isFileExisting = false;
				}
			}

			// Checks come from checkItems only in edit mode; recycled rows are always reset so a
			// stale check cannot show.
			if (editMode == true) {
				if (checkItems != null) {
					CheckedItem checkItem = checkItems.get(position);

					if (checkItem != null) {
						listItem.setChecked(checkItem.checked);
					} else {
						listItem.setChecked(false);
					}
				}
			} else {
				listItem.setChecked(false);
			}

			listItem.getImageInfo().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listView.isEnabled() == false)
						return;

					if (mItemInfoClickListener != null) {
						mItemInfoClickListener.onItemInfoClick(listItem, position, 0);
					}

				}
			});

			PlaybackConfig playbackConfig = null;
			// For type 5 the config is looked up by hash first, then by URL. A URL entry with a
			// linked key is replaced by the config it links to, one level deep.
			if (fileType == 5) {
				String fileHash = item.getHash();
				if (fileHash != null) {
					playbackConfig = PlaybackConfigCache.getInstance().get(fileHash);
				}

				if (playbackConfig == null) {
					playbackConfig = PlaybackConfigCache.getInstance().get(item.getURL());
					if (playbackConfig != null && playbackConfig.getLinkedKey() != null) {
						PlaybackConfig parentConfig = PlaybackConfigCache.getInstance().get(playbackConfig.getLinkedKey());
						if (parentConfig != null)
							playbackConfig = parentConfig;
					}
				}
			} else if (FileItem.isFolder(fileType)) {
				// Logs the fragment's state when the database controller is missing, which helps
				// diagnose binds after the view was torn down.
				if (dbController == null) {
					Logger.logError(TAG, "isAdd : " + isAdded() + " getActivity : " + getActivity() + " getContext : " + getContext());
					if (getContext() != null)
						Logger.logError(TAG, "DBCtrl : " + DatabaseController.getInstance(getContext()));
				}

				FileConfig config = dbController.getFolderInfo(item.getURL());
				if (config != null) {
					isLocked = config.isLocked();
				}
			}

			listItem.setFileInfo(item.getURL(), fileName, fileType, bytes, dateLastModified, playbackConfig, isFileExisting, isLocked);
			listItem.setNameColor(AppSettings2.getTextColor(getContext()));
			// The accent colour marks the entry whose display name matches the folder's
			// recent-play name.
			if (recentPlayHighlightEnabled && (fileType == 5
					|| fileType == 3
					|| fileType == 1
					|| FileItem.isFolder(fileType))) {
				if (folderInfo != null) {
					if (onRecentPlayInfoHighlight(item, folderInfo) == true)
						listItem.setNameColor(AppSettings2.getAccentColor(getContext()));
				}
			}

			if (SettingManager.isShowThumbnail(getContext()) && (fileType == 5
					|| fileType == 3
					|| fileType == 7)) {

				// thumbnailCache is tried first, then MediaInfoCache, preferring the specific
				// thumbnail path over the default one.
				String thumbnailUrl = thumbnailCache.get(item.getURL());
				if (thumbnailUrl == null) {
					MediaInfo2 mediaInfo = MediaInfoCache.getInstance().get(item.getURL());
					if (mediaInfo != null) {
						thumbnailUrl = mediaInfo.getThumbnailPath();
						if (thumbnailUrl == null) {
							thumbnailUrl = mediaInfo.getDefaultThumbnailPath();
						}
					}
				}

				if (thumbnailUrl != null && thumbnailUrl.length() > 0)
					listItem.setThumbnailImage(thumbnailUrl);
			}

			// Focus is restored on the saved row only while this fragment is visible and no search
			// query is set.
			if (position == lastFocusItem && getUserVisibleHint() == true) {
				if (searchQuery == null)
					this.listItem.requestFocus();
				Logger.logError(TAG, "requestFocus : " + position + " " + getUserVisibleHint());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if(contextMenuListener != null)
				contextMenuListener.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	/**
	 * Adapter over a FileItem list it does not copy: sorting or editing that list changes what it
	 * shows once notified. It also keeps the focused position.
	 */
	public class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
		private List<FileItem> items;
		private int focusPosition;
		public ItemAdapter(List<FileItem> items) {
			this.items = items;
		}

		public FileItem getItem(int position) {
			return items.get(position);
		}

		public List<FileItem> getItems() {
			return items;
		}

		public int getFocusPosition() {
			return focusPosition;
		}

		/**
		 * Keeps the fragment's lastFocusItem in step, so bind's focus restore uses the same row.
		 */
		public void setFocusPosition(int position) {
			this.focusPosition = position;
			lastFocusItem = position;
		}

		@Override
		public void onBindViewHolder(final ItemViewHolder holder, final int position) {
			final int viewType = listView.getViewType();
			final FileItem item = items.get(position);
			holder.bind(item, position);
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			NetListItemView listItem = new NetListItemView(parent.getContext(), listView.getViewType(), AppSettings.getListIconStyle(getContext()));
			ItemViewHolder holder;

			listItem.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			holder = new ItemViewHolder(listView, listItem);
			return holder;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Only swaps the list reference; callers must notify the adapter themselves.
		 */
		public void setItems(List<FileItem> items1) {
			if (items == items1)
				return;

			items = items1;
		}
	}

	public  void setOnCreateContextMenuListener(android.view.View.OnCreateContextMenuListener listener) {
		contextMenuListener = listener;
	}

	/**
	 * Re-binds the current list after re-reading the folder settings from the database, and
	 * re-sorts in place first when resort is true. Nothing happens while no adapter is set, since
	 * instanceof is false for null.
	 */
	public void refresh(boolean resort) {
		ItemAdapter itemAdapter;
		if (currentAdapter instanceof ItemAdapter) {
			itemAdapter = currentAdapter;
		} else {
			return;
		}

		List<FileItem> items = itemAdapter.getItems();
		if(items == null)
			return;
		FileConfig info = getFolderInfo();
		if(info != null) {
			FileConfig tinfo = DatabaseController.getInstance(getContext()).getFolderInfo(folderInfo.getURL());
			info = tinfo;
			setFolderInfo(info);
		}

		if (resort == true)
			sort(getType(), info, items);

		currentAdapter.setItems(items);
		currentAdapter.notifyDataSetChanged();
	}

	/**
	 * Fetches the current folder again and scrolls back to the top, with no new history entry.
	 */
	public void reload() {
		lastFocusItem = 0;
		firstVisiblePosition = 0;
		firstVisiblePositionOffset = 0;
		if(currentURL != null)
			getFileList(currentURL, currentName, false, loadListener);
	}

	/**
	 * With clearAdapter false, the current scroll position is saved and the old rows stay until
	 * the new ones arrive; the file observer and delete paths use this.
	 */
	public void reload(boolean clearAdapter) {
		if (clearAdapter == false) {
			if(listView != null) {
				firstVisiblePosition = listView.getFirstVisiblePosition();
				firstVisiblePositionOffset = listView.getFirstItemOffsetTop();
			}
		}
		if(currentURL != null)
			getFileList(currentURL, currentName, false, clearAdapter, loadListener);
	}

	public void sortItemList(int sortType, int sort, List<FileItem> items, boolean keepFoldersOnTop) {
		Comparator<FileItem> comparator;
		comparator = getComparator(sort, sortType, keepFoldersOnTop);
		Collections.sort(items, comparator);
	}

	/**
	 * Sorts in place according to the source type. "net" and "Local"/"allmedia" listings use the
	 * global sort settings with the folder's overrides, but only below the first history level.
	 * "netserver" uses nameComparator, and any other type keeps the source order.
	 */
	public void sort(String type, FileConfig fileInfo, List<FileItem> items) {
		int sort;
		int sortType;
		boolean keepFoldersOnTop;

		if(getContext() == null)
			return;
		if("net".equalsIgnoreCase(type) == true && fileHistory.getCount() > 1 &&
				("recentPlayList".equalsIgnoreCase(type) == false)) { // 네트웍에 저장된 서버 접속시
			sort = AppSettings.getSort(getContext());
			sortType = AppSettings.getSortOption(getContext());
			keepFoldersOnTop = AppSettings.isKeepFoldersOnTop(getContext());

			if(fileInfo != null) {
				if(fileInfo.hasOption(FileConfig.OPTION_SORT))
					sort = fileInfo.getSort();
				if(fileInfo.hasOption(FileConfig.OPTION_SORT_TYPE))
					sortType = fileInfo.getSortType();
				if(fileInfo.hasOption(FileConfig.OPTION_FOLDERS_ON_TOP))
					keepFoldersOnTop = fileInfo.isKeepFoldersOnTop();
			}

			sortItemList(sortType, sort, items, keepFoldersOnTop);
		} else if ("allmedia".equalsIgnoreCase(type) == true || "Local".equalsIgnoreCase(type) == true) { // 로컬 폴더를 접속시
			sort = AppSettings.getSort(getContext());
			sortType = AppSettings.getSortOption(getContext());
			keepFoldersOnTop = AppSettings.isKeepFoldersOnTop(getContext());

			if(fileInfo != null) {
				if(fileInfo.hasOption(FileConfig.OPTION_SORT))
					sort = fileInfo.getSort();
				if(fileInfo.hasOption(FileConfig.OPTION_SORT_TYPE))
					sortType = fileInfo.getSortType();
				if(fileInfo.hasOption(FileConfig.OPTION_FOLDERS_ON_TOP))
					keepFoldersOnTop = fileInfo.isKeepFoldersOnTop();
			}

			if(fileHistory.getCount() <= 1) {
				return;
			}
			sortItemList(sortType, sort, items, keepFoldersOnTop);
		} else if("netserver".equalsIgnoreCase(type) == true) {
			Collections.sort(items, nameComparator);
		}
	}

	/**
	 * Deletes one item through listClient. A locked folder is left alone and the listener is not
	 * called at all. The wrapper shows a loading view, hides it on error or completion, and
	 * reloads while keeping the scroll position when the removal finishes.
	 */
	public void removeFile(FileItem file, final ItemSource.RemoveListener listener) {
		final ItemSource itemSrc = listClient;
		itemSrc.setWritable(true);
		FileItem files[] = new FileItem[1];
		if(FileItem.isFolder(file.getType())) {
			FileConfig fileInfo = dbController.getFolderInfo(file.getURL());
			if (fileInfo != null) {
				if(fileInfo.isLocked() == true)
					return;
			}
		}
		files[0] = file;
		itemSrc.remove(files, new ItemSource.RemoveListener() {
			@Override
			public void onRemove(ItemSource itemSrc, String targetUrl) {
				if(listener != null)
					listener.onRemove(itemSrc, targetUrl);
			}

			@Override
			public void onFinish(ItemSource itemSrc) {
				reload(false);
				if(listener != null)
					listener.onFinish(itemSrc);
			}

			@Override
			public void onStart(ItemSource itemSrc) {
				listView.showLoading();
				if(listener != null)
					listener.onStart(itemSrc);
			}

			@Override
			public void onError(ItemSource itemSrc, String filePath, int errorCode, String errorMsg) {
				listView.hideLoading();
				if(listener != null)
					listener.onError(itemSrc, filePath, errorCode, errorMsg);
			}

			@Override
			public void onComplete(ItemSource remoteClient) {
				listView.hideLoading();
				if(listener != null)
					listener.onComplete(remoteClient);
			}
		});
	}

	/**
	 * Deletes the checked items in selection order through listClient in one call. A locked
	 * folder's slot in the array is left null rather than filled. Progress is shown in a dialog
	 * that names each file as it is removed.
	 */
	public void removeFiles() {
		ArrayList<FileItem> items = getSelectionItemList();
		if(items == null || items.size() == 0)
			return;

		FileItem[] files = new FileItem[items.size()];
		int size = items.size();
		for(int i = 0; i < size; ++i) {
			FileItem item = items.get(i);
			if(FileItem.isFolder(item.getType())) {
				FileConfig fileInfo = dbController.getFolderInfo(item.getURL());
				if (fileInfo != null) {
					if(fileInfo.isLocked())
						continue;
				}
			}
			files[i] = item;
		}

		if(items == null || items.size() == 0)
			return;
		final ItemSource itemSrc = listClient;
		itemSrc.setWritable(true);
		itemSrc.remove(files, new ItemSource.RemoveListener() {
			private ProgressDialog progressDialog;
			private int count = 0;

			@Override
			public void onRemove(ItemSource itemSrc, String targetUrl) {
				++count;
				progressDialog.setMessage(getContext().getString(R.string.deleting_file_comment) + String.format("\r\n%s", targetUrl));
			}

			@Override
			public void onFinish(ItemSource itemSrc) {
				// The dialog reference is dropped on finish, and the list is reloaded with its
				// scroll position kept.
				progressDialog = null;
				reload(false);
			}

			@Override
			public void onStart(ItemSource itemSrc) {
				progressDialog = ProgressDialog.show(getContext(), getContext().getString(R.string.app_name), getContext().getString(R.string.deleting_file_comment));
			}

			@Override
			public void onError(ItemSource itemSrc, String filePath, int errorCode, String errorMsg) {
				progressDialog.dismiss();
				String msg = String.format("%s:%d(%s)", filePath, errorCode, errorMsg);
				Util.showAlert(getContext(), msg);
			}

			@Override
			public void onComplete(ItemSource itemSrc) {
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * Disables search and sort while in edit mode, sets up the search view to use this activity's
	 * searchable info, and tints the action icons with the main icon colour.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.findItem(R.id.action_search);

		if(item != null) {
			searchMenuItem = item;
			if (getEditMode() == true)
				item.setEnabled(false);
			else
				item.setEnabled(true);

			searchView = (SearchView) MenuItemCompat.getActionView(item);
			if (searchView != null) {
				searchView.setSubmitButtonEnabled(false);
				SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getFragmentActivity().getComponentName()));
				// The search text field gets white text and hint, with the cursor hidden.
				SearchView.SearchAutoComplete txtSearch = (SearchView.SearchAutoComplete) searchView.findViewById(androidx.transition.R.id.search_src_text);
				txtSearch.setHintTextColor(Color.WHITE);
				txtSearch.setTextColor(Color.WHITE);
				txtSearch.setCursorVisible(false);
				searchView.setOnQueryTextListener(queryListener);
			}
		}

		if ((item = menu.findItem(R.id.menu_sort)) != null) {
			if (getEditMode() == true)
				item.setEnabled(false);
			else
				item.setEnabled(true);
		}

		item = (MenuItem) menu.findItem(R.id.edit_complete);
		if (item != null) {
			Drawable shareIcon = DrawableCompat.wrap(item.getIcon());
			DrawableCompat.setTint(shareIcon, ContextCompat.getColor(getFragmentActivity(), R.color.main_icon_color));
			item.setIcon(shareIcon);
		}

		item = (MenuItem) menu.findItem(R.id.menu_selection);
		if (item != null) {
			Drawable shareIcon = DrawableCompat.wrap(item.getIcon());
			DrawableCompat.setTint(shareIcon, ContextCompat.getColor(getFragmentActivity(), R.color.main_icon_color));
			item.setIcon(shareIcon);
		}


		item = (MenuItem) menu.findItem(R.id.action_search);
		if (item != null) {
			Drawable shareIcon = DrawableCompat.wrap(item.getIcon());
			DrawableCompat.setTint(shareIcon, ContextCompat.getColor(getFragmentActivity(), R.color.main_icon_color));
			item.setIcon(shareIcon);
		}

		item = (MenuItem) menu.findItem(R.id.menu_recent_folder_play);
		if (item != null) {
			Drawable shareIcon = DrawableCompat.wrap(item.getIcon());
			DrawableCompat.setTint(shareIcon, ContextCompat.getColor(getFragmentActivity(), R.color.main_icon_color));
			item.setIcon(shareIcon);
		}

		item = (MenuItem) menu.findItem(R.id.menu_add_server);
		if (item != null) {
			Drawable shareIcon = DrawableCompat.wrap(item.getIcon());
			DrawableCompat.setTint(shareIcon, ContextCompat.getColor(getFragmentActivity(), R.color.main_icon_color));
			item.setIcon(shareIcon);
		}

		item = (MenuItem) menu.findItem(R.id.menu_more);
		if (item != null) {
			Drawable shareIcon = DrawableCompat.wrap(item.getIcon());
			DrawableCompat.setTint(shareIcon, ContextCompat.getColor(getFragmentActivity(), R.color.main_icon_color));
			item.setIcon(shareIcon);
		}

		item = (MenuItem) menu.findItem(R.id.menu_add_playlist);
		if (item != null) {
			Drawable shareIcon = DrawableCompat.wrap(item.getIcon());
			DrawableCompat.setTint(shareIcon, ContextCompat.getColor(getFragmentActivity(), R.color.main_icon_color));
			item.setIcon(shareIcon);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		listView.clearContextMenu();
	}

	/**
	 * The row position comes from the menu item's action view tag. The action runs only if the
	 * holder at that position still shows that same view, so a recycled row cannot trigger it. The
	 * lock action toggles the folder lock: unlocking needs authentication or the password, while
	 * locking sets a new password and deletes the folder's recent-play and visited records.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
		View view = item.getActionView();
		final int pos = (Integer)view.getTag();
		FragmentActivity activity;
		Logger.logError(TAG, "onContextItemSelected : " + pos);
		final RecyclerView.ViewHolder viewHolder = listView.findViewHolder(pos);
		String msg;

		if(viewHolder == null) {
			msg = "onContextItemSelected : viewHolder is null";
		} else if (viewHolder.itemView == view) {
			int curID = item.getItemId();
			final FileItem selItem = ((ItemAdapter)listView.getRecyclerAdapter()).getItem(pos);
			if (curID == R.id.download) {
				ArrayList<FileItem> items = new ArrayList<FileItem>();
				items.add(selItem);
				download(items);
			} else if (curID == R.id.open) {
				// Plays the chosen item within the current folder, so its siblings form the
				// playlist.
				doPlay(selItem.getDisplayName(), folderInfo.getURL(), selItem.getURL(), selItem.getType());
			} else if (curID == R.id.lock_folder) {
				final FileConfig fileInfo = dbController.getFolderInfo(selItem.getURL());

				if (fileInfo != null && fileInfo.isLocked()) {
					activity = getFragmentActivity();
					if (AppSettings.isUseLockAuth(getFragmentActivity()) && AppSettings2.getLockManager(activity.getTaskId()).isEnabled()) {
						AppSettings2.getLockManager(activity.getTaskId()).authenticate(getFragmentActivity(), getFragmentManager(), new AppSettings2.AuthCallback() {
							@Override
							public void onResult(boolean ret) {
								fileInfo.setLocked(false);
								fileInfo.setPassword("");
								dbController.updateFolderInfo(fileInfo);
								refresh(false);
							}
						});
					} else {
						new InputPasswordDialog(getFragmentActivity(), new InputPasswordDialog.PasswordEnteredListener() {
							@Override
							public void onPasswordEntered(InputPasswordDialog dialog, String password) {
								if (fileInfo.getPassword().compareTo(password) == 0) {
									fileInfo.setLocked(false);
									fileInfo.setPassword("");
									dbController.updateFolderInfo(fileInfo);
									refresh(false);
									dialog.dismiss();
								} else {
									Util.showAlert(getFragmentActivity(), getContext().getString(R.string.incorrect_password));
								}
							}
						}).show();
					}
				} else {
					new CreatePasswordDialog(getFragmentActivity(), new CreatePasswordDialog.PasswordCreatedListener() {
						@Override
						public void onPasswordCreated(CreatePasswordDialog dialog, String password) {
							FileConfig info = dbController.getFolderInfo(selItem.getURL());
							if(info == null) {
								info = new FileConfig(selItem.getURL());
								info.setLocked(true);
								info.setPassword(password);
								dbController.addFolderInfo(info);
							} else {
								info.setLocked(true);
								info.setPassword(password);
								dbController.updateFolderInfo(info);
							}

							dbController.deleteRecentPlayInfo(selItem.getURL());
							dbController.deleteVisitedInfo(selItem.getURL());

							refresh(false);
							dialog.dismiss();
						}
					}).show();
				}
			}  else if (curID == R.id.delete) {
				removeItem(selItem);
			} else if (curID == R.id.add_playlist) {
				ArrayList<FileItem> items = new ArrayList<FileItem>();
				items.add(selItem);
				PlaylistAddWindow wnd = new PlaylistAddWindow(getContext(), items, getDBCtrl());
				wnd.showAt(getView(), -1, -1);
			} else if (curID == R.id.select) {
				setEditMode(true);
				setSelect(pos, true);
			}
			return super.onContextItemSelected(item);
		} else {
			msg = "onContextItemSelected : itemView \u2202ual";
		}

		Logger.logError(TAG, msg);
		return super.onContextItemSelected(item);
	}

	public  void setOnEditModeListener(OnEditModeListener listener) {
		mEditModeListener = listener;
	}

	public  void setOnSelectAllListener(OnSelectAllListener listener) {
		mSelectAllListener = listener;
	}

	public  void setOnItemInfoClickListener(OnItemInfoClickListener listener) {
		mItemInfoClickListener = listener;
	}

	protected String getCurrentURL() {
		return currentURL;
	}

	/**
	 * Matches subtitles to a media file by case-insensitive name prefix. Example: "Movie.mkv"
	 * gives "movie", which matches "movie.srt" and "MOVIE.en.ass" if they are type 9. A media name
	 * with no dot matches nothing.
	 */
	protected ArrayList<FileItem> getSubtitleURLs(FileItem fileInfo, ArrayList<FileItem> subtitleFileInfos) {
		ArrayList<FileItem> subtitleUrlList = new ArrayList<FileItem>();
		String mediaURL = fileInfo.getName();
		String fileName = null;
		String compareString = null;
		int length;
		int mediaLength;

		mediaLength = mediaURL.lastIndexOf(".");
		if(mediaLength == -1) {
			return subtitleUrlList;
		}

		compareString = mediaURL.substring(0, mediaLength);
		length = subtitleFileInfos.size();

		for(int i = 0; i < length; ++i)
		{
			FileItem subtitleFileInfo = subtitleFileInfos.get(i);
			fileName = subtitleFileInfo.getName();

			if(subtitleFileInfo.getType() == 9 && fileName.toLowerCase().indexOf(compareString.toLowerCase()) == 0)
			{
				subtitleUrlList.add(subtitleFileInfo);
			}
		}

		return subtitleUrlList;
	}

	/**
	 * Only applies when the folder has a non-empty recent-play URL; the comparison itself uses the
	 * display name against the stored recent-play name.
	 */
	protected boolean onRecentPlayInfoHighlight(FileItem fileInfo, FileConfig folderInfo) {
		String fileName = fileInfo.getDisplayName();
		if (folderInfo.getRecentPlayURL() != null && folderInfo.getRecentPlayURL().length() != 0) {
			String lastPlayedURL;
			if ((lastPlayedURL = folderInfo.getRecentPlayName()) != null) {
				if (fileName.compareTo(lastPlayedURL) == 0) {
					// 마지막으로 재생한 컨텐츠입니다.
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Null until a source has been assigned to listClient.
	 */
	public String getType() {
		if(listClient == null)
			return null;

		return listClient.getType();
	}

	/**
	 * While the list is disabled, menu actions go straight to the base class. Home steps back (or
	 * only leaves edit mode) when there is history, and otherwise opens the Wi-Fi upload screen
	 * with request code 4098.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if(listView != null && listView.isEnabled() == false)
			return super.onOptionsItemSelected(item);

		if(item.getItemId() == android.R.id.home) {
			if(canGoBack()) {
				if(getEditMode() == true) {
					setEditMode(false);
					return true;
				}
				goBack();
			} else {
				Logger.logError(TAG, "wifi upload clicked!!!");
				Intent intent = new Intent(getFragmentActivity(), WifiUploadActivity.class);
				startActivityForResult(intent, 4098);
			}
		} else if(item.getItemId() == R.id.menu_exit) {
			getFragmentActivity().finish();
		} else if(item.getItemId() == R.id.edit_complete) {
			setEditMode(false);
		} else if(item.getItemId() == R.id.menu_edit || item.getItemId() == R.id.menu_selection){
			setEditMode(getEditMode() == false);
		} else if(item.getItemId() == R.id.menu_reload) {
			reload();
		} else if(item.getItemId() == R.id.menu_recent_folder_play) {
			if(folderInfo != null) {
				doPlay(null, folderInfo.getRecentPlayFolder(), folderInfo.getRecentPlayURL(), folderInfo.getRecentPlayType());
			}
		} else if(item.getItemId() == R.id.menu_sort) {
			if(listView != null) {
				final SortPopupView sortPopupView = new SortPopupView(getFragmentActivity(), listView, folderInfo);

				sortPopupView.setOnSortListener(new SortPopupView.SortListener() {

					@Override
					public void onSortChanged(int sortType, int sort, boolean keepFoldersOnTop) {
						// If the chosen options equal the global settings, the folder's overrides
						// are cleared so it follows later global changes; otherwise they are
						// stored for this folder.
						if(folderInfo != null) {
							if(AppSettings.getSortOption(getContext()) == sortType &&
									AppSettings.getSort(getContext()) == sort &&
									AppSettings.isKeepFoldersOnTop(getContext()) == keepFoldersOnTop) {
								folderInfo.clearSortOptions();
							} else {
								folderInfo.setSortType(sortType);
								folderInfo.setSort(sort);
								folderInfo.setKeepFoldersOnTop(keepFoldersOnTop);
							}
							dbController.updateFolderInfo(folderInfo);
						}

						if (getEditMode()) {
							setEditMode(false);

							hideActionBar();
						}
						// Re-sorts in place with the new options and then refreshes the menu,
						// whose items depend on edit mode.
						refresh(true);
						sortPopupView.dismiss();
						getFragmentActivity().invalidateOptionsMenu();
						Logger.logError(TAG, "setOnSettingCompletion");
					}

				});
				sortPopupView.show();
			}
		}


		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fuzzy-matches names against the full listing and shows the matches in a new adapter, which
	 * becomes currentAdapter. fullAdapter is not changed, so cancelSearch can bring the whole list
	 * back at once.
	 */
	public void search(String criteria) {
		Logger.logError(TAG, "search : " + criteria);
		ArrayList<FileItem> searchItems = new ArrayList<>();
		int itemCount = fullAdapter.getItemCount();

		for(int i = 0; i < itemCount; ++i) {
			FileItem item = fullAdapter.getItem(i);
			if(FuzzyMatcher.containsFuzzy(item.getName(), criteria, true) == true ) {
				searchItems.add(item);
			}
		}

		ItemAdapter searchAdapter = new ItemAdapter(searchItems);
		listView.setAdapter(searchAdapter);
		currentAdapter = searchAdapter;
	}

	/**
	 * Hides the keyboard, collapses and clears the search view, and forgets the query, then shows
	 * the full list again if a search adapter was on screen.
	 */
	public void cancelSearch() {
		if(searchView != null) {
			try {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
			} catch(NullPointerException e) {
				e.printStackTrace();
			}

			if(searchMenuItem != null) {
				if (searchMenuItem.isActionViewExpanded()) {
					searchMenuItem.collapseActionView();
				}
			}
			searchView.setQuery("", false);
			searchView.clearFocus();
			searchQuery = null;
		}

		if(currentAdapter != fullAdapter) {
			listView.setAdapter(fullAdapter);
			currentAdapter = fullAdapter;
		}
	}

	public void setUseRecentPlayInfoHighlight(boolean useRecentPlayInfoHighlight) {
		this.recentPlayHighlightEnabled = useRecentPlayInfoHighlight;
	}

	@Override
	public void update(Observable o, Object arg) {
		// The argument must be a HashMap with a "notificationName" entry; only "refresh" is acted
		// on.
		HashMap notification = (HashMap)arg;
		String notificationName = (String)notification.get("notificationName");

		if(notificationName.compareTo("refresh") == 0) {
			refresh(false);
		}
	}

	public boolean isRequestFileList() {
		return fileListRequested;
	}

	/**
	 * Three hooks that doAsyncTask runs around one background job: onStart before it,
	 * runInBackground on the worker thread, onFinish after it.
	 */
	public interface AsyncCallbacks {
		void onStart();
		void onFinish();

		void runInBackground();
	}

	/**
	 * Shows the refresh spinner before the callbacks start and hides it before onFinish, but only
	 * while the fragment is in a usable state.
	 */
	protected class AsyncRunner extends AsyncTask<Void, Void, Void> {
		private AsyncCallbacks callbacks;

		private AsyncRunner(AsyncCallbacks callbacks) {
			this.callbacks = callbacks;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(callbacks != null)
				callbacks.runInBackground();
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(isSafe())
				listView.stopRefreshing();
			if(callbacks != null)
				callbacks.onFinish();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if(isSafe())
				listView.startRefreshing();
			if(callbacks != null)
				callbacks.onStart();
		}
	}

	public interface OnItemInfoClickListener {
		boolean onItemInfoClick(View view, int position, long flags);
	}

	public interface OnSelectAllListener {
		void onSelectAll(boolean selectAll);
	}

	public interface OnEditModeListener {
		void onEditModeChanged();
	}

	/**
	 * Load progress callbacks passed to getFileList. goBack either forwards them to the fragment's
	 * own listener or calls onLoadComplete itself when it uses cached items.
	 */
	public interface OnLoadCompleteListener {
		void onLoadComplete(ItemSource source, String name, String url, String title, List<FileItem> items);

		boolean onItemLoaded(ItemSource source, FileItem item);

		void onLoadStart(ItemSource source, String title);

		void onLoadError(ItemSource source, String path, String url, int errorNo, String errorString);
	}
}
