/*
 * Offers one static check, and no instance can be made; it scans the network interfaces at call
 * time and caches nothing.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: some interface other than loopback is up.
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration, the absence of any up non-loopback interface, or a
            // SocketException all end in false. An interface that is up need not reach the
            // internet.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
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
