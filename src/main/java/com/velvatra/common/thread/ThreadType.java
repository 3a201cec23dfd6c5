/*
 * Two thread kinds, normal and loader, with a Kotlin EnumEntries view built once from values().
 */
package com.velvatra.common.thread;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ThreadType {
    NORMAL_THREAD,
    LOADER_THREAD;
    
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
