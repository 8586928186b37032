// Stand-in for the pen's runtime: a screen that shows one text, from a given x on.
package com.belravan.ui;

import com.belravan.display.AttributedText;
import com.belravan.display.Displayable;
import com.belravan.display.Display;
import com.belravan.display.Graphics;

public class ScrollLabel extends Displayable {
    private String text = "";
    private int x;
    private int y;

    public void draw(String text, boolean repaint) {
        draw(text, 0, 0, repaint);
    }

    public void draw(AttributedText text, boolean repaint) {
        draw(text.toString(), 0, 0, repaint);
    }

    /** Shows text from pixel x, y on; with repaint, draws it now if it is shown. */
    public void draw(String text, int x, int y, boolean repaint) {
        synchronized (this) {
            this.text = text;
            this.x = x;
            this.y = y;
        }
        if (repaint) {
            repaint();
        }
    }

    protected void notifyShown(Display display) {
    }

    protected void notifyHidden(Display display) {
    }

    protected synchronized void paint(Graphics g) {
        g.drawString(text, x, y);
    }
}
