// Stand-in for the pen's runtime: something the display can show.
package com.belravan.display;

public abstract class Displayable {
    /** The display that last showed this, set by Display.setCurrent. */
    Display display;

    protected void notifyShown(Display display) {
    }

    protected void notifyHidden(Display display) {
    }

    protected abstract void paint(Graphics g);

    /** Draws this again if it is the screen shown. */
    public void repaint() {
        Display d = display;
        if (d != null) {
            d.render(this);
        }
    }
}
