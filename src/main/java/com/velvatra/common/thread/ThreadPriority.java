/*
 * Orders thread priorities as HIGH 0, BACKGROUND 1 and LOW 2, read through getPriorityValue;
 * getEntries returns a Kotlin EnumEntries built once from values().
 */
package com.velvatra.common.thread;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ThreadPriority {
    HIGH(0),
    BACKGROUND(1),
    LOW(2);
    
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    private final int priorityValue;

    public static EnumEntries getEntries() {
        return entries;
    }

    private ThreadPriority(int priorityValue) {
        this.priorityValue = priorityValue;
    }

    public final int getPriorityValue() {
        return this.priorityValue;
    }
}
