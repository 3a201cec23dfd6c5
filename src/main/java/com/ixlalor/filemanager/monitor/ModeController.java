/*
 * Holds a single current Mode, starting at NONE, and tells registered listeners when it changes.
 * setMode notifies only on a real change, while notifyListeners is public and re-sends the current
 * mode on demand. getModeId gives each mode a fixed number.
 */
package com.ixlalor.filemanager.monitor;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages mode (Normal, Search, etc.)
 */
public final class ModeController {

    public enum Mode {
        NONE,
        Normal,
        Search,
        Editor,
        Copy,
        Crop,
        UnZip,
        MoveSafe,
        CreateFile
    }

    public interface ModeListener {
        void onModeChanged(Mode newMode);
    }

    /**
     * Copy-on-write, so a listener may register during a notification loop.
     */
    private final CopyOnWriteArrayList<ModeListener> listeners = new CopyOnWriteArrayList<>();
    private Mode mode;

    public ModeController() {
        this.mode = Mode.NONE;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode newMode) {
        if (this.mode == null || this.mode != newMode) {
            this.mode = newMode;
            notifyListeners();
        }
    }

    public void addListener(ModeListener l) {
        listeners.add(l);
    }

    /**
     * Normal through CreateFile map to 1 through 8 in declaration order, e.g. Crop gives 5; NONE
     * falls to default and gives 0.
     */
    public int getModeId() {
        switch (mode) {
            case Normal:
                return 1;
            case Search:
                return 2;
            case Editor:
                return 3;
            case Copy:
                return 4;
            case Crop:
                return 5;
            case UnZip:
                return 6;
            case MoveSafe:
                return 7;
            case CreateFile:
                return 8;
            default:
                return 0;
        }
    }

    public void notifyListeners() {
        for (ModeListener listener : listeners) {
            listener.onModeChanged(mode);
        }
    }

    /**
     * Holds its target weakly; getReferent returns null once the target has been collected.
     */
    public static abstract class WeakModeListener<T> implements ModeListener {
        private WeakReference<T> ref;

        public WeakModeListener(T referent) {
            ref = new WeakReference<>(referent);
        }

        protected T getReferent() {
            return ref.get();
        }

        public boolean isReferentAlive() {
            return ref.get() != null;
        }
    }
}
