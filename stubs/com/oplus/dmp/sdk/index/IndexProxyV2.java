// Stand-in for the index and search (DMP) SDK's proxy of one index (outside code, not served by a
// registry). The index service is not on this device, so the index is unavailable and there is no
// permission to ask for.
package com.oplus.dmp.sdk.index;

import android.app.Activity;

public final class IndexProxyV2 {
    private final String indexName;

    public IndexProxyV2(String indexName) {
        this.indexName = indexName;
    }

    public IndexState getState() {
        return IndexState.INDEX_STATE_SERVICE_UNAVAILABLE;
    }

    public void requestPermission(Activity activity) {
    }
}
