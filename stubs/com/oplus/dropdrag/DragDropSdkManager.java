// Stand-in for the vendor drag-and-drop SDK's com.oplus.dropdrag.DragDropSdkManager (outside code
// that can't be had): keeps the log settings it is given; init has nothing to start on a stock device.
package com.oplus.dropdrag;

import android.app.Application;

public final class DragDropSdkManager {
    private static String sBaseLogTag = "";
    private static boolean sEnableLog;

    private DragDropSdkManager() {
    }

    public static void setBaseLogTag(String tag) {
        sBaseLogTag = tag;
    }

    public static void setEnableLog(boolean enable) {
        sEnableLog = enable;
    }

    public static void init(Application application) {
    }
}
