/*
 * Gathers the device's active network type, IP address, Wi-Fi BSSID and a free local port from
 * Android services, and writes them into a JSON request body. fromContext fills a new instance.
 * Fields it cannot determine stay null, and listenPort stays 8080.
 */
package com.lanlazo.paprika.transfer.local;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.net.IpAddressUtil;

public class LocalNetworkInfo extends LocalInfoBase {
    public int listenPort = 8080;
    public String networkType, deviceIp, bssid;

    public static LocalNetworkInfo fromContext(Context context) {
        LocalNetworkInfo localNetworkInfo = new LocalNetworkInfo();

        // With no connectivity service or no active network, the instance is returned with only
        // its defaults.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                // Any network type other than Wi-Fi is labelled "mobile", takes its address from
                // the interface scan and leaves bssid null.
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                    localNetworkInfo.networkType = "wifi";
                    localNetworkInfo.deviceIp = IpAddressUtil.intToInetAddress(wifiInfo.getIpAddress()).getHostAddress();
                    localNetworkInfo.bssid = wifiInfo.getBSSID();
                } else {
                    localNetworkInfo.networkType = "mobile";
                    localNetworkInfo.deviceIp = getLocalIpAddress();
                }

                // Use the first of these ports that can be bound
                int[] PORTS = new int[]{8080, 8000, 8888, 8668, 3882};
                // Each port is checked by binding and then closing a socket, and the first port
                // that binds wins: with 8080 busy and 8000 free, the result is 8000. If no port
                // binds, listenPort stays 8080.
                for (int port : PORTS) {
                    try {
                        new ServerSocket(port).close();
                        localNetworkInfo.listenPort = port;
                    } catch (IOException e) {
                        continue;
                    }
                    break;
                }
            }
        }

        return localNetworkInfo;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
     * there is none or any exception occurs.
     */
    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress())
                        return inetAddress.getHostAddress();
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

     @Override
     public final void fillJson(JSONObject json) throws JSONException {
        // org.json drops keys whose value is null, so unknown network fields are omitted rather
        // than sent.
        json.put("os_type", osType);
        json.put("network_type", networkType);
        json.put("device_ip", deviceIp);
        json.put("bssid", bssid);
        json.put("listen_port", listenPort);
    }
}
