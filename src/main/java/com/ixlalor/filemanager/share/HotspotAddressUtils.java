/*
 * Finds the IPv4 address of the device's hotspot or Wi-Fi DHCP server by calling hidden platform
 * classes through FieldAccessor reflection. It also builds a fixed 16-byte packet that ends in the
 * bytes of an address. getWifiIpAddress keeps its answer in the static cachedIp until
 * clearCachedAddress or resetCachedAddress empties it. getHotspotIp asks the network management
 * service for the address of the AP interface. WifiApManager's broadcast receiver stores that
 * interface's name through setWifiApInterfaceName; until it has done so, "wlan1" is used. Failures
 * and unusable addresses fall back to 192.168.43.1.
 */
package com.ixlalor.filemanager.share;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import com.ixlalor.filemanager.reflect.FieldAccessor;
import com.ixlalor.filemanager.util.HiddenApiCompat;
import com.ixlalor.filemanager.util.Logger;
import com.ixlalor.filemanager.util.StorageUtil;

public class HotspotAddressUtils {
    public static final String NO_VALUE = null;
    public static final byte[] DEFAULT_IP_BYTES = {-64, -88, 43, 1}; // 192.168.43.1

    private static final String serverDirPath = StorageUtil.externalRoot + "/Download/";

    /**
     * Shared by every caller in the process; it holds the last value read by getWifiIpAddress and
     * is null before the first read and after clearing.
     */
    private static String cachedIp = null;
    /**
     * Filled from AP state broadcasts; while it is null, getApIpAddress queries "wlan1".
     */
    private static String wifiApInterfaceName = null;

    /**
     * Converts the packed int from DhcpInfo with the hidden NetworkUtils.intToInetAddress and
     * returns that address's host string.
     */
    public static String intToIp(int i) {
      return  (String) FieldAccessor.onClass("android.net.NetworkUtils").call("intToInetAddress", new Object[]{i}).call("getHostAddress").get();
    }

    public static String getDeviceName(Context context) {
        String oem_oneplus_modified_devicename = Settings.System.getString(context.getContentResolver(), "oem_oneplus_modified_devicename");
        String oem_oneplus_devicename = Settings.System.getString(context.getContentResolver(), "oem_oneplus_devicename");
        String realDeviceName = oem_oneplus_devicename;
        // The stored name is checked only when the modified-name key is unset. A missing value, or
        // one equal to any of the four listed strings, is replaced by the ro.display.series system
        // property.
        if (oem_oneplus_modified_devicename == null) {
            if (oem_oneplus_devicename == null || oem_oneplus_devicename.equals("oneplus") || oem_oneplus_devicename.equals("ONE E1001") || oem_oneplus_devicename.equals("ONE E1003") || oem_oneplus_devicename.equals("ONE E1005")) {
                realDeviceName = HiddenApiCompat.getSystemProperty("ro.display.series");
            } else {
                realDeviceName = oem_oneplus_devicename;
            }
        }
        return realDeviceName;
    }
    public static void clearCachedAddress(){
        cachedIp = null;
    }

    public static byte[] buildAnswerPacket(String ipAddress) {
        byte[] parsedIp = parseIpBytes(ipAddress);
        return new byte[]{-64, 12, 0, 1, 0, 1, 0, 0, 1, 124, 0, 4, parsedIp[0], parsedIp[1], parsedIp[2], parsedIp[3]};
    }
    private static String getApIpAddress(Context context) {
        // Gets the service name from the hidden Context field and fetches its binder from
        // ServiceManager. It then wraps the binder with Stub.asInterface so that
        // getInterfaceConfig can be called on it.
        String NETWORKMANAGEMENT_SERVICE = (String) FieldAccessor.on(Context.class).getFieldValue("NETWORKMANAGEMENT_SERVICE");
        IBinder iBinder = (IBinder) FieldAccessor.onClass("android.os.ServiceManager").call("getService", new Object[]{NETWORKMANAGEMENT_SERVICE}).get();
        FieldAccessor manager = FieldAccessor.onClass("android.os.INetworkManagementService$Stub").call("asInterface", new Object[]{iBinder});
        Object[] objArr = new Object[1];
        objArr[0] = wifiApInterfaceName == null ? "wlan1" : wifiApInterfaceName;
        LinkAddress linkAddress = (LinkAddress) manager.call("getInterfaceConfig", objArr).call("getLinkAddress").get();
        String ipv4MethodName = "isIpv4";
        // The LinkAddress method is spelled isIPv4 before Q and isIpv4 from Q on, so the
        // reflective call picks the name by SDK level.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            ipv4MethodName = "isIPv4";
        }
        if ((Boolean) FieldAccessor.on(linkAddress).call(ipv4MethodName).get()) {
            return linkAddress.getAddress().getHostAddress();
        }
        // A link address that is not IPv4 is not returned; the default hotspot address is used
        // instead.
        return "192.168.43.1";
    }
    public static void resetCachedAddress(){
        cachedIp = null;
    }
    public static void setWifiApInterfaceName(String ifaceName){
        Logger.logErrorText("setWifiApInterfaceName: " + ifaceName);
        wifiApInterfaceName = ifaceName;
    }

    public static String getWifiIpAddress(Context context) {
        // A cached non-empty value is returned without asking WifiManager again, even if the
        // network has changed since it was read.
        if (!TextUtils.isEmpty(cachedIp)){
            return cachedIp;
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // When DhcpInfo is null, the cache is left untouched, so the result can be null or empty.
        if (dhcpInfo != null){
            cachedIp = HotspotAddressUtils.intToIp(dhcpInfo.serverAddress);
        }
        return cachedIp;
    }

    private static byte[] parseIpBytes(String address) {
        if (address == null) {
            return DEFAULT_IP_BYTES;
        }
        String[] split = address.split("\\.");
        // The default bytes are returned for anything other than exactly four dot-separated parts,
        // for a part longer than three characters, and for a part that is not numeric.
        if (split.length != 4) {
            return DEFAULT_IP_BYTES;
        }
        byte[] ipBytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            try {
                if (split[i].length() > 3) {
                    return DEFAULT_IP_BYTES;
                }
                // The cast keeps only the low 8 bits, so 192 is stored as -64.
                ipBytes[i] = (byte) Integer.parseInt(split[i]);
            } catch (NumberFormatException e) {
                return DEFAULT_IP_BYTES;
            }
        }
        return ipBytes;
    }

    public static String getHotspotIp(Context context) {
        String retry;
        // The interface is queried only above O_MR1; older releases always get the fixed default.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            retry = getApIpAddressWithRetry(context);
        } else {
            retry = "192.168.43.1";
        }
        return retry;
    }

    private static String getApIpAddressWithRetry(Context context) {
        String result = "192.168.43.1";
        try {
            String apIpAddress = getApIpAddress(context);
            if ("0.0.0.0".equals(apIpAddress)) {
                for (int i = 0; i < 5; i++) {
                    Thread.sleep(50);
                    apIpAddress = getApIpAddress(context);
                    if (!"0.0.0.0".equals(apIpAddress)) {
                        break;
                    }
                }
            }

            if (!"0.0.0.0".equals(apIpAddress)) {
                result = apIpAddress;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return "192.168.43.1";
        }
    }

}
