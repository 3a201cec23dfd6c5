package com.oplus.pantaconnect.sdk.connectionservice.connection;

import enumentries.EnumEntryList;
import enumentries.EnumEntryLists;

public enum DeviceState {
    DISCOVERED,
    CONNECTED,
    DISCONNECTED,
    LOST;

    /**
     * Built once from values(), so the entry order matches the declaration order.
     */
    private static final EnumEntryList ENTRIES = EnumEntryLists.entriesOf(values());

    public static EnumEntryList getEntries() {
        return ENTRIES;
    }
}
