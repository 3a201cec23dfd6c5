/*
 * Starts, stops and inspects the Wi-Fi hotspot through WifiManager and ConnectivityManager methods
 * reached by reflection. Up to Android N, a hotspot is started with setWifiApEnabled; later
 * releases store the configuration with setWifiApConfiguration and then call startTethering. A
 * broadcast receiver, active between registerWifiHot and unregisterWifiHot, tells the listener
 * when the hotspot reports the enabled state. startWifiAp reuses a running hotspot only when its
 * SSID matches and it has no key. markService copies the current state, name and key into shared
 * preferences.
 */
package com.ixlalor.filemanager.filedash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.ixlalor.filemanager.setting.SharePreferenceUtil;

import java.lang.reflect.Method;

public class OPWifiManager {
    private static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    /**
     * Compared against EXTRA_WIFI_STATE in the hotspot broadcast; any other state, or a missing
     * extra read as 0, is ignored.
     */
    private static final int WIFI_AP_STATE_ENABLED = 13;

    private WifiManager mWifiManager = null;
    private ConnectivityManager mConnectivityManager = null;
    private Context mContext = null;
    /**
     * May be null; the receiver checks before calling it.
     */
    private final OnAPStateListener mListener;

    public OPWifiManager(Context context, OnAPStateListener listener) {
        mContext = context;
        mListener = listener;
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Reports only the enabled state; a hotspot that is disabling or failing produces no callback.
     */
    private BroadcastReceiver mWifiHotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                if (wifiState == WIFI_AP_STATE_ENABLED && mListener != null) {
                    mListener.onCompleted();
                }
            }
        }
    };

    public interface OnAPStateListener {
        void onCompleted();
    }

    public void registerWifiHot() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WIFI_AP_STATE_CHANGED_ACTION);
        // Must be paired with unregisterWifiHot on the same context; unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        mContext.registerReceiver(mWifiHotReceiver, filter);
    }

    public void unregisterWifiHot() {
        mContext.unregisterReceiver(mWifiHotReceiver);
    }

    public void startWifiAp(String ssid, final String passwd) {
        // A hotspot already running with a different SSID or with a key is closed first so the new
        // configuration takes effect; a matching open hotspot is left running untouched.
        if (!isWifiApEnabled()) {
            configOrRealStarWifiAp(ssid, passwd, true);
        } else if (!isOKAP(ssid)) {
            closeWifiAp();
            configOrRealStarWifiAp(ssid, passwd, true);
        }
    }

    /**
     * If the configuration cannot be read, only the enabled flag is saved, and the stored name and
     * password keep their old values.
     */
    public void markService(Context context) {
        SharePreferenceUtil.writeServerApEnabledPreference(context, isWifiApEnabled());
        final WifiConfiguration config = getWifiApConfiguration();
        if (config != null) {
            final String ssid = config.SSID;
            final String pw = config.preSharedKey;
            SharePreferenceUtil.setServerApName(context, ssid);
            SharePreferenceUtil.setServerApPassword(context, pw);
        }
    }

    private boolean isOKAP(String ssid) {
        final WifiConfiguration config = getWifiApConfiguration();
        // True only for a hotspot whose SSID equals ssid and whose key is null or empty, which is
        // the open configuration configOrRealStarWifiAp builds for an empty password.
        if (config != null && config.SSID != null && config.SSID.equals(ssid) && TextUtils.isEmpty(config.preSharedKey)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null if the reflective call fails; callers treat that as no configuration.
     */
    private WifiConfiguration getWifiApConfiguration() {
        WifiConfiguration config = null;
        try {
            Method method = mWifiManager.getClass().getMethod("getWifiApConfiguration");
            method.setAccessible(true);

            config = (WifiConfiguration) method.invoke(mWifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return config;
    }

    /**
     * Synchronized with closeWifiAp, so a start and a stop on this instance do not interleave.
     * With startAfterConfig false, the configuration is only stored; with true, the hotspot is
     * also started.
     */
    public synchronized void configOrRealStarWifiAp(String ssidName, String password, boolean startAfterConfig) {
        WifiConfiguration netConfig = new WifiConfiguration();
        // Clearing every set first ensures only the bits chosen below are present.
        netConfig.allowedAuthAlgorithms.clear();
        netConfig.allowedGroupCiphers.clear();
        netConfig.allowedKeyManagement.clear();
        netConfig.allowedPairwiseCiphers.clear();
        netConfig.allowedProtocols.clear();

        netConfig.SSID = ssidName;
        if (!TextUtils.isEmpty(password)) {
            netConfig.preSharedKey = password;
            // WPA2_PSK
            netConfig.allowedKeyManagement.set(4);
            netConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        } else {
            // An empty or null password yields an open network with no key management.
            netConfig.preSharedKey = "";
            netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            try {
                if (!startAfterConfig) {
                    setWifiApConfiguration(netConfig);
                } else {
                    Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                    // Applies netConfig and starts the hotspot in one call; errors on this path
                    // are swallowed without logging.
                    method.invoke(mWifiManager, netConfig, true);
                }
            } catch (Exception e) {
            }
        } else {
            try {
                // Later releases start tethering separately, so the configuration is stored first
                // for the start to pick up.
                setWifiApConfiguration(netConfig);
                if (startAfterConfig) {
                    Class<?> classIant = Class.forName("android.net.ConnectivityManager$OnStartTetheringCallback");
                    Method method = mConnectivityManager.getClass().getMethod("startTethering", int.class, boolean.class, classIant);
                    if (method != null) {
                        method.setAccessible(true);
                        // Passes null as the callback argument, so the outcome is seen only
                        // through the broadcast receiver.
                        method.invoke(mConnectivityManager, 0, true, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setWifiApConfiguration(WifiConfiguration netConfig) {
        try {
            Method method = mWifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            if (method != null) {
                method.setAccessible(true);
                method.invoke(mWifiManager, netConfig);
            }
        } catch (Exception e){

        }
    }

    /**
     * Returns false when the reflective call fails, which startWifiAp reads as no hotspot running.
     */
    public boolean isWifiApEnabled() {
        boolean enabled = false;
        try {
            Method method = mWifiManager.getClass().getMethod("isWifiApEnabled");
            method.setAccessible(true);
            enabled = (Boolean) method.invoke(mWifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enabled;
    }

    /**
     * Up to N, passes the current configuration back with false, so stopping does not replace the
     * stored settings. Later releases stop tethering through ConnectivityManager.
     */
    public synchronized void closeWifiAp() {
        // Failures are logged and swallowed, so a failed stop leaves the hotspot as it was.
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                Method stopMethod = mConnectivityManager.getClass().getMethod("stopTethering", int.class);
                stopMethod.setAccessible(true);
                stopMethod.invoke(mConnectivityManager, 0);
                return;
            }
            Method method = mWifiManager.getClass().getMethod("getWifiApConfiguration");
            method.setAccessible(true);

            WifiConfiguration config = (WifiConfiguration) method.invoke(mWifiManager);

            Method method2 = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method2.invoke(mWifiManager, config, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
