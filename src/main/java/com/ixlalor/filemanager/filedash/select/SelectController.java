/*
 * Holds the set of selected file paths shared by the selection views, and tells the registered
 * listeners whenever a path is toggled. Paths are kept sorted in a TreeSet, so each path appears
 * at most once. Listeners report whether they are still alive, and dead ones are pruned during
 * notification rather than on registration.
 */
package com.ixlalor.filemanager.filedash.select;

import java.lang.ref.WeakReference;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SelectController {
    private final TreeSet<String> mFilePaths;
    /**
     * Copy-on-write, so notifyChanges can remove entries while it iterates over a snapshot.
     */
    private final CopyOnWriteArrayList<SelectListener> mListeners;

    public SelectController() {
        mListeners = new CopyOnWriteArrayList<SelectListener>();
        mFilePaths = new TreeSet<String>();
    }

    public void addListener(SelectListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(SelectListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * Returns the live set rather than a copy. Changes made through it do not notify the
     * listeners.
     */
    public TreeSet<String> getGlobalFiles() {
        return mFilePaths;
    }

    /**
     * Toggles the path: an unselected one is added and a selected one removed, so tapping the same
     * picture twice leaves the set unchanged. Listeners are notified either way.
     */
    public void selectFile(String filePath) {
        if (mFilePaths.contains(filePath)) {
            mFilePaths.remove(filePath);
        } else {
            mFilePaths.add(filePath);
        }
        notifyChanges();
    }

    private void notifyChanges() {
        // A listener whose owner is gone is removed instead of called; the others are called in
        // registration order.
        for (SelectListener listener : mListeners) {
            if (!listener.isActive()) {
                mListeners.remove(listener);
                continue;
            }
            listener.onChanged();
        }
    }

    public interface SelectListener {
        public boolean isActive();

        public void onChanged();
    }

    public static abstract class SelectListenerBase<T> implements SelectListener {
        private WeakReference<T> mOwner;

        public SelectListenerBase(T owner) {
            mOwner = new WeakReference<T>(owner);
        }

        @Override
        public boolean isActive() {
            // Becomes false once the owner is garbage-collected. The listener itself stays
            // registered until the next notification.
            return mOwner.get() != null;
        }

        protected T getOwner() {
            return mOwner.get();
        }
    }

}
