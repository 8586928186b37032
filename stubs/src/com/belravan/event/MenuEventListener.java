// Stand-in for the pen's runtime: a penlet that takes the direction presses.
package com.belravan.event;

public interface MenuEventListener {
    /** False hands the pen back to the runtime's own menu. */
    boolean handleMenuEvent(MenuEvent event);
}
