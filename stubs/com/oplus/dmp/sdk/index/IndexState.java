// Stand-in for the index and search (DMP) SDK's index states (outside code, not served by a
// registry).
package com.oplus.dmp.sdk.index;

public enum IndexState {
    INDEX_STATE_SERVICE_UNAVAILABLE,
    INDEX_STATE_NO_PERMISSION
}
