/*
 * Tracks the current directory as a CropParams and keeps a most-recent-first stack of visited
 * directories, telling registered listeners whenever the current one changes. setCurrent is the
 * only method that moves the position: it updates current, reshapes the stack, then notifies
 * listeners in that order, so a listener already sees the updated getHistory.
 */
package com.ixlalor.filemanager.monitor;

import com.ixlalor.filemanager.item.CropParams;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Maintains directory navigation history.
 */
public final class DirectoryHistory {
    /**
     * Copy-on-write, so a listener may be added while a notification loop is running.
     */
    private final CopyOnWriteArrayList<DirectoryListener> listeners = new CopyOnWriteArrayList<>();
    private LinkedList<CropParams> history = new LinkedList<>();
    private CropParams current;

    public DirectoryHistory() {}

    /**
     * Example: with stack [C, B, A] and head C, moving to A pops C and B, leaving [A]; moving
     * instead to a new D pushes it, giving [D, C, B, A].
     */
    private void pushHistory() {
        if (history.contains(current)) {
            while (!history.getFirst().equals(current)) {
                history.pop();
            }
        } else {
            history.push(current);
        }
    }

    private void notifyListeners() {
        for (DirectoryListener l : listeners) {
            l.onDirectoryChanged(current);
        }
    }

    /**
     * Resets without notifying listeners.
     */
    public void clear() {
        history.clear();
        current = null;
    }

    public void addListener(DirectoryListener listener) {
        listeners.add(listener);
    }

    public void setCurrent(CropParams dirFileModel) {
        // Null and a value equal to the current one are ignored, so listeners get no repeated
        // notification.
        if ((current == null || !current.equals(dirFileModel)) && dirFileModel != null) {
            current = dirFileModel;
            pushHistory();
            notifyListeners();
        }
    }

    public CropParams getParent() {
        return current != null ? current.parent : null;
    }

    public CropParams getCurrent() {
        return current;
    }

    /**
     * Returns the live list, not a copy.
     */
    public LinkedList<CropParams> getHistory() {
        return history;
    }

    public static abstract class WeakDirectoryListener<T> implements DirectoryListener {
        private WeakReference<T> ref;

        public WeakDirectoryListener(T referent) {
            ref = new WeakReference<>(referent);
        }

        protected T getReferent() {
            return ref.get();
        }

        public boolean isReferentAlive() {
            return ref.get() != null;
        }
    }

    public interface DirectoryListener {
        void onDirectoryChanged(CropParams dirFileModel);
    }
}
