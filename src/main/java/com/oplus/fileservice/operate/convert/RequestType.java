/*
 * Three request kinds: OPERATE, LOAD and DO_NOTHING. getEntries returns one EnumEntries list built
 * from values() at class load.
 */
package com.oplus.fileservice.operate.convert;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RequestType {
    OPERATE,
    LOAD,
    DO_NOTHING;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
