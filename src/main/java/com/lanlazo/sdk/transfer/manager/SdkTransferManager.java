/*
 * Coordinates file and text transfers for the SDK. Public methods such as receive, sendDirect and
 * sendText build commands and give them the shared TransferConfig, while startTask hands transfer
 * tasks to a bound TransferService and queues them in pendingTasks until the binding completes. A
 * shared Command.Listener keeps a newest-first tasks list, records device or transfer history
 * through the SdkManager's task controller, asks the media store to rescan received media, and
 * forwards adds and updates to registered TransferListeners. An optional IdleMonitor per task
 * cancels it after a period without progress, and a self-reposting main-thread runnable sends
 * keep-alive commands until stop. initialize needs an SdkManager instance, and release stops
 * keep-alive, unbinds the service and deletes the SDK cache directory.
 */
package com.lanlazo.sdk.transfer.manager;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.OpenableColumns;
import androidx.documentfile.provider.DocumentFile;

import com.lanlazo.core.transfer.SendTransfer;
import com.lanlazo.core.transfer.Session;
import com.lanlazo.core.transfer.Transfer;
import com.lanlazo.sdk.transfer.R;
import com.lanlazo.sdk.transfer.ThreadPools;
import com.lanlazo.sdk.transfer.TransferSdk;
import com.lanlazo.sdk.transfer.activity.ActivityActivity;
import com.lanlazo.sdk.transfer.activity.DummyActivity;
import com.lanlazo.sdk.transfer.activity.ReceiveActivity;
import com.lanlazo.sdk.transfer.activity.SendActivity;
import com.lanlazo.sdk.transfer.command.CheckCommand;
import com.lanlazo.sdk.transfer.command.KeepAliveCommand;
import com.lanlazo.sdk.transfer.command.PushKeyCommand;
import com.lanlazo.sdk.transfer.command.ReceiveCommand;
import com.lanlazo.sdk.transfer.command.SendCommand;
import com.lanlazo.sdk.transfer.command.SendTextCommand;
import com.lanlazo.sdk.transfer.command.StopKeepAliveCommand;
import com.lanlazo.sdk.transfer.command.base.Command;
import com.lanlazo.sdk.transfer.command.base.TransferTask;
import com.lanlazo.sdk.transfer.constant.TransferType;
import com.lanlazo.sdk.transfer.database.SessionTable;
import com.lanlazo.sdk.transfer.database.TransferTable;
import com.lanlazo.sdk.transfer.manager.base.BaseManager;
import com.lanlazo.sdk.transfer.service.TransferService;
import com.lanlazo.sdk.transfer.ui.NotificationDefaults;
import com.lanlazo.sdk.transfer.util.FileUtils;
import com.lanlazo.sdk.transfer.util.UriUtils;
import com.lanlazo.sdk.transfer.util.media.MediaScanner;

import java.io.File;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

/**
 * Manager for transfer tasks. It depends on SdkManager.getInstance() for settings, the task
 * controller and database access, so most methods assume that singleton exists.
 */
public final class SdkTransferManager extends BaseManager {

    /**
     * One action string is placed on the notification's service intent and on the activities that
     * service starts, and NotificationIntentService acts only on intents that carry it.
     */
    public static final String startActivityAction = String.format("%s.ACTION_START_ACTIVITY", SdkManager.class.getSimpleName());

    /**
     * Fallback name that TransferConfig.getAppName returns when the settings give no app name.
     */
    private static String appName = "Send Anywhere SDK";

    /**
     * Newest task first, because onJobAdded inserts at index 0. NotificationIntentService reads
     * index 0 as the task to show.
     */
    public List<TransferTask> tasks = new LinkedList<TransferTask>();
    /**
     * Set true by keepAlive and false by stop. release reads it to decide whether a stop command
     * must be sent.
     */
    public boolean running;
    public ExecutorService executor;

    /**
     * Taken from SdkManager in initialize. Its database and executor carry the history writes made
     * when a task finishes.
     */
    private TaskController taskController;
    // Options
    EnumSet<HistoryOption> options = EnumSet.noneOf(HistoryOption.class);

    /**
     * Bound to the main looper. It runs the keep-alive repeats and the idle checks of each
     * IdleMonitor.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. startTask checks it to
     * choose between starting a task now and queuing it.
     */
    private TransferService.ServiceBinder transferService;
    private ServiceConnection serviceConnection;
    /**
     * Created lazily by startTask while no service is bound. onServiceConnected starts each queued
     * task and then sets the list back to null.
     */
    private List<TransferTask> pendingTasks;

    /**
     * One instance is shared by every command and task this manager starts, so they all read the
     * same settings-backed values.
     */
    TransferConfig config = new TransferConfig();

    @Override
    protected final void initialize() {
        super.initialize();

        // taskController and settings come from the SdkManager singleton, so initializing without
        // it fails fast with IllegalStateException.
        if (SdkManager.getInstance() == null) {
            throw new IllegalStateException();
        }
        taskController = SdkManager.getInstance().taskController;
        // Commands such as keep-alive, check, text and push-key run on the COMMAND pool. Transfers
        // themselves run on the TRANSFER pool.
        executor = ThreadPools.instance.getExecutor(ThreadPools.Type.COMMAND);
    }

    // Listener //
    private List<TransferListener> listeners = new CopyOnWriteArrayList<TransferListener>();

    // Add a listener for receiving transfer events
    public final void addListener(TransferListener listener) {
        // Duplicates are not filtered, so a listener added twice receives each event twice. The
        // list is copy-on-write, so adding during a dispatch does not disturb the loop in
        // progress.
        listeners.add(listener);
    }

    // Remove the listener from the listener list
    public final void removeListener(TransferListener listener) {
        // Removes one occurrence. A listener that was never added is ignored.
        listeners.remove(listener);
    }

    // Task Listener //
    private Command.Listener taskListener = new Command.Listener() {
        @Override
        public void onJobUpdated(Command job) {
            // Called for every state change of a task started through startTask. Most of the work
            // below happens only once, when a job has finished with state 257.
            super.onJobUpdated(job);

            // The cast holds because startTask attaches this listener only to TransferTask
            // instances.
            final TransferTask session = (TransferTask) job;
            if (job.isFinished()) {
                if (job.state == 257) {
                    if (ThreadPools.instance != null) {
                        // Without RECORD_TRANSFER_HISTORY, and for any type other than
                        // UPLOAD_TO_SERVER, only the device history can be written. Otherwise the
                        // task leaves the in-memory list and its transfer record is written.
                        if (!options.contains(HistoryOption.RECORD_TRANSFER_HISTORY) && session.transferType != TransferType.UPLOAD_TO_SERVER) {
                            if (options.contains(HistoryOption.RECORD_DEVICE_HISTORY)) {
                                // Runs on the DATABASE pool. It adds the peer to the in-memory
                                // recent devices and inserts it into the device table, using the
                                // same id, key, name and peer info for both.
                                ThreadPools.instance.getExecutor(ThreadPools.Type.DATABASE).execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again because the runnable runs later, possibly
                                        // after the SdkManager instance is gone.
                                        if (SdkManager.getInstance() != null) {
                                            SdkManager.getInstance().recentDevices.add(session.getPeerDeviceId(), session.key, session.getPeerDeviceName(), session.peerInfo);
                                            SdkManager.getInstance().taskController.database.getDeviceTable().insert(session.getPeerDeviceId(), session.key, session.getPeerDeviceName(), session.peerInfo);
                                        }
                                    }
                                });
                            }
                        } else {
                            // A finished task leaves the list, so NotificationIntentService no
                            // longer sees it at index 0.
                            tasks.remove(session);

                            TaskController controller = taskController;
                            // A finished or detached task gets its table row updated from a
                            // snapshot marked not running. Otherwise the key is passed to
                            // SearchCodeDeletedRunnable along with the session table.
                            if (session.state == 257 || session.detached) {
                                TransferTable db = controller.database.getTransferTable();
                                TransferTable.Data data = TransferTable.Data.fromTask(session);
                                data.running = false;
                                controller.executor.execute(controller.new UpdateTaskRunnable(db, data));
                            } else {
                                String id = session.key;

                                TransferTable db = controller.database.getTransferTable();
                                SessionTable info = controller.database.getSessionTable();
                                controller.executor.execute(controller.new SearchCodeDeletedRunnable(db, id, info));
                            }
                            // Queued after the update or delete runnable on the same controller
                            // executor. Their relative order therefore depends on how that
                            // executor schedules work.
                            controller.executor.execute(controller.new SaveHistoryRunnable(session));
                        }
                    }
                    // Only received files are new on this device, so only receive types trigger a
                    // media refresh.
                    if (session.transferType.isReceive()) {
                        // Refresh the system media store
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            // Use a broadcast
                            try {
                                // Before KitKat the whole external storage is rescanned through a
                                // MEDIA_MOUNTED broadcast. A SecurityException is only printed, so
                                // listener dispatch below still happens.
                                context.sendBroadcast(new Intent(
                                        Intent.ACTION_MEDIA_MOUNTED,
                                        Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Use scanFile method
                            final Transfer.FileItem[] files = session.files.clone();
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    List<String> paths = new LinkedList<String>();
                                    for (Transfer.FileItem f : files) {
                                        String mimeType = null;
                                        // When toFile gives null or the file is missing, mimeType
                                        // stays null and the item is skipped.
                                        File file = FileUtils.toFile(f.getUri());
                                        if (file != null && file.exists()) {
                                            String fileName = FileUtils.getFileName(file.getPath());
                                            if (fileName != null) {
                                                mimeType = FileUtils.getMimeType(fileName);
                                            }
                                        }
                                        // Only media types are scanned. For example, "image/jpeg"
                                        // is added and "application/pdf" is not.
                                        if (mimeType != null && (mimeType.startsWith("image")
                                                || mimeType.startsWith("audio")
                                                || mimeType.startsWith("video"))) {
                                            paths.add(FileUtils.toPath(f.getUri()));
                                        }
                                    }
                                    // Makes a single scanFiles call for the whole batch, and none
                                    // at all when no media file was found.
                                    if (!paths.isEmpty()) {
                                        MediaScanner.getInstance().scanFiles(context, paths.toArray(new String[0]));
                                    }
                                }
                            });
                        }
                    }
                }
            }

            // Every update reaches the listeners, finished or not. The history and scan work above
            // runs asynchronously and may not be done when they are called.
            for (TransferListener listener : listeners) {
                listener.onTaskUpdated(session);
            }
        }

        @Override
        public void onJobAdded(Command job) {
            super.onJobAdded(job);

            TransferTask session = (TransferTask) job;
            // Inserting at index 0 keeps the newest task first in the list.
            tasks.add(0, session);

            for (TransferListener listener : listeners) {
                listener.onTaskAdded(session);
            }
        }
    };

    private final class TransferServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            transferService = (TransferService.ServiceBinder) service;
            // The binder exposes the service instance, so the title, icons and intent are applied
            // once per connection, before any queued task starts.
            TransferService.setNotificationTitle(transferService.service, context.getString(R.string.notification_title_service));
            // Assumes the SdkManager instance is still present when the binding completes.
            TransferSdk.Settings config = SdkManager.getInstance().settings;

            // Icons configured in settings win. Otherwise the small icon comes from
            // NotificationDefaults and the large icon from the bundled drawable.
            if(config.getNotificationSmallIcon() != null) {
                transferService.setNotificationSmallIcon(config.getNotificationSmallIcon());
            } else {
                transferService.setNotificationSmallIcon(NotificationDefaults.getSmallIcon());
            }

            if(config.getNotificationLargeIcon() != null) {
                transferService.setNotificationLargeIcon(config.getNotificationLargeIcon());
            } else {
                transferService.setNotificationLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_default));
            }

            Intent notificationIntent = new Intent(context, NotificationIntentService.class);
            notificationIntent.setAction(startActivityAction);
            // Request code 0 with FLAG_UPDATE_CURRENT means each connection updates the same
            // PendingIntent rather than adding another.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            TransferService.setNotificationIntent(transferService.service, pendingIntent);

            // Tasks queued by startTask before the binding finished are started here in queue
            // order. The list is then cleared so they are not started twice.
            if (pendingTasks != null) {
                for (TransferTask pendingTask : pendingTasks) {
                    transferService.startTask(pendingTask, ThreadPools.instance.getExecutor(ThreadPools.Type.TRANSFER));
                }
                pendingTasks = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unbinding and clearing the connection lets the next startTask bind again.
            context.unbindService(this);
            transferService = null;
            serviceConnection = null;
        }
    }

    // Intent service used by notification
    public static class NotificationIntentService extends IntentService {
        /**
         * The string passed to super names the worker thread of the IntentService.
         */
        public NotificationIntentService() {
            super(NotificationIntentService.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            String action = intent.getAction();
            // Intents with any other action are ignored.
            if (action.equals(startActivityAction)) {
                // onHandleIntent runs on a worker thread. Posting to the main looper means the
                // task list is read and the activity is started from the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (SdkManager.getInstance() != null) {
                            SdkTransferManager transferManager = SdkManager.getInstance().transferManager;
                            // Shows the newest task, the one at the head of the list.
                            TransferTask transferTask = transferManager.tasks.get(0);
                            Intent startActivityIntent;
                            // The UI mode stored by startTask picks the screen. UI_MODE_ACTIVITY
                            // with an attached task opens SendActivity or ReceiveActivity by
                            // direction, UI_MODE_ACTIVITY with a detached task opens
                            // ActivityActivity, and any other mode opens DummyActivity.
                            if (transferTask.hasExtra(SettingKey.SdkUiMode.name())
                                    && transferTask.getExtra(SettingKey.SdkUiMode.name()).equals(UiMode.UI_MODE_ACTIVITY)) {
                                if (!transferTask.detached) {
                                    // send, receive activity
                                    if (transferTask.transferType.isSend()) {
                                        startActivityIntent = new Intent(transferManager.context, SendActivity.class);
                                    } else {
                                        startActivityIntent = new Intent(transferManager.context, ReceiveActivity.class);
                                    }
                                    startActivityIntent.setAction(startActivityAction);
                                    startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                } else {
                                    // activity's activity
                                    startActivityIntent = new Intent(transferManager.context, ActivityActivity.class);
                                    startActivityIntent.setAction(startActivityAction);
                                    startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                            } else {
                                // Unlike the other branches, the DummyActivity intent carries no
                                // action.
                                startActivityIntent = new Intent(transferManager.context, DummyActivity.class);
                                startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            // Starting an activity from a service context requires
                            // FLAG_ACTIVITY_NEW_TASK, which every branch adds.
                            startActivity(startActivityIntent);
                        }
                    }
                });
            }
        }
    }

    // Private modules //
    public Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself before sending, so a keep-alive goes out every 600,000
            // ms (10 × 60 × 1000, ten minutes). It stops only when stop removes it from the
            // handler.
            mainHandler.postDelayed(this, 10 * 60 * 1000);
            keepAlive(executor);
        }
    };

    private Runnable startTaskRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs a CheckCommand with the shared config on the command executor. State and
            // executor failures are printed and then dropped.
            CheckCommand task = new CheckCommand();
            task.config = config;
            try {
                task.execute(context, executor);
            } catch (Command.StateException e) {
                e.printStackTrace();
            } catch (Command.ExecutorException e) {
                e.printStackTrace();
            }
        }
    };

    private void keepAlive(ExecutorService executorService) {
        KeepAliveCommand command = new KeepAliveCommand();
        // running becomes true before execute, so it stays true even if the command fails to
        // start.
        running = true;
        command.config = config;
        try {
            // State and executor failures are swallowed without logging.
            command.execute(context, executorService);
        } catch (Command.StateException | Command.ExecutorException e) {
        }
    }

    public final void stop(ExecutorService executorService) {
        // Removing the callbacks first keeps a queued keep-alive from firing after the stop
        // command is sent.
        mainHandler.removeCallbacks(keepAliveRunnable);
        running = false;
        StopKeepAliveCommand command = new StopKeepAliveCommand();
        command.config = config;
        try {
            command.execute(context, executorService);
        } catch (Command.StateException | Command.ExecutorException e) {
        }
    }

    // Events //
    @Override
    protected final void release() {
        // Releases in order: the base manager, handler callbacks, the keep-alive, the service
        // binding, and finally the cache directory.
        super.release();
        mainHandler.removeCallbacks(null);

        // A stop command is sent only when a keep-alive loop was started.
        if (running) {
            stop(null);
        }

        // Unbinds when a connection object exists. The fields themselves are not reset here.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }

        // Remove cache
        File file = new File(context.getCacheDir(), TransferSdk.class.getName());
        // The SDK cache lives in a directory named after TransferSdk's class name. Any failure
        // while deleting it is ignored.
        if (file.exists() && file.isDirectory()) {
            try {
                FileUtils.deleteRecursively(file);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Attached by startTask to each task when the configured transfer timeout is positive. It
     * cancels the task when no progress event has arrived for longer than that timeout, checking
     * every idleTimeout ms on the main handler.
     */
    private class IdleMonitor extends Command.Listener {
        long idleTimeout;
        long timeout;
        /**
         * Stays 0 until the first progress event. While it is 0, the check never cancels.
         */
        long lastActivityTime;
        TransferTask task;
        /**
         * Guards the one-time start of the periodic check. onJobAdded resets it.
         */
        boolean finished = false;

        Runnable checkIdleRunnable = new Runnable() {
            @Override
            public void run() {
                // Check connect time out
                boolean timeoutReached = false;
                // Example: with timeout 3000 and idleTimeout 1500, a check that finds the last
                // event 3200 ms ago cancels a task that has not yet finished.
                if (timeout > 0 && lastActivityTime > 0) {
                    if (System.currentTimeMillis() - lastActivityTime > timeout) {
                        // Connection time out
                        if (task != null && !task.isFinished()) {
                            task.cancel();
                            timeoutReached = true;
                        }
                    }
                }
                // After a cancel, or with an idleTimeout of 0, the check is not posted again.
                if (!timeoutReached && idleTimeout > 0) {
                    mainHandler.postDelayed(this, idleTimeout);
                }
            }
        };

        /**
         * Each progress callback only refreshes lastActivityTime. Any one of them postpones the
         * cancel.
         */
        private TransferTask.ProgressListener taskListener = new TransferTask.ProgressListener() {
            @Override
            public void onTransferPrepared(TransferTask session) {
                super.onTransferPrepared(session);
                lastActivityTime = System.currentTimeMillis();
            }

            @Override
            public void onFileStarted(TransferTask session, int position, int count, Transfer.FileItem file) {
                super.onFileStarted(session, position, count, file);
                lastActivityTime = System.currentTimeMillis();
            }

            @Override
            public void onFileProgress(TransferTask session, int position, int count, int index, Transfer.FileItem file) {
                super.onFileProgress(session, position, count, index, file);
                lastActivityTime = System.currentTimeMillis();
            }

            @Override
            public void onTransferStarted(TransferTask session) {
                super.onTransferStarted(session);
                lastActivityTime = System.currentTimeMillis();

                // The periodic check is posted once per task, on the first onTransferStarted, with
                // idleTimeout as its delay.
                if (!finished) {
                    finished = true;
                    if (timeout > 0) {
                        mainHandler.postDelayed(checkIdleRunnable, idleTimeout);
                    }
                }
            }

            @Override
            public void onFileFinished(TransferTask session, int position, int count, Transfer.FileItem file) {
                super.onFileFinished(session, position, count, file);
                lastActivityTime = System.currentTimeMillis();
            }
        };

        @Override
        public void onJobAdded(Command job) {
            super.onJobAdded(job);
            // Stores the task so the check can cancel it, and registers the progress listener that
            // feeds lastActivityTime.
            task = (TransferTask) job;
            task.addTransferListener(taskListener);
            // The timeout is read when the job is added, so later settings changes do not affect a
            // task already running.
            timeout = SdkManager.getInstance().settings.getTransferTimeout();
            // The check interval is half the timeout, clamped to 1000–5000 ms. For example, 3000
            // gives 1500, 60000 gives 5000, and 1000 gives 1000.
            idleTimeout = Math.min(Math.max(timeout / 2, 1000), 5000);
            finished = false;
        }

        @Override
        public void onJobUpdated(Command job) {
            super.onJobUpdated(job);
            // Every job update removes any pending idle check from the main handler. This includes
            // the final update, so no check stays queued once the job stops updating.
            mainHandler.removeCallbacks(checkIdleRunnable);
        }
    }
    /**
     * Transfer manager configuration
     */
    final class TransferConfig implements Session.Config, SendTransfer.Config {

        @Override
        public String getClientId() {
            // Returns null when no SdkManager instance exists.
            return SdkManager.getInstance() != null ? SdkManager.getInstance().settings.getClientId() : null;
        }

        @Override
        public String getClientSecret() {
            return null;
        }

        @Override
        public String getAppName() {
            String name = SdkManager.getInstance() != null && SdkManager.getInstance().settings != null ? SdkManager.getInstance().settings.getAppName() : null;
            // Falls back to appName when there is no SdkManager, no settings, or no configured
            // name.
            return name == null ? appName : name;
        }

        @Override
        public String getSessionKey() {
            return null;
        }

        @Override
        public boolean isRenameMode() {
            // Rename mode applies only when the conflict policy is RENAME. Without an SdkManager
            // it is false.
            return SdkManager.getInstance() != null && SdkManager.getInstance().settings.getFileConflictPolicy() == TransferSdk.FileConflictPolicy.RENAME;
        }

        @Override
        public boolean isFolderAllowed() {
            return true;
        }

        @Override
        public boolean isResumable() {
            return true;
        }

        @Override
        public Uri getDownloadUri() {
            // Uses the configured download directory when set. Otherwise it uses the public
            // Downloads directory of external storage.
            File directory = SdkManager.getInstance() != null && SdkManager.getInstance().settings != null ? SdkManager.getInstance().settings.getDownloadDirectory() : null;
            Uri uri = directory != null ? Uri.fromFile(directory) : null;
            return uri == null ? Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)) : uri;
        }

        @Override
        public boolean isRetryEnabled() {
            return true;
        }

        @Override
        public boolean isDebug() {
            return false;
        }

        @Override
        public int getTimeout() {
            return 0;
        }

        @Override
        public int getPriority() {
            return 0;
        }

        @Override
        public String getAuthToken() {
            return null;
        }

        @Override
        public String getServerUrl() {
            return null;
        }

        @Override
        public String getRegion() {
            return null;
        }

        @Override
        public boolean isPrivateMode() {
            return false;
        }

    }

    /**
     * Read in onJobUpdated to choose between recording device history and recording transfer
     * history.
     */
    public enum HistoryOption {
        RECORD_TRANSFER_HISTORY,
        RECORD_DEVICE_HISTORY
    }

    /**
     * Stored in each task's extras under the SdkUiMode key. NotificationIntentService compares it
     * to choose a screen.
     */
    public enum UiMode {
        UI_MODE_ACTIVITY,
        UI_MODE_DIALOG,
    }

    public enum SettingKey {
        SdkUiMode
    }

    /**
     * Describes one file to send. It is backed either by a local File, whose metadata is read
     * lazily, or by name, size and time taken from a content provider.
     */
    static public final class FileSource implements SendTransfer.FileInfo {
        private Uri uri;
        private String displayName;
        private Long size;
        private Long lastModified;
        private File file;

        /**
         * Resolution order is: the URI's absolute path if that file exists; then a document URI
         * whose path is an existing local file; then a content-resolver query. If none succeeds,
         * uri stays null and isAvailable returns false.
         */
        public FileSource(Context context, Uri uri) {
            // If uri is file uri
            String absolutePath = UriUtils.getAbsolutePath(context, uri);
            File mFile = absolutePath != null ? new File(absolutePath) : null;
            Uri fileUri = null;
            if (mFile != null && mFile.exists()) {
                fileUri = Uri.fromFile(mFile);
            } else if (UriUtils.isDocumentUri(uri)) {
                DocumentFile documentFile = FileUtils.getDocumentFile(context, uri);
                if (documentFile != null) {
                    fileUri = documentFile.getUri();
                    if (fileUri != null) {
                        // A document URI is kept only if its path names an existing local file.
                        // Otherwise fileUri is reset and the provider query below is used.
                        java.io.File file = new java.io.File(fileUri.getPath());
                        if (file == null || !file.exists()) {
                            fileUri = null;
                        }
                    }
                }
            }

            if (fileUri != null) {
                File file = new File(fileUri.getPath());
                if (file.exists()) {
                    this.file = file;
                    this.uri = fileUri;
                }
            } else {
                // Reads DISPLAY_NAME and then SIZE from the first row. uri is set only when both
                // columns exist, and lastModified becomes the current time in seconds because the
                // provider is not asked for it.
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (index >= 0) {
                            displayName = cursor.getString(index);
                            index = cursor.getColumnIndex(OpenableColumns.SIZE);
                            if (index >= 0) {
                                size = cursor.getLong(index);
                                this.uri = uri;
                                lastModified = System.currentTimeMillis() / 1000;
                            }
                        }
                    }
                    // The cursor is closed whether or not a row was read.
                    cursor.close();
                }
            }
        }

        /**
         * Takes the file as given and does not check that it exists.
         */
        public FileSource(File file) {
            this.file = file;
            // Builds the URI from java.io.File's URI string, so it has a file scheme.
            this.uri = Uri.parse(file.toURI().toString());
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public String getName() {
            // Provider-backed values win over the File. Callers should check isAvailable first,
            // because when neither is set these fallbacks dereference a null file.
            return displayName != null ? displayName : file.getName();
        }

        @Override
        public long getSize() {
            return size != null ? size : file.length();
        }

        @Override
        public long getLastModified() {
            // Times are in seconds. File.lastModified is in milliseconds, so it is divided by 1000
            // to match the provider branch.
            return lastModified != null ? lastModified : file.lastModified() / 1000;
        }

        public boolean isAvailable() {
            // Available means a URI plus either a File or all three provider values.
            return uri != null && (file != null || (displayName != null && size != null && lastModified != null));
        }
    }
    /**
     * Used to be notified of transfer updates
     */
    public interface TransferListener {
        /**
         * Called from the shared task listener for each task that startTask registers, first when
         * the task is added and then on every state update.
         */
        void onTaskAdded(TransferTask job);
        void onTaskUpdated(TransferTask job);
    }

    public final void sendText(String text) {
        // A null text is ignored silently, and no command is created.
        if(text != null) {
            SendTextCommand task = new SendTextCommand();
            task.setText(text);
            task.config = config;
            try {
                task.execute(context, executor);
            } catch (Command.StateException e) {
                e.printStackTrace();
            } catch (Command.ExecutorException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The callback is optional. The task is started through startTask, so it is queued if the
     * service is not yet bound.
     */
    public final void receive(String key, Command.Listener callback, UiMode uiMode) {
        ReceiveCommand task = new ReceiveCommand();
        if(callback != null) {
            task.addListener(callback);
        }
        // When settings provide a key pattern, the key is checked against it through
        // setKeyMatching. Otherwise it is set as is.
        Pattern pattern = SdkManager.getInstance().settings.getKeyPattern();
        if(pattern == null) {
            task.setKey(key);
        } else {
            task.setKeyMatching(key, pattern);
        }
        task.setTransferType(TransferType.RECEIVE);
        startTask(task, uiMode);
    }

    public final void sendDirect(List<SendTransfer.FileInfo> files, Command.Listener callback, UiMode uiMode) {
        SendCommand sendTask = new SendCommand();

        // The callback is registered as given, and the files are sent in DIRECT mode.
        sendTask.addListener(callback);

        sendTask.setFiles(files, Transfer.Mode.DIRECT);
        sendTask.setTransferType(TransferType.SEND_DIRECTLY);
        startTask(sendTask, uiMode);
    }

    public final void startTask(final TransferTask task, UiMode uiMode) {
        // Stores the UI mode under the SdkUiMode key, where NotificationIntentService reads it
        // back.
        task.extras.put(SettingKey.SdkUiMode.name(), uiMode);

        task.config = config;

        task.addListener(taskListener);
        // An IdleMonitor is added only when the configured transfer timeout is positive.
        if (SdkManager.getInstance().settings.getTransferTimeout() > 0) {
            task.addListener(new IdleMonitor());
        }

        // With no bound service, the task is queued, and onServiceConnected starts it later.
        if (transferService == null) {
            if (pendingTasks == null) {
                pendingTasks = new CopyOnWriteArrayList<TransferTask>();
            }
            pendingTasks.add(task);
        }

        // Start service
        if (transferService == null && serviceConnection == null) {
            // Binds only once. While a binding is in progress, later tasks are only added to
            // pendingTasks.
            serviceConnection = new TransferServiceConnection();
            Intent intent = new Intent(context, TransferService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else if (transferService != null) {
            // With the service already bound, the task starts right away on the TRANSFER pool.
            transferService.startTask(task, ThreadPools.instance.getExecutor(ThreadPools.Type.TRANSFER));
        }
    }

    public final void cancelTask(final TransferTask task) {
        // Only a running task found in tasks by identity is cancelled, disposed and removed. The
        // break stops the loop right after the removal, so iteration never continues over the
        // modified list.
        for(TransferTask transferTask : tasks) {
            if (transferTask.isRunning()) {
                if (transferTask == task) {
                    transferTask.cancel();
                    transferTask.dispose();
                    tasks.remove(task);
                    break;
                }
            }
        }
    }

    public final void addOption(HistoryOption option) {
        // options is an EnumSet, so adding an option that is already present has no effect.
        options.add(option);
    }

    /**
     * When a task reports its device key, sends a PushKeyCommand with that key, the stored push
     * key and a localized message. Failures to execute are ignored.
     */
    public final class PushKeyCallback extends TransferTask.Callback {

        private String pushKey;

        public PushKeyCallback(String pushKey) {
            this.pushKey = pushKey;
        }

        @Override
        public void onDeviceKey(TransferTask session, String deviceKey) {
            PushKeyCommand task = new PushKeyCommand();
            task.prepare(deviceKey, pushKey, context.getResources().getString(R.string.message_push_key));
            try {
                task.execute(context, executor);
            } catch (Command.StateException e) {
            } catch (Command.ExecutorException e) {
            }
        }
    }
}
