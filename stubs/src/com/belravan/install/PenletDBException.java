// Stand-in for the pen's runtime: the penlet database can't be read or has no such entry.
package com.belravan.install;

public class PenletDBException extends Exception {
    public PenletDBException(String message) {
        super(message);
    }
}
