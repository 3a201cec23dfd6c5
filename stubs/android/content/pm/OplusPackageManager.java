// Stand-in for the vendor framework's android.content.pm.OplusPackageManager (outside code that
// can't be had): a stock device freezes no packages, so every package reads as not frozen (0).
package android.content.pm;

import android.content.Context;

public class OplusPackageManager {
    private static final OplusPackageManager INSTANCE = new OplusPackageManager();

    public static OplusPackageManager getOplusPackageManager(Context context) {
        return INSTANCE;
    }

    /**
     * The removable-app record of a package: a stock device ships no removable (vendor
     * pre-installed, uninstallable) apps, so there is none.
     */
    public com.oplus.content.OplusRemovableAppInfo getEvsaTixInfo(String packageName) {
        return null;
    }

    public int getOplusFreezePackageState(String packageName, int userId) {
        return 0;
    }
}
