package nativeutil;

import com.oplus.wrapper.os.UserHandle;

/**
 * Stand-in for the vendor native helper that reports the current user id on older platforms.
 */
public final class NativeHandleUtils {
    private NativeHandleUtils() {
    }

    public static int getCurrentUserId() {
        return UserHandle.myUserId();
    }
}
