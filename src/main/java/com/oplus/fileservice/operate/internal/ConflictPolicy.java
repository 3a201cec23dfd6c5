/*
 * Three choices: KEEP_BOTH, REPLACE and SKIP. getEntries returns a single EnumEntries list built
 * from values() when the class loads.
 */
package com.oplus.fileservice.operate.internal;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ConflictPolicy {
    KEEP_BOTH,
    REPLACE,
    SKIP;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
