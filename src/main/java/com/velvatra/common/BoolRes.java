package com.velvatra.common;

/**
 * The bool resource ids of the common library under short names, as the screens use them.
 */
public final class BoolRes {
    private BoolRes() {
    }

    public static final int is_status_white = R.bool.is_status_white;
    public static final int is_tablet = R.bool.is_tablet;
}
