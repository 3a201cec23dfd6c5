package com.oplus.content;

/**
 * Stand-in for the vendor framework's com.oplus.content.OplusRemovableAppInfo, which can't be
 * had: the package name and version of a removable pre-installed app.
 */
public class OplusRemovableAppInfo {
    private final String mPackageName;
    private final String mVersionName;

    public OplusRemovableAppInfo(String packageName, String versionName) {
        mPackageName = packageName;
        mVersionName = versionName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getVersionName() {
        return mVersionName;
    }
}
