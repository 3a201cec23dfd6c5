// Stand-in for the index and search (DMP) SDK's manager (outside code, not served by a registry),
// the client of the system's index and search service. That service is not on this device:
// initialization fails, no search client or analyzer is handed out, and every availability check
// answers false.
package com.oplus.dmp.sdk;

import android.content.Context;

import com.oplus.dmp.sdk.analyzer.IAnalyzer;
import com.oplus.dmp.sdk.client.SearchClient;

public final class SearchManager {
    private static final SearchManager INSTANCE = new SearchManager();

    private SearchManager() {
    }

    public static SearchManager getInstance() {
        return INSTANCE;
    }

    public boolean initSync(Context context, InitConfig config) {
        return false;
    }

    public SearchClient getClient(String indexName, String servicePackage) {
        return null;
    }

    public IAnalyzer getAnalyzer() {
        return null;
    }

    public boolean isServiceAvailable() {
        return false;
    }

    public boolean isRemoteServiceAvailable() {
        return false;
    }

    public boolean isAnalyzerAvailable() {
        return false;
    }
}
