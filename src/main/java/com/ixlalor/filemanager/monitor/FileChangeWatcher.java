/*
 * Turns MediaStore, Downloads and storage-provider root changes, plus a custom refresh broadcast,
 * into calls on a WatcherCallback. The constructor builds two content observers and one broadcast
 * receiver, each holding only a weak reference back to the watcher, so they stop forwarding once
 * it has been collected. start registers the receiver and observers and probes provider
 * availability, and stop unregisters them, so the two go in pairs. Every source ends in onChanged;
 * only a root change whose authority matches a known storage provider also reports onPathChanged
 * first.
 */
package com.ixlalor.filemanager.monitor;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.DocumentsContract;

import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.MediaCategories;
import com.ixlalor.filemanager.util.StorageUtils;
import com.ixlalor.filemanager.util.SystemUtils;

import java.lang.ref.WeakReference;

public class FileChangeWatcher {

    /**
     * Observed alongside the category URIs, with descendants, to catch changes to generic file
     * objects.
     */
    private static final Uri MEDIA_OBJECT_URI = Uri.parse("content://media/external/object");

    private final Context context;
    /**
     * Passed to each ContentObserver, so its onChange is delivered on this handler's thread.
     */
    private final Handler handler;
    /**
     * May be null; both notify helpers check it before calling.
     */
    private final WatcherCallback callback;
    private ContentObserver mediaObserver;
    private ContentObserver rootObserver;
    private RefreshReceiver refreshReceiver = new RefreshReceiver(this);

    public FileChangeWatcher(Context context, Handler handler, WatcherCallback callback) {
        this.context = context;
        this.handler = handler;
        this.callback = callback;
        createObservers(context);
    }

    private void createObservers(Context context) {
        mediaObserver = new MediaStoreObserver(handler, this);
        rootObserver = new RootObserver(handler, this);
    }

    private void notifyPath(String authority) {
        if (callback != null) {
            callback.onPathChanged(authority);
        }
    }

    private void registerObservers() {
        ContentResolver res = context.getContentResolver();
        // Registered with notifyForDescendants true, so a change to any row under these URIs also
        // reaches the observer.
        res.registerContentObserver(
                MediaCategories.getCategoryUri(MediaCategories.Category.All),
                true, mediaObserver);
        res.registerContentObserver(
                MediaCategories.getCategoryUri(MediaCategories.Category.Picture),
                true, mediaObserver);
        res.registerContentObserver(
                MediaCategories.getCategoryUri(MediaCategories.Category.Music),
                true, mediaObserver);
        res.registerContentObserver(
                MediaCategories.getCategoryUri(MediaCategories.Category.Video),
                true, mediaObserver);
        res.registerContentObserver(MEDIA_OBJECT_URI, true, mediaObserver);
        res.registerContentObserver(StorageUtils.ALL_DOWNLOADS_URI, true, mediaObserver);
        // A storage provider reports a volume added or removed on its roots.
        for (String authority : StorageUtils.STORAGE_PROVIDER_AUTHORITIES) {
            res.registerContentObserver(DocumentsContract.buildRootsUri(authority), true, rootObserver);
        }
    }

    /**
     * Calls SystemUtils.isProviderAvailable once per storage authority; its result is not kept
     * here.
     */
    private void refreshProviders() {
        for (String authority : StorageUtils.STORAGE_PROVIDER_AUTHORITIES) {
            SystemUtils.isProviderAvailable(context, authority);
        }
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Only this action reaches RefreshReceiver, which answers with onChanged.
        intentFilter.addAction("filemanager.refreshaction.broadcast");
        context.registerReceiver(refreshReceiver, intentFilter);
    }

    private void notifyChanged() {
        if (callback != null) {
            callback.onChanged();
        }
    }

    private void unregisterObserver() {
        context.getContentResolver().unregisterContentObserver(mediaObserver);
        context.getContentResolver().unregisterContentObserver(rootObserver);
    }

    private void releaseExtras() {}

    private void unregisterReceiver() {
        context.unregisterReceiver(refreshReceiver);
    }

    /**
     * Receiver first, then observers, then the provider probe; stop undoes both registrations.
     */
    public void start() {
        registerReceiver();
        registerObservers();
        refreshProviders();
    }

    public void stop() {
        unregisterReceiver();
        unregisterObserver();
        releaseExtras();
    }

    /**
     * Overrides only the single-argument onChange; ContentObserver routes the URI variant to it,
     * so every media change arrives here.
     */
    private static class MediaStoreObserver extends ContentObserver {
        WeakReference<FileChangeWatcher> owner;

        public MediaStoreObserver(Handler handler, FileChangeWatcher watcher) {
            super(handler);
            owner = new WeakReference<>(watcher);
        }

        @Override
        public void onChange(boolean selfChange) {
            FileChangeWatcher watcher = owner.get();
            if (watcher != null) {
                watcher.notifyChanged();
            }
        }
    }

    /**
     * Example: a change on the roots URI of a listed authority yields onPathChanged(authority)
     * followed by onChanged; a URI with any other authority is only logged.
     */
    private static class RootObserver extends ContentObserver {
        WeakReference<FileChangeWatcher> owner;

        public RootObserver(Handler handler, FileChangeWatcher watcher) {
            super(handler);
            owner = new WeakReference<>(watcher);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger.logInfo("Observer root onChange. uri=".concat(String.valueOf(uri)));
            FileChangeWatcher watcher = owner.get();
            if (watcher != null) {
                String[] authorities = StorageUtils.STORAGE_PROVIDER_AUTHORITIES;
                for (String authority : authorities) {
                    // The authority is read from the changed URI, not from which registration
                    // fired.
                    if (authority.equals(uri.getAuthority()) && watcher.callback != null) {
                        watcher.notifyPath(authority);
                        watcher.notifyChanged();
                    }
                }
            }
        }
    }

    /**
     * Reacts to any intent matching the filter from registerReceiver; the intent's extras and data
     * are ignored.
     */
    private static class RefreshReceiver extends BroadcastReceiver {
        private final WeakReference<FileChangeWatcher> owner;

        public RefreshReceiver(FileChangeWatcher watcher) {
            owner = new WeakReference<>(watcher);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            FileChangeWatcher watcher = owner.get();
            if (watcher != null) {
                watcher.notifyChanged();
            }
        }
    }

    /**
     * Observer events arrive on the supplied handler's thread; the refresh broadcast arrives on
     * the main thread, as registerReceiver is called without a scheduler handler.
     */
    public interface WatcherCallback {
        void onChanged();
        void onPathChanged(String authority);
    }
}
