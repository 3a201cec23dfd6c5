/*
 * Three alignments, each carrying the lowercase string that getValue returns; for example CENTER
 * gives "center". getEntries returns a shared EnumEntries list built once.
 */
package com.oplus.interconnect.share.sdk.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Alignment {
    LEFT("left"),
    RIGHT("right"),
    CENTER("center");

    private final String value;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    Alignment(String value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getValue() {
        return this.value;
    }
}
