/*
 * Bound service that runs transfer jobs and stays in the foreground while any job is running. Each
 * job submitted through the binder gets the service's counting listener before it executes. That
 * listener raises the foreground notification when the count goes from zero to one and removes it
 * when the count falls back to zero. The binder and static helpers can adjust the notification
 * builder, but only between onCreate, which creates it, and onDestroy, which clears it.
 */
package com.lanlazo.sdk.transfer.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;

import com.lanlazo.sdk.transfer.ResourceIds;
import com.lanlazo.sdk.transfer.command.abstraction.TransferJob;
import com.lanlazo.sdk.transfer.notification.NotificationBuilder;
import com.lanlazo.sdk.transfer.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferService extends Service {
    /**
     * Counts jobs started but not yet finished. It is created in onCreate and nulled in onDestroy,
     * which is why the listener checks it for null.
     */
    AtomicInteger jobCount;
    ForegroundNotification notification;
    JobCountListener jobListener;

    /**
     * Returned from each onBind call; it holds a direct reference to the service, so clients call
     * into it in the same process.
     */
    public static final class ServiceBinder extends Binder {
        public TransferService service;

        public ServiceBinder(TransferService service) {
            this.service = service;
        }

        public final void setSmallIcon2(int smallIcon) {
            if(service.notification != null) {
                service.notification.getBuilder().setSmallIcon(smallIcon);
            }
        }

        public final void setLargeIcon2(Bitmap largeIcon) {
            if(service.notification != null) {
                service.notification.getBuilder().setLargeIcon(largeIcon);
            }
        }

        /**
         * Does nothing when the service or its listener is missing. Either job exception is caught
         * and printed rather than passed to the caller.
         */
        public final void executeCommand2(TransferJob job, ExecutorService threadPool) {
            Logger.debug(this, "TransferService: executeCommand()");
            try {
                // Declares the checked exceptions caught below
                if (false) {
                    throw (TransferJob.JobException) null;
                }
                if (false) {
                    throw (TransferJob.AbortException) null;
                }
                if (service != null && service.jobListener != null) {
                    // The listener must be attached before execute so that the start and finish
                    // callbacks reach the job counter.
                    job.setListener(service.jobListener);
                    job.execute(service, threadPool);
                }
            } catch (TransferJob.JobException e) {
                e.printStackTrace();
            } catch (TransferJob.AbortException e) {
                e.printStackTrace();
            }
        }
    }

    public static void setNotificationIntent(TransferService service, PendingIntent intent) {
        if(service.notification != null && intent != null) {
            service.notification.getBuilder().setContentIntent(intent);
        }
    }

    public static void setNotificationTitle(TransferService service, CharSequence title) {
        if(service.notification != null) {
            service.notification.getBuilder().setContentTitle(title);
        }
    }

    @Override public IBinder onBind(Intent intent) {
        Logger.debug(this, "Service bound");
        return new ServiceBinder(this);
    }

    @Override public void onCreate() {
        super.onCreate();
        Logger.debug(this, "Service created");

        jobCount = new AtomicInteger(0);
        notification = new ForegroundNotification(this);
        jobListener = new JobCountListener();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        Logger.debug(this, "Service destroyed");
        // After these fields are cleared, later binder and listener calls fall through their null
        // checks.
        jobCount = null;
        notification = null;
        jobListener = null;
    }

    @Override public boolean onUnbind(Intent intent) {
        Logger.debug(this, "Service unbound");
        return super.onUnbind(intent);
    }

    /**
     * Uses a fixed id from ResourceIds; that id serves both as the foreground id and as the value
     * getJobCount returns.
     */
    private final class ForegroundNotification extends NotificationBuilder {

        private ForegroundNotification(Context context) {
            super(context, ResourceIds.Id.sa_transfer_notification);

            builder.setContentTitle(context.getString(ResourceIds.SdkStrings.transfer_status_transferring));
        }

        final int getJobCount() {
            return notificationId;
        }

        /**
         * Refreshes the timestamp on each build, so the notification shows when foreground mode
         * began.
         */
        final Notification buildNotification() {
            builder.setWhen(System.currentTimeMillis());
            return builder.build();
        }
    }

    private final class JobCountListener extends TransferJob.JobListener {

        /**
         * Synchronized with onJobStarted so the decrement and stopForeground happen together. For
         * example, with two jobs running, 2 -> 1 keeps the foreground state, and 1 -> 0 stops it
         * and removes the notification.
         */
        @Override public final synchronized void onJobFinished(TransferJob job) {
            AtomicInteger count = jobCount;
            if(count != null && count.decrementAndGet() == 0) {
                stopForeground(true);
            }
            // A finish without a matching start pushes the count below zero and throws.
            if(count != null && count.get() < 0) {
                throw new IllegalStateException("the count of ongoing jobs < 0");
            }
        }

        @Override public final synchronized void onJobStarted(TransferJob job) {
            AtomicInteger count = jobCount;
            ForegroundNotification current = notification;
            if(count != null && count.get() < 0) {
                throw new IllegalStateException("the count of ongoing jobs < 0");
            }
            // Only the transition from 0 to 1 calls startForeground; a second job raises the count
            // to 2 without touching the notification.
            if(count != null && count.incrementAndGet() == 1 && current != null) {
                startForeground(current.getJobCount(), current.buildNotification());
            }
        }
    }
}
