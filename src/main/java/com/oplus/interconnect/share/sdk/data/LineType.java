/*
 * Four line types whose strings drop the _TYPE suffix; for example TOP_LINE_TYPE gives "top_line"
 * from getValue. getEntries returns a shared EnumEntries list built once.
 */
package com.oplus.interconnect.share.sdk.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LineType {
    TOP_LINE_TYPE("top_line"),
    TEXT_LINE_TYPE("text_line"),
    BOTTOM_LINE_TYPE("bottom_line"),
    EXEGESIS_LINE_TYPE("exegesis_line");

    private final String value;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    LineType(String value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getValue() {
        return this.value;
    }
}
