/*
 * Single share event, TAP_SHARE, whose getValue gives "tap_share". getEntries returns a
 * one-element EnumEntries list built from values().
 */
package com.oplus.interconnect.share.sdk.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ShareEvent {
    TAP_SHARE("tap_share");

    private final String value;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    ShareEvent(String value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getValue() {
        return this.value;
    }
}
