// Stand-in for the ONet SDK's check of the ONet service on the device (outside code, not served by
// a registry): whether the service package is installed and how its version compares.
package platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import env.ContextInitializer;

public final class PlatformVersionChecker {
    private static final String SERVICE_PACKAGE = "com.oplus.onet";

    private PlatformVersionChecker() {
    }

    /** The installed service's version code, or -1 when it is not installed. */
    public static long getServiceVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
            return info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static boolean isOnetServiceExisted() {
        Context context = ContextInitializer.getContext();
        return context != null && getServiceVersion(context) >= 0;
    }

    /** Below zero when the service is older than the given version (or missing), zero when equal. */
    public static int compareVersion(int version) {
        Context context = ContextInitializer.getContext();
        long installed = context == null ? -1 : getServiceVersion(context);
        return Long.compare(installed, version);
    }
}
