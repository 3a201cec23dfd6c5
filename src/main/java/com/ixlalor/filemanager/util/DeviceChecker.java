/*
 * Decides whether the running device is on a fixed allowlist by reading boot system properties
 * through HiddenApiCompat, hashing them with Md5Util.md5 and comparing the digests with two
 * hard-coded arrays. The platform digest is checked first and the device digest second, and a
 * match in either list returns true.
 */
package com.ixlalor.filemanager.util;


import android.text.TextUtils;
import android.util.Log;

public class DeviceChecker {
    /**
     * Compared with the digest of ro.boot.project_codename, or of ro.boot.prjname when the
     * codename is empty.
     */
    private static String[] deviceNames = {
            "10eab82c6b47a4fe5e81f0520da29b20",
            "4de821b132e2c393f7c52bf6e41a4331",
            "6c013e7ae1d440fcb22787ed2f0a0c56",
            "8102bd45dc315cc19effaf082e264dd9",
            "7ce4901a94853cec813ad00a5ad532b5",

            "f2b7fd7ee0977d50bbc198a5b71fea59",
            "d11c0e01b88943a3202bdf58b9dcdbef",
            "c9c0dd1c86bb0c00caec97348e3892ad",
    };
    /**
     * Compared with the digest of ro.boot.platform_name.
     */
    private static String[] platformNames = {"bd05688f052493dbc0e2ba5c1f42ad46", "6afe0b57e6b5c211ec70cd3616939419",
        "4ec558b0fa512e9692ddbd742efac338","329ba4b407a68edc5dc0ddc2fed5dd4e","21418ea09b49fc761af98807e04eb44d",};

    public static boolean isSupportedDevice() {
        final String romVerPropName = "ro.boot.project_codename";
        final String projectName = "ro.boot.prjname";
        final String platformPromName = "ro.boot.platform_name";
        String romBuilder = HiddenApiCompat.getSystemProperty(romVerPropName);
        String platformBuilder = HiddenApiCompat.getSystemProperty(platformPromName);
        // TextUtils.isEmpty treats both null and "" as empty, so either case falls back to the
        // project-name property.
        final String deviceName = Md5Util.md5(TextUtils.isEmpty(romBuilder) ? HiddenApiCompat.getSystemProperty(projectName) : romBuilder);
        final String platformName = Md5Util.md5(platformBuilder);

        Log.d("device","deviceName = "+deviceName);
        Log.d("device","platform = "+platformName);
        for (String name:platformNames){
            // The emptiness guard means an empty or null digest never counts as a match.
            if(!TextUtils.isEmpty(platformName) && platformName.equals(name)){
                return true;
            }
        }

        for (String name:deviceNames){
            if(!TextUtils.isEmpty(deviceName) && deviceName.equals(name)){
                return true;
            }
        }
        return false;
    }
}
