// Stand-in for the ONet SDK's enable check (outside code, not served by a registry): ONet counts as
// enabled where its service is installed on the device.
package env;

import android.content.Context;

import platform.PlatformVersionChecker;

public final class OnetEnableChecker {
    private OnetEnableChecker() {
    }

    public static boolean isEnable(Context context) {
        return context != null && PlatformVersionChecker.getServiceVersion(context) >= 0;
    }
}
