// Stand-in for the index and search (DMP) SDK's client of one index (outside code, not served by a
// registry): it hands out the proxy through which that index is searched.
package com.oplus.dmp.sdk.client;

import com.oplus.dmp.sdk.search.engine.SearchProxyV2;

public final class SearchClient {
    private final SearchProxyV2 searchProxy;

    public SearchClient(SearchProxyV2 searchProxy) {
        this.searchProxy = searchProxy;
    }

    public SearchProxyV2 getSearchProxy() {
        return searchProxy;
    }
}
