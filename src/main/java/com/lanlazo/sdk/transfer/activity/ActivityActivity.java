/*
 * Shows one list of transfer activity: transfers running in the transfer manager, stored transfer
 * history, and received keys waiting to be accepted, each wrapped as an ActivityItem and drawn by
 * ActivityCardHolder. onCreate copies the running transfers into a pending list; an ActivityLoader
 * then reads history and received keys on the database executor, and its loaded callback merges
 * pending items, keys and history, sorts them newest first and appends them to items on the main
 * thread. After that, a local broadcast adds new received keys, a transfer-manager observer adds
 * new transfers at the top, and per-task listeners redraw rows as transfers progress and finish.
 * Rows offer cancel, delete, share, copy-link and receive actions, and accepting a received key
 * replaces that row with the transfer it starts. onDestroy detaches the receiver, the observer and
 * each TransferItem's task listener before releasing the transfer manager.
 */
package com.lanlazo.sdk.transfer.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlazo.core.transfer.TransferTask;
import com.lanlazo.sdk.transfer.ExecutorManager;
import com.lanlazo.sdk.transfer.R;
import com.lanlazo.sdk.transfer.TransferSettings;
import com.lanlazo.sdk.transfer.command.SendCommand;
import com.lanlazo.sdk.transfer.command.base.Command;
import com.lanlazo.sdk.transfer.command.base.TransferCommand;
import com.lanlazo.sdk.transfer.common.TransferMode;
import com.lanlazo.sdk.transfer.data.device.DeviceInfo;
import com.lanlazo.sdk.transfer.data.history.TransferHistory;
import com.lanlazo.sdk.transfer.data.receivedkey.ReceivedKey;
import com.lanlazo.sdk.transfer.loader.ActivityLoader;
import com.lanlazo.sdk.transfer.loader.HistoryLoader;
import com.lanlazo.sdk.transfer.loader.base.BaseLoader;
import com.lanlazo.sdk.transfer.manager.DatabaseManager;
import com.lanlazo.sdk.transfer.manager.DeviceInfoManager;
import com.lanlazo.sdk.transfer.manager.SdkManager;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;
import com.lanlazo.sdk.transfer.util.SizeFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityActivity extends BaseActivity {

    @Override
    public void applyTheme() {
        // The theme id comes from SdkManager, so this screen follows the theme configured for the
        // SDK.
        setTheme(SdkManager.getInstance().getThemeId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_activity_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The up arrow uses the drawable from the sdkImageButtonBack theme attribute, and pressing
        // it finishes the activity in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(getAttributeDrawable(R.attr.sdkImageButtonBack));

        // loadSession sets the categories and the loaded callback on the new loader before any
        // saved state is restored into it and before it is started.
        loadSession(new ActivityLoader(this));
        if (savedInstanceState != null) {
            session.restoreState(savedInstanceState);
        }

        SdkTransferManager manager = SdkManager.getInstance().getTransferManager();

        int taskCount = manager.getTransferCount();
        emptyView = findViewById(R.id.layoutNoItems);
        progressView = findViewById(R.id.progressBar);

        // When the loader has not loaded yet, the running transfers go into the pending list
        // rather than items, so the loaded callback can merge and sort them with history before
        // anything is shown; the progress bar stays visible until addItems hides it.
        if (!session.isLoaded()) {
            ArrayList<ActivityItem> pending = new ArrayList<ActivityItem>();
            progressView.setVisibility(View.VISIBLE);
            for (int i = 0; i < taskCount; i++) {
                TransferCommand task = manager.getTransfer(i);
                // A null slot is skipped and the loop goes on, whereas the loops in loadSession
                // stop at the first null.
                if (task == null)
                    continue;

                // Each TransferItem adds its own finish listener to the task in its constructor,
                // which onDestroy removes again.
                pending.add(new TransferItem(task));
            }

            setPendingItems(pending);
            // The load runs on the Database executor, and its results come back through the
            // callback installed by loadSession.
            session.start(ExecutorManager.getInstance().getExecutor(ExecutorManager.Type.Database));
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ActivityAdapter();
        // The observer keeps the empty view in step with the item count after every adapter
        // notification.
        adapter.registerAdapterDataObserver(adapterObserver);
        recyclerView.setAdapter(adapter);

        // The receiver and the observer are registered only after the adapter exists, since both
        // call adapter methods when they fire.
        LocalBroadcastManager.getInstance(this).registerReceiver(keyReceiver, new IntentFilter("action.ACTION_RECEIVED_KEYS_TABLE_INSERTED"));
        SdkManager.getInstance().getTransferManager().addObserver(transferListener);
        // Notifications are cleared when the screen is created; onNewIntent does the same when the
        // screen receives a new intent.
        SdkManager.getInstance().getNotifier().clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.unregisterAdapterDataObserver(adapterObserver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(keyReceiver);
        SdkManager.getInstance().getTransferManager().removeObserver(transferListener);
        // If the load never finished, the pending list still holds TransferItems with live task
        // listeners, so both lists are walked; takePendingItems also empties the pending list.
        List<ActivityItem> allItems = new ArrayList<ActivityItem>(items);
        allItems.addAll(takePendingItems());
        for (ActivityItem item : allItems) {
            if (item instanceof TransferItem) {
                TransferItem transferItem = (TransferItem) item;
                transferItem.task.removeListener(transferItem.listener);
            }
        }
        // release is called only after this screen's observer has been removed from the same
        // transfer manager.
        SdkManager.getInstance().getTransferManager().release();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        SdkManager.getInstance().getNotifier().clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The null check covers a save that happens before onCreate has assigned the loader.
        if (session != null) {
            session.saveState(savedInstanceState);
        }
    }

    /**
     * Adapter over the outer items list; every row uses the same card layout and the same holder
     * type.
     */
    private class ActivityAdapter extends RecyclerView.Adapter {
        public ActivityAdapter() {
        }

        public ActivityCardHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.ts_card_activity, parent, false);

            return new ActivityCardHolder(view);
        }

        public void bindHolder(ActivityCardHolder holder, int position) {
            // A position outside items binds nothing, and the holder keeps whatever it showed
            // before.
            if (items != null && position < items.size()) {
                holder.bind(items.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ActivityCardHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            return createHolder(viewGroup, position);
        }
    }

    /**
     * Rows in display order; after the initial load new entries are inserted at index 0. It is
     * read and changed on the main thread by the adapter, the receiver, the observer and tasks
     * posted to handler.
     */
    private List<ActivityItem> items = new ArrayList<ActivityItem>();
    private ActivityAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyView;
    private View progressView;
    /**
     * Handler on the main looper, used to bring device-info results and loaded items back to the
     * UI thread before touching views or items.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ActivityLoader session;
    /**
     * Running transfers captured in onCreate, held until the loaded callback or onDestroy takes
     * them; only the synchronized accessors read or write it.
     */
    private List<ActivityItem> pendingItems;
    /**
     * Transfer started from a received key whose row has already been replaced by
     * ReceivedKeyItem.startRequest; the observer callbacks compare against it so that transfer is
     * not added a second time, then clear it.
     */
    private TransferCommand currentTask;
    private BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The data extra is cast to ReceivedKey and the new row is inserted at the top, so the
            // newest key shows first.
            Parcelable parcelable = intent.getParcelableExtra("data");
            ReceivedKey info = (ReceivedKey)parcelable;
            ReceivedKeyItem item = new ReceivedKeyItem(info);
            items.add(0, item);

            adapter.notifyDataSetChanged();
        }
    };
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // Every change, including a full data-set change, rechecks the count: zero shows the
            // empty view and anything else hides it, and visibility is only set when it actually
            // differs.
            if (adapter.getItemCount() == 0) {
                if (emptyView.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(int positionStart, int itemCount, int itemCount2) {
            onChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            onChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int fromPosition, int toPosition) {
            onChanged();
        }
    };

    /**
     * Row kinds; TransferItem and HistoryItem map UPLOAD_TO_SERVER to SHARED_LINK, other sending
     * modes to SEND and everything else to RECEIVE.
     */
    private enum ItemType {
        SEND,
        RECEIVE,
        SHARED_LINK,
        RECEIVED_KEY
    }

    private SdkTransferManager.TransferObserver transferListener = new SdkTransferManager.TransferObserver() {
        @Override
        public void onTransferAdded(TransferCommand task) {
            // A task equal to currentTask already sits in the row of the received key that started
            // it, so it is not added again; currentTask is cleared so later tasks are compared
            // afresh.
            if (task == currentTask) {
                currentTask = null;
                return;
            }

            // New transfers go to the top, in keeping with the newest-first order.
            items.add(0, new TransferItem(task));

            adapter.notifyDataSetChanged();
        }

        @Override
        public void onTransferFinished(TransferCommand task) {
            if (task == currentTask) {
                currentTask = null;
            }

            // Only errors produce a message here; the row itself is redrawn by the TransferItem
            // finish listener. Four listed codes each show their own string, two of them through
            // showStorageError, and any other code is formatted with its number into a generic
            // error message.
            if (task.hasError()) {
                switch (task.getErrorCode()) {
                    case 524: {
                        showErrorMessage(R.string.sdk_transfer_error_bypeer);
                    } break;
                    case 532: {
                        showErrorMessage(R.string.sdk_message_invalid_key);
                    } break;
                    case 533: {
                        showStorageError(R.string.sdk_invalid_download_path);
                    } break;
                    case 534: {
                        showStorageError(R.string.sdk_storage_full);
                    } break;
                    default: {
                        showMessage(String.format(getString(R.string.sdk_transfer_error_with_code), task.getErrorCode()));
                    } break;
                }
            }
        }
    };

    /**
     * Card for one row; it remembers the task it was last bound to so its progress listener can
     * tell events for the current task from events for an earlier one.
     */
    private class ActivityCardHolder extends RecyclerView.ViewHolder {
        private TextView linkText;
        private TextView stateText;
        private TextView profileText;
        private TextView deviceText;
        private TextView timeText;
        private TextView dateText;
        private TextView sizeText;
        private TextView countText;
        private TextView messageText;
        private ProgressBar progressBar;
        private View cancelButton;
        private View deleteButton;
        private View shareButton;
        private View receiveButton;
        private TransferCommand task;
        private ProgressListener progressListener;
        /**
         * False until the first progress or update event for the current task has set the file
         * count and the progress maximum; bind resets it for each new item.
         */
        private boolean bound = false;

        private class ProgressListener extends TransferCommand.TransferListener {
            /**
             * Runs its body once per bind: the file count and the progress bar maximum from
             * TransferCommand.getMaxProgress are set on the first event only.
             */
            private void initProgress(TransferCommand task) {
                if (!bound) {
                    setFileCount(task.getFileCount());
                    progressBar.setMax(TransferCommand.getMaxProgress());
                    bound = true;
                }
            }

            private void updateSize(TransferCommand task) {
                // Shows the transferred size over the total size, both passed through
                // SizeFormatter.
                sizeText.setText(String.format("%s / %s", SizeFormatter.format(task.getTransferredSize()), SizeFormatter.format(task.getTotalSize())));
            }

            public void onProgress(TransferCommand task, int updateLevel, int totalCount, int successCount, TransferTask.Result result) {
                super.onProgress(task, updateLevel, totalCount, successCount, result);
                // If the holder has since been rebound to a different task, the event belongs to
                // the old task, so the listener removes itself from that task instead of drawing
                // over the new row.
                if (task == ActivityCardHolder.this.task) {
                    initProgress(task);
                    progressBar.setProgress(task.getProgress());
                    updateSize(task);
                } else {
                    task.removeListener(this);
                }
            }

            public void onUpdated(TransferCommand task) {
                super.onUpdated(task);
                // Same stale-task check as onProgress, but only the count and size text are
                // refreshed, not the bar position.
                if (task == ActivityCardHolder.this.task) {
                    initProgress(task);
                    updateSize(task);
                } else {
                    task.removeListener(this);
                }
            }
        }

        /**
         * Whole days are shown from 48 hours up, otherwise hours and minutes. For 7500 s: 125
         * minutes, 2 hours, so 2 hours and 5 minutes. For 216000 s: 3600 minutes, 60 hours, and
         * 60/24 = 2.5 rounds to 3 days. Hours and minutes truncate; only days round.
         */
        private String formatExpiry(long seconds) {
            int remainMinute = (int)(seconds/60);
            int remainHour = (int)(remainMinute/60);
            int remainDay = Math.round((float)remainHour/24.0f);

            if (remainHour >= 48) {
                return String.format(getResources().getString(R.string.key_expire_in_days), remainDay);
            } else {
                return String.format(getResources().getString(R.string.key_expire_in_hour_minute), remainHour, remainMinute % 60);
            }
        }

        /**
         * Callback for rows without a ReceivedKey, whose names have to be fetched by peer id;
         * failures leave the fields empty as set by bind.
         */
        private class InfoCallback implements DeviceInfoManager.Callback {
            @Override
            public void onFailed(String s) {

            }

            @Override
            public void onReceived(final String key, final DeviceInfo info) {
                // The result is handled on the main thread and applied only if the holder's
                // current item still has the returned key as its peer, so a recycled holder is not
                // filled with another row's device.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ActivityItem item = currentItem();
                        if (item != null && key == item.getPeer()) {
                            setReceivedInfo(info);
                        }
                    }
                });
            }
        }

        /**
         * The position is read when the button is pressed and looked up again when the dialog is
         * confirmed.
         */
        private void deleteItem() {
            // The value from g() is checked against a missing list, the end of the list and -1
            // before it is used as an index.
            int position = g();
            if (items == null)
                return;
            if (position >= items.size())
                return;
            if (position == -1)
                return;

            final ActivityItem item = items.get(position);
            // Rebinding first refreshes the card, including the expiry text, right before the
            // expiry check below chooses the message.
            bindState(item);

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityActivity.this);
            // An unexpired shared link gets the warning text; every other row, expired links
            // included, gets the plain delete message.
            if (item.getType() == ItemType.SHARED_LINK && !item.isExpired()) {
                builder.setMessage(R.string.sdk_alert_delete_activity_warning);
            } else {
                builder.setMessage(R.string.sdk_alert_delete_activity);
            }

            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    // The item is looked up again by reference because rows may have been inserted
                    // or removed while the dialog was open; if it is gone, only the list removal
                    // is skipped and the records are still deleted.
                    Integer current = indexOf(item);
                    if (current != null) {
                        items.remove(current.intValue());
                        adapter.notifyItemRemoved(current);
                    }

                    // Transfers and history are deleted by transfer id from getSubtitle; shared
                    // links also have their key deleted through the transfer manager by getLabel;
                    // received keys are deleted by the id of their ReceivedKey.
                    switch (item.getType()) {
                        case SEND:
                        case RECEIVE: {
                            SdkManager.getInstance().getDatabaseManager().delete(item.getSubtitle());
                        } break;
                        case SHARED_LINK: {
                            SdkManager.getInstance().getDatabaseManager().delete(item.getSubtitle());
                            SdkManager.getInstance().getTransferManager().deleteKey(item.getLabel());
                        } break;
                        case RECEIVED_KEY: {
                            SdkManager.getInstance().getDatabaseManager().delete(item.getReceivedInfo().getId());
                        } break;
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.show();
        }

        public ActivityCardHolder(View itemView) {
            super(itemView);
            cancelButton = itemView.findViewById(R.id.cancel);
            // Only rows with a live task react; the dialog text depends on whether the row is a
            // shared link. Confirming calls cancel on the task, and the TransferItem finish
            // listener then redraws the row.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ActivityItem item = currentItem();
                    if (item == null || item.getTask() == null)
                        return;

                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityActivity.this);
                    builder.setMessage(item.getType() == ItemType.SHARED_LINK ? R.string.activity_message_cancel_sharing : R.string.activity_message_cancel_transfer);
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            item.getTask().cancel();
                        }
                    });
                    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                        }
                    });
                    builder.show();
                }
            });

            deleteButton = itemView.findViewById(R.id.delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteItem();
                }
            });

            receiveButton = itemView.findViewById(R.id.receive);
            receiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityItem item = currentItem();
                    // startRequest returns true only on the first press for a received key, and
                    // false for every other item kind, so requestReceive runs at most once per key
                    // row and is passed the peer id.
                    if (item != null && item.startRequest()) {
                        requestReceive(item.getPeer());
                    }
                }
            });

            shareButton = itemView.findViewById(R.id.share);
            shareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ActivityItem item = currentItem();
                    if (item != null) {
                        // The card is rebound first so the expiry check and the shown text agree;
                        // expired links are not shared, and shareLink ignores an empty link.
                        bindState(item);
                        if (item.isExpired())
                            return;

                        shareLink(item.getLink());
                    }
                }
            });

            linkText = (TextView)itemView.findViewById(R.id.textLink);
            linkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityItem item = currentItem();
                    // Tapping the link copies it unless it has expired; copyToClipboard also
                    // ignores an empty link.
                    if (item != null && !item.isExpired())
                        copyToClipboard(item.getLink());
                }
            });
            stateText = (TextView)itemView.findViewById(R.id.textState);
            profileText = (TextView)itemView.findViewById(R.id.textProfile);
            deviceText = (TextView)itemView.findViewById(R.id.textDevice);
            timeText = (TextView)itemView.findViewById(R.id.textTime);
            dateText = (TextView)itemView.findViewById(R.id.textDate);
            sizeText = (TextView)itemView.findViewById(R.id.textFileSize);
            countText = (TextView)itemView.findViewById(R.id.textFileCount);
            messageText = (TextView)itemView.findViewById(R.id.textMessage);
            progressBar = (ProgressBar)itemView.findViewById(R.id.progress);
        }

        private void setFileCount(int count) {
            // The file_count string is formatted with the count as its single argument.
            String countStr = String.format(getResources().getString(R.string.file_count), count);
            countText.setText(countStr);
        }

        /**
         * A non-empty profile name is shown as the profile, otherwise the device name fills both
         * fields; null clears both.
         */
        private void setReceivedInfo(ReceivedKey info) {
            if (info != null) {
                if (info.getProfileName() != null && !info.getProfileName().isEmpty()) {
                    profileText.setText(info.getProfileName());
                } else {
                    profileText.setText(info.getDeviceName());
                }
                deviceText.setText(info.getDeviceName());
            } else {
                profileText.setText("");
                deviceText.setText("");
            }
        }

        /**
         * Same rules as the ReceivedKey overload, for info returned by DeviceInfoManager; bind
         * also calls it with null to clear the fields before a request.
         */
        private void setReceivedInfo(DeviceInfo info) {
            if (info != null) {
                if (info.getProfileName() != null && !info.getProfileName().isEmpty()) {
                    profileText.setText(info.getProfileName());
                } else {
                    profileText.setText(info.getDeviceName());
                }
                deviceText.setText(info.getDeviceName());
            } else {
                profileText.setText("");
                deviceText.setText("");
            }
        }

        /**
         * Looks up the row from the value of g(), returning null when that value is -1 or past the
         * end of items, so button handlers never index out of range.
         */
        private ActivityItem currentItem() {
            int pos = g();
            if (pos != -1 && pos < items.size()) {
                return items.get(pos);
            }
            return null;
        }

        /**
         * Sets visibility and text from the item's state; called from bind and again before delete
         * and share so time-dependent text is current.
         */
        private void bindState(ActivityItem item) {
            switch (item.getType()) {
                case SEND:
                case RECEIVE:
                case SHARED_LINK: {
                    // Finished rows hide progress and cancel and show delete; the count is made
                    // INVISIBLE, which bind reads to choose the combined size and count text.
                    if (item.isFinished()) {
                        progressBar.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);
                        receiveButton.setVisibility(View.GONE);
                        messageText.setVisibility(View.VISIBLE);
                        countText.setVisibility(View.INVISIBLE);

                        // Success picks the label by type and shows "completed" in the accent
                        // colour; cancellation uses the highlight colour and tells a peer cancel
                        // apart from a local one.
                        if (item.isSucceeded()) {
                            switch (item.getType()) {
                                case SEND: {
                                    stateText.setText(R.string.sent);
                                } break;
                                case RECEIVE: {
                                    stateText.setText(R.string.received);
                                } break;
                                case SHARED_LINK: {
                                    stateText.setText(R.string.link_shared);
                                } break;
                                default: {
                                    stateText.setText("");
                                } break;
                            }
                            messageText.setTextColor(getAttributeColor(R.attr.colorAccent));
                            messageText.setText(R.string.completed);

                        } else if (item.isCanceled()) {
                            messageText.setTextColor(ContextCompat.getColor(ActivityActivity.this, R.color.viewHighlight));
                            if (item.isOtherPartyCanceled()) {
                                stateText.setText(R.string.other_party_canceled);
                                messageText.setText(R.string.other_party_canceled);
                            } else {
                                stateText.setText(R.string.canceled);
                                messageText.setText(R.string.canceled);
                            }
                        } else {
                            stateText.setText(R.string.failed);
                            messageText.setText(R.string.failed);
                        }
                    } else {
                        // Running rows show progress and cancel; only SEND is labelled as sending,
                        // so running SHARED_LINK and RECEIVE rows both show the receiving label.
                        progressBar.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.GONE);
                        receiveButton.setVisibility(View.GONE);
                        countText.setVisibility(View.VISIBLE);
                        messageText.setVisibility(View.GONE);
                        messageText.setText("");
                        if (item.getType() == ItemType.SEND) {
                            stateText.setText(R.string.sending);
                        } else {
                            stateText.setText(R.string.receiving);
                        }
                    }

                    // Shared links then override the message, unless canceled, with the time left
                    // or "expired". For an expiry 90 minutes ahead: 5400000 ms, 5400 s, 1 hour and
                    // 30 minutes.
                    if (item.getType() == ItemType.SHARED_LINK) {
                        linkText.setVisibility(View.VISIBLE);
                        if (!item.isCanceled()) {
                            messageText.setTextColor(ContextCompat.getColor(ActivityActivity.this, R.color.viewHighlight));
                            long duration = item.getExpireTime() - System.currentTimeMillis();
                            if (duration > 0) {
                                messageText.setText(formatExpiry(duration/1000));
                            } else {
                                messageText.setText(R.string.expired);
                            }
                        }
                        linkText.setText(item.getLink());
                        profileText.setVisibility(View.INVISIBLE);
                        deviceText.setVisibility(View.INVISIBLE);
                        shareButton.setVisibility(View.VISIBLE);
                    } else {
                        linkText.setVisibility(View.INVISIBLE);
                        profileText.setVisibility(View.VISIBLE);
                        deviceText.setVisibility(View.VISIBLE);
                        shareButton.setVisibility(View.GONE);
                    }
                } break;
                // Received keys never run: the receive button shows only while the key is
                // unexpired, and the remaining milliseconds are turned into seconds for
                // formatExpiry.
                case RECEIVED_KEY: {
                    progressBar.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.VISIBLE);
                    shareButton.setVisibility(View.GONE);
                    messageText.setVisibility(View.VISIBLE);
                    linkText.setVisibility(View.INVISIBLE);
                    profileText.setVisibility(View.VISIBLE);
                    deviceText.setVisibility(View.VISIBLE);
                    countText.setVisibility(View.INVISIBLE);

                    stateText.setText(R.string.incoming);
                    messageText.setTextColor(ContextCompat.getColor(ActivityActivity.this, R.color.viewHighlight));

                    long remainingMillis = item.getExpireTime() - System.currentTimeMillis();
                    if (remainingMillis > 0) {
                        receiveButton.setVisibility(View.VISIBLE);
                        messageText.setText(formatExpiry(remainingMillis / 1000));
                    } else {
                        receiveButton.setVisibility(View.GONE);
                        messageText.setText(R.string.expired);
                    }
                } break;
            }
        }

        public void bind(ActivityItem item) {

            // The date comes from formatDate and the time from a 12-hour pattern with an AM/PM
            // marker, both from getTime.
            dateText.setText(formatDate(ActivityActivity.this, item.getTime()));

            SimpleDateFormat format = new SimpleDateFormat("hh:mm a");
            timeText.setText(format.format(item.getTime()));

            // bound is reset and task set before the listener is attached, so events for the
            // previously bound task are seen as stale. One ProgressListener is reused per holder;
            // a missing or finished task gets none.
            bound = false;
            TransferCommand t = item.getTask();
            task = t;
            if (t == null || t.isFinished()) {
                progressListener = null;
            } else {
                if (progressListener == null) {
                    progressListener = new ProgressListener();
                }
                t.addListener(progressListener);
            }

            // bindState must run before the size text below, because it decides whether the count
            // view is visible.
            bindState(item);

            // A visible count, as for running transfers, shows the count and size apart; otherwise
            // both go in the size view, for 3 files as the formatted size, "/3 " and the sdk_files
            // string.
            if (countText.getVisibility() == View.VISIBLE) {
                setFileCount(item.getFileCount());
                sizeText.setText(SizeFormatter.format(item.getSize()));
            } else {
                sizeText.setText(String.format("%1$s/%2$d %3$s", SizeFormatter.format(item.getSize()), item.getFileCount(), getString(R.string.sdk_files)));
            }

            DeviceInfoManager infoLoader = SdkManager.getInstance().getDeviceInfoManager();
            // A ReceivedKey carries the names directly; otherwise the fields are cleared and
            // device info is requested for the peer, filled in later by InfoCallback.
            if (item.getReceivedInfo() != null) {
                setReceivedInfo(item.getReceivedInfo());
            } else {
                setReceivedInfo((DeviceInfo)null);
                infoLoader.requestDeviceInfo(item.getPeer(), new InfoCallback());
            }
        }
    }

    /**
     * Common view of one row. The defaults describe an item that is not finished, has no task,
     * link or received info and cannot start a request; with the default expiry of 0, isExpired is
     * true.
     */
    private abstract class ActivityItem {
        public boolean isFinished() {
            return false;
        }
        public boolean isCanceled() {
            return false;
        }
        public boolean isOtherPartyCanceled() {
            return false;
        }
        public boolean isSucceeded() {
            return false;
        }
        public abstract ItemType getType();
        public abstract String getPeer();
        public abstract long getTime();
        public abstract long getSize();
        public abstract int getFileCount();
        public abstract String getLabel();
        public String getLink() {
            return "";
        }
        public String getSubtitle() {
            return "";
        }
        public long getExpireTime() {
            return 0;
        }
        public TransferCommand getTask() {
            return null;
        }
        public ReceivedKey getReceivedInfo() {
            return null;
        }
        public boolean startRequest() {
            return false;
        }
        public boolean isExpired() {
            return System.currentTimeMillis() > getExpireTime();
        }
    }

    /**
     * Row for a live TransferCommand; its state is read from the task on every call, so a rebind
     * shows the latest state.
     */
    private class TransferItem extends ActivityItem {
        private TransferCommand task;
        private Long time;
        private Integer count;
        /**
         * When the task finishes, the row is redrawn if it is still in the list; indexOf is used
         * because its position may have shifted.
         */
        private Command.Listener listener = new Command.Listener() {
            @Override
            public void onCommandFinished(Command task) {
                super.onCommandFinished(task);
                Integer pos = indexOf(TransferItem.this);
                if (pos != null) {
                    adapter.notifyItemChanged(pos);
                }
            }
        };

        public TransferItem(TransferCommand task) {
            super();
            this.task = task;

            task.addListener(listener);
        }

        /**
         * The size argument is stored in time and the count in count; getSize and getFileCount
         * return them instead of the task's values. startRequest uses this to keep the received
         * key's totals on the new row.
         */
        public TransferItem(TransferCommand task, long size, int count) {
            this(task);

            this.time = size;
            this.count = count;
        }

        public boolean isFinished() {
            return task.isFinished();
        }

        public boolean isCanceled() {
            return isFinished() && task.isCanceled();
        }

        public boolean isOtherPartyCanceled() {
            return isCanceled() && task.isCanceledByPeer();
        }

        /**
         * Success needs a finished task whose status equals 257.
         */
        public boolean isSucceeded() {
            return isFinished() && task.getStatus() == 257;
        }

        public ItemType getType() {
            if (task.getTransferMode() == TransferMode.UPLOAD_TO_SERVER) {
                return ItemType.SHARED_LINK;
            } else if (task.getTransferMode().isSending()) {
                return ItemType.SEND;
            } else {
                return ItemType.RECEIVE;
            }
        }

        public String getPeer() {
            return task.getPeerDeviceId();
        }

        /**
         * The start time is used while running and the finish time afterwards, so the date and
         * time shown follow the latest stage.
         */
        public long getTime() {
            if (isFinished()) {
                return task.getFinishTime();
            } else {
                return task.getStartTime();
            }
        }

        public long getSize() {
            if (time != null)
                return time;
            return task.getTotalSize();
        }

        public int getFileCount() {
            if (count != null)
                return count;
            return task.getFileCount();
        }

        public String getLabel() {
            return task.getKey();
        }

        public String getLink() {
            // Only sending modes have a link, read from SendCommand; the cast expects every
            // sending task to be a SendCommand.
            return task.getTransferMode().isSending() ? ((SendCommand)task).getLink() : super.getLink();
        }

        public String getSubtitle() {
            return task.getTransferId();
        }

        public long getExpireTime() {
            return task.getExpireTime();
        }

        public TransferCommand getTask() {
            return task;
        }
    }

    /**
     * Row for a stored transfer record plus the file totals the loader computed for it; it is
     * always finished and has no live task.
     */
    private class HistoryItem extends ActivityItem {
        private TransferHistory task;
        private HistoryLoader.FileStats stats;

        public HistoryItem(TransferHistory task, HistoryLoader.FileStats stats) {
            super();
            this.task = task;
            this.stats = stats;
        }

        public boolean isFinished() {
            return true;
        }

        /**
         * Canceled and succeeded come from the stored state string, and a null state counts as
         * neither, so the row shows as failed.
         */
        public boolean isCanceled() {
            String state = task.getState();
            return state != null && state.equals("FINISHED_CANCEL");
        }

        public boolean isOtherPartyCanceled() {
            return task.isCanceledByPeer();
        }

        public boolean isSucceeded() {
            String state = task.getState();
            return state != null && state.equals("FINISHED_SUCCESS");
        }

        public ItemType getType() {
            if (task.getTransferMode() == TransferMode.UPLOAD_TO_SERVER) {
                return ItemType.SHARED_LINK;
            } else if (task.getTransferMode().isSending()) {
                return ItemType.SEND;
            } else {
                return ItemType.RECEIVE;
            }
        }

        public String getPeer() {
            return task.getPeerDeviceId();
        }

        public long getTime() {
            return task.getTime();
        }

        public long getSize() {
            return stats.totalSize;
        }

        public int getFileCount() {
            return stats.fileCount;
        }

        public String getLabel() {
            return task.getKey();
        }

        public String getLink() {
            // A null link becomes an empty string so the isEmpty checks in shareLink and
            // copyToClipboard hold.
            String link = task.getLink();
            return link == null ? "" : link;
        }

        public String getSubtitle() {
            return task.getTransferId();
        }

        public long getExpireTime() {
            return task.getExpireTime();
        }
    }

    /**
     * Row for a key received from a peer and not yet accepted; requested makes acceptance
     * one-shot.
     */
    private class ReceivedKeyItem extends ActivityItem {
        private ReceivedKey info;
        private boolean requested = false;

        public ReceivedKeyItem(ReceivedKey info) {
            super();

            this.info = info;
        }

        public ItemType getType() {
            return ItemType.RECEIVED_KEY;
        }

        public String getPeer() {
            return info.getPeerDeviceId();
        }

        public long getTime() {
            // Received and expiry times are held in seconds and converted to milliseconds; the
            // 1000L factor keeps the product in long arithmetic.
            return info.getReceivedTime() * 1000L;
        }

        public long getSize() {
            return info.getTotalSize();
        }

        public int getFileCount() {
            return info.getFileCount();
        }

        public String getLabel() {
            return info.getKey();
        }

        public long getExpireTime() {
            return info.getExpireTime() * 1000L;
        }

        public ReceivedKey getReceivedInfo() {
            return info;
        }

        public boolean startRequest() {
            // Only the first call goes on; every later call returns false without starting another
            // receive.
            if (!requested) {
                requested = true;
            } else {
                return false;
            }

            // When the transfer starts, the listener removes itself, replaces this row in place
            // with a TransferItem carrying the key's size and count, and sets currentTask so the
            // transfer observer does not add it at the top as well. If the row is gone, nothing is
            // replaced.
            Command.Listener listener = new Command.Listener() {
                @Override
                public void onCommandStarted(Command task) {
                    super.onCommandStarted(task);
                    task.removeListener(this);

                    Integer pos = indexOf(ReceivedKeyItem.this);
                    if (pos != null) {
                        TransferCommand newTask = (TransferCommand) task;
                        if (newTask == currentTask) {
                            currentTask = null;
                            return;
                        }

                        currentTask = newTask;
                        items.set(pos, new ActivityActivity.TransferItem(newTask, info.getTotalSize(), info.getFileCount()));

                        adapter.notifyItemChanged(pos);
                    }
                }
            };

            // The receive is started in activity UI mode, and the received-key record is deleted
            // right away without waiting for the transfer to start.
            SdkManager.getInstance().getTransferManager().receive(info.getKey(), listener, SdkTransferManager.UiMode.UI_MODE_ACTIVITY);
            SdkManager.getInstance().getDatabaseManager().delete(info.getId());
            return true;
        }
    }

    /**
     * Reference search over the whole list; if the same object appears twice the last index wins,
     * and null means absent. Callers use it because stored positions go stale as rows are
     * inserted.
     */
    private Integer indexOf(ActivityItem item) {
        Integer res = null;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                res = i;
            }
        }
        return res;
    }

    /**
     * Shows the profile name when it is non-empty, otherwise the device name. Confirming marks the
     * device trusted, saves it through DatabaseManager and shows a toast; No does nothing.
     */
    private void showTrustDialog(final DeviceInfo info) {
        String profile = "";
        if (info.getProfileName().isEmpty()) {
            profile = info.getDeviceName();
        } else {
            profile = info.getProfileName();
        }
        final String displayName = profile;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getString(R.string.ask_for_trusted_device), profile));
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                DatabaseManager store = SdkManager.getInstance().getDatabaseManager();
                info.setTrusted(true);
                store.saveDevice(info);
                Toast.makeText(ActivityActivity.this, String.format(getString(R.string.toast_trusted_device_added), displayName), Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
            }
        });
        builder.show();
    }

    private void loadSession(final ActivityLoader newSession) {
        session = newSession;

        // The loader reads shared-link history and received keys, the two sources merged below.
        newSession.addCategory(HistoryLoader.Category.SHARE);
        newSession.addCategory(HistoryLoader.Category.RECEIVED_KEY);

        newSession.setOnLoaded(new Runnable() {
            @Override
            public void run() {
                // Pending transfers are taken first so running transfers join the sort; the list
                // is empty if none were captured or onDestroy already took them.
                final List<ActivityItem> tempItems = takePendingItems();

                int receivedCount = newSession.getReceivedKeyCount();
                for (int i = 0; i < receivedCount; i++) {
                    ReceivedKey receivedInfo = newSession.getReceivedKey(i);
                    // The first null ends the loop, so any later keys are not shown.
                    if (receivedInfo == null)
                        break;

                    tempItems.add(new ReceivedKeyItem(receivedInfo));
                }

                int historyCount = newSession.getHistoryCount();
                for (int i = 0; i < historyCount; i++) {
                    TransferHistory historyItem = newSession.getHistory(i);
                    if (historyItem == null)
                        break;

                    // History records and file stats share the same index, and a null in either
                    // ends the loop.
                    HistoryLoader.FileStats stats = newSession.getFileStats(i);
                    if (stats == null)
                        break;

                    tempItems.add(new HistoryItem(historyItem, stats));
                }

                // Newest first
                Collections.sort(tempItems, new Comparator<ActivityItem>() {
                    protected int compareItems(ActivityItem item1, ActivityItem item2) {
                        long lhs = item1.getTime();
                        long rhs = item2.getTime();
                        // For times 100 and 200, compare returns 1, so the item at 200 sorts
                        // first; equal times return 0 and keep their order, since Collections.sort
                        // is stable.
                        return lhs < rhs ? 1 : (lhs > rhs) ? -1 : 0;
                    }

                    @Override
                    public int compare(ActivityItem object1, ActivityItem object2) {
                        return compareItems(object1, object2);
                    }
                });

                // Items and the adapter are changed only on the main thread, through the
                // main-looper handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        addItems(tempItems);
                    }
                });
            }
        });

        // The loader's finish and save notifications are not needed here, so both methods are
        // empty.
        newSession.setListener(new BaseLoader.Listener() {
            @Override
            public void onFinished(boolean canceled) {
            }

            @Override
            public void onSaved(String savedPath) {
            }
        });
    }

    /**
     * Synchronized with takePendingItems, as pendingItems is shared between onCreate, the loaded
     * callback and onDestroy.
     */
    private synchronized void setPendingItems(List<ActivityItem> list) {
        pendingItems = list;
    }

    /**
     * The year is left out for dates in the current year and shown for any other year; the weekday
     * and date are always shown.
     */
    private static String formatDate(Context context, long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            return DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
        } else {
            return DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
        }
    }

    /**
     * Hands over the pending list and clears the field, so only the first caller gets the captured
     * items and later callers get a new empty list.
     */
    private synchronized List<ActivityItem> takePendingItems() {
        List<ActivityItem> ret;
        if (pendingItems == null) {
            ret = new ArrayList<ActivityItem>();
        } else {
            ret = pendingItems;
            pendingItems = null;
        }
        return ret;
    }

    private void addItems(List<ActivityItem> list) {
        // Loaded rows are appended after anything the receiver or observer inserted before the
        // load finished, so those stay at the top.
        items.addAll(list);
        adapter.notifyDataSetChanged();

        progressView.setVisibility(View.GONE);
        // The empty view is shown directly here, in addition to the observer's check.
        if (items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void requestReceive(final String key) {
        // The trust prompt applies only under the ASK policy; under any other policy nothing is
        // requested.
        if (SdkManager.getInstance().getSettings().getTrustPolicy() != TransferSettings.TrustPolicy.ASK) {
            return;
        }

        SdkManager.getInstance().getDeviceInfoManager().requestDeviceInfo(key, new DeviceInfoManager.Callback() {
            @Override
            public void onFailed(String s) {
            }

            @Override
            public void onReceived(String s, final DeviceInfo info) {
                // Only an untrusted device triggers the prompt, and the dialog is shown on the
                // main thread through handler.
                if (!info.isTrusted()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showTrustDialog(info);
                        }
                    });
                }
            }
        });
    }

    private void shareLink(String link) {
        // Null or empty links are ignored; otherwise a plain-text send intent is offered through a
        // chooser titled from resources.
        if (link == null || link.isEmpty())
            return;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.title_link_share)));
    }

    private void copyToClipboard(String link) {
        if (link == null || link.isEmpty())
            return;

        // The older text clipboard API is used below SDK level 11 and ClipData from 11 on; both
        // paths end with a toast showing the copied link.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(link);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            android.content.ClipData clip = ClipData.newPlainText("Copied Text", link);
            clipboard.setPrimaryClip(clip);
        }

        Toast.makeText(this, String.format(getString(R.string.sdk_copied_to_clipboard), link), Toast.LENGTH_SHORT).show();
    }

}
