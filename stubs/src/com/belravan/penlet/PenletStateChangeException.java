// Stand-in for the pen's runtime: a penlet refuses to change its state.
package com.belravan.penlet;

public class PenletStateChangeException extends Exception {
    public PenletStateChangeException(String message) {
        super(message);
    }
}
