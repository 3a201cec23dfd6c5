/*
 * Integer result codes. SUCCESS is 0 and ERROR_SHARE_UNKNOWN is -1, while the others are positive
 * and grouped as 99, 101–104 and 201–204. getValue returns the int, and getEntries returns one
 * list built once.
 */
package com.oplus.interconnect.share.sdk.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ResultCode {
    ERROR_SHARE_UNKNOWN(-1),
    SUCCESS(0),
    FAILURE(99),
    PARAMETER_ERROR(101),
    PERMISSION_ERROR(102),
    UNAVAILABLE_ERROR(103),
    IPC_ERROR(104),
    CONNECT_ERROR(201),
    INTERNAL_ERROR(202),
    EXPIRED_ERROR(203),
    USER_OPERATION_ERROR(204);

    private final int value;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    ResultCode(int value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final int getValue() {
        return this.value;
    }
}
