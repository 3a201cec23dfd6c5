// Stand-in for the index and search (DMP) SDK's AI search manager (outside code, not served by a
// registry). The service's binder callbacks hand it each answer's bundle; it passes the bundle on
// to the listeners registered with it, with the request's tag (null: every request).
package com.oplus.dmp.sdk.aisearch;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AiSearchManager {
    public interface Listener {
        void onSearchResult(Object tag, Bundle bundle);

        void onDownloadState(Object tag, Bundle bundle);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void dispatchSearchResult(Object tag, Bundle bundle) {
        for (Listener listener : listeners) {
            listener.onSearchResult(tag, bundle);
        }
    }

    public void dispatchDownloadState(Object tag, Bundle bundle) {
        for (Listener listener : listeners) {
            listener.onDownloadState(tag, bundle);
        }
    }
}
