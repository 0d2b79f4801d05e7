/*
 * Reads the Wi-Fi state and turns the connection's integer address into an InetAddress;
 * isWifiConnected counts Wi-Fi as connected only when getLocalAddress finds an address.
 */
package com.eldenex.android.commons.util;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The Wi-Fi connection's state and address.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when Wi-Fi is on and has an address.
     */
    public static boolean isWifiConnected(final WifiManager wifiManager) {
        return wifiManager != null && wifiManager.isWifiEnabled() && getLocalAddress(wifiManager) != null;
    }

    /**
     * The Wi-Fi IPv4 address, or null without one. WifiInfo gives it as a little-endian int.
     */
    public static InetAddress getLocalAddress(final WifiManager wifiManager) {
        final WifiInfo info = wifiManager.getConnectionInfo();
        // 0 stands for no address, which also covers a missing WifiInfo.
        final int ip = info != null ? info.getIpAddress() : 0;
        if (ip == 0) {
            return null;
        }
        try {
            // The lowest byte becomes the first octet, undoing the little-endian order.
            return InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) });
        } catch (UnknownHostException e) {
            // getByAddress throws only for an array of illegal length, which four bytes never are.
            return null;
        }
    }
}
