// Stand-in for the cloud disk SDK's package helper (outside code, not served by a registry). The
// cloud service is a separate signed-in app: it is found by the service action it answers; with
// no such app on the device every answer is "not installed / not supported".
package cloudutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class CloudPackageUtils {
    private static final String ACTION_CLOUD_SERVICE = "cloud.intent.action.clouddisk.service";

    private CloudPackageUtils() {
    }

    /** The package of the installed cloud service app, or "" when there is none. */
    public static String getCloudPackageName(Context context) {
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(ACTION_CLOUD_SERVICE), 0);
        if (services == null || services.isEmpty() || services.get(0).serviceInfo == null) {
            return "";
        }
        return services.get(0).serviceInfo.packageName;
    }

    /** A cloud package known to lack the disk service: none is known here. */
    public static String getUnsupportedPackageName() {
        return "";
    }

    /** The cloud service app is installed as part of the system image. */
    public static boolean isCloudServiceLegal(Context context) {
        String pkg = getCloudPackageName(context);
        if (pkg.isEmpty()) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The intent made explicit for the service that answers it, or null when none does. */
    public static Intent getExplicitIntent(Context context, Intent intent) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.size() != 1 || services.get(0).serviceInfo == null) {
            return null;
        }
        Intent explicit = new Intent(intent);
        explicit.setComponent(new ComponentName(services.get(0).serviceInfo.packageName,
                services.get(0).serviceInfo.name));
        return explicit;
    }

    /**
     * A module setting the cloud app publishes (1 = supported); 0 when the cloud app is absent,
     * which is the only case on this device: the cloud app's settings cannot be read without it.
     */
    public static int getModuleConfig(Context context, String module, String key) {
        return 0;
    }
}
