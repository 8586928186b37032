// Stand-in for the pen's runtime: the pen's sync with the desktop, which an install holds off.
// This pen has no desktop, so there is nothing to hold.
package com.belravan.storage;

public final class LSSync {
    private LSSync() {
    }

    public static void setEnableSync(boolean enable) {
    }

    public static void abort() {
    }
}
