/*
 * Static helpers for the file-sharing feature. They find an IPv4 address on the eth0 or wlan0
 * interface, and check through ActivityManager whether named services are running. They also add
 * or remove two port-forwarding rules through the network_management binder. transePort and
 * resetPort use identical arguments, so the rules one adds are the ones the other removes.
 */
package com.ixlalor.filemanager.filedash;

import android.app.ActivityManager;
import android.content.Context;
import android.os.IBinder;

import com.ixlalor.filemanager.utils.FrameworksUtil;
import com.ixlalor.filemanager.utils.LogUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class ServiceUtil {

    public static String getLocalIpAddress2() {
        String ipaddr = null;
        try {
            List<NetworkInterface> nlist = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Each IPv4 address found on eth0 or wlan0 overwrites ipaddr, so the last one in
            // enumeration order wins; the result is null if none exists or enumeration fails.
            for (NetworkInterface nc : nlist) {
                if (nc.getDisplayName().equals("eth0")) {
                    List<InetAddress> addrs = Collections.list(nc.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (addr instanceof Inet4Address) {
                            ipaddr = addr.getHostAddress();
                        }
                    }
                } else if (nc.getDisplayName().equals("wlan0")) {
                    List<InetAddress> addrs = Collections.list(nc.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (addr instanceof Inet4Address) {
                            ipaddr = addr.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ipaddr;
    }


    public static boolean isSendServiceRunning(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(Integer.MAX_VALUE);
        final String sendServiceName = "com.ixlalor.filemanager.filedash.server.OPFileService";
        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
            // Matches on class name alone, regardless of which package runs the service.
            if (sendServiceName.equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isReceiverServiceRunning(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : serviceList) {
            // Either of these two download provider services counts as running.
            if ("com.android.providers.downloads.DownloadService".equals(service.service.getClassName()) ||
                "com.android.providers.downloads.DownloadJobService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean transePort() {
        IBinder b = FrameworksUtil.getIBinder("network_management");
        // Both rules are attempted before the results are combined, so one failing does not skip
        // the other.
        boolean t53 = FrameworksUtil.setPortForwardRules(b, true, "udp", "53", "192.168.43.1:5555");
        // The forwarding target port equals Configuration.DEFAULT_HTTP_PORT.
        boolean t80 = FrameworksUtil.setPortForwardRules(b, true, "tcp", "80", "192.168.43.1:5678");
        LogUtil.printAppLog("transePort t53 = " + t53);
        LogUtil.printAppLog("transePort t80 = " + t80);
        // True only if both rules were applied.
        return t53 && t80;
    }

    public static void resetPort() {
        IBinder b = FrameworksUtil.getIBinder("network_management");
        // Uses the same arguments as transePort with false, so exactly those rules are removed;
        // the results are only logged.
        boolean t53 = FrameworksUtil.setPortForwardRules(b, false, "udp", "53", "192.168.43.1:5555");
        boolean t80 = FrameworksUtil.setPortForwardRules(b, false, "tcp", "80", "192.168.43.1:5678");
        LogUtil.printAppLog("resetPort t53 = " + t53);
        LogUtil.printAppLog("resetPort t80 = " + t80);
    }

}
