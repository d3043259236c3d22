/*
 * Runs a bound Android service that wraps a FileDownloadManager, mirrors its progress in one
 * status notification, and turns notification buttons and network changes into pause and start
 * calls. Clients bind through LocalBinder and call the public methods, which forward to the
 * manager. The manager reports back through downloadListener, whose callbacks start and stop a
 * one-second Timer. Each tick posts updateNotification onto progressHandler, which rebuilds the
 * shared notificationBuilder from the current item's status. Notification buttons send broadcasts
 * that reach controlReceiver, and wifiReceiver pauses work when Wi-Fi drops and cellular use is
 * off. onCreate must run before anything else, since it creates the manager, the builder, the
 * pending intents and the locks that the other methods use.
 */
package com.peldavo.nplayer;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.peldavo.nplayer.data2.DatabaseController;
import com.peldavo.nplayer.data2.MediaItem;
import com.peldavo.nplayer.pro.R;
import com.peldavo.nplayer.utils.Logger;
import com.peldavo.nplayer.utils.PendingIntents;
import com.peldavo.nplayer.utils.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every status notification is posted under id 102, the same id that startForeground uses, so
 * updates replace the foreground notification instead of adding a second one.
 */
public class DownloadService extends Service {
    /**
     * Returned from onBind; it gives a client in the same process a direct reference to this
     * service, so the client's calls run on the client's own thread.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    public final String TAG = DownloadService.class.getName();

    /**
     * Created in onCreate; every public download method forwards to it, so none of them may be
     * called before onCreate.
     */
    private FileDownloadManager downloadManager;
    /**
     * Shared by all the notification methods. Each one clears the actions and sets its own title
     * and style, so any setting a call leaves untouched, such as the progress bar, carries over
     * from the call before.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private RemoteViews remoteViews;
    private Notification notification;
    /**
     * The tap target for the notification; it stays null until showNotification finds the app's
     * task.
     */
    private PendingIntent contentIntent;

    private final IBinder binder = new LocalBinder();

    /**
     * Broadcast intents built in onCreate; controlReceiver matches their action strings.
     */
    private Intent startIntent;
    private Intent playIntent;
    private Intent pauseIntent;
    private Intent resumeIntent;
    private Intent deleteIntent;

    /**
     * Attached as notification buttons by updateNotification; each one sends its action to
     * controlReceiver.
     */
    private PendingIntent startPendingIntent;
    private PendingIntent pausePendingIntent;
    private PendingIntent playPendingIntent;

    /**
     * Taken once in onCreate through acquireLocks and given up in onDestroy through releaseLocks.
     */
    PowerManager.WakeLock wakeLock;
    WifiManager.WifiLock wifiLock;

    /**
     * Receives the manager's callbacks. onStart starts the progress timer, and onStop, onError and
     * onPause stop it, so the notification refreshes only while a download is active.
     */
    private FileDownloadManager.DownloadListener2 downloadListener = new FileDownloadManager.DownloadListener2() {
        @Override
        public void onAdded() {

        }

        @Override
        public void onProgress(MediaItem cd, long remaining) {
            // Kept as a fallback for the Wi-Fi and cellular paths, which use it when the manager
            // reports no current item.
            currentDownload = cd;
        }

        @Override
        public void onStart() {
            // startProgressTimer cancels any earlier timer first, so repeated onStart calls never
            // stack timers.
            startProgressTimer();
            Logger.logError(TAG, "onNextDownload");
        }

        @Override
        public void onStop() {
            stopProgressTimer();
            // Only a service in the foreground is demoted and stopped here; otherwise the service
            // stays alive and only the notification is dropped.
            if(Util.isServiceRunningInForeground(DownloadService.this, DownloadService.class)) {
                stopForegroundNotification(true);
                stopSelf();
                Logger.logError(TAG, "stopSelf");
            }
            // Runs in both cases, so the notification is removed whenever the manager reports a
            // stop.
            hideNotification();

            Logger.logError(TAG, "onEndDownload");
        }

        @Override
        public void onError(MediaItem cd, String filePath, int errorCode, String errorMessage) {
            currentDownload = cd;
            stopProgressTimer();
            // Replaces the progress view with a resume button that broadcasts "play", so a retry
            // passes through the cellular check in controlReceiver.
            showResumeNotification(cd, errorMessage);
        }

        @Override
        public void onPause() {
            stopProgressTimer();
            // Redraws once after the timer stops, so the notification shows the item's status
            // after the stop rather than the last progress frame.
            updateNotification(false);
            Logger.logError(TAG, "onPaused");
        }

        @Override
        public void onRemoved() {
            Logger.logError(TAG, "onRemove");
            // isQueueEmpty returns downloadManager.hasDownloads, so the timer stops here only when
            // hasDownloads returns false.
            if(!isQueueEmpty())
                stopProgressTimer();
        }
    };

    /**
     * Rebuilds the notification from the manager's current item and posts it under id 102, but
     * only while notificationShown is set. With no current item it returns before touching the
     * builder.
     */
    private void updateNotification(boolean small) {
        MediaItem cd = downloadManager.getCurrentDownload();
        if(cd == null)
            return;

        Logger.logError(TAG, "setDownloadInfo ");

        String info;
        String title = Util.getFileName(cd.getPath());

        // The shared builder still holds the previous call's buttons, so they are cleared before
        // the single button that fits this status is added.
        clearNotificationActions();

        // Status: 0 waiting, 1 downloading, 2 complete, 3 failed, 4 paused, 5 preparing
        switch(cd.getOrder()) {
            case 0:
                info = String.format("%s", getString(R.string.download_wait));
                notificationBuilder.addAction(R.drawable.noti_play_normal, getString(R.string.start), startPendingIntent);
                notificationBuilder.setProgress(0,0, true);
                break;

            case 1: {
                String strPercentage = "0%";
                // With no known length no division happens. Otherwise the percentage is position
                // over getModified, e.g. 50 MB of 200 MB shows "25.0%".
                if(cd.getModified() != 0)
                    strPercentage = String.format("%.1f%%", (double)cd.getPosition() / (double)cd.getModified() * 100);

                // deltaTime is whole seconds since the millisecond time from getDuration, and
                // speed is the bytes gained since getSize over that time. For example, position 60
                // MB, getSize 10 MB and 10 s give 5 MB/s; with getModified at 200 MB, 140 MB are
                // left, which is 28 s, passed to timeToString as 28000 ms.
                long deltaTime = (System.currentTimeMillis() - cd.getDuration()) / 1000;
                String remainingTimeText = "--:--";
                String speed = "";
                // Within the first second deltaTime is 0, so speed stays empty and the time reads
                // "--:--" rather than dividing by zero.
                if(deltaTime > 0) {
                    long bytesPerSecond = (cd.getPosition() - cd.getSize()) / deltaTime;
                    speed = Util.readableFileSize(bytesPerSecond) + "/s";
                    long remainingSize = cd.getModified() - cd.getPosition();
                    // A zero or negative rate, for example a position below getSize, also keeps
                    // "--:--".
                    if(bytesPerSecond > 0) {
                        remainingTimeText = Util.timeToString((double) remainingSize / (double) bytesPerSecond * 1000.0);
                    }
                }
                info = String.format("%s %s (%s / %s) %s %s %s", getString(R.string.downloading), strPercentage, Util.readableFileSize(cd.getPosition()), Util.readableFileSize(cd.getModified()), remainingTimeText, getString(R.string.remaining), speed);

                // Same ratio as the text, truncated to an int on a 0–100 bar, so 25.0% becomes 25;
                // an unknown length shows a running bar.
                notificationBuilder.setProgress(100, cd.getModified() == 0 ? 0 : (int) ((double)cd.getPosition() / (double)cd.getModified() * 100), cd.getModified() == 0);
                Intent dataChangeIntent = new Intent();
                dataChangeIntent.setAction(getString(R.string.pause));
                // Only the downloading and preparing states offer pause; waiting offers start and
                // paused offers resume.
                notificationBuilder.addAction(R.drawable.pause, getString(R.string.pause), pausePendingIntent);
            }
                break;

            case 2:
                info = String.format("%s", getString(R.string.download_complete));
                // Sets no progress and adds no button, so the bar keeps whatever the previous call
                // set.
                notificationBuilder.setTicker(info);
                break;

            case 3:
                info = getString(R.string.download_fail);
                notificationBuilder.setProgress(0,0, true);
                break;
            case 4:
                info = String.format("%s %s / %s", getString(R.string.download_pause), Util.readableFileSize(cd.getPosition()), Util.readableFileSize(cd.getModified()));
                notificationBuilder.addAction(R.drawable.noti_play_normal, getString(R.string.resume_download), playPendingIntent);
                break;
            case 5: {
                info = String.format("%s", getString(R.string.preparing_to_download));
                notificationBuilder.addAction(R.drawable.noti_pause_normal, getString(R.string.pause), pausePendingIntent);
                break;
            }
            default:
                info = "";
                break;
        }

        SpannableString styledTitle = new SpannableString(title);
        styledTitle.setSpan(TextUtils.TruncateAt.MARQUEE, 0, title.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // Neither ongoing nor auto-cancelled: the user can swipe it away, which fires the delete
        // intent set in onCreate, but a tap opens the app and leaves the notification in place.
        notification = notificationBuilder
                .setContentTitle(styledTitle)
                        .setSmallIcon(R.drawable.ic_noti)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(info))
                        .setOngoing(false)
                        .setAutoCancel(false)
                        .setContentIntent(contentIntent)
                        .setShowWhen(false)
                        .build();

        // Posts are skipped while notificationShown is false, so timer ticks after
        // hideNotification, or before showNotification, change nothing on screen.
        if(notificationShown) {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                notificationManager.notify(9999, AppSettings2.getForegroundNotification(this));
            notificationManager.notify(
                    102,
                    notification);
        }
    }

    /**
     * Shows a paused-by-network notice whose button broadcasts "resume". That action sets
     * userResumed and restarts the queue without the cellular check. Auto-cancel is on, so a tap
     * dismisses the notice.
     */
    private void showWifiDisconnectNotification(MediaItem cd, String info) {
        String title = Util.getFileName(cd.getPath());

        SpannableString styledTitle = new SpannableString(title);
        styledTitle.setSpan(TextUtils.TruncateAt.MARQUEE, 0, title.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        clearNotificationActions();

        PendingIntent pendingIntent = PendingIntents.getBroadcastPendingIntent(this, 1000, resumeIntent);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            notificationBuilder.setGroup(AppSettings.getGroupName());
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            if(getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.O) {
            }

        notification = notificationBuilder
                .setContentTitle(styledTitle)
                        .setSmallIcon(R.drawable.ic_noti)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(info))
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .addAction(R.drawable.play_btn, getString(R.string.resume_download), pendingIntent)
                        .setProgress(0,0, true)
                        .setShowWhen(true)
                        .build();
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            notificationManager.notify(9999, AppSettings2.getForegroundNotification(this));
        notificationManager.notify(
                102,
                notification);

        Logger.logError(TAG, "Wifi 연결이 해지되어 다운로드를 중지 합니다. 1");
    }

    /**
     * Same layout as showWifiDisconnectNotification, but the button broadcasts "play", so a
     * restart goes through the cellular check. setShowWhen is not called, so the builder keeps the
     * timestamp setting from its last use.
     */
    private void showResumeNotification(MediaItem cd, String info) {
        String title = Util.getFileName(cd.getPath());

        SpannableString styledTitle = new SpannableString(title);
        styledTitle.setSpan(TextUtils.TruncateAt.MARQUEE, 0, title.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        clearNotificationActions();
        PendingIntent pendingIntent = PendingIntents.getBroadcastPendingIntent(this, 1000, playIntent);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            notificationBuilder.setGroup(AppSettings.getGroupName());
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            if(getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.O) {
            }

        notification = notificationBuilder
                .setContentTitle(styledTitle)
                        .setSmallIcon(R.drawable.ic_noti)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(info))
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .addAction(R.drawable.play_btn, getString(R.string.resume_download), pendingIntent)
                        .setProgress(0,0, true)
                        .build();
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            notificationManager.notify(9999, AppSettings2.getForegroundNotification(this));
        notificationManager.notify(
                102,
                notification);
    }

    // Pauses downloading when Wi-Fi is lost and cellular use is not allowed
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logError(TAG, "WifiReceiver : " + intent.getAction());
            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo netInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

                if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnected()) {
                    WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String ssid = wifiInfo.getSSID();
                    Logger.logDebug(TAG, " -- Wifi connected ---  SSID " + ssid);
                }
            } else if(intent.getAction().equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                Logger.logError(TAG, "isWifi " + Util.isWifi(DownloadService.this));
                // Pauses only when the device is off Wi-Fi and the cellular setting is off; with
                // cellular allowed, the download carries on over mobile data.
                if(!Util.isWifi(DownloadService.this)) {
                    if(!com.peldavo.nplayer.data.AppSettings.getInstance(DownloadService.this).isUsingDataCellular()) {
                        // handler is null after onDestroy or onTaskRemoved. In that case the pause
                        // runs at once on the receiver's thread and no notification is posted.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // When the manager reports no current item, this falls back to
                                    // currentDownload, which the last progress or error callback
                                    // set.
                                    MediaItem cd = downloadManager.getCurrentDownload();
                                    if(downloadManager.isDownloading()) {
                                        downloadManager.pause();
                                        if (handler != null) {
                                            handler.removeMessages(0);
                                        }
                                        if(cd == null)
                                            cd = currentDownload;
                                        showWifiDisconnectNotification(cd, getString(R.string.wifi_disconnect_download_message));
                                    }
                                    Logger.logError(TAG, "Wifi 연결이 해지되어 다운로드를 중지 합니다. 3 " + cd);
                                }
                            });
                        } else {
                            MediaItem cd = downloadManager.getCurrentDownload();
                            if(downloadManager.isDownloading()) {
                                downloadManager.pause();
                                if (handler != null) {
                                    handler.removeMessages(0);
                                }
                                if(cd == null)
                                    cd = currentDownload;
                            }
                        }
                        Logger.logError(TAG, "Wifi 연결이 해지되어 다운로드를 중지 합니다. 2");
                    }
                }
            }
        }
    };

    /**
     * Set by the "resume" action and cleared by showNotification; while it is set, "play" and
     * "start" skip the cellular warning.
     */
    private boolean userResumed = false;

    // Handles the notification action broadcasts
    private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Logger.logError(TAG, "onReceive " + action);

            if(downloadManager != null) {
                // Sent when the user swipes the notification away. Only "delete" and "pause" reach
                // the stopProgressTimer call at the end; every other action returns first.
                if("delete".equalsIgnoreCase(action)) {
                    if(downloadManager.isDownloading())
                        downloadManager.pause();
                } else if("pause".equalsIgnoreCase(action)) {
                    if(downloadManager.getState() != FileDownloadManager.DownloadState.WAIT)
                        downloadManager.pause();
                } else if("play".equalsIgnoreCase(action) || "start".equalsIgnoreCase(action)) {
                    // Start requests act only in state WAIT; in any other state the tap is
                    // ignored.
                    if(downloadManager.getState() != FileDownloadManager.DownloadState.WAIT)
                        return;

                    // On mobile data, with cellular off and no earlier resume, the start is
                    // replaced by a warning whose button sends "resume". For example, a "play" tap
                    // on cellular shows the warning, and tapping its button starts the queue.
                    if(Util.isCellular(DownloadService.this) && !com.peldavo.nplayer.data.AppSettings.getInstance(DownloadService.this).isUsingDataCellular() && !userResumed) {
                        MediaItem cd = downloadManager.getCurrentDownload();
                        if(cd == null)
                            cd = currentDownload;
                        showWifiDisconnectNotification(cd, getString(R.string.the_cellular_data_charges_may_apply_continue_downloading));
                        return;
                    }

                    downloadManager.startDownloads();
                    return;
                } else if("resume".equalsIgnoreCase(action)) {
                    // Set before the state check, so the choice holds even when the queue is not
                    // in WAIT, and later "play" taps skip the warning until showNotification
                    // clears it.
                    userResumed = true;
                    if(downloadManager.getState() != FileDownloadManager.DownloadState.WAIT)
                        return;

                    downloadManager.startDownloads();
                    return;
                } else {
                    // Pauses, then asks before going on over mobile data. "Yes" restarts only if
                    // the state is WAIT by then, and "no" leaves the download paused.
                    if("mobile".equalsIgnoreCase(action) && downloadManager.getState() != FileDownloadManager.DownloadState.WAIT) {
                        downloadManager.pause();

                        Util.showAlert(context, "", getString(R.string.the_cellular_data_charged_may_apply_continue_playing), getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if(downloadManager.getState() == FileDownloadManager.DownloadState.WAIT)
                                    downloadManager.startDownloads();
                            }
                        }, getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                    }
                    return;
                }

                stopProgressTimer();
            }
        }
    };

    /**
     * Created while the service is constructed, so it runs on the main thread; timer ticks hop
     * onto it to touch the notification.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if(currentDownload != null)
                updateNotification(true);
        }
    };

    /**
     * Non-null only between startProgressTimer and stopProgressTimer.
     */
    private Timer timer;

    private void startProgressTimer() {
        stopProgressTimer();

        timer = new Timer();
        // The first run is immediate and later runs follow every 1000 ms. Each run posts to
        // progressHandler instead of building the notification on the timer's own thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (DownloadService.this) {
                    if (progressHandler != null) {
                        progressHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateNotification(true);
                            }
                        });
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Does nothing when no timer exists. Removing the handler's callbacks drops ticks already
     * posted, so no refresh lands after the stop.
     */
    private void stopProgressTimer() {
        if(timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
            synchronized (DownloadService.this) {
                if(progressHandler != null) {
                    progressHandler.removeCallbacksAndMessages(null);
                }
            }
        }
    }

    public boolean isQueueEmpty() {
        return downloadManager.hasDownloads();
    }

    /**
     * Used by wifiReceiver to post its pause. onDestroy and onTaskRemoved set it to null, which
     * switches wifiReceiver to its direct pause path.
     */
    private Handler handler = new Handler();

    /**
     * The last item from onProgress or onError; it stays null until one of them fires.
     */
    private MediaItem currentDownload = null;

    public void removeListener(FileDownloadManager.DownloadListener2 listener) {
        downloadManager.removeListener(listener);
    }

    public void removeDownload(MediaItem cd) {
        downloadManager.prioritize(cd);
    }

    // Resets the builder's action buttons through reflection
    private void clearNotificationActions() {
        try {
            // NotificationCompat.Builder keeps its buttons in the private list mActions, so
            // swapping in an empty list removes them. If the field is missing or blocked, the
            // exceptions are ignored and the old buttons stay.
            Field f = notificationBuilder.getClass().getDeclaredField("mActions");
            f.setAccessible(true);
            f.set(notificationBuilder, new ArrayList<NotificationCompat.Action>());
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * Stops refreshes first so the timer cannot repost the notification that is about to be
     * cancelled; clearing notificationShown blocks any later update for the same reason.
     */
    public void hideNotification() {
        stopProgressTimer();
        notificationShown = false;
        notificationManager.cancel(102);
        Logger.logError(TAG, "hideNoti");
    }

    /**
     * Gate read by updateNotification; only showNotification sets it, and hideNotification and
     * stopForegroundNotification clear it.
     */
    private boolean notificationShown = false;
    /**
     * Shows the notification for the task of the given package: that task's base intent becomes
     * the tap target, and the first update is posted at once. If no recent task matches, nothing
     * is shown and notificationShown keeps its old value. Any exception is only printed.
     */
    public void showNotification(String packageName) {
        userResumed = false;
        try {
            android.app.ActivityManager.RecentTaskInfo info = findRecentTask(packageName);
            if (info == null) {
                Logger.logError(TAG, "showNoti end1");
                return;
            }

            Intent i = info.baseIntent;
            contentIntent = PendingIntents.getActivityPendingIntent(getApplicationContext(), 0, i);

            remoteViews = new RemoteViews(getPackageName(), R.layout.download_notify_view);
            remoteViews.setTextViewText(R.id.noti_title, "Downloading ... ");
            remoteViews.setProgressBar(R.id.noti_progress, 100, 0, false);

            SpannableString styledTitle = new SpannableString("Downloading ... ");
            styledTitle.setSpan(TextUtils.TruncateAt.MARQUEE, 0, 15, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            remoteViews.setTextViewText(R.id.noti_title, styledTitle);

            notificationShown = true;

            updateNotification(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks at no more than the 10 most recent tasks and returns the first whose base component
     * belongs to the package, or null. A task with no component raises the caught
     * NullPointerException, and null is returned.
     */
    private ActivityManager.RecentTaskInfo findRecentTask(String packageName) {
        ActivityManager.RecentTaskInfo foundInfo = null;
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RecentTaskInfo> rTasks = am.getRecentTasks(10, 0);

            for (int idx = 0; idx < rTasks.size(); idx++)
            {
                if ((rTasks.get(idx).baseIntent).getComponent().getPackageName().equals(packageName)) {
                    foundInfo = rTasks.get(idx);
                    break;
                }
            }
        } catch(NullPointerException e) {
        }
        return foundInfo;
    }

    /**
     * On API 12 and later the Wi-Fi lock is the high-performance kind. The lock is reference
     * counted, so each acquire needs one release; releaseLocks gives the one release that matches
     * the single acquire made in onCreate.
     */
    private void acquireLocks() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nplayer:downloadServiceWakeLockock2");

        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifiLockType = WifiManager.WIFI_MODE_FULL;
        if(android.os.Build.VERSION.SDK_INT >= 12) {
            wifiLockType = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        }
        wifiLock = wm.createWifiLock(wifiLockType, "downloadServiceWifiLock2");

        wifiLock.setReferenceCounted(true);

        // Held until releaseLocks in onDestroy, so a download goes on while the screen is off.
        wakeLock.acquire();
        wifiLock.acquire();
    }

    /**
     * Releases only locks that are still held and then nulls both fields, so a second call does
     * nothing.
     */
    private void releaseLocks() {
        if(wakeLock != null) {
            if(wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        wakeLock = null;

        if(wifiLock != null) {
            if(wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        wifiLock = null;
    }

    public void addDownload(MediaItem cd) {
        downloadManager.removeDownload(cd);
    }

    public synchronized void startDownloads() {
        downloadManager.clearAll();
    }

    public synchronized void stopDownloads() {
        downloadManager.clearWaiting();
    }

    /**
     * Calls the manager's startDownloads, the same call that the notification start and resume
     * actions make.
     */
    public void startDownload() {
        downloadManager.startDownloads();
        Logger.logError(TAG, "start");
    }

    public boolean isDownloading() {
        return downloadManager.isDownloading();
    }

    public void pauseDownloads() {
        downloadManager.pause();
        Logger.logError(TAG, "pause");
    }

    public void enqueueDownload(String url, String path, String filePath, String displayName, long modified) {
        downloadManager.addDownload(url, path, filePath, displayName, modified);
    }

    public void addListener(FileDownloadManager.DownloadListener2 listener) {
        downloadManager.addListener(listener);
    }

    public FileDownloadManager.DownloadState getDownloaderState() {
        return downloadManager.getState();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /**
     * Order matters: the manager and the builder must exist before the listener is added and the
     * receivers are registered, because either one can call into them as soon as it is in place.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logError(TAG, "onCreate");

        downloadManager = new FileDownloadManager(this, DatabaseController.getInstance(this));

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Apps targeting API 28 or higher get a channel-bound builder marked as a group summary;
        // all others get the channel-less constructor. The lines below then set the group on API
        // 24 and later, and the channel on O and later for O targets.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if(getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.O) {
                if (getApplicationInfo().targetSdkVersion >= 28) {
                    notificationBuilder = new NotificationCompat.Builder(this, AppSettings.getChannelName());
                    notificationBuilder.setGroupSummary(true);
                    notificationBuilder.setGroup(AppSettings.getGroupName());
                    notificationBuilder.setChannelId(AppSettings.getChannelName());
                } else {
                    notificationBuilder = new NotificationCompat.Builder(this);
                }
            } else {
                notificationBuilder = new NotificationCompat.Builder(this);
            }
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setSmallIcon(R.drawable.ic_noti);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(false);
        if(android.os.Build.VERSION.SDK_INT >= 24) {
            notificationBuilder.setGroup(AppSettings.getGroupName());
        }
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if(getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(AppSettings.getChannelName());
            }
        }

        downloadManager.addListener(downloadListener);

        // Wi-Fi state broadcasts drive the pause in wifiReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        registerReceiver(wifiReceiver, intentFilter);

        IntentFilter f = new IntentFilter();
        f.addAction("play");
        f.addAction("pause");
        f.addAction("mobile");
        f.addAction("delete");
        f.addAction("resume");
        f.addAction("start");
        // Registered as not exported, so broadcasts from other apps do not reach this receiver.
        Util.registerReceiver(this, controlReceiver, f, Context.RECEIVER_NOT_EXPORTED);

        // setPackage limits each broadcast to this app.
        startIntent = new Intent();
        startIntent.setAction("start");
        startIntent.setPackage(getPackageName());

        playIntent = new Intent();
        playIntent.setAction("play");
        playIntent.setPackage(getPackageName());

        pauseIntent = new Intent();
        pauseIntent.setAction("pause");
        pauseIntent.setPackage(getPackageName());

        resumeIntent = new Intent();
        resumeIntent.setAction("resume");
        resumeIntent.setPackage(getPackageName());

        deleteIntent = new Intent();
        deleteIntent.setAction("delete");
        deleteIntent.setPackage(getPackageName());

        // This local is the delete broadcast, fired when the notification is swiped away; it is
        // not the contentIntent field, which showNotification sets.
        PendingIntent contentIntent = PendingIntents.getBroadcastPendingIntent(this, 0, deleteIntent);
        notificationBuilder.setDeleteIntent(contentIntent);

        startPendingIntent = PendingIntents.getBroadcastPendingIntent(this, 1000, startIntent);
        pausePendingIntent = PendingIntents.getBroadcastPendingIntent(this, 1000, pauseIntent);
        playPendingIntent = PendingIntents.getBroadcastPendingIntent(this, 1000, playIntent);

        // The locks are taken when the service is created, not when a download starts, so they are
        // held for the whole life of the service.
        acquireLocks();
    }

    /**
     * Teardown order: the handler is nulled so wifiReceiver falls back to its direct path, the
     * locks are released, the download is paused, the notification is removed, and the receivers
     * are unregistered last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopProgressTimer();
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        releaseLocks();

        if(downloadManager.isDownloading())
            downloadManager.pause();

        if(getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }

        Logger.logError(TAG, "onDestory");

        hideNotification();
        downloadManager.removeListener(downloadListener);
        unregisterReceiver(wifiReceiver);
        unregisterReceiver(controlReceiver);
    }

    /**
     * On Android O and later with an O target, each start promotes the service to the foreground
     * with the builder's current notification under id 102. START_NOT_STICKY tells the system not
     * to recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.logError(TAG, "onStartCommand : " + flags + " " + startId);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.O) {
                AppSettings2.getForegroundNotification(this); // creates the channel the builder posts on
                startForegroundNotification(notificationBuilder.build());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs when the app's task is removed: it pauses the download, stops all refreshes and handler
     * work, removes the notification and stops the service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        System.out.println("onTaskRemoved called");
        super.onTaskRemoved(rootIntent);

        if(downloadManager.isDownloading())
            downloadManager.pause();

        synchronized (DownloadService.this) {
            stopProgressTimer();
            if(handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        }

        hideNotification();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Uses id 102, the id that updateNotification posts under, so later updates replace this
     * notification.
     */
    public void startForegroundDefault() {
        startForeground(102, notificationBuilder.build());
        Logger.logError(TAG, "startForegroundService");
    }

    public void startForegroundNotification(Notification notification) {
        startForeground(102, notification);
    }

    /**
     * Clearing notificationShown stops later updateNotification calls from reposting id 102.
     */
    public void stopForegroundNotification(boolean removeNotification) {
        stopForeground(removeNotification);
        notificationManager.cancel(102);
        notificationShown = false;
        Logger.logError(TAG, "stopForegroundService");
    }

    public void clearDownloads() {
        downloadManager.reloadDownloads();
    }

    public ArrayList<MediaItem> getDownloadList() {
        return downloadManager.getCompletedDownloads();
    }

    public ArrayList<MediaItem> getPendingDownloads() {
        return downloadManager.getPendingDownloads();
    }
}
