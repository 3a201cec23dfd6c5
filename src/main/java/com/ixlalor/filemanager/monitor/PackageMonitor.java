/*
 * Listens for package install and removal broadcasts between register and unregister. Each
 * broadcast notifies the listener at once and queues a debounced reload on the handler.
 */
package com.ixlalor.filemanager.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.ixlalor.filemanager.common.OPPackageHelper;

/**
 * Reloads the installed packages (OPPackageHelper) shortly after any app install or removal.
 */
public class PackageMonitor {

    private final Context context;
    private final Handler handler;
    private final BroadcastReceiver receiver;

    /**
     * Posted to handler, so the reload runs on that handler's thread.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            OPPackageHelper.refresh(PackageMonitor.this.context);
        }
    };

    public PackageMonitor(Context context, Handler handler, PackageChangeListener listener) {
        this.context = context;
        this.handler = handler;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                scheduleRefresh();
                if (listener != null) {
                    listener.onPackageChanged();
                }
            }
        };
    }

    public void scheduleRefresh() {
        handler.removeCallbacks(refreshTask);
        // Example: three broadcasts within 100 ms each cancel and repost the task, leaving one
        // refresh 100 ms after the last.
        handler.postDelayed(refreshTask, 100);
    }

    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        context.registerReceiver(receiver, filter);
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
        // Also drops a pending refresh so it cannot run after unregistering.
        handler.removeCallbacks(refreshTask);
    }

    public interface PackageChangeListener {
        void onPackageChanged();
    }
}
