/*
 * Answers whether a calling package may use the providers: a null context or package is refused,
 * the program's own package passes, and any other package passes only when it is installed with
 * the system flag set.
 */
package com.ixlalor.filemanager.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Which callers the program's providers answer: the program itself and apps of the system image.
 */
public class PermissionCheckUtil {

    public static boolean isCallerAllowed(Context context, String callingPackage) {
        if (context == null || callingPackage == null) {
            return false;
        }
        if (callingPackage.equals(context.getPackageName())) {
            return true;
        }
        // A package that is not installed throws NameNotFoundException and is refused.
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(callingPackage, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
