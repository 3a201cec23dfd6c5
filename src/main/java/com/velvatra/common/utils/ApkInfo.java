/*
 * Mutable holder for an APK's label, icon bitmap, version name, package name and ApplicationInfo,
 * filled through its setters by PackageUtils.getApkInfo. Every field stays null until set, which
 * is what a caller sees when the archive could not be parsed.
 */
package com.velvatra.common.utils;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;

public class ApkInfo {
    public ApplicationInfo appInfo;
    public CharSequence appName;
    public Bitmap icon;
    public CharSequence label;
    public String versionName;

    public CharSequence getLabel() {
        return this.label;
    }

    public Bitmap getIcon() {
        return this.icon;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public void setLabel(CharSequence label) {
        this.label = label;
    }

    public void setAppInfo(ApplicationInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setAppName(CharSequence appName) {
        this.appName = appName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
