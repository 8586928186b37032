// Stand-in for the pen's runtime: whether the pen reaches the internet through an interface; here,
// whether that interface of this machine is up.
package com.belravan.net;

import java.net.SocketException;

public final class LSNetwork {
    private LSNetwork() {
    }

    public static boolean hasInternetAccess(String name) {
        try {
            java.net.NetworkInterface i = java.net.NetworkInterface.getByName(name);
            return i != null && i.isUp();
        } catch (SocketException e) {
            return false;
        }
    }
}
