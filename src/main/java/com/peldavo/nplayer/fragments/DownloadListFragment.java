/*
 * Shows the downloads held by a bound DownloadService in a RecyclerView, with two modes: a normal
 * mode that lists pending items then completed ones with swipe buttons, and an edit mode that
 * lists only pending items with drag reordering. onCreateView builds the list and adapter and
 * binds the service; once connected, setDownloadService registers a listener whose callbacks
 * rebuild the list and invalidate the options menu. Refreshes go through refreshList or
 * setEditMode, which refill one shared items list from the service's two lists. The adapter, view
 * holder and ItemMoveCallback are inner classes that use the fragment's service, database and
 * focus index directly. onDestroyView removes the listener before it unbinds the service.
 */
package com.peldavo.nplayer.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.common.widget.swipe.OnStartDragListener;
import com.peldavo.common.widget.swipe.SwipeButtonHelper;
import com.peldavo.nplayer.AppSettings2;
import com.peldavo.nplayer.DownloadService;
import com.peldavo.nplayer.FileDownloadManager.DownloadListener2;
import com.peldavo.nplayer.FileDownloadManager.DownloadState;
import com.peldavo.nplayer.activities.MainActivity;
import com.peldavo.nplayer.activities.WifiUploadActivity;
import com.peldavo.nplayer.data.AppSettings;
import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.MediaItem;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.FileUtils.FileOpException;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.nplayer.views.DownloadItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadListFragment extends BaseFragment implements OnStartDragListener
{
	/**
	 * Set only when edit mode is entered; setEditMode detaches any earlier instance before
	 * creating another, so no more than one helper is attached to recyclerView.
	 */
	private ItemTouchHelper itemTouchHelper;
	/**
	 * The same list instance is given to the adapter, so refreshList and setEditMode refill it in
	 * place instead of replacing it; it is created in onCreateView before the service is bound.
	 */
	private ArrayList<MediaItem> items;
	private DownloadListAdapter listAdapter;
	private SwipeButtonHelper swipeHelper;
	/**
	 * True while the list shows only pending downloads with drag handles and per-row delete
	 * buttons; the view holder reads it on every bind.
	 */
	private boolean editMode = false;
	/**
	 * Null until onServiceConnected hands the service over, and null again after a disconnect or
	 * unbind.
	 */
	private DownloadService downloadService;
	private RecyclerView recyclerView;
	/**
	 * Registered with the service in setDownloadService and removed in onDestroyView, so its
	 * callbacks stop before the service is unbound.
	 */
	private DownloadListener2 downloadListener;
	private DatabaseController database;
	/**
	 * Adapter position of the row that last took focus, or -1 for none; it is saved in instance
	 * state so a later bind can request focus on the same row.
	 */
	private int lastFocusIndex = -1;

	/**
	 * Non-null exactly while a bind is outstanding; unbindDownloadService uses it to decide
	 * whether unbindService must be called.
	 */
	private ServiceConnection serviceConnection;
	/**
	 * BIND_AUTO_CREATE creates the service if it is not running; the early return means a call
	 * made while a service is already held does nothing.
	 */
	private void bindDownloadService() {
		if (downloadService != null)
			return;

		Intent intent = new Intent(getContext(), DownloadService.class);

		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.logError("DownloadListFragment", "DownloadService onServiceDisconnected");
				downloadService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The cast to LocalBinder needs the service to run in this process;
				// setDownloadService then wires the listener and fills the list.
				DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
				setDownloadService(binder.getService());
			}
		};

		getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Rebuilds items from the service, pending downloads first and then completed ones in normal
	 * mode, or pending ones only in edit mode; it does nothing before the service connects. With 2
	 * pending and 3 completed, normal mode shows 5 rows with positions 0 and 1 pending, and edit
	 * mode shows 2 rows. commitOrder depends on this pending-first order.
	 */
	private void refreshList() {
		if (downloadService == null) return;

		ArrayList<MediaItem> pendingDownloadList = downloadService.getPendingDownloads();
		ArrayList<MediaItem> completeDownloadList = downloadService.getDownloadList();
		if (!items.isEmpty())
			items.clear();

		if (!isEditMode())
		{
			items.addAll(pendingDownloadList);
			items.addAll(completeDownloadList);
		}
		else
		{
			items.addAll(pendingDownloadList);
		}
		// setItems returns at once when given the same list; notifyDataSetChanged is what redraws
		// the rows, because the content changed in place.
		listAdapter.setItems(items);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Both references are cleared after unbinding, so a later bindDownloadService binds again
	 * instead of returning early.
	 */
	private void unbindDownloadService() {
		if (serviceConnection != null) {
			getContext().unbindService(serviceConnection);
			serviceConnection = null;
			downloadService = null;
		}
	}

	public DownloadListFragment()
	{
		super();
	}

	/**
	 * Passes the layout that holds download_list_view, together with rootId, to BaseFragment;
	 * onCreateView looks up that RecyclerView in the view the base class returns.
	 */
	@SuppressLint("ValidFragment")
	public DownloadListFragment(int rootId) {
		super(R.layout.fragment_download_list, rootId);
	}

	/**
	 * Refreshes only after onCreateView has set recyclerView, because items and listAdapter are
	 * created at the same point.
	 */
	public void reload() {
		if (recyclerView != null)
		{
			refreshList();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Read back in onCreate, so the row focused before a configuration change is focused again
		// when its holder is bound.
		outState.putInt("lastFocusIndex", lastFocusIndex);
	}

	/**
	 * Called by the adapter when a row's edit handle is touched; the handle is visible only in
	 * edit mode, which is also when itemTouchHelper gets set.
	 */
	@Override
	public void startDrag(RecyclerView.ViewHolder viewHolder) {
		itemTouchHelper.startDrag(viewHolder);
	}

	@Override
	public void onDestroyView()
	{
		Logger.logError("DownloadListFragment", "onDestroyView");
		super.onDestroyView();

		// The listener is removed first so service callbacks no longer reach this fragment once
		// its view is gone.
		if (downloadService != null) {
			downloadService.removeListener(downloadListener);
			downloadListener = null;
		}

		unbindDownloadService();
	}

	/**
	 * Skipped when no activity is attached, because the resources and the action bar come from it.
	 */
	private void setActionBar() {
		if (getFragmentActivity() == null)
			return;

		setActionBarTitle(getResources().getString(R.string.download));
		setActionBarIcon(R.drawable.wifi_normal);
	}

	public boolean isEditMode()
	{
		return editMode;
	}

	/**
	 * In edit mode this inflates the edit menu. Otherwise it inflates the download menu and sets
	 * the start item's icon, enabled state and visibility, and the selection item's visibility,
	 * from the service state. It returns before inflating anything while the fragment is hidden or
	 * has no view. Afterwards it tints whichever of the four known items the inflated menu
	 * contains.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);

		// fragment가 보일때만 호출하도록.
		if(!getUserVisibleHint()) {
			return;
		}

		if (recyclerView == null)
			return;

		if (isEditMode()) {
			menuInflater.inflate(R.menu.edit_mode_menu, menu);
		}
		else
		{
			menuInflater.inflate(R.menu.download_menu, menu);

			// The start item shows pause while a download runs and play otherwise. It stays
			// enabled when idle only if downloads are queued (isQueueEmpty answers that).
			if(downloadService != null && downloadService.isDownloading())
			{
				int id = R.drawable.recplay_normal;
				if (downloadService != null && (!downloadService.isQueueEmpty() || downloadService.isDownloading()))
				{
					id = R.drawable.down_pause_normal;
					menu.findItem(R.id.menu_download_start).setIcon(id);
				}
				else
				{
					menu.findItem(R.id.menu_download_start).setIcon(id);
				}
				menu.findItem(R.id.menu_download_start).setEnabled(true);
			}
			else
			{
				menu.findItem(R.id.menu_download_start).setIcon(R.drawable.recplay_normal);
				menu.findItem(R.id.menu_download_start).setEnabled(false);
				if (downloadService != null && downloadService.isQueueEmpty())
					menu.findItem(R.id.menu_download_start).setEnabled(true);
			}

			// This block runs last, so it overrides the enabled state set above. A non-empty
			// pending list enables start and shows selection only while nothing is downloading. An
			// empty pending list hides both items, and with no service the start item is hidden.
			if (downloadService != null) {
				if(downloadService.getPendingDownloads().size() > 0)
				{
					menu.findItem(R.id.menu_download_start).setEnabled(true);
					menu.findItem(R.id.menu_selection).setVisible(true);
					if(!downloadService.isDownloading()) {
						menu.findItem(R.id.menu_selection).setVisible(true);
					}
					else {
						menu.findItem(R.id.menu_selection).setVisible(false);
					}
				}
				else
				{
					menu.findItem(R.id.menu_download_start).setVisible(false);
					menu.findItem(R.id.menu_selection).setVisible(false);
				}
			} else
			{
				menu.findItem(R.id.menu_download_start).setVisible(false);
			}
		}

		{
			// DrawableCompat.wrap returns a drawable that accepts a tint on every supported
			// platform version; items missing from the menu that was inflated come back null and
			// are skipped.
			MenuItem item = menu.findItem(R.id.menu_download_delete);
			if (item != null) {
				Drawable wrapDrawable = DrawableCompat.wrap(item.getIcon());
				DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getFragmentActivity(), R.color.main_icon_color));
				item.setIcon(wrapDrawable);
			}

			item = menu.findItem(R.id.menu_download_start);
			if (item != null) {
				Drawable wrapDrawable = DrawableCompat.wrap(item.getIcon());
				DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getFragmentActivity(), R.color.main_icon_color));
				item.setIcon(wrapDrawable);
			}

			item = menu.findItem(R.id.menu_selection);
			if (item != null) {
				Drawable wrapDrawable = DrawableCompat.wrap(item.getIcon());
				DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getFragmentActivity(), R.color.main_icon_color));
				item.setIcon(wrapDrawable);
			}

			item = menu.findItem(R.id.edit_complete);
			if (item != null) {
				Drawable wrapDrawable = DrawableCompat.wrap(item.getIcon());
				DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getFragmentActivity(), R.color.main_icon_color));
				item.setIcon(wrapDrawable);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.logError("DownloadListFragment", "onCreate START");

		// Used by commitOrder to store reordered pending items.
		database = DatabaseController.getInstance(getContext());

		if (savedInstanceState != null) {
			lastFocusIndex = savedInstanceState.getInt("lastFocusIndex");
		}

		Logger.logError("DownloadListFragment", "onCreate END");
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Returns early for a fragment the user cannot see, so only the page on screen reloads its
		// list, sets the action bar and rebuilds the menu.
		if(!getUserVisibleHint()) {
			return;
		}

		if (getFragmentActivity() == null)
			return;

		Logger.logError("DownloadListFragment", "onResume START");
		if("pro".equals(getString(R.string.pro)))
		{
			getFragmentActivity().getApplication();
		}
		else if ("pro".equals(getString(R.string.eduplayer)))
		{

		}
		reload();
		setActionBar();

		// Makes onCreateOptionsMenu run again so the menu matches the state just loaded.
		getFragmentActivity().supportInvalidateOptionsMenu();

		Logger.logError("DownloadListFragment", "onResume END");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Creates items and the adapter before bindDownloadService, so setDownloadService can fill
		// them when the connection arrives. The setEditMode(false) call below attaches the swipe
		// buttons while the list is still empty.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.download_list_view);
		recyclerView.setHasFixedSize(true);
		recyclerView.setFocusable(true);

		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);

		items = new ArrayList<MediaItem>();
		listAdapter = new DownloadListAdapter(items, this);
		recyclerView.setAdapter(listAdapter);

		// Builds a row's swipe buttons on demand. No button is offered while a download runs, in
		// edit mode, or for an item whose order is 1.
		swipeHelper = new SwipeButtonHelper(getContext(), recyclerView) {
			@Override
			public void createButtons(SwipeButtonHelper helper, final RecyclerView.ViewHolder vh, List<SwipeButtonHelper.UnderlayButton> buttons) {
				final MediaItem item = listAdapter.getItem(vh.getAdapterPosition());

				// 실행중에는 무시한다.
				if(downloadService != null && downloadService.isDownloading())
					return;

				if (!isEditMode() && item.getOrder() != 1)
				{
					buttons.add(new SwipeButtonHelper.UnderlayButton(DownloadListFragment.this.getContext(), DownloadListFragment.this.getString(R.string.delete), 0, Color.parseColor("#FE3B2F"), new SwipeButtonHelper.UnderlayClickListener() {
						@Override
						public void onClick(int pos) {
							if (downloadService != null)
								downloadService.addDownload(item);
							refreshList();
							getFragmentActivity().invalidateOptionsMenu();
						}
					}));
				}
			}
		};

		setEditMode(false);

		bindDownloadService();

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if(item.getItemId() == R.id.menu_exit)
		{
			getFragmentActivity().finish();
		}
		else if(id == android.R.id.home)
		{
			Intent intent = new Intent(getFragmentActivity(), WifiUploadActivity.class);
			startActivityForResult(intent, 4098);
		}
		else if(item.getItemId() == R.id.menu_download_delete)
		{
			// The dialog can't be dismissed with back or an outside touch, so one of its three
			// buttons must be chosen. The first button resets focus to no row and the second to
			// the top row, and each then rebuilds the list.
			AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
			builder.setMessage(getResources().getString(R.string.select_delete_comment));
			builder.setTitle(getResources().getString(R.string.app_name));
			builder.setCancelable(false);

			builder.setNegativeButton(getResources().getString(R.string.all_delete),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (downloadService != null)
								downloadService.startDownloads();
							lastFocusIndex = -1;
							refreshList();
						}
					});

			builder.setNeutralButton(getResources().getString(R.string.complete_item_delete),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (downloadService != null)
								downloadService.stopDownloads();
							lastFocusIndex = 0;
							refreshList();
						}
					});

			builder.setPositiveButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
		}
		else if (item.getItemId() == R.id.menu_download_start)
		{
			// The start item acts only when downloads are queued. DOWNLOADING pauses; any other
			// state starts.
			if (downloadService != null && downloadService.isQueueEmpty()) {
				if (downloadService.getDownloaderState() == DownloadState.DOWNLOADING) {
					downloadService.pauseDownloads();
				} else {
					// On a cellular connection with cellular use turned off in settings, starting
					// waits for the user's yes; the no button does nothing.
					if (Util.isCellular(getContext())
							&& !AppSettings.getInstance(getContext()).isUsingDataCellular()) {
						Util.showAlert(getContext(), getResources().getString(R.string.app_name),
								getResources().getString(R.string.the_cellular_data_charged_may_apply_continue_playing),
								getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										downloadService.startDownload();
										getFragmentActivity().supportInvalidateOptionsMenu();
									}
								}, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
					} else {
						// A FileOpException from startDownload shows a file error message instead
						// of propagating out of the menu handler.
						try {
							downloadService.startDownload();
							getFragmentActivity().supportInvalidateOptionsMenu();
						} catch (FileOpException e)
						{
							AppSettings2.showFileOpError(getContext());
						}
					}
				}
			}
		}
		else if (item.getItemId() == R.id.menu_edit || item.getItemId() == R.id.menu_selection)
		{
			// Edit and selection both toggle the mode, while edit_complete only leaves it; the
			// menu is rebuilt either way so it switches between the two menu resources.
			if(!isEditMode())
				setEditMode(true);
			else
				setEditMode(false);
			getFragmentActivity().supportInvalidateOptionsMenu();
		}
		else if (item.getItemId() == R.id.edit_complete)
		{
			setEditMode(false);
			getFragmentActivity().supportInvalidateOptionsMenu();
		}

		// Each branch falls through to here, so the base class sees every item as well.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * In edit mode, back only leaves edit mode and returns true to report the event as handled;
	 * otherwise the base class runs and false is returned whatever it did.
	 */
	@Override
	public boolean onBackPressed()
	{
		if (isEditMode())
		{
			setEditMode(false);
			return true;
		}

		super.onBackPressed();
		return false;
	}

	/**
	 * When both adapter and service exist, refills items for the new mode in the same order
	 * refreshList uses. It then switches gestures: edit mode attaches a new ItemTouchHelper and
	 * detaches the swipe buttons, and normal mode detaches the helper and reattaches the swipe
	 * buttons. The two gesture handlers are never attached at the same time.
	 */
	public void setEditMode(boolean edit_mode) {
		editMode = edit_mode;

		if (listAdapter != null && downloadService != null) {
			ArrayList<MediaItem> pendingDownloadList = downloadService.getPendingDownloads();
			ArrayList<MediaItem> completeDownloadList = downloadService.getDownloadList();
			if (!items.isEmpty())
				items.clear();

			if (!edit_mode) {
				items.addAll(pendingDownloadList);
				items.addAll(completeDownloadList);
			} else {
				items.addAll(pendingDownloadList);
			}
			listAdapter.setItems(items);
			listAdapter.notifyDataSetChanged();
		}

		if (edit_mode)
		{
			// A new callback on each entry starts with clean drag markers; the old helper is
			// detached first so two helpers never receive the same touches.
			ItemTouchHelper.Callback callback = new ItemMoveCallback(listAdapter);
			if (itemTouchHelper != null)
				itemTouchHelper.attachToRecyclerView(null);

			itemTouchHelper = new ItemTouchHelper(callback);
			itemTouchHelper.attachToRecyclerView(recyclerView);
			swipeHelper.detachFromRecyclerView();
		}
		else
		{
			if (itemTouchHelper != null)
				itemTouchHelper.attachToRecyclerView(null);
			swipeHelper.attachToRecyclerView();
		}
	}

	/**
	 * Rewires all listeners and tags on every bind, because a recycled row view still carries
	 * those of the position it showed before.
	 */
	public class DownloadViewHolder extends RecyclerView.ViewHolder {
		private DownloadItemView itemView;
		public DownloadViewHolder(DownloadItemView itemView) {
			super(itemView);
			this.itemView = itemView;
		}

		/**
		 * Tags the row with its position and each button with its item, so the listeners read what
		 * they act on from the view that was clicked. The edit handle and delete button show only
		 * in edit mode, and the row asks for focus when its position equals lastFocusIndex.
		 */
		public void bind(final MediaItem item, final int position) {

			itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					// The tag holds the position from the last bind, so a focus change records
					// where the row sat at that bind.
					Integer index = (Integer)view.getTag();
					// fragment가 보일때만 처리하도록함.
					if(!getUserVisibleHint()) {
						return;
					}

					if (hasFocus) {
						if(hasFocus) {
							lastFocusIndex = index;
						}
					}
				}
			});

			itemView.setTag((Integer)position);
			itemView.setDownloadInfo(item);

			itemView.getBtnResume().setTag(item);
			itemView.getBtnResume().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MediaItem item = (MediaItem)v.getTag();
					if (downloadService != null)
						downloadService.removeDownload(item);
					refreshList();
				}
			});

			itemView.getBtnDelete().setTag(item);
			itemView.getBtnDelete().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final MediaItem item = (MediaItem)v.getTag();
					AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
					builder.setTitle(getResources().getString(R.string.app_name));
					builder.setCancelable(true);
					// For an item whose order is 1 the dialog still appears, with a title but no
					// message or buttons.
					if (item.getOrder() != 1) {
						builder.setMessage(getResources().getString(R.string.delete_this_item));
						builder.setNegativeButton(getResources().getString(R.string.delete),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (downloadService != null)
											downloadService.addDownload(item);
										refreshList();
										getFragmentActivity().supportInvalidateOptionsMenu();
									}
								});
						builder.setPositiveButton(getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
					}
					builder.show();
				}
			});

			itemView.getImageEdit().setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
			itemView.getBtnDelete().setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
			itemView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View view) {
					// Looks up the item by the position captured at bind time, not by a view tag.
					final MediaItem item = listAdapter.getItem(position);
					AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
					builder.setTitle(getResources().getString(R.string.app_name));
					builder.setCancelable(true);
					// Unlike the delete button, a long press on an item whose order is 1 shows no
					// dialog at all.
					if (item.getOrder() != 1) {
						builder.setMessage(getResources().getString(R.string.delete_this_item));
						builder.setNegativeButton(getResources().getString(R.string.delete),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (downloadService != null)
											downloadService.addDownload(item);
										lastFocusIndex = 0;
										refreshList();
										getFragmentActivity().supportInvalidateOptionsMenu();
									}
								});
						builder.setPositiveButton(getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
						builder.show();
					}
					// Returning false marks the long click as unhandled, so the view skips its
					// long-press haptic feedback even when the dialog opens.
					return false;
				}
			});

			itemView.setFocusable(true);
			itemView.setBackgroundResource(R.drawable.selectable_background_nplayer_main_theme);

			// Focus is restored only in the visible fragment, the same guard the focus listener
			// uses.
			if(position == lastFocusIndex && getUserVisibleHint()) {
				itemView.requestFocus();
				Logger.logError("DownloadListFragment", "requestFocus : " + position + " " + getUserVisibleHint());
			}
		}
	}

	/**
	 * The operations ItemMoveCallback calls: removeItem on a swipe, moveItem on each drag step,
	 * and commitOrder once a drag ends on a new position.
	 */
	public interface ItemTouchAdapter
	{
		void removeItem(int position);

		boolean moveItem(int fromPosition, int toPosition);

		void commitOrder();
	}
	/**
	 * Shares the fragment's items list and calls the fragment's service, database and refreshList
	 * directly.
	 */
	public class DownloadListAdapter extends RecyclerView.Adapter<DownloadViewHolder> implements ItemTouchAdapter
	{
		private ArrayList<MediaItem> items;
		private OnStartDragListener dragListener;

		public DownloadListAdapter(ArrayList<MediaItem> items, OnStartDragListener dragListener) {
			this.items = items;
			this.dragListener = dragListener;
		}

		/**
		 * Removes the row locally, passes it to the service, and then rebuilds the list from the
		 * service before notifyItemRemoved runs.
		 */
		@Override
		public void removeItem(int position) {

			MediaItem removedItem = items.remove(position);
			if (downloadService != null)
				downloadService.addDownload(removedItem);
			refreshList();
			notifyItemRemoved(position);
		}

		/**
		 * Moves the item one step at a time so every item in between shifts by one place. Moving
		 * from 1 to 3 swaps (1,2) and then (2,3), which turns A,B,C,D into A,C,D,B. It always
		 * returns true.
		 */
		public boolean moveItem(int fromPosition, int toPosition)
		{
			MediaItem fromItem = items.get(fromPosition);
			MediaItem toItem = items.get(toPosition);

			if (fromPosition < toPosition)
			{
				for (int i = fromPosition; i < toPosition; i++)
				{
					Collections.swap(items, i, i + 1);
				}
			}
			else
			{
				for (int i = fromPosition; i > toPosition; i--)
				{
					Collections.swap(items, i, i - 1);
				}
			}

			notifyItemMoved(fromPosition, toPosition);
			return true;
		}

		/**
		 * Compares each pending item with the row at the same position; this lines up because edit
		 * mode lists only pending items, in the service's order. Where their getIndex values
		 * differ, the row's data is copied into the pending clone and written to the database.
		 * With pending A,B,C dragged into B,A,C, positions 0 and 1 are written and position 2 is
		 * skipped. The service's clearDownloads is called next and the list rebuilt.
		 */
		public void commitOrder()
		{
			ArrayList<MediaItem> pendingDownLoadItems = downloadService.getPendingDownloads();
			for(int i=0;i<pendingDownLoadItems.size();++i)
			{
				MediaItem destItem = pendingDownLoadItems.get(i).clone();
				MediaItem srcItem = items.get(i).clone();
				if(destItem.getIndex() != srcItem.getIndex())
				{
					destItem.copyFrom(srcItem);
					database.updateDownloadInfo(destItem);
				}
			}

			downloadService.clearDownloads();
			refreshList();
		}

		public MediaItem getItem(int index) { return items.get(index); }

		/**
		 * The touch listener is set here rather than in bind because it needs the holder to start
		 * a drag; returning false lets the touch continue to the view.
		 */
		@Override
		public void onBindViewHolder(final DownloadViewHolder holder, final int position) {
			final MediaItem item = items.get(position);

			holder.bind(item, position);
			holder.itemView.getImageEdit().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						if (dragListener != null)
							dragListener.startDrag(holder);
					}
					return false;
				}
			});
		}

		@Override
		public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			Logger.logError("DownloadListFragment", "onCreateViewHolder");
			// Rows are built in code at full width and content height; the adapter has a single
			// view type.
			DownloadItemView itemView = new DownloadItemView(getContext());
			itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return new DownloadViewHolder(itemView);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Only replaces the reference; callers must still notify the adapter.
		 */
		public void setItems(ArrayList<MediaItem> items) {
			if (this.items == items)
				return;
			this.items = items;
		}
	}

	/**
	 * Runs from onServiceConnected. Its listener rebuilds the list on start, stop, pause and
	 * error, tells MainActivity when the pending list is empty after stop or removal, and
	 * invalidates the menu in five of its seven callbacks. It then reapplies the mode, reloads,
	 * and updates the action bar and menu.
	 */
	public void setDownloadService(DownloadService service) {
		Logger.logError("DownloadListFragment", "setDownloadService");
		downloadService = service;
		downloadListener = new DownloadListener2()
		{
			@Override
			public void onAdded()
			{
			}

			@Override
			public void onStart()
			{
				refreshList();
				((AppCompatActivity)getFragmentActivity()).supportInvalidateOptionsMenu();
			}

			@Override
			public void onStop()
			{
				refreshList();

				// A null or empty pending list after a stop is reported to the hosting activity,
				// whose cast needs it to be a MainActivity.
				ArrayList<MediaItem> list = downloadService.getPendingDownloads();
				if ((list == null || list.size() == 0) && getFragmentActivity() != null)
				{
					((MainActivity)getFragmentActivity()).onDownloadQueueEmpty();
				}

				((AppCompatActivity)getFragmentActivity()).supportInvalidateOptionsMenu();
			}

			@Override
			public void onPause()
			{
				refreshList();
				((AppCompatActivity)getFragmentActivity()).supportInvalidateOptionsMenu();
			}

			@Override
			public void onProgress(MediaItem item, long progress)
			{

			}

			@Override
			public void onRemoved()
			{
				ArrayList<MediaItem> list = downloadService.getPendingDownloads();
				if ((list == null || list.size() == 0) && getFragmentActivity() != null) {
					((MainActivity)getFragmentActivity()).onDownloadQueueEmpty();
				}

				((AppCompatActivity)getFragmentActivity()).supportInvalidateOptionsMenu();
			}

			@Override
			public void onError(MediaItem item, String url, int responseCode, String errMsg)
			{
				refreshList();
				((AppCompatActivity)getFragmentActivity()).supportInvalidateOptionsMenu();
			}
		};
		downloadService.addListener(downloadListener);

		// Runs the mode switch again now that the service exists, since the call from onCreateView
		// found no service and left items empty.
		setEditMode(editMode);
		reload();
		setActionBar();

		((AppCompatActivity)getFragmentActivity()).supportInvalidateOptionsMenu();
	}


	/**
	 * Tracks the first source and the latest target of one drag over its many onMove calls, and in
	 * clearView calls commitOrder only when the two differ; both markers are reset after every
	 * gesture.
	 */
	public class ItemMoveCallback extends ItemTouchHelper.SimpleCallback
	{
		int dragFromPosition = -1;
		int dragToPosition = -1;
		private final ItemTouchAdapter adapter;

		public ItemMoveCallback(ItemTouchAdapter adapter)
		{
			super(0, ItemTouchHelper.LEFT);
			this.adapter = adapter;
		}

		@Override
		public boolean isItemViewSwipeEnabled()
		{
			// Swiping is blocked while a download runs.
			return !downloadService.isDownloading();
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

			int from = source.getAdapterPosition();
			int to = target.getAdapterPosition();

			// Only the first move of a gesture sets the start, so dragging a row from 0 through 1
			// to 2 records from 0 and to 2.
			if (dragFromPosition == -1)
				dragFromPosition = from;

			dragToPosition = to;

			adapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
			Logger.logError("DownloadListFragment", "onMove : ");
			return true;
		}

		@Override
		public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			adapter.removeItem(viewHolder.getAdapterPosition());
			Logger.logError("DownloadListFragment", "onSwiped : " + direction);
		}

		@Override
		public boolean isLongPressDragEnabled()
		{
			// Blocks long-press drag while a download runs; a drag started through startDrag from
			// the edit handle does not go through this check.
			return !downloadService.isDownloading();
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
		{
			// Allows dragging up or down and swiping toward either horizontal edge.
			int swipeFlags = ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
			return swipeFlags;
		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
		{
			super.clearView(recyclerView, viewHolder);
			// A drag that ends where it began, such as 2 to 4 and back to 2, or a swipe without
			// any move, commits nothing.
			if (dragFromPosition != -1 && dragToPosition != -1 && dragFromPosition != dragToPosition)
			{
				adapter.commitOrder();
			}
			dragFromPosition = -1;
			dragToPosition = -1;
		}
	}
}
