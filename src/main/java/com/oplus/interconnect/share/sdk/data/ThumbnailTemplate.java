/*
 * Three thumbnail layouts whose strings drop the THUMBNAIL_ prefix; for example THUMBNAIL_FULL_IMG
 * gives "full_img" from getValue. getEntries returns a shared EnumEntries list built from
 * values().
 */
package com.oplus.interconnect.share.sdk.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ThumbnailTemplate {
    THUMBNAIL_FULL_IMG("full_img"),
    THUMBNAIL_ROUND_CENTER_IMG("round_center_img"),
    THUMBNAIL_SQUARE_CENTER_IMG("square_center_img");

    private final String value;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    ThumbnailTemplate(String value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getValue() {
        return this.value;
    }
}
