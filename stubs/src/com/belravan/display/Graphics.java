// Stand-in for the pen's runtime: draws a screen as a line of text. Texts and icons stand in the
// order of their x ("[icon]" for an icon); each line drawn follows as "[bar N/96]", N its length.
package com.belravan.display;

import java.util.TreeMap;

public class Graphics {
    private final TreeMap<Integer, String> items = new TreeMap<>();
    private final StringBuilder bars = new StringBuilder();
    private int penX;

    public void drawString(String text, int x, int y) {
        put(x, text);
    }

    public void drawImage(Image image, int x, int y) {
        put(x, "[icon]");
    }

    public void moveTo(int x, int y) {
        penX = x;
    }

    public void lineTo(int x, int y) {
        bars.append(" [bar ").append(x - penX).append('/').append(Display.getWidth()).append(']');
        penX = x;
    }

    private void put(int x, String s) {
        String before = items.get(x);
        items.put(x, before == null ? s : before + " " + s);
    }

    public String toString() {
        return (String.join(" ", items.values()) + bars).trim();
    }
}
