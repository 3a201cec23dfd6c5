// Stand-in for com.heytap.addon.zoomwindow.OplusZoomWindowManager (the vendor's zoom-window add-on SDK, not served).
// A stock device has no zoom-window service: the state shows no window and no observer is ever called.
package com.heytap.addon.zoomwindow;

import java.util.ArrayList;
import java.util.List;

public final class OplusZoomWindowManager {
    private static final OplusZoomWindowManager INSTANCE = new OplusZoomWindowManager();
    private final List<IOplusZoomWindowObserver> observers = new ArrayList<>();

    private OplusZoomWindowManager() {
    }

    public static OplusZoomWindowManager getInstance() {
        return INSTANCE;
    }

    public OplusZoomWindowInfo getCurrentZoomWindowState() {
        return new OplusZoomWindowInfo();
    }

    public synchronized boolean registerZoomWindowObserver(IOplusZoomWindowObserver observer) {
        return observers.add(observer);
    }

    public synchronized boolean unregisterZoomWindowObserver(IOplusZoomWindowObserver observer) {
        return observers.remove(observer);
    }
}
