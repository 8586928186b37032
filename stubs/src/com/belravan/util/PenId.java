// Stand-in for the pen's runtime: the pen's id, as the update service is told it.
package com.belravan.util;

public class PenId {
    private final long serial;

    public PenId(long serial) {
        this.serial = serial;
    }

    public String getId() {
        return Long.toString(serial);
    }
}
