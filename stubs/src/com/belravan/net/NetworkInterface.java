// Stand-in for the pen's runtime: the pen's network interfaces, here this machine's that are up.
package com.belravan.net;

import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;

public class NetworkInterface {
    private final String name;

    private NetworkInterface(String name) {
        this.name = name;
    }

    public static Enumeration getNetworkInterfaces() {
        Vector up = new Vector();
        try {
            Enumeration<java.net.NetworkInterface> all = java.net.NetworkInterface.getNetworkInterfaces();
            while (all != null && all.hasMoreElements()) {
                java.net.NetworkInterface i = all.nextElement();
                if (i.isUp()) {
                    up.addElement(new NetworkInterface(i.getName()));
                }
            }
        } catch (SocketException e) {
            System.err.println("network interfaces: " + e);
        }
        return up.elements();
    }

    public String getName() {
        return name;
    }
}
