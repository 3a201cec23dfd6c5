/*
 * Five card types, each holding a lowercase wire string; for example PERSONAL_PROFILE gives
 * "personal_profile" from getValue. getEntries returns one list built from values().
 */
package com.oplus.interconnect.share.sdk.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CardType {
    DEFAULT("default"),
    STYLED("styled"),
    PERSONAL_PROFILE("personal_profile"),
    ARTICLE("article"),
    IMAGE("image");

    private final String value;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    CardType(String value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getValue() {
        return this.value;
    }
}
