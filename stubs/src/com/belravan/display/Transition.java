// Stand-in for the pen's runtime: how the display slides from one screen to the next.
package com.belravan.display;

public final class Transition {
    public static final Transition DEFAULT = new Transition();
    public static final Transition LEFT_TO_RIGHT = new Transition();
    public static final Transition RIGHT_TO_LEFT = new Transition();

    private Transition() {
    }
}
