/*
 * Starts, stops and configures the device's Wi-Fi hotspot by calling hidden WifiManager and
 * ConnectivityManager methods through reflection, choosing the call by SDK level. N and older use
 * setWifiApEnabled; later releases apply a configuration and then start or stop tethering. Above
 * Q, a SoftApConfiguration replaces WifiConfiguration when the stored security type is non-empty
 * and not "1" and a password is given. saveApInfo writes the live configuration into preferences,
 * and configAndStartWifiAp reads the stored type back from there. Between registerApStateReceiver
 * and unregisterApStateReceiver, a receiver passes the AP interface name to HotspotAddressUtils
 * and reports to the TetheringListener.
 */
package com.ixlalor.filemanager.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.ixlalor.filemanager.setting.SharePreferenceUtil;
import com.ixlalor.filemanager.util.HiddenApiCompat;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.lib.app.GestureBarApplication;

import java.lang.reflect.Method;

public class WifiApManager {

    private WifiManager wifiManager = null;

    private ConnectivityManager connectivityManager = null;

    private Context context = null;

    /**
     * The last wifi_state value from the AP broadcast; it stays 0 until one arrives.
     */
    private int apState = 0;

    /**
     * May be null; the receiver checks it before calling.
     */
    private final WifiApManager.TetheringListener listener;

    public interface TetheringListener {
        void onApEnabled();
    }

    private BroadcastReceiver apStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                // If the extra is absent, null is stored and HotspotAddressUtils falls back to
                // "wlan1".
                String interfaceName = intent.getStringExtra("wifi_ap_interface_name");
                HotspotAddressUtils.setWifiApInterfaceName(interfaceName);
                WifiApManager.this.apState = intent.getIntExtra("wifi_state", 0);
                // Every AP state broadcast updates apState and the interface name, but the
                // listener fires only for a reported state of 13.
                if (WifiApManager.this.apState == 13 && WifiApManager.this.listener != null) {
                    WifiApManager.this.listener.onApEnabled();
                }
            }
        }
    };


    /**
     * Both system services are fetched once from the given context. The same context also
     * registers and unregisters the receiver and supplies the tethering callback.
     */
    public WifiApManager(Context context, final WifiApManager.TetheringListener listener) {
        this.context = context;
        this.listener = listener;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }
    /**
     * All exceptions, including a missing method, are swallowed without logging, so a failed apply
     * gives no sign.
     */
    private void applyWifiApConfig(WifiConfiguration configuration ){
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            if (method != null){
                method.setAccessible(true);
                method.invoke(wifiManager, configuration);
            }
        } catch (Exception e){

        }
    }
    /**
     * Looks up setSoftApConfiguration using the SoftApConfiguration class; failures are only
     * logged under WifiApDebug.
     */
    private void applySoftApConfig(Object configuration ){
        try {
            Class<?> configClass = Class.forName("android.net.wifi.SoftApConfiguration");
            Method method = wifiManager.getClass().getMethod("setSoftApConfiguration", configClass);
            if (method != null){
                method.setAccessible(true);
                method.invoke(wifiManager, configuration);
            }
        } catch (Exception e){
            Log.d("WifiApDebug", "setWifiSoftApConfiguration e = " + e);

        }
    }
    /**
     * Returns {SSID, passphrase, security type}, each starting as an empty string; the array
     * itself is never null. The third slot is filled only above Q.
     */
    private synchronized String[] readApConfig() {
        Exception e;
        String result[] = {"", "",""};
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            try {
                Method configurationMethod = wifiManager.getClass().getMethod("getSoftApConfiguration");
                configurationMethod.setAccessible(true);
                Object config = configurationMethod.invoke(wifiManager);
                Class<?> configClazz = Class.forName("android.net.wifi.SoftApConfiguration");
                Object ssid = configClazz.getDeclaredMethod("getSsid").invoke(config );
                // A null SSID or passphrase keeps the empty default, while the security type is
                // unboxed directly.
                if (ssid != null){
                    result[0] = (String)ssid;
                }
                Object password = configClazz.getDeclaredMethod("getPassphrase").invoke(config);
                if (password != null) {
                    result[1] = (String) password;
                }
                Object type = configClazz.getDeclaredMethod("getSecurityType").invoke(config);
                result[2] = "" + ((Integer) type).intValue();
                return result;
            } catch (Exception e2) {
                e = e2;
            }
        } else {
            try {
                Method configurationMethod = wifiManager.getClass().getMethod("getWifiApConfiguration");
                configurationMethod.setAccessible(true);
                WifiConfiguration configuration = (WifiConfiguration) configurationMethod.invoke(wifiManager);
                // Unlike the branch above, this one copies null fields of WifiConfiguration as
                // null, and it leaves the type slot empty.
                if(configuration != null) {
                    result[0] = configuration.SSID;
                    result[1] = configuration.preSharedKey;
                }
                return result;
            } catch (Exception e3) {
                e = e3;
            }
        }
        // Reached only after an exception; it returns whatever slots were filled before the
        // failure.
        e.printStackTrace();
        return result;
    }

    public synchronized void stopTethering() {
        // N and older turn the AP off through setWifiApEnabled with the current configuration and
        // false. Later releases call the hidden ConnectivityManager.stopTethering with the
        // argument 0.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            try {

                Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
                method.setAccessible(true);
                WifiConfiguration config = (WifiConfiguration) method.invoke(wifiManager);

                Method method2 = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                method2.invoke(wifiManager, config, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else{
            try {
                Class<?>[] paramClasses = new Class<?>[]{int.class};
                Method method = connectivityManager.getClass().getMethod("stopTethering", paramClasses);
                if (method != null) {
                    method.setAccessible(true);
                    method.invoke(connectivityManager, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Because the type slot is empty on Q and older, the type saved here makes
     * configAndStartWifiAp take the WifiConfiguration path on those devices.
     */
    public void saveApInfo(Context context) {
        String[] currentApInfo = readApConfig();
        Log.d("OPWifiManager", "markService current = " + (currentApInfo != null ? currentApInfo.length : -1));
        if (currentApInfo != null) {
            String apName = currentApInfo[0];
            String apPwd = currentApInfo[1];
            SharePreferenceUtil.setServerApName(context, apName);
            SharePreferenceUtil.setServerApPassword(context, apPwd);
            SharePreferenceUtil.setServerApType(context, currentApInfo[2]);
            Log.d("OPWifiManager", "markService apName = " + apName);
        }
    }
    public void startWifiAp(String apName, String apPwd)  {
        if(isWifiApEnabled()) {
            // Skipped when the running hotspot already has this SSID and no password is asked for;
            // isApConfigured also requires an empty stored passphrase.
            if(isApConfigured(apName) && TextUtils.isEmpty(apPwd)) return;
            // A running hotspot is stopped and given one second before it is reconfigured. An
            // interrupted sleep is only logged, and the restart still goes ahead.
            stopTethering();
            try {
                Thread.sleep(1000);
            } catch (Exception e1) {
                Log.d("OPWifiManager", "doInBackground sleep e1 = " + e1);
            }
        }
        configAndStartWifiAp(apName, apPwd, true);
    }


    /**
     * The whole body holds the instance lock, the same one readApConfig and stopTethering use, so
     * these calls do not interleave on one instance. When startAfterConfig is false, the method
     * only stores the configuration.
     */
    public void configAndStartWifiAp(String ssidName, String password, boolean startAfterConfig) {
        synchronized (this) {
            // The logs print the word "password" or "null" in place of the real password.
            Logger.logErrorText("configOrRealStarWifiAp(" + (!TextUtils.isEmpty(ssidName) ? ssidName : "null") + ", " + (!TextUtils.isEmpty(password) ? "password" : "null") + ", " + startAfterConfig + ")");
            Log.d("WifiApDebug","configOrRealStarWifiAp ssidName = " + ssidName + " password = " + (!TextUtils.isEmpty(password) ? "password" : "null") + " startAfterConfig = " + startAfterConfig);
            String apType = SharePreferenceUtil.getServerApType(GestureBarApplication.getAppContext());
            WifiConfiguration config = new WifiConfiguration();
            Object softApConfig = null;
            // Example: on SDK 30 with stored type "3" and a password, a SoftApConfiguration is
            // built from the SSID, the passphrase and type 3.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && (!TextUtils.isEmpty(apType) && !TextUtils.isEmpty(password) && !apType.equals("1"))) {
                int type = !TextUtils.isEmpty(apType)? Integer.parseInt(apType): 0;
                Object builder = null;
                Method setSsid = null;
                Method setPassphrase = null;
                Method build = null;
                try {
                    Class<?> builderClass = Class.forName("android.net.wifi.SoftApConfiguration$Builder");
                    setSsid = builderClass.getDeclaredMethod("setSsid", String.class);
                    setPassphrase = builderClass.getDeclaredMethod("setPassphrase", String.class,int.class);
                    build = builderClass.getDeclaredMethod("build");
                    builder = builderClass.newInstance();


                    setSsid.invoke(builder, ssidName);
                    setPassphrase.invoke(builder, password,type);
                    softApConfig = build.invoke(builder);
                } catch (Exception e) {
                    // A builder failure is only logged, and it leaves softApConfig null.
                    Log.d("WifiApDebug", "configOrRealStarWifiAp R version e = " + e);
                }
            } else {
                // The allowed sets are cleared so that only the bits set below remain. With a
                // password, key management bit 4 and auth algorithm bit 0 are set; without one,
                // key management bit 0 is set and the key is empty.
                config.allowedAuthAlgorithms.clear();
                config.allowedGroupCiphers.clear();
                config.allowedKeyManagement.clear();
                config.allowedPairwiseCiphers.clear();
                config.allowedProtocols.clear();
                config.SSID = ssidName;
                if (!TextUtils.isEmpty(password)) {
                    config.preSharedKey = password;
                    config.allowedKeyManagement.set(4);
                    config.allowedAuthAlgorithms.set(0);
                } else {
                    config.preSharedKey = "";
                    config.allowedKeyManagement.set(0);
                }
            }
            // N and older enable the AP directly with setWifiApEnabled and return. A
            // configure-only call stores the configuration through setWifiApConfiguration instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                try {
                    if (startAfterConfig) {
                        Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                        method.invoke(wifiManager, config, true);
                        return;
                    }
                    applyWifiApConfig(config);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {

                    // Repeats the earlier branch test, so the configuration object built above is
                    // the one applied.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && (!TextUtils.isEmpty(apType) && !TextUtils.isEmpty(password) && !apType.equals("1"))) {
                        applySoftApConfig(softApConfig);

                    } else {
                        applyWifiApConfig(config);

                    }

                    // Tethering starts only after the configuration is applied, through the hidden
                    // startTethering(0, true, callback) with a callback from HiddenApiCompat.
                    if (startAfterConfig) {
                        Class<?> callbackClass = Class.forName("android.net.ConnectivityManager$OnStartTetheringCallback");
                        Method method = connectivityManager.getClass().getMethod("startTethering", int.class, boolean.class, callbackClass);
                        if (method != null) {
                            method.setAccessible(true);
                            method.invoke(connectivityManager, new Object[]{Integer.valueOf(0), Boolean.valueOf(true), HiddenApiCompat.createTetheringCallback(this.context)});
                        }
                    }
                } catch (Exception e22) {
                    e22.printStackTrace();
                }
            }
        }
    }
    /**
     * True only when the stored SSID equals ssid and the stored passphrase is empty or null; a
     * null ssid never matches.
     */
    public boolean isApConfigured(String ssid){
        String[] result = readApConfig();
        if (result != null){
            if (result[0] != null && result[0].equals(ssid)){
                if (TextUtils.isEmpty(result[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any reflection failure is reported as disabled.
     */
    public boolean isWifiApEnabled() {
        try {
            Method method = wifiManager.getClass().getMethod(
                    "isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Must be paired with unregisterApStateReceiver on the same instance. Unregistering a receiver
     * that was never registered throws IllegalArgumentException.
     */
    public void registerApStateReceiver(){
        IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
        context.registerReceiver(apStateReceiver, filter);
    }

    public void unregisterApStateReceiver(){
        context.unregisterReceiver(apStateReceiver);
    }

}
