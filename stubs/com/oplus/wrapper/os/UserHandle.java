package com.oplus.wrapper.os;

/**
 * Stand-in for the vendor wrapper of the platform's UserHandle: the id of the user this process
 * runs as (the uid's user range).
 */
public final class UserHandle {
    private static final int PER_USER_RANGE = 100000;

    private UserHandle() {
    }

    public static int myUserId() {
        return android.os.Process.myUid() / PER_USER_RANGE;
    }
}
