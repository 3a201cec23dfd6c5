/*
 * A periodic JobScheduler job that moves safe box files and database records from each non-current
 * storage location into the current one. onStartJob records the job parameters and starts a worker
 * thread. The worker creates the target folders, restores the password, then runs two passes,
 * files first and records second, checking before each item for cancellation, a newer run and free
 * space. At the end it either posts a low-space notification or cancels the periodic job.
 * onStopJob sets a cancel flag that the worker reads.
 */
package com.ixlalor.filemanager.safebox.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixlalor.filemanager.R;
import com.ixlalor.filemanager.item.FileItem;
import com.ixlalor.filemanager.safebox.database.SafeBoxMigrator;
import com.ixlalor.filemanager.safebox.database.SafeFile;
import com.ixlalor.filemanager.safebox.storage.StorageLocation;
import com.ixlalor.filemanager.safebox.storage.StorageLocations;
import com.ixlalor.filemanager.util.StorageUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MigrateSafeboxService extends JobService {
    private static final String TAG = "MigrateSafeboxService";
    private static final String CHANNEL_ID = "migrate";
    /**
     * 256 MiB (268,435,456 bytes) kept free on top of each item's own size.
     */
    private static final long LOW_SPACE_THRESHOLD_BYTES = 256L * 1024 * 1024;
    /**
     * 12 hours, which is 43,200,000 ms between periodic runs.
     */
    private static final long RESCHEDULE_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(12);
    /**
     * The same ID is used by schedule, onStopJob and the final cancel, so all three refer to one
     * job.
     */
    private static final int JOB_ID_MIGRATE_SAFEBOX = 258;
    private static final int NOTIFICATION_ID = 1258;

    /**
     * Written by onStopJob and read by the worker thread, hence atomic.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Parameters of the latest started run; a worker whose parameters differ returns at the next
     * item.
     */
    private volatile JobParameters activeParams;

    private static ComponentName jobComponent = new ComponentName("com.ixlalor.filemanager",MigrateSafeboxService.class.getName());

    /**
     * Posts only when getAvailableSpace is negative. The absolute value, formatted as a size, goes
     * into the message; for example -500 MiB is shown as 500 MiB.
     */
    private void showLowSpaceNotification(Context context) {
        long availableSpace = SafeBoxMigrator.getAvailableSpace(context);
        if (availableSpace < 0) {
            String title = StorageUtil.formatFileSize(context, Math.abs(availableSpace));
            String text = context.getResources().getString(R.string.migrating_space_not_enough, title);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_safebox)
                    .setColor(context.getColor(R.color.new_app_accent))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(text));

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist from Android 8.0. Creating a channel whose ID already
            // exists does not change its importance, so repeating this call keeps the first
            // settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        context.getText(R.string.channel_name_lock_box_transfer),
                        NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    private void migrateSafebox(Context context, JobParameters params) {
        String safeDirectory = StorageLocations.getCurrent().getSafeDirectory(context);
        String safeFilesDirectory = StorageLocations.getCurrent().getSafeFilesDirectory(context);

        // Reset at the start of every run so that a stop from an earlier run does not end this
        // one.
        cancelled.set(false);
        File safeBoxDirectory = new File(safeDirectory);
        File safeBoxFilesDirectory = new File(safeFilesDirectory);
        // mkdirs does nothing when the folders already exist; its result is not checked.
        safeBoxDirectory.mkdirs();
        safeBoxFilesDirectory.mkdirs();

        SafeBoxMigrator.restorePassword(context);

        /*
         * Move the files of every other location first.
         */
        for (StorageLocation location : StorageLocations.getAll()) {
            if (location == StorageLocations.getCurrent()) continue;

            for (FileItem item : SafeBoxMigrator.listLocationFiles(context, location)) {
                // A stop request, or a newer run that replaced activeParams, ends this worker here
                // without calling jobFinished.
                if (cancelled.get() || params != activeParams) return;
                // break leaves only this location's loop, so the next location is still tried.
                // Example with 300 MiB usable: a 40 MiB item needs 296 MiB and moves; a 50 MiB
                // item needs 306 MiB and stops this location.
                if (!hasEnoughSpace(safeBoxDirectory, item.size)) break;

                SafeBoxMigrator.transferFile(this, item);
            }
        }

        /*
         * Then move the records of every other location.
         */
        for (StorageLocation location : StorageLocations.getAll()) {
            if (location == StorageLocations.getCurrent()) continue;

            // The records pass starts only after every file pass and applies the same stop and
            // space checks to each record.
            for (SafeFile rec : SafeBoxMigrator.queryRecordsInLocation(context, location)) {
                if (cancelled.get() || params != activeParams) return;
                if (!hasEnoughSpace(safeBoxDirectory, rec.size)) break;

                SafeBoxMigrator.migrateRecord(this, rec, location);
            }
        }

        // What needsMigration reports after both passes decides the end state. If work remains,
        // the user is told about the space shortfall; otherwise the periodic job is cancelled so
        // it no longer runs.
        if (SafeBoxMigrator.needsMigration(context)) {
            Log.w(TAG, "jobFinished: need reSchedule");
            showLowSpaceNotification(context);
            jobFinished(params, false);
        } else {
            Log.w(TAG, "jobFinished: don't need reSchedule");
            jobFinished(params, false);
            ((JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID_MIGRATE_SAFEBOX);
        }
    }

    /**
     * True when usable space on the target's volume covers the item size plus the 256 MiB reserve.
     */
    private boolean hasEnoughSpace(File target, long increaseBytes) {
        long availableSpaceBytes = target.getUsableSpace();

        if (availableSpaceBytes < increaseBytes + LOW_SPACE_THRESHOLD_BYTES) {
            Log.w(TAG, "Aborting background migrating safebox files job due to low storage: " +
                    availableSpaceBytes);
            return false;
        }

        return true;
    }

    /**
     * Replaces any pending job with the same ID; the job then runs about every 12 hours until it
     * is cancelled.
     */
    public static void schedule(Context context) {
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .schedule(new JobInfo.Builder(JOB_ID_MIGRATE_SAFEBOX, jobComponent)
                .setPeriodic(RESCHEDULE_INTERVAL_MILLIS)
                .build());
        Log.i(TAG, "Job scheduled");
    }

    private boolean startMigrationThread(Context context, JobParameters params) {
        // Stored before the thread starts, so the new worker sees itself as active and any older
        // worker stops at its next item.
        activeParams = params;
        new Thread("MigrateSafeboxService_migrateSafebox") {
            @Override
            public void run() {
                migrateSafebox(context, params);
            }
        }.start();
        // Returning true tells JobScheduler that work continues on the thread until jobFinished is
        // called.
        return true;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i(TAG, "onStartJob");
        return startMigrationThread(this, jobParameters);
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.i(TAG, "onStopJob");
        // Only this job's ID sets the flag. Returning false asks JobScheduler not to reschedule
        // the stopped run.
        if (jobParameters.getJobId() == JOB_ID_MIGRATE_SAFEBOX) {
            cancelled.set(true);
        }
        return false;
    }
}
