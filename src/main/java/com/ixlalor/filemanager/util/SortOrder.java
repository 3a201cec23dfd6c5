/*
 * Eight sort modes with codes 0–7, each of name, date, size and type ascending then descending;
 * fromValue scans linearly and returns null for codes without a mode.
 */
package com.ixlalor.filemanager.util;

public enum SortOrder {
    NAME_ASC(0),
    NAME_DESC(1),
    DATE_ASC(2),
    DATE_DESC(3),
    SIZE_ASC(4),
    SIZE_DESC(5),
    TYPE_ASC(6),
    TYPE_DESC(7);

    private int value;

    SortOrder(int v) {
        this.value = v;
    }

    public int getValue() {
        return value;
    }

    public static SortOrder fromValue(int value) {
        for (SortOrder sortOrder : values()) {
            if (sortOrder.getValue() == value) {
                return sortOrder;
            }
        }
        return null;
    }
}
