/*
 * Standalone Android UI and system helpers: showing two dialog fragments, growing a view's bottom
 * padding, and checking whether this process is in the foreground or the Wi-Fi hotspot is on. The
 * methods share no state.
 */
package com.ixlalor.filemanager.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;

import com.ixlalor.filemanager.share.AirplaneModeWarningDialog;
import com.ixlalor.filemanager.share.OpenFileDashConfirmDialog;

import java.lang.reflect.Method;
import java.util.List;

public class DeviceUtils {
    public static void showOpenFileDialog(Context context, OpenFileDashConfirmDialog.ConfirmListener listener) {
        // The dialog needs an Activity's FragmentManager, so any other Context makes this a silent
        // no-op.
        if (!(context instanceof Activity)) return;
        OpenFileDashConfirmDialog fileDialog = new OpenFileDashConfirmDialog();
        fileDialog.setListener(listener);
        fileDialog.show(((Activity) context).getFragmentManager(), "open-file-dash-confirm-dialog");
    }

    /**
     * add bottom padding to the view
     */
    public static void addBottomPadding(ViewGroup view, int size) {
        if (view != null) {
            // The size is added to the current bottom padding, so repeated calls accumulate: a
            // bottom padding of 16 with size 48 becomes 64, and a second call makes it 112.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom() + size);
        }
    }

    /**
     * is the App under foreground
     *
     * @param ctx used to get activity manager
     * @return true if the process with the current PID and UID is in the foreground
     */
    public static boolean isAppInForeground(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> pInfo = am.getRunningAppProcesses();
        int size = pInfo.size();

        RunningAppProcessInfo processInfo;
        for (int i = 0; i < size; i++) {
            processInfo = pInfo.get(i);

            // Both pid and uid must match this process, and only IMPORTANCE_FOREGROUND counts, so
            // a process that is merely visible returns false.
            if ((processInfo.pid == android.os.Process.myPid()) && (processInfo.uid == android.os.Process.myUid())
                    && (processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isWifiApEnabled(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // The method is found by name through reflection; any failure, including a missing
            // method or a null result that throws on unboxing at the return, lands in the catch
            // and yields false.
            Method method = wm.getClass().getMethod("isWifiApEnabled");
            method.setAccessible(true);
            Boolean ret = (Boolean) method.invoke(wm);
            return ret;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void showAirplaneModeWarning(Context context) {
        // Same Activity requirement as showOpenFileDialog; other contexts show nothing.
        if (!(context instanceof Activity)) return;
        AirplaneModeWarningDialog fileDialog = new AirplaneModeWarningDialog();
        fileDialog.show(((Activity) context).getFragmentManager(), "airplane-mode-warning-dialog");
    }
}
