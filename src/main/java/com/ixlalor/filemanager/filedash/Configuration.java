/*
 * Holds constants for the file-sharing feature and resolves a device name from two system
 * settings. When the first setting is absent and the second is absent or one of a fixed set of
 * default values, it falls back to a system property.
 */
package com.ixlalor.filemanager.filedash;

import android.content.Context;
import android.provider.Settings;

import com.ixlalor.filemanager.utils.FrameworksUtil;
import com.ixlalor.filemanager.utils.MediaStorageUtil;

public class Configuration {

    public static final int DEFAULT_HTTP_PORT = 5678;

    public static final String DOWNLOAD_DIR = MediaStorageUtil.INTERNAL_PATH + "/Download/";

    /**
     * TextUtils.isEmpty treats null as empty, so passing this to
     * OPWifiManager.configOrRealStarWifiAp builds an open network.
     */
    public static final String WIFIHOT_PASSWD = null;

    public static String getDeviceName(Context mContext) {
        String dfinetune = Settings.System.getString(
                mContext.getContentResolver(),
                "oem_oneplus_modified_devicename");
        String dserial = Settings.System.getString(
                mContext.getContentResolver(),
                "oem_oneplus_devicename");
        // The first setting only decides whether to fall back; its value is never returned.
        if (dfinetune == null
                && (dserial == null
                || dserial.equals("oneplus")
                || dserial.equals("ONE E1001")
                || dserial.equals("ONE E1003")
                || dserial.equals("ONE E1005"))) {
            dserial = FrameworksUtil.getDeviceName("ro.display.series");
        }
        return dserial;
    }
}
