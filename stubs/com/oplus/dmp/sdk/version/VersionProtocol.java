// Stand-in for the version table of the index and search (DMP) SDK, which is not served: the API
// versions this copy of the SDK speaks. The tree holds the SDK's first API (search beans, filters,
// sorters and the AI search callbacks), so that is the one version offered.
package com.oplus.dmp.sdk.version;

public final class VersionProtocol {
    public static final int[] API_VERSIONS = {1};

    private VersionProtocol() {
    }
}
