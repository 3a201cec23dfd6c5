/*
 * Decides whether oaps links to an app store may be offered, and launches them. isOapsAvailable
 * gates the rest: it needs the large-screen feature flag, a region that getRegionPrefixed supports
 * and an enabled store package. isEntryOpen then looks for an entry id in a stored preference
 * string. buildEntryUrl reads each entry's URL from the same preference node, and appendSuffix
 * adds a title to it. openOapsTarget launches one entry or falls back to openOapsHome, and each
 * launch passes through ensureCallback, so a logging callback stands in for null.
 */
package com.oplus.filemanager.oaps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.velvatra.common.MyApplication;
import com.velvatra.common.StringRes;
import com.velvatra.common.utils.FileManagerLog;
import com.velvatra.common.utils.KtAppUtils;
import com.velvatra.common.utils.PackageUtils;
import com.velvatra.common.utils.PreferenceUtils;

import app.compat.FeatureCompat;
import app.compat.PropertyCompat;

import appstore.RegionPrefix;

import launcher.OapsLauncher;
import callback.OapsCallback;

public abstract class OapsUtils {

    private static final String TAG = "OapsUtils";

    /**
     * Preference node shared by isEntryOpen and buildEntryUrl; the OPEN_ENTRY_ID key holds a
     * string that may contain either entry id.
     */
    private static final String OAPS_CONFIG_NODE = "filemanager_oaps_config";
    private static final String OPEN_ENTRY_ID = "open_entry_id";
    private static final String OAPS_FILE_MANAGER_ENTRY_ID = "59570";
    private static final String OAPS_FILE_MANAGER_APK_ENTRY_ID = "59571";
    /**
     * Only code 1 is logged as success by the fallback callback; -99 is the code openOapsTarget
     * reports when it gives up.
     */
    private static final int OAPS_CALLBACK_SUCCESS = 1;
    private static final int OAPS_CALLBACK_CANCEL = -99;

    /**
     * Only the listed region codes get a prefix; any other code yields "", which callers read as
     * "unsupported region". A null suffix counts as empty, but a null script throws
     * NullPointerException in the switch.
     */
    public static String getRegionPrefixed(String suffix, String script) {
        String prefix;
        switch (script) {
            case "IN":
                prefix = RegionPrefix.getIndiaPrefix();
                break;
            case "ID":
            case "MY":
            case "PH":
            case "TH":
            case "VN":
                prefix = RegionPrefix.getDefaultPrefix();
                break;
            default:
                prefix = "";
                break;
        }
        // Example: script "VN" with suffix "abc" gives the default prefix followed by "abc", while
        // script "US" gives "" whatever the suffix is.
        if (!TextUtils.isEmpty(prefix)) {
            return prefix + (suffix == null ? "" : suffix);
        }
        return "";
    }

    /**
     * Never returns null. A null argument is replaced by a new callback that only logs the
     * response code, and a non-null callback is returned as it is.
     */
    public static OapsCallback ensureCallback(OapsCallback oapsCallback) {
        return oapsCallback == null ? new OapsCallback() {
            @Override
            public void onResponse(OapsCallback.OapsResponse oapsResponse) {
                int code = oapsResponse.getCode();
                FileManagerLog.info(TAG, "Oaps Callback onResponse:" + code);
                if (code == OAPS_CALLBACK_SUCCESS) {
                    FileManagerLog.info(TAG, "Oaps Callback success");
                } else {
                    FileManagerLog.warnWithTag(TAG, "Oaps Callback failed");
                }
            }
        } : oapsCallback;
    }

    public static boolean isEntryOpen(int entry) {
        if (isOapsAvailable()) {
            // The default is the APK entry id, so with no stored value the APK entry reads as open
            // and the home entry as closed. Matching uses contains, so one stored string can list
            // both ids.
            String string = PreferenceUtils.getString(OAPS_CONFIG_NODE, OPEN_ENTRY_ID, OAPS_FILE_MANAGER_APK_ENTRY_ID);
            if (string == null) {
                return false;
            }
            // Entry 0 checks the home id and entry 1 checks the APK id; any other entry value
            // returns false.
            if (entry != 0) {
                if (entry == 1 && string.contains(OAPS_FILE_MANAGER_APK_ENTRY_ID)) {
                    return true;
                }
            } else if (string.contains(OAPS_FILE_MANAGER_ENTRY_ID)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOapsAvailable() {
        if (FeatureCompat.isLargeScreenOs()) {
            // A null suffix is passed, so only whether the region has a prefix matters here.
            if (TextUtils.isEmpty(getRegionPrefixed(null, PropertyCompat.getSystemRegion()))) {
                return false;
            }
            PackageManager packageManager = MyApplication.getAppContext().getPackageManager();
            // The store packages are tried in turn. A lookup failure, such as a package that is
            // not installed, is logged and falls through. If the first package is enabled the
            // result is true; otherwise the second package's enabled flag decides.
            try {
                if (packageManager.getApplicationInfo("com.heytap.market", 0).enabled) {
                    return true;
                }
            } catch (Throwable e) {
                FileManagerLog.errorWithTag(TAG, e.getMessage());
            }
            try {
                return packageManager.getApplicationInfo("com.oppo.market", 0).enabled;
            } catch (Throwable e) {
                FileManagerLog.errorWithTag(TAG, e.getMessage());
            }
        }
        return false;
    }

    public static boolean isApkEntryOpen() {
        return isEntryOpen(1);
    }

    public static boolean isHomeEntryOpen() {
        return isEntryOpen(0);
    }

    /**
     * Appends title only when the builder already ends with "&t=" and title is non-empty; otherwise
     * the URL comes back unchanged.
     */
    public static String appendSuffix(String title, StringBuilder sb) {
        if (sb.toString().endsWith("&t=") && title != null && !title.isEmpty()) {
            sb.append(title);
        }
        return sb.toString();
    }

    public static void openOapsHome(Context context, OapsCallback oapsCallback) {
        OapsCallback oapsCallbackEnsureCallback = ensureCallback(oapsCallback);
        // A fixed scheme, host, path and source id form the home target. send fires the launch,
        // and release is then called on the same chain.
        OapsLauncher.getInstance().
                withContext(context).
                withCallback(oapsCallbackEnsureCallback).
                withScheme("oaps").
                withHost("mk").
                withPath("/home").
                withSourceId("10").
                build().send().release();
    }

    /**
     * entryId must not be null. An unknown entry id gets the plain home URL, and the two known ids
     * read their URL from preferences with the same default.
     */
    public static String buildEntryUrl(String entryId, String title) {
        StringBuilder sb = new StringBuilder();
        if (!entryId.equals(OAPS_FILE_MANAGER_APK_ENTRY_ID)) {
            if (!entryId.equals(OAPS_FILE_MANAGER_ENTRY_ID)) {
                sb.append("oaps://mk/home");
            } else {
                sb.append(PreferenceUtils.getString(OAPS_CONFIG_NODE, "open_home_entry_url", "oaps://mk/home"));
            }
        } else {
            sb.append(PreferenceUtils.getString(OAPS_CONFIG_NODE, "open_apk_entry_url", "oaps://mk/home"));
        }
        // Example: for the APK id, a stored URL ending in "&t=" and the title "Docs", the result
        // is that URL plus "Docs". The default home URL has no "&t=", so the title is dropped.
        return appendSuffix(title, sb);
    }

    public static void openOapsTarget(Context context, String entryId, OapsCallback oapsCallback) {
        OapsCallback oapsCallbackEnsureCallback = ensureCallback(oapsCallback);
        if (oapsCallbackEnsureCallback == null) {
            return;
        }
        // This response carries the cancel code and no data. It is delivered when the context is
        // null or the entry is unsupported.
        OapsCallback.OapsResponse oapsResponse = new OapsCallback.OapsResponse();
        oapsResponse.setCode(OAPS_CALLBACK_CANCEL);
        oapsResponse.setData(null);
        if (context == null) {
            FileManagerLog.warnWithTag(TAG, "cancel, context cannot empty " + entryId);
            oapsCallbackEnsureCallback.onResponse(oapsResponse);
            return;
        }
        // Goes on only when isAppStoreDisabled returns true, which by its code means an installed
        // store passed ensureAppEnabled. Otherwise it returns without calling the callback.
        if (!isAppStoreDisabled(context)) {
            return;
        }
        if (OapsLauncher.isSupported(context, entryId)) {
            FileManagerLog.verboseWithTag(TAG, "oaps = " + entryId);
            OapsLauncher.getInstance().withContext(context).withEntryId(entryId).withCallback(oapsCallbackEnsureCallback).send().release();
        } else {
            FileManagerLog.warnWithTag(TAG, "not support oaps = " + entryId);
            // For an unsupported entry, the caller's callback first gets the cancel response, and
            // then the home page opens with a fresh logging callback rather than the caller's.
            oapsCallbackEnsureCallback.onResponse(oapsResponse);
            openOapsHome(context, ensureCallback(null));
        }
    }

    /**
     * The first store package found installed decides the result through ensureAppEnabled, which
     * is given the disable-message resource; with neither installed the result is false.
     */
    public static boolean isAppStoreDisabled(Context context) {
        if (PackageUtils.isPackageInstalled(context, "com.oppo.market")) {
            return KtAppUtils.INSTANCE.ensureAppEnabled(context, "com.oppo.market", StringRes.app_store_disable_message);
        }
        if (PackageUtils.isPackageInstalled(context, "com.heytap.market")) {
            return KtAppUtils.INSTANCE.ensureAppEnabled(context, "com.heytap.market", StringRes.app_store_disable_message);
        }
        return false;
    }
}
