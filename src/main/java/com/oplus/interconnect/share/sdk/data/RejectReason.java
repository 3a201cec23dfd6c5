/*
 * Four rejection reasons, each with a string from getValue. The string can differ from the
 * constant name: NO_CONTENT gives "no_content_share". getEntries returns a shared list.
 */
package com.oplus.interconnect.share.sdk.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RejectReason {
    UNKNOWN("unknown"),
    NO_CONTENT("no_content_share"),
    CONDITION_LIMIT("condition_limit"),
    USER_REJECT("user_reject");

    private final String value;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    RejectReason(String value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getValue() {
        return this.value;
    }
}
