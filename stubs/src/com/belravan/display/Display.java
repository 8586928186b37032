// Stand-in for the pen's runtime: the pen's one-line display, 96 by 18 pixels. Each time what it
// shows changes, it prints one line to standard output: "[screen] " and what Graphics made of it.
package com.belravan.display;

public class Display {
    private Displayable current;
    private String shown;

    public static int getWidth() {
        return 96;
    }

    public static int getHeight() {
        return 18;
    }

    public Displayable getCurrent() {
        return current;
    }

    public void setTransition(Transition t) {
    }

    public void setCurrent(Displayable d) {
        Displayable old;
        synchronized (this) {
            old = current;
            current = d;
            d.display = this;
        }
        if (old != d) {
            if (old != null) {
                old.notifyHidden(this);
            }
            d.notifyShown(this);
        }
        render(d);
    }

    synchronized void render(Displayable d) {
        if (d != current) {
            return;
        }
        Graphics g = new Graphics();
        d.paint(g);
        String line = g.toString();
        if (!line.equals(shown)) {
            shown = line;
            System.out.println("[screen] " + line);
        }
    }
}
