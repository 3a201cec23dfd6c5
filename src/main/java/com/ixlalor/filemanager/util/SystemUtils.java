package com.ixlalor.filemanager.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.storage.StorageVolume;
import android.provider.Settings;

import com.ixlalor.lib.app.AppContextHolder;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Questions about the device and the user the program asks in many places.
 */
public class SystemUtils {

    /** The request code the callers read the screen lock confirmation back under. */
    private static final int REQUEST_CONFIRM_CREDENTIAL = 101;

    private static final int PER_USER_RANGE = 100000;

    public static boolean isAndroidQPlus() {
        return Build.VERSION.SDK_INT >= 29;
    }

    /** Whether the device has a PIN, pattern or password. */
    public static boolean hasScreenLock() {
        Context context = AppContextHolder.getContext();
        KeyguardManager keyguard = context == null ? null : context.getSystemService(KeyguardManager.class);
        return keyguard != null && keyguard.isDeviceSecure();
    }

    /** Asks for the screen lock; the activity gets the answer under request code 101. */
    public static void launchAppLockerConfirm(Activity activity) {
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        Intent intent = keyguard == null ? null : keyguard.createConfirmDeviceCredentialIntent(null, null);
        if (intent != null) {
            activity.startActivityForResult(intent, REQUEST_CONFIRM_CREDENTIAL);
        }
    }

    public static boolean isOwnerUser() {
        return Process.myUid() / PER_USER_RANGE == 0;
    }

    /** The safe box is kept by the device owner only. */
    public static boolean refreshSafeBoxState(Context context) {
        return isOwnerUser();
    }

    /** Quiet channels: no sound, no vibration, no badge. */
    public static void applyChannelSetting(NotificationChannel channel) {
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
    }

    public static String getVolumeDirectory(StorageVolume volume) {
        if (Build.VERSION.SDK_INT >= 30) {
            File directory = volume.getDirectory();
            return directory == null ? null : directory.getPath();
        }
        try {
            Method getPath = StorageVolume.class.getMethod("getPath");
            return (String) getPath.invoke(volume);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        if (manager != null) {
            manager.getMemoryInfo(info);
        }
        return info;
    }

    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isProviderAvailable(Context context, String authority) {
        return context.getPackageManager().resolveContentProvider(authority, 0) != null;
    }

    /** Vendor features of the maker's own system are not on this device. */
    public static boolean isOpFeatureSupported(String feature) {
        return false;
    }

    public static boolean hasPackageInstaller(Context context) {
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("file:///x.apk"), "application/vnd.android.package-archive");
        return install.resolveActivity(context.getPackageManager()) != null;
    }
}
