/*
 * Builds download notifications from DownloadCenter's live task list: an ongoing progress
 * notification while receiving, and a separate completion notification afterwards. DownloadCenter
 * calls showProgress when bytes are added or a notifier is set, and showCompleted when every task
 * is completed or paused. Both go through updateNotification, with state 1 for progress and any
 * other value for completion. The "active" and "complete" channels are created in the constructor
 * on Android O and later.
 */
package com.ixlalor.filemanager.share.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.classification.ClassificationActivity;
import com.ixlalor.filemanager.filedash.client.DownloadItem;
import com.ixlalor.filemanager.filedash.client.ReceiveFileActivity;
import com.ixlalor.filemanager.util.SystemUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadNotifier {
    /**
     * Incremented before each use, so completion notices get ids from 1002 upward and earlier ones
     * are not replaced.
     */
    private final static AtomicInteger notificationId = new AtomicInteger(1001);
    private static DownloadNotifier instance;
    private final Context appContext;
    private final Resources resources;
    private final NotificationManager notificationManager;
    /**
     * The same list object as DownloadCenter.tasks, read without copying.
     */
    private final List<DownloadItem> tasks;
    private int lastProgress;
    private int lastCount;

    public DownloadNotifier(Context context) {
        this.appContext = context.getApplicationContext();
        this.resources = appContext.getResources();
        notificationManager = context.getSystemService(NotificationManager.class);
        tasks = DownloadCenter.getInstance().tasks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("active", context
                            .getText(R.string.channel_name_dash_download_running),
                    NotificationManager.IMPORTANCE_LOW);
            SystemUtils.applyChannelSetting(notificationChannel);
            notificationManager.createNotificationChannel(notificationChannel);
            NotificationChannel completeNotificationChannel = new NotificationChannel("complete", context
                            .getText(R.string.channel_name_dash_download_done),
                    NotificationManager.IMPORTANCE_LOW);
            SystemUtils.applyChannelSetting(completeNotificationChannel);
            notificationManager.createNotificationChannel(completeNotificationChannel);
        }
    }

    /**
     * One shared instance, built from the first context passed in; later contexts are ignored.
     */
    public static synchronized DownloadNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadNotifier(context);
        }
        return instance;
    }

    public void showCompleted() {
        updateNotification(2);
    }

    /**
     * Paused tasks are left out of the totals. Progress is received bytes over the file sizes of
     * the remaining tasks.
     */
    public void updateNotification(int state) {
        int progress;
        long workingBytes = 0, max = 0;
        int count = 0;

        for (DownloadItem task : tasks) {
            if (!task.paused) {
                boolean indeterminate = task.completed;
                workingBytes += task.downloadedBytes;
                max += task.fileSize;
                count++;
            }
        }

        lastCount = count;
        NotificationCompat.Builder builder;
        if (state == 1) {
            builder = new NotificationCompat.Builder(appContext, "active");
        } else {
            builder = new NotificationCompat.Builder(appContext, "complete");
        }
        builder.setSmallIcon(R.drawable.dr_dashfile_server);
        builder.setColor(resources.getColor(R.color.new_app_accent, null));

        builder.setOnlyAlertOnce(true);
        if (state == 1) {

            // For example, 30000000 of 120000000 bytes gives 25; when no sizes are known, max is 0
            // and progress is 0.
            progress = max == 0 ? 0 : (int) (workingBytes * 100d / max);

            // skip the update if neither the progress nor the count changed
            if (Math.abs(progress - lastProgress) < 1 && lastCount == count) {
                return;
            }
            lastProgress = progress;

            String msg = resources
                    .getQuantityString(R.plurals.client_notify_message, lastCount, lastCount);
            // Below 100 the notification is ongoing and cannot be swiped away.
            if (lastProgress < 100) {
                builder.setOngoing(true);
            }
            builder.setProgress(100, lastProgress, false);
            builder.setContentTitle(msg);

            // Tapping opens ReceiveFileActivity with download set to true; FLAG_UPDATE_CURRENT
            // refreshes the extras of an existing PendingIntent with request code 0.
            PendingIntent intent = PendingIntent.getActivity(appContext, 0, new Intent
                    (appContext, ReceiveFileActivity.class).setFlags(Intent
                            .FLAG_ACTIVITY_CLEAR_TOP).putExtra("download", true),
                        PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(intent);

            // The fixed tag and id 1000 make each progress update replace the same notification.
            notificationManager.notify("downloader-active", 1000, builder.build());
        } else {
            // Removes the progress notification. The message reports the unfinished count when any
            // remain, otherwise the total; with no tasks at all, nothing is posted.
            notificationManager.cancel("downloader-active", 1000);
            int unfinished = DownloadCenter.getInstance().getUnfinishedCount();
            int total = DownloadCenter.getInstance().getTaskCount();
            String msg = null;
            if (unfinished > 0) {
                msg = resources.getQuantityString(R.plurals.receiverfile_stop_toast, unfinished,
                        unfinished);
            } else if (total > 0) {
                msg = resources.getQuantityString(R.plurals.receiverfile_finish_toast, total,
                        total);
            } else {
                return;
            }

            builder.setAutoCancel(true);
            builder.setContentTitle(msg);

            PendingIntent intent = PendingIntent.getActivity(appContext, 0, new Intent
                    (appContext, ClassificationActivity.class).setFlags(Intent
                            .FLAG_ACTIVITY_CLEAR_TOP).putExtra("flag", 6),
                        PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(intent);

            // A new id per completion keeps each finished batch as its own notification.
            int tagId = notificationId.incrementAndGet();

            notificationManager.notify("downloader-complete", tagId, builder
                    .build());
        }
    }

    public void showProgress() {
        updateNotification(1);
    }
}
