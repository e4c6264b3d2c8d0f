/*
 * Finds a MAC address for the device by trying sources in order and returning the first that
 * passes the validity check. The first source is the hardware address of the interface named
 * wlan0. Next, only on API levels below 23, comes the WifiManager connection info. Last comes the
 * interface that holds the first non-loopback IPv4 address. Addresses are returned lowercase with
 * colon separators, and null is returned when every source fails.
 */
package com.symefen.codelib.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class MacAddressHelper {

    /**
     * Same rule as LicenseManager.isValidMac: the input must not be empty, the literal "null" or
     * "02:00:00:00:00:00". Each source's result is checked with it.
     */
    private static boolean isValidMac(String macmark) {
        if (TextUtils.isEmpty(macmark) || "null".equalsIgnoreCase(macmark)
                || "02:00:00:00:00:00".equalsIgnoreCase(macmark)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * MacAddress获取逻辑：1 wlan0，mac 2 5.1.1以下时，connectionInfo，mac 3
     * IP
     */
    public static String getMacAddress2(Context mCtx) {
        return resolveMacAddress(mCtx);
    }

    /**
     * The null result at the end is treated as invalid by LicenseManager.readMac, which then falls
     * back to its cached value.
     */
    public static String resolveMacAddress(Context context) {
        String macAddress = null;
        //读取wlan0的mac
        macAddress = getWlan0Mac();
        if (isValidMac(macAddress)) {
            LicenseConfigUtils.logDebug("get mac from getWifiMacAddress : " + macAddress);
            return macAddress;
        }
        if (Build.VERSION.SDK_INT < 23) {
            // 5.1.1及以下读取 WifiInfo 的mac
            macAddress = getWifiInfoMac(context);
            if (isValidMac(macAddress)) {
                LicenseConfigUtils.logDebug("get mac from getMacAddress0 : " + macAddress);
                return macAddress;
            }

        }
        // 读取IP地址所在接口的mac
        macAddress = getIpInterfaceMac();
        if (isValidMac(macAddress)) {
            LicenseConfigUtils.logDebug("get mac from getMacAddress IP : " + macAddress);
            return macAddress;
        }

        return null;
    }

    /**
     * Returns an empty string when the ACCESS_WIFI_STATE permission is missing or the address is
     * empty. It also returns an empty string when an exception is caught, because macAddress keeps
     * its initial value.
     */
    private static String getWifiInfoMac(Context context) {
        if (!hasWifiStatePermission(context)) {
            return "";
        }
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String wifiMac = null;
        String macAddress = "";
        try {
            wifiMac = wifi.getConnectionInfo().getMacAddress();
            if (TextUtils.isEmpty(wifiMac)) {
                return "";
            }
            macAddress = wifiMac.toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
            LicenseConfigUtils.logError("getMacAddress0:" + e.toString());
        }
        return macAddress;
    }

    private static boolean hasWifiStatePermission(Context context) {
        boolean authorized = PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(
                "android.permission.ACCESS_WIFI_STATE");

        if (authorized) {
            LicenseConfigUtils.logError("isAccessWifiStateAuthorized:access wifi state is enabled");
        }

        return authorized;
    }

    /**
     * Formats each byte as two uppercase hex digits followed by a colon, drops the final colon and
     * lowercases the result. For example, bytes 0x12 and 0xAB give "12:AB:", then "12:ab". A
     * missing interface, a null hardware address or an exception yields an empty string.
     */
    private static String getWlan0Mac() {
        try {
            String interfaceName = "wlan0";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName)) {
                    continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                String macAddress = buf.toString();
                if (!TextUtils.isEmpty(macAddress)) {
                    return macAddress.toLowerCase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Each byte is masked with 0xFF so negative bytes print as 00–ff; for example, -85 gives "ab",
     * and 5 gives "5" padded to "05". Any exception makes the method return null. That happens,
     * for instance, when no IPv4 address exists or the interface has no hardware address.
     */
    private static String getIpInterfaceMac() {
        String strIp = null;
        try {
            NetworkInterface NIC = NetworkInterface.getByInetAddress(findLocalInetAddress());//获取指定接口获取mac

            StringBuffer sb = new StringBuffer();

            byte[] addr = NIC.getHardwareAddress();
            for (int i = 0; i < addr.length; i++) {
                if (i != 0) {
                    sb.append(':');
                }
                String s = Integer.toHexString(addr[i] & 0xFF);
                sb.append(s.length() == 1 ? 0 + s : s);

            }
            String macAddress = sb.toString();
            strIp = macAddress.toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strIp;
    }

    // 获取ip地址(过滤掉ipv6地址)
    private static InetAddress findLocalInetAddress() {

        InetAddress inetAddress = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();
                Enumeration<InetAddress> inet = nif.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1) {
                        inetAddress = ip;
                        break;
                    }
                }
                if (inetAddress != null) {
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return inetAddress;
    }


}
