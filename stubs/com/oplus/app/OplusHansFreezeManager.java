// Stand-in for the vendor framework's OplusHansFreezeManager (outside code, not served by a registry):
// the system service that delays freezing a background app. A stock device has no such service and
// freezes nothing, so a request is taken and answered with nothing to do.
package com.oplus.app;

import android.content.Context;

public final class OplusHansFreezeManager {
    private static final OplusHansFreezeManager INSTANCE = new OplusHansFreezeManager();

    private OplusHansFreezeManager() {
    }

    public static OplusHansFreezeManager getInstance() {
        return INSTANCE;
    }

    public void keepBackgroundRunning(Context context, String reason, boolean keep, IOplusProtectConnection connection) {
    }

    public void cancelFrozenDelay(Context context) {
    }
}
