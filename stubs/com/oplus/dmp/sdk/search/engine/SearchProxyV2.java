// Stand-in for the index and search (DMP) SDK's search proxy of one index (outside code, not
// served by a registry). Only a search client hands one out, and without the index service there
// is none.
package com.oplus.dmp.sdk.search.engine;

public abstract class SearchProxyV2 {
    public abstract CustomCursor search(StandardSearchRequest request);
}
