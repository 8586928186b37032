// Stand-in for the pen's runtime: a press of the pen's direction control, its id 'U', 'D', 'L' or 'R'.
package com.belravan.event;

public class MenuEvent {
    private final int id;

    public MenuEvent(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String toString() {
        return "MenuEvent[" + (char) id + "]";
    }
}
