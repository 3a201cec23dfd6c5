/*
 * Uninstalls every app that the user marked as selected in the shared LessUsedAppCard.lessUsedApps
 * list, on a background thread, and reports progress over EventBus as Range events. The
 * constructor counts the selected entries and gives that count to a delete observer.
 * doInBackground removes each selected entry from the shared list and asks PackageManager to
 * delete the package through reflection. The system then calls the observer once per package, and
 * the observer turns each success into a percentage and a final completion event.
 */
package com.ixlalor.smart.ui.util;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.UserHandle;

import app.smart.card.LessUsedAppCard;
import app.event.Range;
import app.clean.model.AppEntry;
import com.ixlalor.filemanager.reflect.FieldAccessor;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class DeletePackagesTask extends AsyncTask<Void, Integer, Void> {
    private final PackageManager packageManager;
    private UserHandle userHandle;
    /**
     * Number of selected entries at construction time; it is the denominator for the progress
     * percentage.
     */
    private int totalCount;
    private DeleteObserver observer;

    public DeletePackagesTask(Context context) {
        packageManager = context.getPackageManager();
        userHandle = android.os.Process.myUserHandle();

        for (AppEntry val : LessUsedAppCard.lessUsedApps) {
            if (val.selected) {
                totalCount++;
            }
        }

        // The observer must be built after totalCount is known, because it starts counting down
        // from that value.
        observer = new DeleteObserver(totalCount);
    }

    // deletePackageAsUser is a hidden API, so it is invoked by reflection
    private void deletePackage(AppEntry appEntry) {
        // Calls deletePackageAsUser with the package name, this task's observer, flags 0 and the
        // numeric id of the current user. The user id is read through reflection as well.
        FieldAccessor.of(packageManager)
                .invoke("deletePackageAsUser",
                        new Object[]{appEntry.packageName,
                                observer,
                                0,
                                FieldAccessor.of(userHandle).invoke("getIdentifier").invoke()});
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Iterates over a copy so that removing entries from the shared list does not change the
        // list being looped over.
        List<AppEntry> lessUsedAppsCopy = new ArrayList<>();
        lessUsedAppsCopy.addAll(LessUsedAppCard.lessUsedApps);
        for (AppEntry val : lessUsedAppsCopy) {
            if (val.selected) {
                // The entry leaves the shared list before the delete is even requested, so it is
                // gone from the list whether or not the uninstall later succeeds.
                LessUsedAppCard.lessUsedApps.remove(val);
                deletePackage(val);
            }
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before any delete is requested.
        EventBus.getDefault().post(new Range(112, 1));
    }

    private class DeleteObserver extends IPackageDeleteObserver.Stub {
        /**
         * Atomic because the observer's callbacks come in through the binder stub rather than on
         * the task's own thread.
         */
        private final AtomicInteger remainingCount = new AtomicInteger(0);

        public DeleteObserver(int count) {
            remainingCount.set(count);
        }

        @Override
        public void packageDeleted(String packageName, int returnCode) {
            // A failure posts its own event and does not decrement the counter. If any package
            // fails, remaining never reaches 0 and the completion event is not posted.
            if (returnCode != (Integer) FieldAccessor.of(PackageManager.class).getStaticField("DELETE_SUCCEEDED")) {
                EventBus.getDefault().post(new Range(112, 5));
            } else {
                int remaining = remainingCount.decrementAndGet();
                // Truncated to an int. For example, with totalCount 4, the first success leaves
                // remaining 3, which gives (4 - 3) * 100 / 4 = 25; the fourth success gives 100.
                int progress = (int) (((totalCount - remaining) * 100f) / totalCount);
                EventBus.getDefault().post(new Range(112, 2, progress));
                if (remaining == 0) {
                    EventBus.getDefault().post(new Range(112, 4));
                }
            }
        }
    }
}
