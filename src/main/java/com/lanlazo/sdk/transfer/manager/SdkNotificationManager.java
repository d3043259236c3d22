/*
 * Keeps two Android notifications in step with the SDK: one summarising transfers reported by the
 * transfer manager, and one listing incoming push offers that were not received automatically.
 * After register hooks the listener, each added transfer lands in a lazily created
 * TransferNotification, and its state and progress callbacks rebuild the summary text.
 * handleIntent passes incoming requests to a handler whose key-info lookup either starts a receive
 * or queues the offer in the PushNotification. A tap on the transfer notification goes through
 * TransferIntentService, which posts to the main thread to choose an activity, and clear drops
 * both notifications.
 */
package com.lanlazo.sdk.transfer.manager;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.core.app.NotificationCompat;

import com.lanlazo.core.command.PushMessage;
import com.lanlazo.core.command.TransferCommand;
import com.lanlazo.sdk.transfer.R;
import com.lanlazo.sdk.transfer.activity.ActivityActivity;
import com.lanlazo.sdk.transfer.activity.DummyActivity;
import com.lanlazo.sdk.transfer.command.KeyInfoCommand;
import com.lanlazo.sdk.transfer.command.PushCommand;
import com.lanlazo.sdk.transfer.common.TransferType;
import com.lanlazo.sdk.transfer.config.ReceiveMode;
import com.lanlazo.sdk.transfer.config.SdkConfig;
import com.lanlazo.sdk.transfer.manager.base.BaseManager;
import com.lanlazo.sdk.transfer.notification.NotificationIcons;
import com.lanlazo.sdk.transfer.notification.SdkNotification;
import com.lanlazo.sdk.transfer.task.core.Task;
import com.lanlazo.sdk.transfer.task.core.TransferTask;
import com.lanlazo.sdk.transfer.util.SizeUtils;

import java.util.LinkedList;
import java.util.List;

public class SdkNotificationManager extends BaseManager {

    public SdkNotificationManager() {
        super(true);
    }

    /**
     * Created on the first added transfer and set back to null by clear, so it stays null until a
     * transfer arrives. TransferIntentService reads this field directly through the manager
     * instance.
     */
    private TransferNotification transferNotification;
    /**
     * Created by addPushItem for offers that were not received automatically, and null again after
     * clear.
     */
    private PushNotification pushNotification;

    @Override
    protected void register() {
        super.register();
        // From here on, every transfer the transfer manager adds reaches onTransferAdded.
        // unregister removes this same listener instance, so the field must keep the same object
        // between the two calls.
        SdkManager.getInstance().getTransferManager().addTransferListener(transferListener);
    }

    @Override
    protected void unregister() {
        super.unregister();
        SdkManager.getInstance().getTransferManager().removeTransferListener(transferListener);
    }

    /**
     * Only the presence of the "action" key is checked and its value is never read. extras must
     * not be null, because containsKey is called on it directly.
     */
    public void handleIntent(Bundle extras) {
        if (extras.containsKey("action")) {
            handleIncomingRequest();
        }
    }

    /**
     * Decides what to do with an incoming push request. It asks the key-info manager about the
     * offered key and makes the decision in that asynchronous callback.
     */
    private class IncomingRequestHandler extends PushRequestHandler {

        public IncomingRequestHandler(Context context) {
            super(context, SdkManager.getInstance().getTransferManager().getDeviceInfo());
        }

        /**
         * The decision happens after this method has already returned false. The onFailed callback
         * is empty, so a failed lookup neither receives nor shows the offer.
         */
        @Override
        public boolean onRequestReceived(final PushMessage.Item key_value, PushCommand.Request request) {
            SdkManager.getInstance().getKeyInfoManager().requestKeyInfo(key_value.getKey(), new KeyInfoManager.Listener() {
                @Override
                public void onFailed(String action) {

                }

                @Override
                public void onKeyInfo(String action, KeyInfoCommand.Result file_value) {
                    ReceiveMode uiMode = SdkManager.getInstance().getConfig().getReceiveMode();
                    // With mode ON the transfer is received whatever the trust state. With ASK it
                    // is received only from a trusted device. Example: ASK from an untrusted
                    // device, or any other mode, takes the else branch.
                    if(((file_value.isTrustedDevice() && uiMode == ReceiveMode.ASK) || uiMode == ReceiveMode.ON)){
                        // Starts the receive from the push item's transfer id, passing null as the
                        // second argument and the activity UI mode.
                        SdkManager.getInstance().getTransferManager().receive(key_value.getTransferId(), null, SdkTransferManager.UiMode.UI_MODE_ACTIVITY);
                    } else {
                        // The offer is shown in the push notification, the request is kept in the
                        // data manager's request cache, and a response is sent for it.
                        addPushItem(key_value);

                        SdkManager.getInstance().getDataManager().getRequestCache().add(request);

                        PushCommand.sendResponse(SdkNotificationManager.this.context, request);
                    }
                }
            });

            return false;
        }
    }



    /**
     * Runs when the transfer notification is tapped. onHandleIntent runs on the IntentService
     * worker thread, so reading the manager's notification fields and starting the activity are
     * posted to the main looper.
     */
    public static class TransferIntentService extends IntentService {

        public TransferIntentService() {
            super(TransferIntentService.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            final String action = intent.getAction();
            // Matches the action set on the intent in TransferNotification's constructor; any
            // other action is ignored.
            if(action.equals("SdkNotificationManager.ACTION_NOTIFICATION_CONTENT")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // If SdkManager has no instance, the tap does nothing.
                        if(SdkManager.getInstance() != null) {
                            SdkNotificationManager manager = SdkManager.getInstance().getNotificationManager();
                            TransferTask transfer = null;
                            if(manager.transferNotification != null) {
                                // The first entry is the most recently added transfer, because
                                // addTransfer inserts at index 0.
                                transfer = manager.transferNotification.getFirstTransfer();
                            }
                            if(transfer != null) {
                                Intent intent = null;
                                // A transfer whose SDK_UI_MODE option is the activity mode opens
                                // ActivityActivity. Any other value, or no option at all, opens
                                // DummyActivity. FLAG_ACTIVITY_NEW_TASK is set because the start
                                // comes from a service and not from an activity.
                                if(transfer.hasOption("SDK_UI_MODE") && transfer.getOption("SDK_UI_MODE").equals(SdkTransferManager.UiMode.UI_MODE_ACTIVITY)) {
                                    intent = new Intent(manager.context, ActivityActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                } else {
                                    intent = new Intent(manager.context, DummyActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }

                                if(intent != null) {
                                    // The intent is built with the manager's context but started
                                    // from the service itself.
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                });
            }
        }
    }



    /**
     * Every added transfer creates the notification if needed and is added to it.
     * onTransferRemoved is empty, so a removed transfer stays in the summary.
     */
    private SdkTransferManager.TransferListener transferListener = new SdkTransferManager.TransferListener() {
        @Override
        public void onTransferAdded(TransferTask transfer) {
            if(transferNotification == null) {
                transferNotification = new TransferNotification();
            }
            transferNotification.addTransfer(transfer);
        }

        @Override
        public void onTransferRemoved(TransferTask transfer) {

        }
    };

    /**
     * Creates the push notification on demand, then appends the item, which also redraws the
     * notification.
     */
    private void addPushItem(PushMessage.Item item) {
        if(pushNotification == null) {
            pushNotification = new PushNotification();
        }
        pushNotification.addItem(item);
    }

    private void handleIncomingRequest() {
        // A new handler is built for each request with the manager's context, and null is passed
        // as handle's second argument.
        IncomingRequestHandler handler = new IncomingRequestHandler(context);
        handler.handle(context, null);
    }

    /**
     * Cancels both notifications and drops them. The next transfer or offer then starts a fresh
     * notification with an empty list.
     */
    public void clear() {
        if(pushNotification != null) {
            pushNotification.reset();
            pushNotification = null;
        }

        if(transferNotification != null) {
            transferNotification.reset();
            transferNotification = null;
        }
    }


    /**
     * Common base for both notifications. The small and large icons come from SdkConfig, and
     * NotificationIcons defaults are used when a config value is null. The default large icon is a
     * resource id, so it is decoded into a Bitmap here.
     */
    private class BaseNotification extends SdkNotification {
        public BaseNotification(Context context, int resId) {
            super(context, resId);

            // Set small icon
            SdkConfig config = SdkManager.getInstance().getConfig();
            if(config.getNotificationSmallIcon() != null) {
                getBuilder().setSmallIcon(config.getNotificationSmallIcon());
            } else {
                getBuilder().setSmallIcon(NotificationIcons.getSmallIcon());
            }
            // Set large icon
            if(config.getNotificationLargeIcon() != null) {
                getBuilder().setLargeIcon(config.getNotificationLargeIcon());
            } else {
                getBuilder().setLargeIcon(BitmapFactory.decodeResource(context.getResources(), NotificationIcons.getLargeIcon()));
            }
        }
    }

    /**
     * Transfer summary notification under id R.id.sdk_transfer_notification. Its content intent
     * targets TransferIntentService with request code 0 and FLAG_UPDATE_CURRENT, so each new
     * instance updates the same PendingIntent rather than adding another.
     */
    private class TransferNotification extends BaseNotification {
        public TransferNotification() {
            super(SdkNotificationManager.this.context, R.id.sdk_transfer_notification);
            String title = SdkNotificationManager.this.context.getString(R.string.notification_title_transfer);
            getBuilder().setContentTitle(title);
            Intent intent = new Intent(SdkNotificationManager.this.context, TransferIntentService.class);
            intent.setAction("SdkNotificationManager.ACTION_NOTIFICATION_CONTENT");
            PendingIntent pendingIntent = PendingIntent.getService(SdkNotificationManager.this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            getBuilder().setContentIntent(pendingIntent);

        }

        /**
         * Tracks one transfer for the summary. The file count and total size are cached once the
         * transfer's file list is ready.
         */
        private class TransferItem {
            private TransferTask transfer;
            /**
             * True once the file list is ready, not once the transfer has completed; isCompleted
             * checks completion separately.
             */
            private boolean finished = false;
            private int fileCount = 0;
            private long totalBytes = 0;
            private int percent = 0;

            public TransferItem(TransferTask transfer) {
                // On each state change, refresh stamps the notification time and rebuilds the
                // summary.
                transfer.addStateCallback(new Task.StateCallback() {
                    @Override
                    public void onStateChanged(Task event) {
                        super.onStateChanged(event);
                        refresh();
                    }
                });

                transfer.addProgressCallback(new TransferTask.ProgressCallback() {
                    @Override
                    public void onProgress(TransferTask transfer, int current, int total, int flags, TransferCommand.FileState state) {
                        super.onProgress(transfer, current, total, flags, state);
                        // Progress events keep checking for the file list until it is ready, then
                        // skip this step.
                        if(!getFinished()) {
                            refreshState();
                        }

                        // Integer percent, multiplied before dividing. Example: current 3 and
                        // total 8 give 300 / 8 = 37.
                        percent = current * 100 / total;
                        updateSummary();
                    }
                });

                this.transfer = transfer;
            }

            /**
             * A completed transfer shows a label for its final state, and an unfinished one shows
             * the percent, e.g. "37%". A completed state outside the three handled codes returns
             * the empty string.
             */
            public String getStatusText() {
                String result = "";
                if(isCompleted()) {
                    Integer targetResId = null;
                    int status = transfer.getState();
                    // 257: succeeded, 258: canceled, 259: failed
                    if(status == 257) {
                        TransferType type = transfer.getTransferType();
                        // Server uploads read as link shared, receiving types as received, and
                        // everything else as sent.
                        if(type == TransferType.UPLOAD_TO_SERVER) {
                            targetResId = R.string.link_shared;
                        } else if(type.isReceiving()) {
                            targetResId = R.string.received;
                        } else {
                            targetResId = R.string.sent;
                        }
                    } else if(status == 258) {
                        if(transfer.isCanceledByPeer()) {
                            targetResId = R.string.other_party_canceled;
                        } else {
                            targetResId = R.string.canceled;
                        }
                    } else if(status == 259) {
                        targetResId = R.string.failed;
                    }

                    if(targetResId != null) {
                        result = SdkNotificationManager.this.context.getString(targetResId);
                    }
                } else {
                    result = String.format("%d%%", percent);
                }
                return result;
            }

            public boolean getFinished() {
                return finished;
            }

            public boolean isCompleted() {
                return transfer.isCompleted();
            }

            public int getFileCount() {
                return fileCount;
            }

            public String getTotalSizeText() {
                return SizeUtils.formatSize(totalBytes);
            }

            /**
             * Switches finished on once, at the first call that finds the file list ready. The
             * count and size are captured at that moment and the notification is refreshed; later
             * calls do nothing.
             */
            public void refreshState() {
                if(!getFinished()) {
                    finished = transfer.isFileListReady();
                    if(getFinished()) {
                        fileCount = transfer.getFileCount();
                        totalBytes = transfer.getTotalSize();
                        refresh();
                    }
                }
            }
        }


        /**
         * Newest transfer first; null until the first addTransfer.
         */
        private List<TransferItem> items;

        /**
         * Only items whose file list is ready produce a line, and the newest of them becomes the
         * collapsed content text. Example: three items with two ready give that content text, two
         * inbox lines and number 2. If no item is ready, show is not called and the notification
         * is left unchanged.
         */
        private void updateSummary() {
            if(items != null && items.isEmpty() == false) {
                String files = SdkNotificationManager.this.context.getString(R.string.sdk_files);
                NotificationCompat.InboxStyle style = null;
                int summaryCount = 0;

                for (TransferItem item : items) {
                    if(item.getFinished()) {
                        // Formats the status, the formatted total size, the file count and the
                        // sdk_files label into one line.
                        String summary = String.format("%1$s %2$s/%3$d %4$s",item.getStatusText(), item.getTotalSizeText(), item.getFileCount(), files);
                        if(summaryCount == 0) {
                            getBuilder().setContentText(summary);

                            style = new NotificationCompat.InboxStyle();
                            style.setBigContentTitle(SdkNotificationManager.this.context.getString(R.string.notification_title_transfer));
                        }
                        style.addLine(summary);
                        summaryCount++;
                    }
                }
                if(summaryCount > 0) {
                    getBuilder().setStyle(style);
                    getBuilder().setNumber(summaryCount);

                    show();
                }

            }
        }

        private void refresh() {
            // Moves the notification timestamp to now before rebuilding the text.
            getBuilder().setWhen(System.currentTimeMillis());
            updateSummary();
        }

        public void addTransfer(TransferTask transfer) {
            if(items == null) {
                items = new LinkedList<TransferItem>();
            }
            // Inserting at index 0 keeps the list newest first, which both getFirstTransfer and
            // the summary order depend on.
            items.add(0, new TransferItem(transfer));
            updateSummary();
        }

        public void reset() {
            // Drops the tracked items and withdraws the shown notification.
            items = null;
            cancel();
        }

        public TransferTask getFirstTransfer() {
            if(items == null || items.isEmpty()) {
                return null;
            }

            return items.get(0).transfer;
        }
    }

    /**
     * Lists incoming offers. A tap opens ActivityActivity in a new task through a PendingIntent
     * with request code 0 and FLAG_UPDATE_CURRENT.
     */
    private class PushNotification extends BaseNotification {
        private List<PushMessage.Item> items;

        public PushNotification() {
            super(SdkNotificationManager.this.context, R.id.sdk_push_notification);
            Intent intent = new Intent(SdkNotificationManager.this.context, ActivityActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(SdkNotificationManager.this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            getBuilder().setContentIntent(pendingIntent);
        }

        /**
         * Uses two layouts. With more than one offer, it shows a count summary and one inbox line
         * per offer. With exactly one offer, it shows big text built from the
         * notification_received_key resource.
         */
        private void updateView() {
            if(items != null && items.isEmpty() == false) {
                // set content title
                String title = SdkNotificationManager.this.context.getString(R.string.notification_title_transfer);

                getBuilder().setContentTitle(title).setWhen(System.currentTimeMillis());

                if(items.size() > 1) {
                    String summary = String.format("%d %s", items.size(), SdkNotificationManager.this.context.getString(R.string.sdk_new_shared));

                    getBuilder().setContentText(summary);

                    NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                    style.setBigContentTitle(summary);
                    String files = null;
                    for (PushMessage.Item item : items) {
                        // The files label is loaded once, on the first pass through the loop.
                        if(files == null) {
                            files = SdkNotificationManager.this.context.getString(R.string.sdk_files);
                        }
                        style.addLine(String.format("%1$s %2$s/%3$d %4$s",item.getDeviceName(), SizeUtils.formatSize(item.getTotalSize()), item.getFileCount(), files));
                    }

                    getBuilder().setStyle(style).setNumber(items.size());

                } else {
                    PushMessage.Item item = items.get(0);

                    // Fills the resource's placeholders in this order: device name, formatted
                    // size, then file count.
                    String body = String.format(SdkNotificationManager.this.context.getString(R.string.notification_received_key), item.getDeviceName(), SizeUtils.formatSize(item.getTotalSize()), item.getFileCount());
                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.bigText(body);

                    getBuilder().setStyle(style);
                }

                show();
            }
        }

        public void addItem(PushMessage.Item item) {
            if(items == null) {
                items = new LinkedList<PushMessage.Item>();
            }
            // Appended, so inbox lines are in arrival order; transfers are the reverse, newest
            // first.
            items.add(item);
            updateView();
        }

        public void reset() {
            // Clears the offers and cancels the notification; the next addItem starts a new list.
            items = null;
            cancel();
        }
    }
}
