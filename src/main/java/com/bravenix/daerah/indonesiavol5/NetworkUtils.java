/*
 * Checks, without any Context, whether the device has a network interface that is up and is not
 * loopback.
 */
package com.bravenix.daerah.indonesiavol5;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Returns true when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            // An interface being up says nothing about reaching the internet. A failure to list
            // interfaces is logged and treated as no network.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
