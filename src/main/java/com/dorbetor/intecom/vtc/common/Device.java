package com.dorbetor.intecom.vtc.common;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public class Device {

    public static String manufacturer = Build.MANUFACTURER;
    public static String modelName = Build.MODEL;
    public static String osVersion = Build.VERSION.RELEASE;

    /**
     * The advertising id from Google Play services, "" when it cannot be had. Blocks: call it off
     * the main thread.
     */
    public static String getAdsId(Context context) {
        try {
            String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            return id == null ? "" : id;
        } catch (Exception e) {
            Common.showLog("Ads id unavailable: " + e);
            return "";
        }
    }

    /**
     * The first IPv4 address that is not a loopback one, "" if there is none.
     */
    public static String getIpAddress(Context context) throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces == null) return "";
        for (NetworkInterface networkInterface : Collections.list(interfaces)) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        }
        return "";
    }
}
