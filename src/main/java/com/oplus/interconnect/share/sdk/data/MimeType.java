package com.oplus.interconnect.share.sdk.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MimeType {
    APP_LINK("link/*"),
    TEXT("text/plain"),
    FILE("file/*"),
    IMAGE("image/*"),
    VIDEO("video/*"),
    EXCHANGE_INFO("exchange_info/*"),
    PARAMETERS("parameters/*"),
    AUDIO("audio/*"),
    UNKNOWN("");

    private final String value;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    MimeType(String value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getValue() {
        return this.value;
    }
}
