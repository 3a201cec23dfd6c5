// Stand-in for the index and search (DMP) SDK's kinds of query rewriting (outside code, not served
// by a registry), each with the type number its results carry.
package com.oplus.dmp.sdk.querypreprocess;

public enum PreProcessType {
    NORMALIZE(1),
    ERROR_CORRECT(2),
    SYNONYM(3);

    private final int type;

    PreProcessType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
