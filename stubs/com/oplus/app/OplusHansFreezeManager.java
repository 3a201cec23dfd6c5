// Stand-in for the vendor platform SDK's com.oplus.app.OplusHansFreezeManager (the system service
// that freezes background processes; outside code that can't be had). A device without that
// freezer never freezes the process, so a keep-running request always holds.
package com.oplus.app;

import android.content.Context;

public class OplusHansFreezeManager {
    private static final OplusHansFreezeManager INSTANCE = new OplusHansFreezeManager();

    public static OplusHansFreezeManager getInstance() {
        return INSTANCE;
    }

    public void keepBackgroundRunning(Context context, String reason, boolean keep,
            IOplusProtectConnection connection) {
        if (connection != null) {
            connection.onSuccess();
        }
    }

    public void cancelFrozenDelay(Context context) {
    }
}
